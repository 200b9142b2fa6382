/*
 * Shows the user's push-notification preferences as a list of switches, loads them from the
 * university server and posts edited values back. reload() checks the loading flag and calls
 * loadSettings(), whose response applySettings() turns into ten switch items in the shared items
 * list that the adapter renders. Saving asks for confirmation first. saveSettings() then sends the
 * token, the hmac and one Y/N parameter per switch item, and a result of 1 goes through the
 * handler to a success dialog whose OK calls reload(). Both requests send the user to registration
 * on the two token-related error values, and hideProgress() dismisses the shared progress dialog
 * and clears the loading flag.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The retryPolicy, requestQueue and showMessage used below are not declared here; they come from
 * BaseAttendanceFragment and are shared by both requests.
 */
public class PushSettingFragment extends BaseAttendanceFragment
{
    private RecyclerView recyclerView;
    private PushSettingAdapter adapter;
    /**
     * The adapter receives this object in initViews. applySettings clears and refills this same
     * list before notifying the adapter, and saveSettings reads it when building its parameters.
     */
    private ArrayList<PushSettingItem> items = new ArrayList<>();
    /**
     * Shared by loadSettings and saveSettings: each stores its newly shown dialog here, and
     * hideProgress dismisses whichever dialog the field holds last.
     */
    private ProgressDialog progressDialog;
    /**
     * Only reload sets this to true, and only hideProgress sets it back to false, so a second
     * reload call while a load is pending does nothing. saveSettings never touches it.
     */
    private boolean loading;
    private Button cancelButton;
    private Button saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to a parent; the returned view is added to the container by
        // the fragment framework.
        View view = inflater.inflate(R.layout.push_setting_fragment, null);

        initViews(view);

        return view;
    }

    private void initViews(View view)
    {

        recyclerView = (RecyclerView) view.findViewById(R.id.qna_article_recycler_list);
         cancelButton=(Button)view.findViewById(R.id.push_setting_cancel_btn);
        saveButton=(Button)view.findViewById(R.id.push_setting_save_btn);

        // The items list is still empty at this point, so no rows appear until applySettings fills
        // it and calls notifyDataSetChanged.
        adapter = new PushSettingAdapter(items, getContext());

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Runs when the adapter reports a switch change. It only builds an announcement and passes
        // it to showMessage. Nothing is sent to the server here; sending happens only through the
        // save button.
        adapter.setSwitchChangeListener(new PushSettingAdapter.SwitchChangeListener()
        {
            @Override
            public void onSwitchChanged(PushSettingSwitchItem item)
            {
                // The format string receives the item's title, and the next step appends the on or
                // off text chosen from item.value. For example, a value of "y" counts as on
                // because the comparison ignores case.
                StringBuilder sb1 = new StringBuilder(String.format(getString(R.string.tts_push_item_state_change), item.title));
                sb1.append(getString(item.value.equalsIgnoreCase("Y") ? R.string.tts_push_item_state_on : R.string.tts_push_item_state_off));
                showMessage(sb1.toString());
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The confirmation text goes to showMessage as well as into the dialog, so both
                // carry the same message.
                showMessage(getString(R.string.push_save_confirm_msg));
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.push_save_confirm_msg));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        saveSettings();
                    }
                });

                // A null listener makes the negative button only dismiss the dialog, so nothing is
                // sent.
                builder.setNegativeButton(getString(R.string.cancel_btn), null);
                // Showing a dialog for an activity that is finishing can fail with a window token
                // error, so the dialog is skipped in that case.
                if (!getActivity().isFinishing())
                {
                    builder.show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Finishes the host activity directly, with no confirmation and without sending
                // any switch changes.
                getActivity().finish();
            }
        });
    }

    /**
     * Posts the current switch values to saveUserPref.do while a progress dialog is shown. A
     * result of 1 is passed to the handler, which shows the success dialog, and a result of 0 is
     * reported as an error. Any other code only dismisses the progress dialog in the finally
     * block.
     */
    private void saveSettings()
    {
            // Replaces whatever dialog progressDialog held. Both the response listener and the
            // error listener later dismiss it through hideProgress.
            progressDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

            // The endpoint path is appended directly to this base value, with no separator added.
            String domain = UniversityStore.getInstance(getContext()).getUniversityUrl();

            StringRequest request = new StringRequest(Request.Method.POST, domain + "/sacApp2/saveUserPref.do", new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    try
                    {
                        JSONObject jsonResponse = new JSONObject(response);
                        // optInt yields 0 when "result" is missing or not numeric, so such a reply
                        // takes the error branch below rather than the success branch.
                        int result = jsonResponse.optInt("result");

                        switch (result)
                        {
                            case 0:
                                String msg = jsonResponse.optString("value");
                                // optString returns an empty string for a missing "value". That
                                // case falls to the generic network error message instead of a
                                // server-specific one.
                                if (!TextUtils.isEmpty(msg))
                                {
                                    // These two values end the session: handleInvalidToken clears
                                    // the stored user and opens registration. Any other non-empty
                                    // value is turned into display text by
                                    // AppUtils.getErrorMessage.
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg))
                                    {
                                        handleInvalidToken();
                                    }
                                    else
                                    {
                                        String errorMessage = AppUtils.getErrorMessage(msg, getContext());
                                        showMessage(errorMessage);
                                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                        AppLog.logDebug("[오류] 사용자 환경설정 통신 실패 , result : " + result
                                                + " msg : " + msg.toString());
                                    }
                                }
                                else
                                {
                                    showMessage(PushSettingFragment.this.getString(R.string.network_error));
                                    Toast.makeText(getContext(), PushSettingFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case 1:
                                // The success dialog is raised through the handler rather than
                                // here. A message with what set to 0 is the only case the handler
                                // acts on.
                                handler.sendEmptyMessage(0);
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                        // A reply that is not valid JSON, or an exception thrown in the branches
                        // above, ends here and is reported as a network error.
                        AppLog.logDebug("[오류] 환경설정 목록 예외 발생 : " + e.getMessage());
                        showMessage(PushSettingFragment.this.getString(R.string.network_error));
                        Toast.makeText(getContext(), PushSettingFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                    finally
                    {
                        // Runs on every path through the listener, including after
                        // handleInvalidToken, which has already dismissed the dialog. hideProgress
                        // checks isShowing, so this second call only resets loading.
                        hideProgress();
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {

                    // Transport failures, such as a timeout once the retry policy gives up, land
                    // here. Unlike the load path, no navigation happens and the user stays on the
                    // list.
                    showMessage(PushSettingFragment.this.getString(R.string.network_error));
                    Toast.makeText(getContext(), PushSettingFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            })
            {
                @Override
                protected Map<String, String> getParams()
                {
                    // Volley calls getParams when it builds the request body. The token and switch
                    // values are therefore read at send time, not when the confirmation was
                    // tapped.
                    String token = UserStore.getInstance(PushSettingFragment.this.getContext()).getEncryptedToken();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", token);
                    params.put("hmac", AppUtils.getHmac());

                    if (items != null)
                    {
                        for (PushSettingItem item : items)
                        {
                            // Entries that are not PushSettingSwitchItem are skipped. If the list
                            // is empty, only token and hmac are sent.
                            if (item instanceof PushSettingSwitchItem)
                            {
                                PushSettingSwitchItem switchItem = (PushSettingSwitchItem) item;
                                // Each switch item adds one parameter named by its key. For
                                // example, key push_attend_yn with value "Y" sends
                                // push_attend_yn=Y, and an empty or null value is sent as "N".
                                params.put(switchItem.key, TextUtils.isEmpty(switchItem.value) ? "N" : switchItem.value);
                            }
                        }
                    }

                    return params;
                }
            };

            // Both requests use the inherited retryPolicy and requestQueue, so timeouts and
            // retries are configured outside this class.
            request.setRetryPolicy(retryPolicy);
            requestQueue.add(request);
    }

    /**
     * Created as a field with the no-argument constructor, so it is bound to the looper of the
     * thread that constructs the fragment. A successful save reaches it through
     * sendEmptyMessage(0).
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only what 0 is handled; other codes go straight to the superclass call.
            switch (msg.what)
            {
                case 0:
                    showMessage(getString(R.string.push_save_success_msg));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.push_save_success_msg));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing OK fetches the settings from the server again through
                            // reload, so the list then shows what the server stored rather than
                            // the local toggles.
                            reload();
                        }
                    });

                    // Same guard as the confirmation dialog: a finishing activity gets no dialog,
                    // and therefore no reload.
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * 서버에서 사용자 푸쉬설정을 조회한다.
     */
    private void loadSettings()
    {
        /**  서버에 물어보는용 로딩창  */
        progressDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));


        // Same base value as in saveSettings, with viewUserPref.do appended instead.
        String domain = UniversityStore.getInstance(getContext()).getUniversityUrl(); // 현재 유니버시티 도메인

        /** 사용자 푸쉬설정 조회  */
        StringRequest request = new StringRequest(Request.Method.POST, domain + "/sacApp2/viewUserPref.do", new Response.Listener<String>() // 저장되어있는 환경설정 조회
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    /** 해당 레스폰스를 받아와 푸쉬설정을 가져온다 */
                    JSONObject jsonResponse = new JSONObject(response);
                    // As in saveSettings, a missing or non-numeric result reads as 0 and takes the
                    // error branch.
                    int result = jsonResponse.optInt("result");

                    switch (result)
                    {
                        case 0:

                            String msg = jsonResponse.optString("value");

                            if (!TextUtils.isEmpty(msg))
                            {
                                if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg))
                                {
                                    handleInvalidToken();
                                }
                                else
                                {
                                    String errorMessage = AppUtils.getErrorMessage(msg, getContext());
                                    showMessage(errorMessage);
                                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                    AppLog.logDebug("[오류] 사용자 환경설정 통신 실패 , result : " + result
                                            + " msg : " + msg.toString());
                                }
                            }
                            else
                            {
                                showMessage(PushSettingFragment.this.getString(R.string.network_error));
                                Toast.makeText(getContext(), PushSettingFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 1:

                            // optJSONObject returns null when "value" is absent or not an object.
                            // In that case the list is left as it was and only the progress dialog
                            // is dismissed.
                            JSONObject value = jsonResponse.optJSONObject("value");
                            if (value != null)
                            {
                                AppLog.logDebug("value : " + value.toString());
                                applySettings(value);
                            }
                            break;

                        // Code 2 shows the no-data message and leaves the items untouched. On a
                        // first load the list therefore stays empty.
                        case 2:

                            showMessage(PushSettingFragment.this.getString(R.string.no_data)); // 조회 값 없을떄 처리
                            Toast.makeText(getContext(), PushSettingFragment.this.getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            AppLog.logInfo("환경설정값이 하나도 없다.");
                            break;
                    }
                }
                catch (Exception e)
                {
                    // Unlike the save path, this path passes the error only to showMessage and
                    // shows no toast.
                    AppLog.logDebug("[오류] 환경설정 목록 예외 발생 : " + e.getMessage());
                    showMessage(PushSettingFragment.this.getString(R.string.network_error));
                }
                finally
                {
                    hideProgress();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A transport failure while loading puts up a dialog that cannot be cancelled. Its
                // only button leads away from this screen.
                showMessage(PushSettingFragment.this.getString(R.string.unable_yet_warning));

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(PushSettingFragment.this.getString(R.string.dialog_tag));
                builder.setMessage(PushSettingFragment.this.getString(R.string.unable_yet_warning));
                builder.setPositiveButton(PushSettingFragment.this.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showMessage(PushSettingFragment.this.getString(R.string.ok));

                        /** 다이얼로그 화면 전환  */
                        Intent mainIntent = new Intent(getContext(), AttendanceCheckActivity.class);
                        // CLEAR_TOP with SINGLE_TOP returns to an existing AttendanceCheckActivity
                        // in the task and closes the activities above it, rather than stacking a
                        // new copy. The current activity is then finished as well.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PushSettingFragment.this.startActivity(mainIntent);
                        getActivity().finish();
                    }
                });

                if (!getActivity().isFinishing())
                {
                    builder.show();
                }

            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // The load request sends only the token and the hmac; no switch values are read
                // here.
                String token = UserStore.getInstance(PushSettingFragment.this.getContext()).getEncryptedToken();
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("hmac", AppUtils.getHmac());

                return params;
            }
        };

        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * 서버로부터 리스폰받은 환경설정 값을 화면에 표시한다.
     */
    private void applySettings(JSONObject json)
    {
        /** pair는 값에 대한 2개의 저장소 key , value를 함께 전달받기위해 쓰는 */
        items.clear();

        // Each key is also the parameter name that saveSettings sends. Renaming a key here changes
        // what the server receives on save.
        Pair<String, String> pair1 = new Pair<>("push_attend_yn", json.optString("push_attend_yn")); // 첫번째는 키값인것같고
        Pair<String, String> pair2 = new Pair<>("push_middle_yn", json.optString("push_middle_yn"));
        Pair<String, String> pair3 = new Pair<>("push_leave_yn", json.optString("push_leave_yn"));
        Pair<String, String> pair4 = new Pair<>("push_auth_yn", json.optString("push_auth_yn"));
        Pair<String, String> pair5 = new Pair<>("push_notify_yn", json.optString("push_notify_yn"));
        Pair<String, String> pair6 = new Pair<>("push_supplement_yn", json.optString("push_supplement_yn"));
        Pair<String, String> pair7 = new Pair<>("push_objection_yn", json.optString("push_objection_yn"));
        Pair<String, String> pair8 = new Pair<>("push_change_plan_yn", json.optString("push_change_plan_yn"));
        Pair<String, String> pair9 = new Pair<>("push_caution_yn", json.optString("push_caution_yn"));
        Pair<String, String> pair10 = new Pair<>("push_etc_yn", json.optString("push_etc_yn"));

        PushSettingSwitchItem item1 = new PushSettingSwitchItem();
        item1.viewType = PushSettingAdapter.VIEW_TYPE_SWITCH;
        item1.key = pair1.first;
        // Reduces the server value to exactly "Y" or "N": "y" and "Y" become "Y", while "", "N",
        // "1" or any other text become "N". The other nine items use the same rule.
        item1.value = (!TextUtils.isEmpty(pair1.second)) && (pair1.second.equalsIgnoreCase("Y")) ? "Y" : "N";
        item1.title = getString(R.string.push_attend_title_msg);
        item1.description = getString(R.string.push_attend_description_msg);

        PushSettingSwitchItem item2 = new PushSettingSwitchItem();
        item2.viewType = PushSettingAdapter.VIEW_TYPE_SWITCH;
        item2.key = pair2.first;
        item2.value = (!TextUtils.isEmpty(pair2.second)) && (pair2.second.equalsIgnoreCase("Y")) ? "Y" : "N";
        item2.title = getString(R.string.push_middle_title_msg);
        item2.description = getString(R.string.push_middle_description_msg);

        PushSettingSwitchItem item3 = new PushSettingSwitchItem();
        item3.viewType = PushSettingAdapter.VIEW_TYPE_SWITCH;
        item3.key = pair3.first;
        item3.value = (!TextUtils.isEmpty(pair3.second)) && (pair3.second.equalsIgnoreCase("Y")) ? "Y" : "N";
        item3.title = getString(R.string.push_leave_title_msg);
        item3.description = getString(R.string.push_leave_description_msg);

        PushSettingSwitchItem item4 = new PushSettingSwitchItem();
        item4.viewType = PushSettingAdapter.VIEW_TYPE_SWITCH;
        item4.key = pair4.first;
        item4.value = (!TextUtils.isEmpty(pair4.second)) && (pair4.second.equalsIgnoreCase("Y")) ? "Y" : "N";
        item4.title = getString(R.string.push_auth_title_msg);
        item4.description = getString(R.string.push_auth_description_msg);

        PushSettingSwitchItem item5 = new PushSettingSwitchItem();
        item5.viewType = PushSettingAdapter.VIEW_TYPE_SWITCH;
        item5.key = pair5.first;
        item5.value = (!TextUtils.isEmpty(pair5.second)) && (pair5.second.equalsIgnoreCase("Y")) ? "Y" : "N";
        item5.title = getString(R.string.push_notify_title_msg);
        item5.description = getString(R.string.push_notify_description_msg);

        PushSettingSwitchItem item6 = new PushSettingSwitchItem();
        item6.viewType = PushSettingAdapter.VIEW_TYPE_SWITCH;
        item6.key = pair6.first;
        item6.value = (!TextUtils.isEmpty(pair6.second)) && (pair6.second.equalsIgnoreCase("Y")) ? "Y" : "N";
        item6.title = getString(R.string.push_supplement_title_msg);
        item6.description = getString(R.string.push_supplement_description_msg);

        PushSettingSwitchItem item7 = new PushSettingSwitchItem();
        item7.viewType = PushSettingAdapter.VIEW_TYPE_SWITCH;
        item7.key = pair7.first;
        item7.value = (!TextUtils.isEmpty(pair7.second)) && (pair7.second.equalsIgnoreCase("Y")) ? "Y" : "N";
        item7.title = getString(R.string.push_objection_title_msg);
        item7.description = getString(R.string.push_objection_description_msg);

        PushSettingSwitchItem item8 = new PushSettingSwitchItem();
        item8.viewType = PushSettingAdapter.VIEW_TYPE_SWITCH;
        item8.key = pair8.first;
        item8.value = (!TextUtils.isEmpty(pair8.second)) && (pair8.second.equalsIgnoreCase("Y")) ? "Y" : "N";
        item8.title = getString(R.string.push_change_plan_title_msg);
        item8.description = getString(R.string.push_change_plan_description_msg);

        PushSettingSwitchItem item9 = new PushSettingSwitchItem();
        item9.viewType = PushSettingAdapter.VIEW_TYPE_SWITCH;
        item9.key = pair9.first;
        item9.value = (!TextUtils.isEmpty(pair9.second)) && (pair9.second.equalsIgnoreCase("Y")) ? "Y" : "N";
        item9.title = getString(R.string.push_caution_title_msg);
        item9.description = getString(R.string.push_caution_description_msg);

        PushSettingSwitchItem item10 = new PushSettingSwitchItem();
        item10.viewType = PushSettingAdapter.VIEW_TYPE_SWITCH;
        item10.key = pair10.first;
        item10.value = (!TextUtils.isEmpty(pair10.second)) && (pair10.second.equalsIgnoreCase("Y")) ? "Y" : "N";
        item10.title = getString(R.string.push_etc_title_msg);
        item10.description = getString(R.string.push_etc_description_msg);

        // Rows appear in the order of these adds. The earlier items.clear() stops a repeated load
        // from appending a second set of ten.
        items.add(item1);
        items.add(item2);
        items.add(item3);
        items.add(item4);
        items.add(item5);
        items.add(item6);
        items.add(item7);
        items.add(item8);
        items.add(item9);
        items.add(item10);

        // The list was changed in place, so the adapter is told to rebind everything at once
        // rather than item by item.
        adapter.notifyDataSetChanged();
    }


    /**
     * Works with no dialog ever shown and when called more than once: the null and isShowing
     * checks make extra calls do nothing except clear loading.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        loading = false;
    }

    /**
     * Public entry point for loading. The flag blocks overlapping loads until hideProgress clears
     * it, which the load response listener does in its finally block.
     */
    public void reload() {
        if (!loading) {
            loading = true;
            loadSettings();
            // Sets the same adapter instance on the list again right after the request is queued,
            // before any response has arrived.
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Called from either response listener on the two token errors. It clears the stored user and
     * the last update date, then opens RegistStudActivity.
     */
    private void handleInvalidToken() {
        showMessage(getString(R.string.error_api_tokeninvalid));
        // The progress dialog is dismissed before navigating, so it is not left showing over an
        // activity that is about to finish.
        hideProgress();

        UserStore.getInstance(getContext()).clear();
        SettingsStore.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK makes the registration screen the only activity in a fresh
        // task, so back cannot return to screens of the old session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // The host activity is finished as well, after the new task has been started.
        getActivity().finish();
    }
}

/*
 * Lists universities from the central list endpoint and stores the one the user taps. initViews
 * wires the RecyclerView to UnivAdapter and starts the first reload. reload checks the loading
 * flag, then loadUniversities shows a progress dialog and queues a POST that carries only hmac and
 * locale. The response fills the shared items list through applyUniversities. UnivAdapter reads
 * items directly, and a row tap calls selectUniversity, which rewrites UniversityStore from that
 * JSON object and opens RegistStudActivity. dismissProgress ends every request path and is the
 * only place that clears loading.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 대학 등록 Fragment
 *
 * 중앙 서버(SettingsStore.getUnivListUrl())에서 대학 목록을 받아 보여주고, 선택한 대학을
 * UniversityStore에 저장한 뒤 학생 등록 화면(RegistStudActivity)으로 넘어간다.
 * 응답: {"result":1,"value":[{univ_cd, univ_nm, univ_enm, univ_url, fingerprint_yn, mobile_open_yn,
 * univ_contacts, home_url, authcode_yn, kakao_url, kakao_yn}, ...]}, 2 = 목록 없음, 0 = 오류 키.
 */
public class RegistUnivFragment extends BaseAttendanceFragment {

    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Created once in initViews and reused. It reads items directly, so every change to items must
     * be followed by a notify call.
     */
    private UnivAdapter adapter;
    /** 서버가 보낸 대학 항목 그대로 (순서 유지) */
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Replaced on every request and closed by dismissProgress.
     */
    private ProgressDialog progressDialog;

    /**
     * 목록 요청 중 재요청 방지. reload가 세우고 dismissProgress가 내린다.
     */
    private boolean loading;

    public RegistUnivFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.regist_univ_fragment, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.regist_univ_recycler_list);
        emptyView = (TextView) view.findViewById(R.id.regist_univ_empty_tv);

        adapter = new UnivAdapter();
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // The host only reloads from its refresh menu, so the first load starts here.
        reload();
    }

    /**
     * 대학 목록을 다시 받는다. 요청 중이면 무시한다.
     */
    public void reload() {
        // A call while a request is pending is dropped, including repeated refresh requests from
        // the host.
        if (!loading) {
            loading = true;
            loadUniversities();
        }
    }

    private void loadUniversities() {
        // A new dialog is created per request; the reference lets dismissProgress close it.
        progressDialog = ProgressDialog.show(getContext(), getString(R.string.searching), getString(R.string.waiting));

        // Unlike the other requests, this URL is the full endpoint. getUnivListUrl falls back to
        // the built-in default when no override is stored.
        String url = SettingsStore.getInstance(getContext()).getUnivListUrl();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing or non-numeric result reads as 0 and goes to the error branch.
                    int result = json.optInt("result");

                    switch (result) {
                        case 0:
                            // An empty value gives the generic network message; any other key is
                            // translated by AppUtils.getErrorMessage.
                            String value = json.optString("value");
                            // There is no stored user yet on this screen, so an error key is only
                            // shown; no logout applies.
                            String message = TextUtils.isEmpty(value) ? getString(R.string.network_error) : AppUtils.getErrorMessage(value, getContext());
                            showMessage(message);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            AppLog.logDebug("[오류] 대학 목록 통신 실패 , result : " + result + " msg : " + value);
                            break;

                        case 1:
                            JSONArray array = json.optJSONArray("value");
                            // If value is not an array, the previous list stays on screen and only
                            // a debug log is written.
                            if (array != null) {
                                applyUniversities(array);
                            } else {
                                AppLog.logDebug("[오류] 대학 목록 형식 오류 : " + json.optString("value"));
                            }
                            break;

                        case 2:
                            // Code 2 clears the list through the same path as an empty array,
                            // which brings up the empty view.
                            applyUniversities(new JSONArray());
                            break;
                    }
                } catch (Exception e) {
                    AppLog.logDebug("[오류] 대학 목록 예외 발생 : " + e.getMessage());
                    // Parse failures show only the generic message, without a toast, and leave the
                    // list unchanged.
                    showMessage(getString(R.string.network_error));
                } finally {
                    // Runs for every response that reaches onResponse, so loading is released and
                    // another reload can start.
                    dismissProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showMessage(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                // The error path releases loading itself, because the finally above covers only
                // onResponse.
                dismissProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Only hmac and locale are sent; this request carries no user token.
                params.put("hmac", AppUtils.getHmac());
                params.put("locale", AppUtils.getLocale(RegistUnivFragment.this.getContext()));
                return params;
            }
        };

        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * 목록을 바꾸고, 비어 있으면 안내 문구(no_data)를 보여준다.
     */
    private void applyUniversities(JSONArray array) {
        // The list is replaced in place, so the adapter keeps reading the same items object. Row
        // order follows the server array.
        items.clear();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        // A full data-set notify is used because both the size and the content of the list may
        // change.
        adapter.notifyDataSetChanged();

        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            showMessage(getString(R.string.no_data));
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // After every load with results, the list returns to the top.
            recyclerView.scrollToPosition(0);
            showMessage(getString(R.string.regist_univ_select_guide));
        }
    }

    /**
     * 선택한 대학을 저장하고 학생 등록 화면으로 이동한다. 이전 대학 설정은 모두 지운다.
     */
    private void selectUniversity(JSONObject univ) {
        UniversityStore universityStore = UniversityStore.getInstance(getContext());
        // reset is called before the setters, so every field below is written fresh for this
        // university. A missing string key is stored as an empty string, because optString returns
        // "" for it.
        universityStore.reset();
        universityStore.setUniversityCode(univ.optString("univ_cd"));
        universityStore.setUniversityName(univ.optString("univ_nm"));
        universityStore.setUniversityEName(univ.optString("univ_enm"));
        universityStore.setUniversityUrl(univ.optString("univ_url"));
        // Flag fields go through ynValue, so a missing key or a value such as "yes" is stored as
        // "N".
        universityStore.setFingerprintUse(ynValue(univ.optString("fingerprint_yn")));
        universityStore.setMobileOpenYn(ynValue(univ.optString("mobile_open_yn")));
        universityStore.setUniversityContacts(univ.optString("univ_contacts"));
        universityStore.setHomeUrl(univ.optString("home_url"));
        universityStore.setAuthcodeUseYn(ynValue(univ.optString("authcode_yn")));
        universityStore.setUseKakaoContactsUrl(univ.optString("kakao_url"));
        universityStore.setUseKakaoContactsYn(ynValue(univ.optString("kakao_yn")));

        // The format string receives the name chosen by displayName for the current locale.
        showMessage(String.format(getString(R.string.regist_univ_selected), displayName(univ)));

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a RegistStudActivity already in the task and removes
        // the activities above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    /** "y"/"Y" -> "Y", anything else -> "N" */
    private String ynValue(String value) {
        return "Y".equalsIgnoreCase(value) ? "Y" : "N";
    }

    /** 한국어면 대학 이름, 그 밖의 언어면 영문 이름 (비어 있으면 다른 쪽) */
    private String displayName(JSONObject univ) {
        String name = univ.optString("univ_nm");
        String eName = univ.optString("univ_enm");
        // The locale from AppUtils.getLocale is compared with "ko" ignoring case. Any other code,
        // such as "en", prefers the English name. For example, in Korean with univ_nm "" and
        // univ_enm "X", the result is "X".
        boolean korean = "ko".equalsIgnoreCase(AppUtils.getLocale(getContext()));
        if (korean) {
            return TextUtils.isEmpty(name) ? eName : name;
        }
        return TextUtils.isEmpty(eName) ? name : eName;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when no dialog is showing, so the next reload is never blocked by a dialog
        // that was already closed.
        loading = false;
    }

    /**
     * 대학 목록 어댑터: 행마다 표시 이름과 다른 언어 이름.
     */
    private class UnivAdapter extends RecyclerView.Adapter<UnivViewHolder> {

        @Override
        public int getItemCount() {
            // Counts the shared items list directly, so the count matches applyUniversities as
            // soon as it notifies.
            return items.size();
        }

        @Override
        public UnivViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.univ_row, null);
            // The row is inflated without a parent, so width and height are set here to make it
            // fill the list width.
            rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return new UnivViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(final UnivViewHolder holder, int position) {
            final JSONObject univ = items.get(position);
            // name is the locale-preferred name from displayName.
            String name = displayName(univ);
            holder.nameText.setText(name);

            // The other language's name is shown under it when it differs.
            String otherName = name.equals(univ.optString("univ_nm")) ? univ.optString("univ_enm") : univ.optString("univ_nm");
            // For example, in Korean with univ_nm "A" and univ_enm "B", the row shows "A" with "B"
            // below it. If univ_enm is empty or also "A", the second line is hidden.
            if (TextUtils.isEmpty(otherName) || otherName.equals(name)) {
                // Rows are recycled, so visibility is set in both branches to clear state left by
                // a previous row.
                holder.subNameText.setVisibility(View.GONE);
            } else {
                holder.subNameText.setVisibility(View.VISIBLE);
                holder.subNameText.setText(otherName);
            }

            // A new listener is set on each bind and captures this position's object, so a tap
            // acts on the item bound now.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectUniversity(univ);
                }
            });
        }
    }

    /**
     * Holds the three views, looked up once per inflated row.
     */
    private static class UnivViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rowLayout;
        TextView nameText;
        TextView subNameText;

        UnivViewHolder(View view) {
            super(view);
            rowLayout = (LinearLayout) view.findViewById(R.id.univ_row_ll);
            nameText = (TextView) view.findViewById(R.id.univ_row_name_tv);
            subNameText = (TextView) view.findViewById(R.id.univ_row_ename_tv);
        }
    }
}

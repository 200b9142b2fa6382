/*
 * Shows one lecture's attendance record: the header text comes from the AttendLectureViewingItem
 * given to the constructor, and reload() posts that lecture's number with the stored token to the
 * university server's attendList endpoint. The JSON reply becomes detail items held in allItems,
 * counted per attend_type code into eight counters, sorted by descending lecture week, and copied
 * into filteredItems, the list the RecyclerView adapter draws. Tapping one of the eight count
 * blocks speaks and toasts a hint, then refills filteredItems with the matching items from
 * allItems. A token or phone error reply clears the stored user data and opens registration. Views
 * exist only after onCreateView and the request queue only after onCreate, so reload() must run
 * after both.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingDetailItem.AttendViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingList.AttendLectureViewingItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceDetailFragment extends BaseAttendanceFragment {

    /**
     * The lecture this screen describes. It is read in bindViews for the header text and in
     * getParams for the lno field, so it must be non-null before either runs.
     */
    private AttendLectureViewingItem lectureItem;

    private TextView unitNameText;
    private TextView locationText;
    private TextView professorText;
    private TextView timeRangeText;


    private TextView totalCountText;
    private TextView attendedCountText;
    private TextView notAttendedCountText;
    private TextView halfAttendedCountText;
    private TextView latenessCountText;
    private TextView earlyLeaveCountText;
    private TextView restLectureCountText;
    private TextView cantLectureCountText;

    private LinearLayout totalBlock;
    private LinearLayout attendedBlock;
    private LinearLayout notAttendedBlock;
    private LinearLayout halfAttendedBlock;
    private LinearLayout latenessBlock;
    private LinearLayout earlyLeaveBlock;
    private LinearLayout restLectureBlock;
    private LinearLayout cantLectureBlock;
    private LinearLayout listBlock;

    private RelativeLayout noLectureLayout;

    private RecyclerView recyclerView;

    private AttendDetailAdapter adapter;
    /**
     * Every record from the latest successful response, sorted. Click filtering always reads from
     * here and never changes it; only onResponse clears and refills it.
     */
    private ArrayList<AttendViewingDetailItem> allItems;
    private ArrayList<AttendViewingDetailItem> filteredItems;

    /**
     * Dialog from the running request. It is replaced each time requestAttendList starts, which is
     * why reload() dismisses any earlier one first.
     */
    private ProgressDialog progressDialog;

    /**
     * Leaves lectureItem null; a fragment built this way fails in bindViews, which dereferences
     * lectureItem.
     */
    public AttendanceDetailFragment() {
    }

    /**
     * Stores the lecture whose attendance is shown; this is the constructor bindViews depends on.
     */
    public AttendanceDetailFragment(AttendLectureViewingItem item) {
        this.lectureItem = item;
    }

    /**
     * super.onCreate is what creates requestQueue and retryPolicy, which requestAttendList uses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the view is not attached here; the returned view is what the
        // fragment manager attaches to the container.
        View rootView = inflater.inflate(R.layout.attendance_viewing_detail_fragment, null);

        bindViews(rootView);

        return rootView;
    }

    /**
     * Looks up every view once, wires the eight count blocks to the shared click listener, writes
     * the header from lectureItem and creates the empty lists and adapter. Later code relies on
     * all of these fields being non-null.
     */
    private void bindViews(View rootView) {
        unitNameText = (TextView) rootView.findViewById(R.id.attendance_viewing_lecture_detail_unit_name_tv);
        locationText = (TextView) rootView.findViewById(R.id.attendance_viewing_lecture_detail_location_tv);
        professorText = (TextView) rootView.findViewById(R.id.attendance_viewing_lecture_detail_prof_tv);
        timeRangeText = (TextView) rootView.findViewById(R.id.attendance_viewing_lecture_detail_time_range_tv);

        totalCountText =
                (TextView) rootView.findViewById(R.id.attend_viewing_detail_total_cnt_tv);
        attendedCountText =
                (TextView) rootView.findViewById(R.id.attend_viewing_detail_attended_cnt_tv);
        notAttendedCountText =
                (TextView) rootView.findViewById(R.id.attend_viewing_detail_not_attended_cnt_tv);
        halfAttendedCountText =
                (TextView) rootView.findViewById(R.id.attend_viewing_detail_half_attended_cnt_tv);
        latenessCountText =
                (TextView) rootView.findViewById(R.id.attend_viewing_detail_lateness_cnt_tv);
        earlyLeaveCountText =
                (TextView) rootView.findViewById(R.id.attend_viewing_detail_early_leave_cnt_tv);
        restLectureCountText =
                (TextView) rootView.findViewById(R.id.attend_viewing_detail_rest_lecture_cnt_tv);
        cantLectureCountText =
                (TextView) rootView.findViewById(R.id.attend_viewing_detail_cant_lecture_cnt_tv);

        totalBlock =
                (LinearLayout) rootView.findViewById(R.id.attend_viewing_detail_total_block_ll);
        attendedBlock =
                (LinearLayout) rootView.findViewById(R.id.attend_viewing_detail_attended_block_ll);
        notAttendedBlock =
                (LinearLayout) rootView.findViewById(R.id.attend_viewing_detail_not_attended_block_ll);
        halfAttendedBlock =
                (LinearLayout) rootView.findViewById(R.id.attend_viewing_detail_half_attended_block_ll);
        latenessBlock =
                (LinearLayout) rootView.findViewById(R.id.attend_viewing_detail_lateness_block_ll);
        earlyLeaveBlock =
                (LinearLayout) rootView.findViewById(R.id.attend_viewing_detail_early_leave_block_ll);
        restLectureBlock =
                (LinearLayout) rootView.findViewById(R.id.attend_viewing_detail_rest_lecture_block_ll);
        cantLectureBlock =
                (LinearLayout) rootView.findViewById(R.id.attend_viewing_detail_cant_lecture_block_ll);
        listBlock =
                (LinearLayout) rootView.findViewById(R.id.attendance_viewing_detail_list_block_ll);

        noLectureLayout =
                (RelativeLayout) rootView.findViewById(R.id.attendance_no_lecture_rl);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.attendance_viewing_detail_list);

        // clickListener is a field initializer, so it already exists when the constructor finishes
        // and is non-null here.
        totalBlock.setOnClickListener(clickListener);
        attendedBlock.setOnClickListener(clickListener);
        notAttendedBlock.setOnClickListener(clickListener);
        halfAttendedBlock.setOnClickListener(clickListener);
        latenessBlock.setOnClickListener(clickListener);
        earlyLeaveBlock.setOnClickListener(clickListener);
        restLectureBlock.setOnClickListener(clickListener);
        cantLectureBlock.setOnClickListener(clickListener);

        unitNameText.setText(lectureItem.unitName);
        locationText.setText(lectureItem.location);
        professorText.setText(lectureItem.profName);
        // Start and end times are joined with a tilde, e.g. 09:00 and 10:15 give 09:00~10:15.
        timeRangeText.setText(lectureItem.startTime + "~" + lectureItem.endTime);

        allItems = new ArrayList<>();
        // filteredItems is the list handed to the adapter. Everywhere below it is only cleared and
        // refilled in place, never reassigned, and adapter.notifyDataSetChanged() follows each change.
        filteredItems = new ArrayList<>();
        adapter = new AttendDetailAdapter(getContext(), filteredItems);
        adapter.setListener(new AttendDetailAdapter.AttendDetailItemClickListener() {
            @Override
            public void onItemClick(int position, int outViewType, AttendViewingDetailItem item) {
            }

        });

        // A RecyclerView lays out nothing without a layout manager; this one stacks the rows
        // vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sorts in place by classNo, largest first: the comparator returns 1 when the first item's
     * number is smaller. A null or empty list is left untouched. Items that are not
     * AttendLectureViewingDetailItem compare equal to everything.
     */
    private void sortByClassNo(ArrayList<AttendViewingDetailItem> list) {
        if (list == null || list.size() == 0) {
            return;
        }

        Collections.sort(list, new Comparator<AttendViewingDetailItem>() {
            @Override
            public int compare(AttendViewingDetailItem item1, AttendViewingDetailItem item2) {
                if (item1 instanceof AttendLectureViewingDetailItem && item2 instanceof AttendLectureViewingDetailItem) {
                    // classNo is stored as a string, so parseInt throws NumberFormatException on
                    // an empty or non-numeric value; inside onResponse that lands in its catch
                    // block.
                    int classNo1 = Integer.parseInt(((AttendLectureViewingDetailItem) item1).classNo);
                    int classNo2 = Integer.parseInt(((AttendLectureViewingDetailItem) item2).classNo);

                    int ret = 0;
                    if (classNo1 < classNo2) {
                        ret = 1;
                    } else if (classNo2 < classNo1) {
                        ret = -1;
                    } else {
                        ret = 0;
                    }

                    return ret;
                }

                return 0;
            }
        });
    }

    /**
     * Sorts in place by lectureWeek, largest first, e.g. weeks 1, 3, 2 become 3, 2, 1.
     * Collections.sort is stable, so running this after sortByClassNo leaves items of the same
     * week in descending classNo order.
     */
    private void sortByLectureWeek(ArrayList<AttendViewingDetailItem> list) {
        if (list == null || list.size() == 0) {
            return;
        }

        Collections.sort(list, new Comparator<AttendViewingDetailItem>() {
            @Override
            public int compare(AttendViewingDetailItem item1, AttendViewingDetailItem item2) {
                if (item1 instanceof AttendLectureViewingDetailItem && item2 instanceof AttendLectureViewingDetailItem) {
                    int lectureWeek1 = ((AttendLectureViewingDetailItem) item1).lectureWeek;
                    int lectureWeek2 = ((AttendLectureViewingDetailItem) item2).lectureWeek;

                    int ret = 0;
                    if (lectureWeek1 < lectureWeek2) {
                        ret = 1;
                    } else if (lectureWeek2 < lectureWeek1) {
                        ret = -1;
                    } else {
                        ret = 0;
                    }

                    return ret;
                }

                return 0;
            }
        });
    }

    /**
     * Plays the hint for the tapped block through showMessage and shows the same text as a short
     * toast. The isAdded check comes first because getString and getContext need an attached
     * fragment. An id outside the eight cases does nothing.
     */
    private void showCategoryHint(int viewId) {
        if (!isAdded()) {
            return;
        }

        switch (viewId) {
            case R.id.attend_viewing_detail_total_block_ll:
                showMessage(getString(R.string.attend_viewing_detail_subj_total_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_total_hint), Toast.LENGTH_SHORT).show();
                break;

            case R.id.attend_viewing_detail_attended_block_ll:
                showMessage(getString(R.string.attend_viewing_detail_subj_attended_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_attended_hint), Toast.LENGTH_SHORT).show();
                break;

            case R.id.attend_viewing_detail_not_attended_block_ll:
                showMessage(getString(R.string.attend_viewing_detail_subj_not_attended_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_not_attended_hint), Toast.LENGTH_SHORT).show();
                break;

            case R.id.attend_viewing_detail_half_attended_block_ll:
                showMessage(getString(R.string.attend_viewing_detail_subj_half_attended_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_half_attended_hint), Toast.LENGTH_SHORT).show();
                break;

            case R.id.attend_viewing_detail_lateness_block_ll:
                showMessage(getString(R.string.attend_viewing_detail_subj_lateness_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_lateness_hint), Toast.LENGTH_SHORT).show();
                break;

            case R.id.attend_viewing_detail_early_leave_block_ll:
                showMessage(getString(R.string.attend_viewing_detail_subj_early_leave_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_early_leave_hint), Toast.LENGTH_SHORT).show();
                break;

            case R.id.attend_viewing_detail_rest_lecture_block_ll:
                showMessage(getString(R.string.attend_viewing_detail_subj_rest_lecture_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_rest_lecture_hint), Toast.LENGTH_SHORT).show();
                break;

            case R.id.attend_viewing_detail_cant_lecture_block_ll:
                showMessage(getString(R.string.attend_viewing_detail_subj_cant_attend_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_cant_attend_hint), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Shared by all eight count blocks. The list is cleared before the switch, so an id matching
     * no case would leave the list empty; each block's code matches the code that onResponse
     * counts into that block's counter.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            filteredItems.clear();
            showCategoryHint(v.getId());

            switch (v.getId()) {
                case R.id.attend_viewing_detail_total_block_ll:
                    // The total block restores every record, including attend_type codes outside 1
                    // to 7, which are counted only in the total.
                    filteredItems.addAll(allItems);
                    break;

                case R.id.attend_viewing_detail_attended_block_ll:
                    filteredItems.addAll(filterByAttendType("1"));
                    break;

                case R.id.attend_viewing_detail_not_attended_block_ll:
                    filteredItems.addAll(filterByAttendType("4"));
                    break;

                case R.id.attend_viewing_detail_lateness_block_ll:
                    filteredItems.addAll(filterByAttendType("2"));
                    break;

                case R.id.attend_viewing_detail_early_leave_block_ll:
                    filteredItems.addAll(filterByAttendType("3"));
                    break;

                case R.id.attend_viewing_detail_rest_lecture_block_ll:
                    filteredItems.addAll(filterByAttendType("5"));
                    break;

                case R.id.attend_viewing_detail_cant_lecture_block_ll:
                    filteredItems.addAll(filterByAttendType("7"));
                    break;

                case R.id.attend_viewing_detail_half_attended_block_ll:
                    filteredItems.addAll(filterByAttendType("6"));
                    break;
            }

            // Needed because filteredItems is changed in place and the adapter holds that same
            // list.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds a new list of the items in allItems whose attendState equals attendType, keeping
     * their sorted order; allItems is not changed. Items of any other detail type are skipped. For
     * digit codes equalsIgnoreCase works the same as equals.
     */
    private ArrayList<AttendViewingDetailItem> filterByAttendType(String attendType) {
        ArrayList<AttendViewingDetailItem> matches = new ArrayList<>();

        for (AttendViewingDetailItem item : allItems) {
            if (item instanceof AttendLectureViewingDetailItem) {
                AttendLectureViewingDetailItem lectureViewingItem = (AttendLectureViewingDetailItem) item;
                // For items built in requestAttendList, attendState comes from optString, which returns ""
                // for a missing key. That means attendState is never null there.
                if (lectureViewingItem.attendState.equalsIgnoreCase(attendType)) {
                    matches.add(lectureViewingItem);
                }
            }
        }

        return matches;
    }

    /**
     * Posts the attendance query for lectureItem and rebuilds the counts and the list from the
     * response. requestQueue and retryPolicy come from the base class's onCreate(Bundle), so this must
     * run after that.
     */
    private void requestAttendList(String url) {
        // Shown before the request is queued and dismissed in the finally block of onResponse or
        // in onErrorResponse, so each outcome closes it.
        progressDialog = ProgressDialog.show(getContext(), getString(R.string.attendance_list_header_title),
                getString(R.string.attendance_list_searching) + "\n" +
                        getString(R.string.waiting));

        // A form POST: Volley sends the map from getParams as the request body, and the reply
        // arrives as a raw string on the main thread.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLog.logDebug("error : " + response);
                        try {
                            // Both lists are emptied, and the adapter told, before the result is
                            // examined. Records from an earlier response are therefore dropped
                            // whatever result comes back.
                            allItems.clear();
                            filteredItems.clear();
                            adapter.notifyDataSetChanged();
                            JSONObject jsonObj = new JSONObject(response);
                            // optInt gives 0 when result is missing or not a number, so such a
                            // reply takes the case 0 path and, with no value text either, reports
                            // a network error.
                            int result = jsonObj.optInt("result");
                            // A result other than 0, 1 or 2 matches no case: the lists stay
                            // cleared, visibility is untouched and only the dialog is dismissed.
                            switch (result) {
                                case 0:
                                    String msg = jsonObj.optString("value");
                                    if (!TextUtils.isEmpty(msg)) {
                                        // Either error code counts as a lost session, compared
                                        // ignoring case, and ends in handleInvalidToken rather
                                        // than a message.
                                        if (ERROR_TOKEN_INVALID.equalsIgnoreCase(msg)
                                                || ERROR_INCORRECT_PHONE.equalsIgnoreCase(msg)) {
                                            handleInvalidToken();
                                        } else {
                                            // Any other error string is turned into display text
                                            // by AppUtils.getErrorMessage and is both spoken and
                                            // toasted.
                                            String errorMsg = AppUtils.getErrorMessage(msg, getContext());
                                            showMessage(errorMsg);

                                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                            AppLog.logDebug("[오류] 출결조회 통신 실패 , result : " + result + " msg : " + msg.toString());
                                        }
                                    } else {
                                        showMessage(AttendanceDetailFragment.this.getString(R.string.network_error));
                                        Toast.makeText(getContext(), AttendanceDetailFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    }
                                    break;

                                case 1:
                                    // optJSONArray returns null when value is missing or not an
                                    // array, which takes the no-data branch; an empty array
                                    // instead shows the list block with every count at 0.
                                    JSONArray attenArray = jsonObj.optJSONArray("value");
                                    if (attenArray != null) {

                                        int total = 0;
                                        int attended = 0;
                                        int notAttended = 0;
                                        int halfAttended = 0;
                                        int lateness = 0;
                                        int earlyLeave = 0;
                                        int restLecture = 0;
                                        int cantLecture = 0;

                                        // Each element becomes one item and bumps total plus at
                                        // most one counter. For attend_type values 1, 2, 1 and 9
                                        // the result is total 4, attended 2, lateness 1, and 9
                                        // counted nowhere else. optJSONObject returns null for a
                                        // non-object element, and the next call on it throws into
                                        // the catch block.
                                        for (int i = 0; i < attenArray.length(); i++) {
                                            AttendLectureViewingDetailItem item
                                                    = new AttendLectureViewingDetailItem();
                                            item.viewType = 0;
                                            item.lectureWeek = attenArray.optJSONObject(i).optInt("lecture_week");
                                            // optString returns an empty string for a missing key,
                                            // so attendState is never null and the
                                            // equalsIgnoreCase checks below cannot fail on it.
                                            item.attendState = attenArray.optJSONObject(i).optString("attend_type");
                                            item.classNo = attenArray.optJSONObject(i).optString("class_no");
                                            item.objectionStatus = attenArray.optJSONObject(i).optString("objection_status");
                                            item.dateTime = attenArray.optJSONObject(i).optString("attend_time");
                                            item.leaveTime = attenArray.optJSONObject(i).optString("leave_time");

                                            total++;
                                            if (item.attendState.equalsIgnoreCase("1")) {
                                                attended++;
                                            } else if (item.attendState.equalsIgnoreCase("4")) {
                                                notAttended++;
                                            } else if (item.attendState.equalsIgnoreCase("2")) {
                                                lateness++;
                                            } else if (item.attendState.equalsIgnoreCase("3")) {
                                                earlyLeave++;
                                            } else if (item.attendState.equalsIgnoreCase("5")) {
                                                restLecture++;
                                            } else if (item.attendState.equalsIgnoreCase("6")) {
                                                halfAttended++;
                                            } else if (item.attendState.equalsIgnoreCase("7")) {
                                                cantLecture++;
                                            }

                                            allItems.add(item);
                                        }

                                        // Two stable passes give lecture week descending with
                                        // class number descending inside a week; swapping them
                                        // would order by class number first.
                                        sortByClassNo(allItems);
                                        sortByLectureWeek(allItems);
                                        // After every load the list shows all records, whatever
                                        // block was tapped before, matching the total count.
                                        filteredItems.addAll(allItems);

                                        totalCountText.setText(String.valueOf(total));
                                        attendedCountText.setText(String.valueOf(attended));
                                        notAttendedCountText.setText(String.valueOf(notAttended));
                                        halfAttendedCountText.setText(String.valueOf(halfAttended));
                                        latenessCountText.setText(String.valueOf(lateness));
                                        earlyLeaveCountText.setText(String.valueOf(earlyLeave));
                                        restLectureCountText.setText(String.valueOf(restLecture));
                                        cantLectureCountText.setText(String.valueOf(cantLecture));

                                        adapter.notifyDataSetChanged();

                                        // The list block and the empty-state layout are always
                                        // toggled as a pair so exactly one of them is visible.
                                        listBlock.setVisibility(View.VISIBLE);
                                        noLectureLayout.setVisibility(View.GONE);
                                    } else {
                                        showMessage(AttendanceDetailFragment.this.getString(R.string.no_data));
                                        Toast.makeText(getContext(), AttendanceDetailFragment.this.getString(R.string.no_data), Toast.LENGTH_SHORT).show();

                                        listBlock.setVisibility(View.GONE);
                                        noLectureLayout.setVisibility(View.VISIBLE);
                                    }
                                    break;

                                case 2:
                                    // Unlike the no-data branch this one only speaks the message
                                    // and shows no toast.
                                    showMessage(AttendanceDetailFragment.this.getString(R.string.tts_no_attend_history));

                                    listBlock.setVisibility(View.GONE);
                                    noLectureLayout.setVisibility(View.VISIBLE);
                                    break;

                            }
                        } catch (Exception e) {
                            // Parse failures and other exceptions are only printed; what was
                            // cleared or filled before the throw stays that way.
                            e.printStackTrace();
                        } finally {
                            // Runs on success, on every result code and after an exception, so the
                            // dialog cannot stay open after a reply.
                            dismissProgress();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showMessage(AttendanceDetailFragment.this.getString(R.string.network_error));
                        Toast.makeText(getContext(), AttendanceDetailFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        dismissProgress();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                //선택한 학사정보의 과목 key 값을 사용한다.
                params.put("lno", String.valueOf(lectureItem.lectureNo));
                params.put("hmac", AppUtils.getHmac());
                // The stored token is read fresh on each request, so after handleInvalidToken
                // clears UserStore a later request sends whatever it then holds.
                params.put("token", UserStore.getInstance(AttendanceDetailFragment.this.getContext()).getEncryptedToken());
                params.put("locale", AppUtils.getLocale(AttendanceDetailFragment.this.getContext()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns Volley's default headers unchanged; the session data travels in the form
                // body instead.
                return super.getHeaders();
            }

        };
        // From the base class: a 10000 ms timeout, one retry and a backoff multiplier of 1.0, so
        // the timeout stays the same on the retry.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Clears the stored user data and the last update date, then opens registration.
     * NEW_TASK|CLEAR_TASK drops the existing back stack so the user cannot return to signed-in
     * screens, and getActivity() is finished as well.
     */
    private void handleInvalidToken() {
        // Closes the request's dialog before the activity finishes; the finally block calling
        // dismissProgress again afterwards does nothing, since isShowing is then false.
        dismissProgress();
        showMessage(getResources().getString(R.string.error_api_tokeninvalid));

        UserStore.getInstance(getContext()).clear();
        SettingsStore.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // getActivity() must still be non-null here, which holds while the reply is handled for an
        // attached fragment.
        getActivity().finish();
    }

    /**
     * The only caller of requestAttendList. It dismisses any dialog still open because
     * requestAttendList overwrites progressDialog, and a dialog no longer referenced could not be
     * closed. The URL is the stored university base URL with the attendList path appended.
     */
    public void reload() {
        showMessage(getResources().getString(R.string.reload));
        dismissProgress();

        StringBuilder url = new StringBuilder();
        url.append(UniversityStore.getInstance(getContext()).getUniversityUrl());
        url.append("/sacApp2/attendList.do");

        requestAttendList(url.toString());
    }

    /**
     * Safe to call any number of times: it does nothing before the first request has created a
     * dialog, and nothing once the dialog has already been dismissed.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}

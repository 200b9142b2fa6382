/*
 * Fetches the student's special lecture list from the university server with a Volley POST and
 * shows it latest first, or an empty-state layout when the server reports none. initViews builds
 * the adapter over the items list and starts the first request. reload starts later requests
 * unless one is already marked as loading. requestLectures shows a progress dialog and empties
 * items. On result 1 it fills items from the value array, sorts them and posts message 0 to the
 * handler, which swaps the visible views. Result 2 posts message 1. Result 0 shows an error
 * message, or for two token error codes clears the stored user and sends the app to the
 * registration screen.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.SpecialViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_SpecialLecture.SpecialLectureItem;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_SpecialLecture.SpecialLectureViewingItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialViewingFragment extends BaseAttendanceFragment {

    private RecyclerView lectureList;
    private RelativeLayout noLectureLayout;

    private SpecialLectureAdapter adapter;
    private ArrayList<SpecialLectureItem> items;

    /**
     * Set only by reload and cleared by hideProgress on every outcome, so a second reload is
     * ignored while a request is pending. The first load from initViews does not set it.
     */
    private boolean loading;
    /**
     * Shown at the start of each request and dismissed in hideProgress from either the response or
     * the error listener.
     */
    private ProgressDialog progressDialog;

    /**
     * Results of a request reach the views here. What 0 shows the list and what 1 hides it and
     * shows the empty layout. Both call notifyDataSetChanged() on the adapter, which was built with the same items
     * list the request fills.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 조회 성공
                    lectureList.setVisibility(View.VISIBLE);
                    noLectureLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    // 출결할 강의가 없을 경우
                    lectureList.setVisibility(View.GONE);
                    noLectureLayout.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the inflated root's layout_ parameters are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.special_viewing_fragment, null);

        initViews(view);

        return view;
    }

    private void initViews(View view){
        lectureList = view.findViewById(R.id.special_viewing_list);
        noLectureLayout = view.findViewById(R.id.special_no_lecture_rl);

        items = new ArrayList<SpecialLectureItem>();
        // The adapter holds the same items instance that requestLectures clears and refills, which
        // is why a notifyDataSetChanged call is enough to refresh it.
        adapter = new SpecialLectureAdapter(getContext(), items);
        adapter.setListener(new SpecialLectureAdapter.SpecialItemClickListener() {
            @Override
            public void onItemClick(int position, int viewType, SpecialLectureItem item) {
                // Only taps with view type 0 on viewing items open the detail screen. Every other
                // tap is ignored.
                if(viewType == 0
                        && item instanceof SpecialLectureViewingItem){
                    SpecialLectureViewingItem data = (SpecialLectureViewingItem)item;

                    // 특강 강의 조회 화면으로 이동
                    Intent intent = new Intent(SpecialViewingFragment.this.getContext(), SpecialViewingDetailActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("SPECIAL_LEC_ITEM", data);
                    SpecialViewingFragment.this.startActivity(intent);

                    // 액티비티 전환 애니메이션 지정
                    SpecialViewingFragment.this.getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                }
            }
        });

        lectureList.addItemDecoration(new DividerItemDecoration(getContext()));
        lectureList.setLayoutManager(new LinearLayoutManager(getContext()));
        lectureList.setItemAnimator(new DefaultItemAnimator());
        lectureList.setAdapter(adapter);

        // Runs on every view creation, without checking or setting the loading flag.
        loadLectures();
    }

    private void loadLectures(){
        // 서버로 강의 리스트 데이터 요청
        String serverUrl = UniversityStore.getInstance(getContext()).getUniversityUrl();
        // The endpoint path is appended to the stored university base URL.
        String url = serverUrl + "/sacApp2/lectureReplace.do";

        requestLectures(url);
    }

    private void requestLectures(String url){
        progressDialog = ProgressDialog.show(getContext(), getString(R.string.special_lecture_list_header_title),
                getString(R.string.special_lecture_attendance_list_searching) + "\n" + getString(R.string.waiting));

        // Old rows are cleared before sending, and the adapter is told, so they are gone even if
        // this request fails.
        items.clear();
        adapter.notifyDataSetChanged();

        StringRequest req = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt returns 0 when "result" is missing, so such a response goes to the
                    // failure branch. There optString gives an empty message, which leads to the
                    // network error toast.
                    int result = json.optInt("result");

                    switch (result){
                        case 1 :
                            // 리스트 조회 성공
                            // 특강 출결 리스트 객체 생성
                            JSONArray lectureArray = json.optJSONArray("value");

                            if(lectureArray != null) {
                                for (int i=0; i<lectureArray.length(); i++){
                                    SpecialLectureViewingItem lecItem = new SpecialLectureViewingItem();
                                    // viewType 0 is the value the click listener in initViews
                                    // requires before it opens the detail screen.
                                    lecItem.viewType = 0;
                                    lecItem.startTime = lectureArray.optJSONObject(i).optString("start_time");
                                    lecItem.endTime = lectureArray.optJSONObject(i).optString("end_time");
                                    lecItem.unitName = lectureArray.optJSONObject(i).optString("curriculum_nm");
                                    lecItem.profName = lectureArray.optJSONObject(i).optString("teacher_nm");
                                    lecItem.location = lectureArray.optJSONObject(i).optString("room_nm");
                                    lecItem.lectureNo = lectureArray.optJSONObject(i).optInt("lecture_no");
                                    lecItem.date = lectureArray.optJSONObject(i).optString("lecture_date");
                                    // optString yields an empty string for any missing key, and
                                    // optInt yields 0 for a missing lecture_no.
                                    lecItem.statusCode = lectureArray.optJSONObject(i).optString("s_lecture_type");

                                    items.add(lecItem);
                                }

                                // 리스트 순서대로 정렬
                                sortItems(items);

                                // 특강 데이터 리스트 전달
                                handler.sendEmptyMessage(0);
                            } else {
                                showMessage(SpecialViewingFragment.this.getString(R.string.no_data));
                                handler.sendEmptyMessage(1);
                            }

                            break;
                        case 2 :
                            // 리스트 없을 경우
                            showMessage(SpecialViewingFragment.this.getString(R.string.no_data));
                            handler.sendEmptyMessage(1);
                            break;
                        case 0 :
                            // 통신 실패
                            String msg = json.optString("value");

                            // These two server codes are both handled as an invalid login, which
                            // logs the user out rather than showing a message.
                            if("error.api.tokeninvalid".equalsIgnoreCase(msg)
                                    || "error.api.incorrect_phone".equalsIgnoreCase(msg)){
                                // 토큰이 유효하지 않은 경우
                                handleTokenInvalid();
                            } else if(TextUtils.isEmpty(msg)){
                                // 응답 메세지 없을 경우
                                showMessage(SpecialViewingFragment.this.getString(R.string.network_error));
                                Toast.makeText(SpecialViewingFragment.this.getContext(), SpecialViewingFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                // msg is empty on this path, so the log shows only the result
                                // code.
                                AppLog.logDebug("[오류] 특강 출결 상세 데이터 통신 실패 , result : " + result + " msg : " + msg.toString());
                            } else {
                                // Any other non-empty code is turned into display text by
                                // AppUtils.getErrorMessage.
                                String message = AppUtils.getErrorMessage(msg, SpecialViewingFragment.this.getContext());
                                showMessage(message);
                                Toast.makeText(SpecialViewingFragment.this.getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        // Unknown result codes post no handler message, so only the emptied list
                        // and the closed dialog change.
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // A parse failure leaves the list emptied above. The finally block still
                    // closes the dialog.
                    e.printStackTrace();
                } finally{
                    // 다이얼로그 숨김
                    hideProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport error posts no handler message either: the list stays emptied while
                // its visibility is left as it was.
                showMessage(SpecialViewingFragment.this.getString(R.string.network_error));
                Toast.makeText(SpecialViewingFragment.this.getContext(), SpecialViewingFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                hideProgress();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", UserStore.getInstance(SpecialViewingFragment.this.getContext()).getEncryptedToken());
                params.put("hmac", AppUtils.getHmac());
                params.put("locale", AppUtils.getLocale(SpecialViewingFragment.this.getContext()));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns the default request headers unchanged.
                Map<String, String> headers = super.getHeaders();

                return headers;
            }
        };

        // 재시도 정책 설정
        req.setRetryPolicy(retryPolicy);

        requestQueue.add(req);
    }

    private void hideProgress(){
        // 다이얼로그 숨김
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        loading = false;
    }

    private void handleTokenInvalid(){
        showMessage(getString(R.string.error_api_tokeninvalid));

        hideProgress();

        // 사용자 정보 초기화
        UserStore.getInstance(getContext()).clear();
        SettingsStore.getInstance(getContext()).setLastUpdateDate(null);

        // 번호입력 화면으로 이동
        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole current task with the registration screen,
        // and the host activity is finished as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        getActivity().finish();
    }

    public void reload() {
        // Drops the call while an earlier request is still pending, so the list is not emptied
        // twice and no second dialog is stacked.
        if(loading){
            return;
        }
        loading = true;

        loadLectures();
    }

    // 시간 순대로 정렬해주는 메소드
    private void sortItems(ArrayList<SpecialLectureItem> items){
        if(items == null || items.size() == 0){
            return;
        }

        Collections.sort(items, new Comparator<SpecialLectureItem>() {
            @Override
            public int compare(SpecialLectureItem o1, SpecialLectureItem o2){
                int result = 0;

                if(o1 instanceof SpecialLectureViewingItem
                        && o2 instanceof SpecialLectureViewingItem){
                    SpecialLectureViewingItem source = (SpecialLectureViewingItem)o1;
                    SpecialLectureViewingItem target = (SpecialLectureViewingItem)o2;

                    // A new formatter is built for each comparison. The pattern expects a date as
                    // yyyyMMdd, a space, then a 24-hour HH:mm start time.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm");

                    try {
                        Date srcDate = df.parse(source.date + " " + source.startTime);
                        Date tgtDate = df.parse(target.date + " " + target.startTime);

                        // Returning 1 when the source is earlier sorts descending. For example, on
                        // the same date a 13:00 lecture is placed ahead of a 09:00 one.
                        if(srcDate.before(tgtDate)){
                            result = 1;
                        } else if(tgtDate.before(srcDate)){
                            result = -1;
                        }
                    } catch (Exception e){
                        AppLog.logDebug("[오류] 특강출결조회 아이템 시간순 정렬 실패 : " + e.getMessage());
                    }
                }

                return result;
            }
        });
    }
}

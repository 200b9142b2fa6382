/*
 * Shows the Q&A article list fetched from the server and opens the article and write screens.
 * initViews builds the RecyclerView with an inner adapter that reads this fragment's items list,
 * then calls reload. reload starts one POST to qnaList.do at a time, guarded by the loading flag.
 * The response handler branches on result: 1 and 2 rebuild items through applyArticles, and 0
 * shows an error or logs the user out. Every path ends in dismissProgress, which hides the dialog
 * and clears loading so the next reload can run. The request queue and retry policy come from
 * BaseAttendanceFragment.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.QnaBoardViewActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.QnaBoardWriteActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_QnaBoard.QnaArticleRowItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Q&A 게시판 목록 Fragment
 *
 * qnaList.do로 글 목록을 받아 보여준다. 행을 누르면 글 보기(QnaBoardViewActivity, extra
 * "QNA_ARTICLE_ROW_ITEM")로, 글쓰기 버튼은 글쓰기 화면(QnaBoardWriteActivity)으로 이동한다.
 * 응답: {"result":1,"value":[{bbs_no, bbs_title, write_user_nm, write_date(yyyyMMddHHmmss),
 * notice_yn, reply_cnt}, ...]}, 2 = 글 없음, 0 = 오류 키.
 */
public class QnaBoardFragment extends BaseAttendanceFragment {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private Button writeButton;
    private QnaBoardAdapter adapter;
    /**
     * The list is created once and never reassigned; applyArticles refills it in place, so the
     * adapter, which reads it directly, always sees the current list.
     */
    private ArrayList<QnaArticleRowItem> items = new ArrayList<>();
    private ProgressDialog progressDialog;

    /**
     * 목록 요청 중 재요청 방지. reload가 세우고 dismissProgress가 내린다.
     */
    private boolean loading;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public QnaBoardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qna_board_fragment, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.qna_article_recycler_list);
        emptyView = (TextView) view.findViewById(R.id.qna_board_empty_tv);
        writeButton = (Button) view.findViewById(R.id.qna_board_write_btn);

        // The adapter takes no data because it reads the fragment's items field directly.
        adapter = new QnaBoardAdapter();
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage(getString(R.string.menu_qnaboard_write));
                Intent intent = new Intent(getContext(), QnaBoardWriteActivity.class);
                startActivity(intent);
            }
        });

        // The host reloads on every resume as well; the loading flag drops the second call while
        // this first one runs.
        reload();
    }

    /**
     * 글 목록을 다시 받는다. 요청 중이면 무시한다.
     */
    public void reload() {
        // Example: the first call finds loading false, sets it and sends the request; a second
        // call while the request runs is ignored. loading is cleared only in dismissProgress,
        // which runs on success, on error and on logout.
        if (!loading) {
            loading = true;
            loadArticles();
        }
    }

    private void loadArticles() {
        // The dialog opens before the request is sent; dismissProgress is what closes it on every
        // outcome.
        progressDialog = ProgressDialog.show(getContext(), getString(R.string.searching), getString(R.string.waiting));

        String url = UniversityStore.getInstance(getContext()).getUniversityUrl();
        StringRequest request = new StringRequest(Request.Method.POST, url + "/sacApp2/qnaList.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt returns 0 when "result" is missing or not a number, so such a
                    // response takes the error branch.
                    int result = json.optInt("result");

                    // Any other result code changes nothing on screen, and the finally block still
                    // closes the dialog.
                    switch (result) {
                        case 0:
                            String value = json.optString("value");
                            // With no error key, a generic network error is shown both as a
                            // message and as a toast.
                            if (TextUtils.isEmpty(value)) {
                                showMessage(QnaBoardFragment.this.getString(R.string.network_error));
                                Toast.makeText(getContext(), QnaBoardFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            } else {
                                // These two codes log the user out instead of showing an error.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(value)
                                        || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                    // handleTokenInvalid calls dismissProgress itself; the finally
                                    // block then calls it again, which only clears loading once
                                    // more because the dialog is no longer showing.
                                    handleTokenInvalid();
                                } else {
                                    // Any other key is turned into a readable message, shown, and
                                    // logged along with the raw key.
                                    String message = AppUtils.getErrorMessage(value, getContext());
                                    showMessage(message);
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                    AppLog.logDebug("[오류] QNA 목록 통신 실패 , result : " + result + " msg : " + value);
                                }
                            }
                            break;

                        case 1:
                            // optJSONArray returns null when value is not an array, for example a
                            // string; the current list is then kept and the problem is only
                            // logged.
                            JSONArray array = json.optJSONArray("value");
                            if (array != null) {
                                applyArticles(array);
                            } else {
                                AppLog.logDebug("[오류] QNA 목록 형식 오류 : " + json.optString("value"));
                            }
                            break;

                        case 2:
                            // An empty array makes applyArticles clear the list and show the empty
                            // view.
                            applyArticles(new JSONArray());
                            break;
                    }
                } catch (Exception e) {
                    // Reached when the body is not JSON or applyArticles throws; the list stays as
                    // it was and a network error is shown.
                    AppLog.logDebug("[오류] QNA 목록 예외 발생 : " + e.getMessage());
                    showMessage(QnaBoardFragment.this.getString(R.string.network_error));
                } finally {
                    dismissProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network failures and error HTTP statuses. There is no finally here, so
                // dismissProgress is called directly.
                showMessage(QnaBoardFragment.this.getString(R.string.network_error));
                Toast.makeText(getContext(), QnaBoardFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the token is read at send
                // time.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", UserStore.getInstance(QnaBoardFragment.this.getContext()).getEncryptedToken());
                params.put("hmac", AppUtils.getHmac());
                params.put("bbsType", "qna");
                params.put("locale", AppUtils.getLocale(QnaBoardFragment.this.getContext()));
                return params;
            }
        };

        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * 목록을 서버가 보낸 순서대로 바꾼다.
     */
    private void applyArticles(JSONArray array) {
        // The list is emptied and refilled in place rather than replaced, which keeps it the same
        // object the adapter reads.
        items.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            // Non-object entries are skipped, so an array holding a number and one object yields
            // one article.
            if (obj == null) {
                continue;
            }
            QnaArticleRowItem item = new QnaArticleRowItem();
            // Missing fields become 0 or "" through optInt and optString, so no field is null.
            item.bbsNo = obj.optInt("bbs_no");
            item.bbsTitle = obj.optString("bbs_title");
            item.writeUserName = obj.optString("write_user_nm");
            item.writeDate = obj.optString("write_date");
            // The flag is normalized: "y" becomes "Y", and anything else, including a missing
            // value, becomes "N", so the adapter can compare it with an exact equals.
            item.noticeYn = "Y".equalsIgnoreCase(obj.optString("notice_yn")) ? "Y" : "N";
            item.replyCount = obj.optInt("reply_cnt");
            items.add(item);
        }
        adapter.notifyDataSetChanged();

        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            showMessage(getString(R.string.no_data));
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // After a refresh the list starts again from the top.
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * yyyyMMddHHmmss -> yyyy-MM-dd HH:mm. 다른 형식이면 빈 문자열.
     */
    private String formatDate(String writeDate) {
        // Only a value of exactly 14 digits is parsed; a shorter value or one with separators
        // returns "".
        if (!TextUtils.isEmpty(writeDate) && writeDate.length() == 14 && TextUtils.isDigitsOnly(writeDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = sdf.parse(writeDate);
                // The same formatter is reused with the output pattern to format the parsed date.
                sdf.applyPattern("yyyy-MM-dd HH:mm");
                return sdf.format(date);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    private void openArticle(QnaArticleRowItem item) {
        showMessage(item.bbsTitle);
        Intent intent = new Intent(getContext(), QnaBoardViewActivity.class);
        // The whole row item travels as an extra, so QnaArticleRowItem must be a type putExtra
        // accepts, that is, Serializable or Parcelable.
        intent.putExtra("QNA_ARTICLE_ROW_ITEM", item);
        startActivity(intent);
    }

    private void dismissProgress() {
        // The isShowing check makes this harmless when no dialog exists or it is already closed;
        // loading is cleared either way.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        loading = false;
    }

    /*----------------------------------------------------------------------------
     *
     *토큰이 만료되어 자동으로 로그아웃 처리
     *
     -----------------------------------------------------------------------------*/
    private void handleTokenInvalid() {
        showMessage(getString(R.string.error_api_tokeninvalid));
        dismissProgress();

        // Clears the stored user data and the last update date, so the next start behaves like a
        // fresh registration.
        UserStore.getInstance(getContext()).clear();
        SettingsStore.getInstance(getContext()).setLastUpdateDate(null);

        Intent nIntent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK and CLEAR_TASK make the registration screen the root of a fresh task and remove
        // every other activity; finish then ends the host activity.
        nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(nIntent);
        getActivity().finish();
    }

    /**
     * 글 목록 어댑터: 제목, 공지 표시, 작성자, 날짜, 댓글 수.
     */
    private class QnaBoardAdapter extends RecyclerView.Adapter<ArticleViewHolder> {

        @Override
        public int getItemCount() {
            // No null check is needed here because items is set when the field is declared and
            // never reassigned.
            return items.size();
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null root drops the layout's params, so full width and wrap-content
            // height are set on the next line.
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.qna_board_row, null);
            rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return new ArticleViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(ArticleViewHolder holder, int position) {
            final QnaArticleRowItem item = items.get(position);

            holder.titleText.setText(item.bbsTitle);
            // An exact "Y" is enough here because applyArticles already normalized the flag.
            if ("Y".equals(item.noticeYn)) {
                holder.noticeText.setVisibility(View.VISIBLE);
                holder.noticeText.setText(getString(R.string.qna_article_notice_tag));
            } else {
                holder.noticeText.setVisibility(View.GONE);
            }
            holder.writerText.setText(item.writeUserName);
            holder.dateText.setText(formatDate(item.writeDate));
            // The reply count is put into the resource's format pattern.
            holder.replyCountText.setText(String.format(getString(R.string.qna_board_reply_count), item.replyCount));

            // The listener is replaced on each bind and captures this bind's item, so a recycled
            // row opens the article it currently shows.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openArticle(item);
                }
            });
        }
    }

    /**
     * The class is static, so a holder keeps no reference to the fragment; all six views are
     * looked up once, when the holder is created.
     */
    private static class ArticleViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rowLayout;
        TextView titleText;
        TextView noticeText;
        TextView writerText;
        TextView dateText;
        TextView replyCountText;

        ArticleViewHolder(View view) {
            super(view);
            rowLayout = (LinearLayout) view.findViewById(R.id.qna_board_row_ll);
            titleText = (TextView) view.findViewById(R.id.qna_board_title_tv);
            noticeText = (TextView) view.findViewById(R.id.qna_board_notice_tv);
            writerText = (TextView) view.findViewById(R.id.qna_board_writer_tv);
            dateText = (TextView) view.findViewById(R.id.qna_board_date_tv);
            replyCountText = (TextView) view.findViewById(R.id.qna_board_reply_count_tv);
        }
    }
}

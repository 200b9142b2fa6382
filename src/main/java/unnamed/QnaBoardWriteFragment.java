/*
 * Posts a new Q&A article. The send button checks the two text fields, sets the sending flag and
 * passes the captured texts to sendArticle. sendArticle shows a progress dialog and queues a form
 * POST on the inherited Volley queue. The response handler branches on the result code: success
 * marks the article as sent and shows a closing dialog. An error key is either shown, or, for the
 * two token-related keys, passed to handleTokenInvalid, which clears the stored user and restarts
 * at the registration screen. Every path ends in dismissProgress, the only place that clears
 * sending, so at most one request is in flight at a time.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Q&A 글쓰기 Fragment
 *
 * 제목과 내용을 qnaWrite.do로 보낸다(token, hmac, bbsType="qna", bbsTitle, bbsContents, locale).
 * 응답: result 1 = 등록됨(value = 새 글 번호), 0 = 오류 키. 보내지 않은 입력이 있으면 isDirty()가
 * true이고, 호스트의 Back은 confirmDiscard()로 나갈지 묻는다.
 */
public class QnaBoardWriteFragment extends BaseAttendanceFragment {

    /**
     * Assigned in initViews; isDirty treats these as null until the view has been created.
     */
    private EditText titleField;
    private EditText contentsField;
    private Button sendButton;
    /**
     * Replaced on every sendArticle call and closed by dismissProgress; it is null before the
     * first send.
     */
    private ProgressDialog progressDialog;

    /** 전송 중 재전송 방지 */
    private boolean sending;

    /** 등록에 성공하면 true: 이후로는 입력이 있어도 dirty가 아니다 */
    private boolean sent;

    public QnaBoardWriteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qna_board_write_fragment, null);
        // initViews must run before the view is returned, because the click listener and isDirty
        // depend on the fields it assigns.
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        titleField = (EditText) view.findViewById(R.id.qna_write_title_et);
        contentsField = (EditText) view.findViewById(R.id.qna_write_contents_et);
        sendButton = (Button) view.findViewById(R.id.qna_write_send_btn);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are captured at the tap, so what is sent is what was typed then.
                final String title = titleField.getText().toString();
                final String contents = contentsField.getText().toString();

                // Both fields are required. Whitespace-only text counts as empty here.
                if (TextUtils.isEmpty(title.trim()) || TextUtils.isEmpty(contents.trim())) {
                    // The prompt goes both to the inherited showMessage and to a short toast.
                    // Nothing is queued when this check fails, so sending stays false; for
                    // example, a title of "  " trims to "" and is rejected.
                    showMessage(getString(R.string.qna_article_write_input_text));
                    Toast.makeText(getContext(), getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A second tap while a request is pending passes the check above but is dropped
                // here. The flag is cleared only in dismissProgress, when the response or the
                // error arrives.
                if (!sending) {
                    sending = true;
                    hideKeyboard();
                    sendArticle(title, contents);
                }
            }
        });
    }

    /**
     * 제목이나 내용이 입력되어 있고 아직 등록되지 않았으면 true.
     */
    public boolean isDirty() {
        // Once sent is true, the screen never reports unsaved input, so the host skips the discard
        // prompt after a successful post. Unlike the send check, whitespace counts here: a title
        // of one space makes the screen dirty.
        if (sent || titleField == null || contentsField == null) {
            return false;
        }
        return titleField.getText().length() > 0 || contentsField.getText().length() > 0;
    }

    /**
     * 작성 중인 내용을 버리고 나갈지 묻는다. 확인하면 화면을 닫고, 취소하면 그대로 둔다.
     */
    public void confirmDiscard() {
        // The message is reported through showMessage as well as shown in the dialog.
        String msg = getString(R.string.qna_write_discard_confirm);
        showMessage(msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.dialog_tag));
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
                getActivity().finish();
            }
        });
        // A null listener just closes the dialog and keeps the typed text in place.
        builder.setNegativeButton(getString(R.string.cancel_btn), null);

        // The dialog is shown only while the activity is not finishing, so a call during shutdown
        // does nothing.
        if (!getActivity().isFinishing()) {
            builder.show();
        }
    }

    private void sendArticle(final String title, final String contents) {
        // ProgressDialog.show creates and shows a new dialog on each call. The reference is kept
        // so that dismissProgress can close it.
        progressDialog = ProgressDialog.show(getContext(),
                getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        // The endpoint is the base URL of the selected university, which RegistUnivFragment stores
        // from univ_url, with the fixed path appended.
        String url = UniversityStore.getInstance(getContext()).getUniversityUrl();
        StringRequest request = new StringRequest(Request.Method.POST, url + "/sacApp2/qnaWrite.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt returns 0 when result is missing or not a number, so a body without
                    // it takes the error branch below.
                    int result = json.optInt("result");

                    // Result codes other than 0 and 1 match no case. The finally block still
                    // closes the dialog and clears sending.
                    switch (result) {
                        case 0:
                            String value = json.optString("value");
                            // With no error key, only the generic network message is shown.
                            if (TextUtils.isEmpty(value)) {
                                showMessage(QnaBoardWriteFragment.this.getString(R.string.network_error));
                                Toast.makeText(getContext(), QnaBoardWriteFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            } else {
                                // These two keys are matched ignoring case. They end the session
                                // instead of showing a translated message.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(value)
                                        || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                    handleTokenInvalid();
                                } else {
                                    // AppUtils.getErrorMessage turns any other key into display
                                    // text.
                                    String message = AppUtils.getErrorMessage(value, getContext());
                                    showMessage(message);
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                    AppLog.logDebug("[오류] QNA 글 등록 통신 실패 , result : " + result + " msg : " + value);
                                }
                            }
                            break;

                        case 1:
                            // Setting sent before the dialog appears makes isDirty return false
                            // from here on, so closing the screen does not ask to discard.
                            sent = true;
                            AppLog.logInfo("QNA 글 등록 완료, bbs_no : " + json.optString("value"));
                            showSuccessDialog();
                            break;
                    }
                } catch (Exception e) {
                    // A body that is not JSON, or any exception in the branches above, ends here
                    // with only the generic message and no toast.
                    AppLog.logDebug("[오류] QNA 글 등록 예외 발생 : " + e.getMessage());
                    showMessage(QnaBoardWriteFragment.this.getString(R.string.network_error));
                } finally {
                    // Runs for every response that reaches onResponse, so the dialog is closed and
                    // sending is released on that path.
                    dismissProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showMessage(QnaBoardWriteFragment.this.getString(R.string.network_error));
                Toast.makeText(getContext(), QnaBoardWriteFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                // The transport-error path must release the flag itself, because the finally above
                // covers only onResponse.
                dismissProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the token and locale
                // are read then. The title and contents are the values captured at the tap.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", UserStore.getInstance(QnaBoardWriteFragment.this.getContext()).getEncryptedToken());
                params.put("hmac", AppUtils.getHmac());
                params.put("bbsType", "qna");
                params.put("bbsTitle", title);
                params.put("bbsContents", contents);
                params.put("locale", AppUtils.getLocale(QnaBoardWriteFragment.this.getContext()));
                return params;
            }
        };

        // retryPolicy and requestQueue are inherited from BaseAttendanceFragment.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * 등록 완료 안내. 확인을 누르면 화면을 닫고, 목록 화면이 돌아오며 다시 읽는다.
     */
    private void showSuccessDialog() {
        String msg = getString(R.string.qna_write_success);
        showMessage(msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.dialog_tag));
        builder.setMessage(msg);
        // Not cancelable, so Back or a tap outside the dialog cannot skip the confirm button that
        // closes the screen.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });

        if (!getActivity().isFinishing()) {
            builder.show();
        }
    }

    private void hideKeyboard() {
        // Only a focused view has a window token to pass. With no focus, the keyboard is left as
        // it is.
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when no dialog is showing, so a late response still allows a new send.
        sending = false;
    }

    /*----------------------------------------------------------------------------
     *
     *토큰이 만료되어 자동으로 로그아웃 처리
     *
     -----------------------------------------------------------------------------*/
    private void handleTokenInvalid() {
        showMessage(getString(R.string.error_api_tokeninvalid));
        // Called here and again by the finally block in onResponse. The second call finds the
        // dialog already gone and only resets the flag.
        dismissProgress();

        // Clearing the user store and removing the last update date drops the session together
        // with the record of the last course download.
        UserStore.getInstance(getContext()).clear();
        SettingsStore.getInstance(getContext()).setLastUpdateDate(null);

        Intent nIntent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back from the
        // registration screen cannot return here.
        nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(nIntent);
        getActivity().finish();
    }
}

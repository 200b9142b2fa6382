/*
 * Shows a modal that takes an auth code for one lecture, posts it to the university server and
 * switches between three panels: input, progress and result. sendCode checks the code, sets the
 * requesting flag and shows the progress panel. requestAttendance builds the Volley POST, and its
 * callbacks clear the flag and route the JSON result to showAttendResult, showFailure or
 * goToRegistration. The host learns the outcome only through an AttendListener set before sending.
 * Views are built in the constructor, so lectureInfo is read from the start.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 인증번호 출석 다이얼로그. 학생이 교수가 알려 준 인증번호를 입력하면 attendCheck.do 로 출석을 요청하고
 * (auth_code = 입력한 번호, 기기 정보 없음) 서버의 답을 보여 준다.
 * <ul>
 *     <li>result 1 : 출석 결과 종류와 시각, 서버 문구. onAttendStatus 다음 onAttendResult 를 부른다.</li>
 *     <li>result 0 / 2 : 오류 문구를 보여 주고, 다시 입력할 수 있게 입력란을 남겨 둔다.
 *     토큰 오류(error.api.tokeninvalid, error.api.incorrect_phone)면 사용자 정보를 지우고 학생 인증으로 보낸다.</li>
 *     <li>통신 오류 : 네트워크 오류 문구.</li>
 * </ul>
 */
public class AttendanceCheckDialog extends BaseDialog {

    private Context context;
    private String title;
    private AttendanceItem lectureInfo;
    private int attendRequestType;
    private AttendListener listener;
    /**
     * Blocks a second POST while one is in flight; sendCode sets it, and both the success and the
     * error callback clear it first.
     */
    private boolean requesting;

    private TextView titleText;
    private TextView lectureNameText;
    private LinearLayout inputLayout;
    private EditText codeText;
    private Button sendButton;
    private LinearLayout processLayout;
    private LinearLayout resultLayout;
    private ImageView resultIcon;
    private TextView stateText;
    private TextView timeText;
    private TextView messageText;
    private Button closeButton;

    /**
     * @param title             다이얼로그 제목
     * @param lectureInfo       출석할 강의 (null 이면 안 된다)
     * @param attendRequestType 출석 요청 종류 (1 출석, 2 중간 출석, 3 퇴실)
     */
    public AttendanceCheckDialog(Context context, String title, AttendanceItem lectureInfo, int attendRequestType) {
        super(context);
        // Must run before setContentView, which initViews calls at its end, because a window
        // feature cannot be requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.title = title;
        this.lectureInfo = lectureInfo;
        this.attendRequestType = attendRequestType;
        initViews();
    }

    public void setAttendListener(AttendListener attendListener) {
        this.listener = attendListener;
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.attendance_code_dialog, null);
        titleText = (TextView) view.findViewById(R.id.attendance_code_dialog_title_tv);
        lectureNameText = (TextView) view.findViewById(R.id.attendance_code_dialog_lecture_nm_tv);
        inputLayout = (LinearLayout) view.findViewById(R.id.attendance_code_dialog_input_ll);
        codeText = (EditText) view.findViewById(R.id.attendance_code_dialog_code_et);
        sendButton = (Button) view.findViewById(R.id.attendance_code_dialog_send_btn);
        processLayout = (LinearLayout) view.findViewById(R.id.attendance_code_dialog_process_ll);
        resultLayout = (LinearLayout) view.findViewById(R.id.attendance_code_dialog_result_ll);
        resultIcon = (ImageView) view.findViewById(R.id.attendance_code_dialog_result_iv);
        stateText = (TextView) view.findViewById(R.id.attendance_code_dialog_result_state_tv);
        timeText = (TextView) view.findViewById(R.id.attendance_code_dialog_result_time_tv);
        messageText = (TextView) view.findViewById(R.id.attendance_code_dialog_result_message_tv);
        closeButton = (Button) view.findViewById(R.id.attendance_code_dialog_close_btn);

        titleText.setText(TextUtils.isEmpty(title) ? "" : title);
        // lectureInfo is dereferenced here during construction, so a null lecture fails at once.
        lectureNameText.setText(TextUtils.isEmpty(lectureInfo.lectureName) ? "" : lectureInfo.lectureName);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        codeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the send and the done keyboard actions submit, and returning true consumes
                // the event so it is not handled again.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    sendCode();
                    return true;
                }
                return false;
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);
        // Only the outside tap is blocked, so a stray touch does not close the dialog while a
        // request runs.
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            // Asks for the soft keyboard as soon as the dialog has focus, so the code can be typed
            // right away.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * 입력한 인증번호로 출석을 요청한다. 비어 있으면 안내만 하고 요청하지 않는다.
     */
    private void sendCode() {
        if (requesting) {
            return;
        }
        // Because of the trim, a code made only of spaces counts as empty and only shows the
        // toast.
        final String authCode = codeText.getText() == null ? "" : codeText.getText().toString().trim();
        if (TextUtils.isEmpty(authCode)) {
            Toast.makeText(getContext(), getContext().getString(R.string.attendance_code_dialog_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        requesting = true;
        // Besides the flag, the button is disabled and the input hidden, so neither the button nor
        // the keyboard action can resend until a callback runs.
        sendButton.setEnabled(false);
        inputLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        processLayout.setVisibility(View.VISIBLE);
        requestAttendance(authCode);
    }

    private void requestAttendance(final String authCode) {
        StringRequest request = new StringRequest(Request.Method.POST, UniversityStore.getInstance(getContext()).getUniversityUrl() + "/sacApp2/attendCheck.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requesting = false;
                sendButton.setEnabled(true);
                try {
                    JSONObject object = new JSONObject(response);
                    // optInt gives 0 when result is missing or not a number, so such a response
                    // takes the case 0 path.
                    int validationResult = object.optInt("result");
                    switch (validationResult) {
                        case 0: {
                            String errCode = object.optString("value");
                            // Only these two codes, compared case-insensitively, sign the user
                            // out; every other code stays in the dialog as a failure.
                            if ("error.api.tokeninvalid".equalsIgnoreCase(errCode) || "error.api.incorrect_phone".equalsIgnoreCase(errCode)) { // 토큰 인증에러인경우 정보 초기화하고 로그인으로 보냄
                                goToRegistration(errCode);
                            } else {
                                showFailure(AppUtils.getErrorMessage(errCode, getContext()));
                            }
                        }
                        break;
                        case 1: {
                            // attend_type is the outcome the server recorded; attend_time is
                            // expected as a digit timestamp, and value as an optional message key.
                            showAttendResult(object.optInt("attend_type"), object.optString("value"), object.optString("attend_time"));
                        }
                        break;
                        case 2: {
                            showFailure(AppUtils.getErrorMessage(object.optString("value"), getContext()));
                        }
                        break;
                        // Any other result code is shown as a network error.
                        default:
                            showFailure(getContext().getString(R.string.network_error));
                            break;
                    }
                } catch (Exception e) {
                    // Malformed JSON ends up here and is shown like a network failure, with the
                    // input left open for another try.
                    AppLog.logDebug("[오류] 인증번호 출석 응답 해석 실패 : " + e.getMessage());
                    showFailure(getContext().getString(R.string.network_error));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.logDebug("인증번호 출석 네트워크 에러 : " + error.getMessage());
                // The flag is reset before showFailure, so the user can resend as soon as the
                // error appears.
                requesting = false;
                sendButton.setEnabled(true);
                showFailure(getContext().getString(R.string.network_error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("lno", String.valueOf(lectureInfo.lectureNo));
                params.put("token", UserStore.getInstance(getContext()).getEncryptedToken());
                params.put("hmac", AppUtils.getHmac());
                params.put("cno", String.valueOf(lectureInfo.classNo));
                params.put("memo", "");
                // A null roomCode is sent as an empty string, and the empty memo, err_date and
                // ap_type fields are sent on every request.
                params.put("room_cd", lectureInfo.roomCode == null ? "" : lectureInfo.roomCode);
                params.put("lecture_week", String.valueOf(lectureInfo.lectureWeek));
                params.put("attend_request_type", String.valueOf(attendRequestType));
                params.put("lecture_type", String.valueOf(lectureInfo.lectureType));
                params.put("is_rooted", RootChecker.isRooted() ? "Y" : "N");
                params.put("locale", AppUtils.getLocale(getContext()));
                params.put("err_date", "");
                params.put("auth_code", authCode);
                params.put("ap_type", "");
                try {
                    // If reading the network info throws, the key is left out and the request
                    // still goes ahead.
                    params.put("network_info", AppUtils.getNetworkInfo(getContext()));
                } catch (Exception e) {
                    AppLog.logDebug("failed to found user network info");
                }
                return params;
            }
        };
        // getRetryPolicy and getRequestQueue are inherited from BaseDialog.
        request.setRetryPolicy(getRetryPolicy());
        getRequestQueue().add(request);
    }

    /**
     * 출석이 기록되었다. 1/4/5 초록 체크, 2 빨간 체크, 그 밖에는 빨간 X.
     */
    private void showAttendResult(int attendType, String value, String attendTime) {
        processLayout.setVisibility(View.GONE);
        inputLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        // Examples: attendType 4 gives the green check, 2 the red check, and 3 the red X.
        if (attendType == 1 || attendType == 4 || attendType == 5) {
            resultIcon.setImageResource(R.drawable.check_green);
        } else if (attendType == 2) {
            resultIcon.setImageResource(R.drawable.check_red);
        } else {
            resultIcon.setImageResource(R.drawable.x_red);
        }
        String attendTypeString = AppUtils.getAttendTypeName(getContext(), attendType);
        stateText.setText(attendTypeString);
        timeText.setText(formatAttendTime(attendTime));
        // value is treated as a message key and translated through getErrorMessage; an empty value
        // hides the message line.
        String resultMsg = TextUtils.isEmpty(value) ? "" : AppUtils.getErrorMessage(value, getContext());
        messageText.setText(resultMsg);
        messageText.setVisibility(TextUtils.isEmpty(resultMsg) ? View.GONE : View.VISIBLE);
        if (listener != null) {
            // onAttendStatus always comes first with a readable sentence, then onAttendResult with
            // the raw numbers.
            listener.onAttendStatus(lectureInfo.lectureNo, lectureInfo.lectureName + " " + attendTypeString + " " + resultMsg);
            listener.onAttendResult(lectureInfo.lectureNo, attendRequestType, attendType, lectureInfo.lectureWeek, lectureInfo.classNo);
        }
    }

    /**
     * 출석이 되지 않았다. 다시 입력할 수 있게 입력란을 보여 둔다.
     */
    private void showFailure(String message) {
        processLayout.setVisibility(View.GONE);
        inputLayout.setVisibility(View.VISIBLE);
        // The input and result panels are both shown, so the user sees why the attempt failed and
        // can type the code again.
        resultLayout.setVisibility(View.VISIBLE);
        resultIcon.setImageResource(R.drawable.x_red);
        stateText.setText(getContext().getString(R.string.error_failed_to_attendance));
        // The time shown is the device's current time at the moment of failure, not a time from
        // the server.
        timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        messageText.setText(message);
        messageText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        if (listener != null) {
            // A failure calls only onAttendStatus; onAttendResult fires only after the server has
            // recorded an attendance.
            listener.onAttendStatus(lectureInfo.lectureNo, lectureInfo.lectureName + " " + getContext().getString(R.string.error_failed_to_attendance) + " " + message);
        }
    }

    /**
     * 토큰이 무효이거나 등록된 휴대폰이 아니면 사용자 정보를 지우고 학생 인증 화면을 새 작업으로 연다.
     */
    private void goToRegistration(String errCode) {
        // The dialog is dismissed first, so it is not left attached to a window when the host
        // activity is finished below.
        dismiss();
        Toast.makeText(getContext(), AppUtils.getErrorMessage(errCode, getContext()), Toast.LENGTH_SHORT).show();
        // Stored user data is cleared and the last update date reset to null before registration
        // opens.
        UserStore.getInstance(getContext()).clear();
        SettingsStore.getInstance(getContext()).setLastUpdateDate(null);
        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK drops the existing
        // back stack so the user cannot go back to the signed-out screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // If the context is an Activity it is finished as well; any other context relies on
        // CLEAR_TASK alone.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * "yyyyMMddHHmmss..." 를 "yyyy-MM-dd HH:mm:ss" 로, 형식이 아니면 "-".
     */
    private String formatAttendTime(String attendTime) {
        // A 14-digit string is cut at offsets 4, 6, 8, 10 and 12 into date and time fields. Longer
        // digit strings lose everything after the 14th digit, and shorter or non-digit strings
        // give "-".
        if (!TextUtils.isEmpty(attendTime) && TextUtils.isDigitsOnly(attendTime) && attendTime.length() >= 14) {
            return attendTime.substring(0, 4) + "-" + attendTime.substring(4, 6) + "-" + attendTime.substring(6, 8) + " " +
                    attendTime.substring(8, 10) + ":" + attendTime.substring(10, 12) + ":" + attendTime.substring(12, 14);
        }
        return "-";
    }

    /**
     * 호스트에 알리는 콜백. onAttendStatus 는 읽어 줄 문구, onAttendResult 는 서버가 기록한 결과이다
     * (매개변수 순서: 강좌 번호, 요청 종류, 출석 결과, 주차, 반).
     */
    public interface AttendListener {
        void onAttendStatus(int lectureNo, String message);

        /**
         * attendStatus receives the server's attend_type, while attendRequestType repeats the
         * value this dialog was built with.
         */
        void onAttendResult(int lectureNo, int attendRequestType, int attendStatus, int week, int classNo);
    }
}

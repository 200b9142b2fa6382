/*
 * Checks or sets the numeric lock password, keeping only two pieces of state: the value saved in
 * UserStore and the pending first entry. Confirm and the keyboard's Done action both go to submit,
 * which either compares the input with the saved value or runs the two-step setup. updateGuide
 * redraws the message from those same two sources after each change, so the text always matches
 * the current stage. When a listener is set, it decides what follows each outcome; without one,
 * the dialog dismisses itself on success and clears the field on failure.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

/**
 * 잠금 비밀번호(사용자가 정한 숫자) 입력 다이얼로그. 지문을 쓸 수 없거나 잠금 비밀번호 방식을
 * 고른 경우의 본인 확인에 쓴다.
 * <ul>
 *     <li>저장된 비밀번호(UserStore.getUserLockPassword)가 있으면: 입력이 같으면 onAuthenticated(),
 *     다르면 onRetry() (입력을 비우는 것은 듣는 쪽이 resetInput 으로 한다).</li>
 *     <li>저장된 비밀번호가 없으면: 새 비밀번호를 두 번 입력받아 같으면 저장하고 onAuthenticated().
 *     다르면 안내 후 처음부터 다시 정한다.</li>
 *     <li>"학생 다시 인증" 버튼: onReRegister() (비밀번호를 잊은 경우).</li>
 * </ul>
 * 취소 버튼과 뒤로 가기는 다이얼로그를 취소(cancel)한다.
 */
public class AuthCodeDialog extends BaseDialog {

    private AuthCodeListener listener;
    private TextView titleText;
    private TextView messageText;
    private EditText inputText;
    private Button confirmButton;
    private Button cancelButton;
    private Button reRegisterButton;

    /** 새 비밀번호를 정하는 중일 때 첫 번째 입력값 (확인 입력을 기다리는 중이면 null 이 아니다) */
    private String firstNewPassword;

    public AuthCodeDialog(Context context) {
        super(context);
        // Android requires window features to be requested before any content is added, and
        // initViews calls setContentView, so this call must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.auth_code_dialog, null);
        titleText = (TextView) view.findViewById(R.id.auth_code_dialog_title_tv);
        messageText = (TextView) view.findViewById(R.id.auth_code_dialog_message_tv);
        inputText = (EditText) view.findViewById(R.id.auth_code_dialog_input_et);
        confirmButton = (Button) view.findViewById(R.id.auth_code_dialog_confirm_btn);
        cancelButton = (Button) view.findViewById(R.id.auth_code_dialog_cancel_btn);
        reRegisterButton = (Button) view.findViewById(R.id.auth_code_dialog_reregister_btn);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        reRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReRegister();
            }
        });
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; returning false for other actions leaves them to
                // the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        setContentView(view);
        setCancelable(true);
        // Touching outside is ignored, while the back key still cancels because the dialog is
        // cancelable.
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            // Opens the soft keyboard together with the dialog so the number can be typed at once.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // Runs after the views are bound, because updateGuide returns early while titleText or
        // messageText is still null.
        updateGuide();
    }

    public void setAuthCodeListener(AuthCodeListener listener) {
        this.listener = listener;
    }

    /**
     * 입력란을 비운다. 새 비밀번호를 정하는 중이었다면 처음(첫 번째 입력)부터 다시 시작한다.
     */
    public void resetInput() {
        // Clearing the first entry drops any half-finished setup, so the next submit is treated as
        // a new first entry.
        firstNewPassword = null;
        if (inputText != null) {
            inputText.setText("");
            inputText.requestFocus();
        }
        updateGuide();
    }

    /**
     * @return 저장된 잠금 비밀번호가 있으면 true (없으면 새로 정하는 화면이다)
     */
    public boolean hasLockPassword() {
        // Reads the store on every call instead of caching the value, so a password saved in
        // submit switches the guide and later checks to the compare stage at once.
        return !TextUtils.isEmpty(UserStore.getInstance(getContext()).getUserLockPassword());
    }

    private void updateGuide() {
        if (titleText == null || messageText == null) {
            return;
        }
        titleText.setText(getContext().getString(R.string.fingerprint_method_lock_password));
        // A saved password takes precedence over a pending first entry when choosing the message.
        if (hasLockPassword()) {
            messageText.setText(getContext().getString(R.string.fingerprint_input_authcode_ment));
        } else if (firstNewPassword == null) {
            messageText.setText(getContext().getString(R.string.auth_code_dialog_new_message));
        } else {
            messageText.setText(getContext().getString(R.string.auth_code_dialog_confirm_message));
        }
    }

    /**
     * 확인 버튼 (또는 키보드의 완료).
     */
    private void submit() {
        // Input is trimmed, so "1234 " compares equal to a saved "1234".
        String input = inputText.getText() == null ? "" : inputText.getText().toString().trim();
        UserStore userStore = UserStore.getInstance(getContext());
        String saved = userStore.getUserLockPassword();
        // On a mismatch with a listener set, the field is not cleared here; it stays filled until
        // the listener acts.
        if (!TextUtils.isEmpty(saved)) { // 저장된 비밀번호와 비교
            if (saved.equals(input)) {
                AppLog.logDebug("잠금 비밀번호 일치");
                if (listener != null) {
                    listener.onAuthenticated();
                } else {
                    dismiss();
                }
            } else {
                AppLog.logDebug("잠금 비밀번호 불일치");
                if (listener != null) {
                    listener.onRetry();
                } else {
                    resetInput();
                }
            }
            return;
        }
        // 저장된 비밀번호가 없으면 새로 정한다: 두 번 입력받아 같으면 저장.
        if (firstNewPassword == null) {
            // Example: entering "1234" stores it and shows the confirm message; entering "1234"
            // again saves it, while entering "4321" shows the mismatch toast and resetInput
            // discards "1234", so setup starts over.
            firstNewPassword = input;
            inputText.setText("");
            updateGuide();
        } else if (firstNewPassword.equals(input)) {
            userStore.setUserLockPassword(input);
            // Cleared after saving so the dialog holds no leftover first entry.
            firstNewPassword = null;
            AppLog.logInfo("잠금 비밀번호 저장");
            Toast.makeText(getContext(), getContext().getString(R.string.auth_code_dialog_saved), Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onAuthenticated();
            } else {
                dismiss();
            }
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.auth_code_dialog_mismatch), Toast.LENGTH_LONG).show();
            resetInput();
        }
    }

    public interface AuthCodeListener {
        /** 입력한 비밀번호가 저장된 것과 다르다. */
        void onRetry();

        /** 비밀번호가 맞거나 새 비밀번호를 정했다. */
        void onAuthenticated();

        /** 사용자가 학생 인증을 다시 하겠다고 했다. */
        void onReRegister();
    }
}

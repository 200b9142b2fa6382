/*
 * Wraps one FingerprintManager.authenticate session and mirrors its outcome on an icon and a
 * status text before notifying a FingerprintCallback. startListening opens a session with a new
 * CancellationSignal and stopListening cancels it; the selfCancelled flag marks that cancel so the
 * error it triggers is silently dropped. showError shows the red mark and schedules resetRunnable
 * on the status view, which returns to the hint only while the listening flag is still set. The
 * views and the callback may be null, and every update checks them first.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

/**
 * 지문 인증 도우미. FingerprintManager 로 지문을 기다리고(CancellationSignal 로 멈춤), 결과에 따라
 * 아이콘과 안내 글을 바꾼 뒤 FingerprintCallback 으로 알려 준다.
 * <ul>
 *     <li>성공 : 초록 체크, 성공 문구, onFingerprintAuthenticated()</li>
 *     <li>인식 실패 / 오류 : 빨간 X, 실패 문구(오류는 시스템 문구), onFingerprintFailed(). 잠시 뒤 안내 상태로 돌아간다.</li>
 *     <li>도움말(손가락을 너무 빨리 뗌 등) : 시스템 문구만 보여 준다.</li>
 * </ul>
 * stopListening 으로 스스로 멈춘 경우의 취소 오류는 알리지 않는다.
 */
@TargetApi(23)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    /** 실패 표시 뒤 안내 상태로 돌아가기까지의 시간 */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;

    private final FingerprintManager fingerprintManager;
    private final ImageView icon;
    private final TextView statusText;
    private final FingerprintCallback callback;
    /**
     * Non-null only while a session started here may be active; stopListening and a success set it
     * back to null.
     */
    private CancellationSignal cancellationSignal;
    /**
     * True after stopListening cancels the session, so the resulting onAuthenticationError returns
     * without UI changes or callback; reset at each start.
     */
    private boolean selfCancelled;
    /**
     * Read by resetRunnable: after a failure the hint comes back only while this is still true.
     */
    private boolean listening;

    public FingerprintHelper(FingerprintManager fingerprintManager, ImageView icon, TextView statusText, FingerprintCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusText = statusText;
        this.callback = callback;
    }

    /**
     * @return 지문 센서가 있고 등록된 지문이 있으면 true
     */
    @SuppressLint("MissingPermission")
    public boolean isFingerprintAuthAvailable() {
        try {
            // Checks the sensor and enrolled prints only; a missing permission shows up as a
            // SecurityException and is reported as unavailable.
            return fingerprintManager != null
                    && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            AppLog.logDebug("[오류] 지문 권한 없음 : " + e.getMessage());
            return false;
        }
    }

    /**
     * 지문을 기다리기 시작한다. 지문을 쓸 수 없는 단말기면 아무것도 하지 않는다.
     * 이미 기다리는 중이면 앞의 것을 멈추고 새로 시작한다.
     */
    @SuppressLint("MissingPermission")
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            AppLog.logDebug("지문 인증을 사용할 수 없어 리스닝하지 않음");
            return;
        }
        // Cancelling the earlier session first keeps only one authenticate call active per helper.
        if (cancellationSignal != null) {
            stopListening();
        }
        cancellationSignal = new CancellationSignal();
        // Cleared after an earlier stopListening set it, so errors of the new session are
        // reported.
        selfCancelled = false;
        listening = true;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        // The prompt is shown once the session has been opened.
        showHint();
        AppLog.logDebug("지문 리스닝 개시");
    }

    /**
     * 지문 기다리기를 멈춘다. 기다리는 중이 아니면 아무것도 하지 않는다.
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            // Set before cancel because the cancel produces an onAuthenticationError that must be
            // ignored.
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
            AppLog.logDebug("지문 리스닝 중지");
        }
        listening = false;
        if (statusText != null) {
            // Removing a pending reset keeps a stopped screen from flipping back to the hint.
            statusText.removeCallbacks(resetRunnable);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // An error ends the session, so listening is cleared even for self-cancels and any pending
        // reset will no longer restore the hint.
        listening = false;
        if (selfCancelled) {
            return;
        }
        AppLog.logDebug("지문 인증 오류 : " + errMsgId + " " + errString);
        showError(errString);
        if (callback != null) {
            callback.onFingerprintFailed();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages get the red look and the reset timer but do not notify the callback, and
        // the session keeps running.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        AppLog.logDebug("지문 인식 실패");
        // With no status view there is no context for the string, so null is passed and showError
        // then only changes the icon.
        showError(statusText != null ? statusText.getContext().getString(R.string.fingerprint_helper_not_recognized) : null);
        if (callback != null) {
            callback.onFingerprintFailed();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listening = false;
        // Success ends the session; with the signal dropped, a later stopListening only clears the
        // listening flag.
        cancellationSignal = null;
        if (statusText != null) {
            // Any pending reset is dropped so nothing replaces the success text.
            statusText.removeCallbacks(resetRunnable);
            statusText.setText(statusText.getContext().getString(R.string.fingerprint_helper_success));
        }
        if (icon != null) {
            icon.setImageResource(R.drawable.check_green);
        }
        AppLog.logDebug("지문 인증 성공");
        if (callback != null) {
            callback.onFingerprintAuthenticated();
        }
    }

    private void showHint() {
        if (icon != null) {
            icon.setImageResource(android.R.drawable.ic_lock_lock);
        }
        if (statusText != null) {
            statusText.setText(statusText.getContext().getString(R.string.fingerprint_helper_hint));
        }
    }

    private void showError(CharSequence error) {
        if (icon != null) {
            icon.setImageResource(R.drawable.x_red);
        }
        if (statusText != null) {
            // Null or empty text keeps the current message and only switches the icon.
            if (error != null && error.length() > 0) {
                statusText.setText(error);
            }
            statusText.removeCallbacks(resetRunnable);
            // Removing before posting restarts the 1600 ms timer, so after repeated failures the
            // hint returns 1.6 s after the last one, not the first.
            statusText.postDelayed(resetRunnable, ERROR_TIMEOUT_MILLIS);
        }
    }

    /**
     * 실패 표시 뒤 (아직 기다리는 중이면) 안내 상태로 되돌린다.
     */
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            if (listening) {
                showHint();
            }
        }
    };

    /**
     * Implemented by FingerPrintFragment; both methods are called from the FingerprintManager
     * callbacks above.
     */
    public interface FingerprintCallback {
        void onFingerprintAuthenticated();

        void onFingerprintFailed();
    }
}

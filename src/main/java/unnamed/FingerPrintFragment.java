/*
 * Gates entry to the next screen behind either a fingerprint match or the lock-password dialog.
 * onResume calls startAuthentication, which runs prepareFingerprint (API level, permission,
 * sensor, secure keyguard, enrolled prints, then initCipher). If that passes and the stored choice
 * is not "N", it hands a CryptoObject built on the cipher to FingerprintHelper; otherwise it opens
 * AuthCodeDialog. Both paths end in proceed or reRegister, which set the shared authenticated flag
 * so later resumes and repeated callbacks do nothing. onPause and onDestroyView stop the sensor
 * listener, and the next onResume restarts it while no password dialog is showing.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * 앱 시작 때의 본인 확인 화면 (FingerPrintCheckActivity).
 * 지문(FingerprintHelper, AndroidKeyStore 의 AES 키로 만든 CryptoObject)으로 인증하고, 지문을 쓸 수 없으면
 * (6.0 미만, 권한 없음, 센서 없음, 화면 잠금 없음, 등록된 지문 없음, 키를 만들 수 없음, 사용자가 잠금 비밀번호를
 * 골랐음) 잠금 비밀번호(AuthCodeDialog)로 인증한다. 인증되면 다음 화면으로 간다: "HOME" 이면 출석체크 화면,
 * 그 밖에는 이 화면만 닫는다.
 */
@SuppressLint("ValidFragment")
public class FingerPrintFragment extends BaseAttendanceFragment implements FingerprintHelper.FingerprintCallback {

    /** AttendanceDialog 와 같은 키 별칭 */
    private static final String KEY_NAME = "default_key";

    private String nextActivityId;

    private ImageView fingerprintIcon;
    private TextView fingerprintText;

    /**
     * Set by prepareFingerprint and then used by startFingerprintListening to build the helper; it
     * holds nothing useful until prepareFingerprint has run.
     */
    private FingerprintManager fingerprintManager;
    private FingerprintHelper fingerprintHelper;
    /**
     * Encrypt-mode cipher prepared by initCipher and wrapped in the CryptoObject; initCipher sets
     * it back to null when preparation fails.
     */
    private Cipher cipher;
    /**
     * Kept so onResume can see that a password dialog is already up and not start a second flow,
     * and so onDestroyView can dismiss it.
     */
    private AuthCodeDialog authCodeDialog;

    /**
     * Set once by proceed or reRegister and never cleared; it stops a second navigation and keeps
     * onResume from restarting authentication after success.
     */
    private boolean authenticated;

    /**
     * @param nextActivityId 인증 뒤 열 화면. "HOME" 이면 출석체크 화면, null 이나 그 밖이면 이 화면만 닫는다.
     */
    public FingerPrintFragment(String nextActivityId) {
        super();
        this.nextActivityId = nextActivityId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_fragment, container, false);
        fingerprintIcon = (ImageView) view.findViewById(R.id.fingerprint_fragment_icon_iv);
        fingerprintText = (TextView) view.findViewById(R.id.fingerprint_fragment_status_tv);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A visible password dialog means the password flow is already running; starting again
        // would put a second dialog or listener on top of it.
        if (!authenticated && (authCodeDialog == null || !authCodeDialog.isShowing())) {
            startAuthentication();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the sensor whenever the fragment leaves the foreground; the next onResume
        // starts a fresh listener unless authentication already succeeded.
        stopFingerprint();
    }

    @Override
    public void onDestroyView() {
        stopFingerprint();
        // The dialog was created on the host activity, so it is dismissed here before the
        // fragment's view goes away.
        if (authCodeDialog != null && authCodeDialog.isShowing()) {
            authCodeDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * 인증 방법을 골라 시작한다. 지문을 쓸 수 있고 사용자가 잠금 비밀번호 방식("N")을 고르지 않았으면 지문,
     * 아니면 잠금 비밀번호.
     */
    public void startAuthentication() {
        // The preference is read on every call, so a changed choice takes effect at the next
        // resume; only "N" in any case forces the password path, while null or any other value
        // allows fingerprint.
        String choice = UserStore.getInstance(getContext()).getUseFingerprintYn();
        // prepareFingerprint runs first because && evaluates left to right; it fills
        // fingerprintManager and cipher for startFingerprintListening, and it also runs when the
        // choice is "N".
        if (prepareFingerprint() && !"N".equalsIgnoreCase(choice)) {
            startFingerprintListening();
        } else {
            startAuthCodeFlow();
        }
    }

    /**
     * 준비된 Cipher 로 지문을 기다린다.
     */
    private void startFingerprintListening() {
        AppLog.logDebug("지문 센서 사용 가능, 리스닝 개시");
        showMessage(getString(R.string.fingerprint_helper_hint));
        // A new helper is built on every start and replaces the field, so stopFingerprint only
        // reaches the most recent one.
        fingerprintHelper = new FingerprintHelper(fingerprintManager, fingerprintIcon, fingerprintText, this);
        try {
            // Failures here are only logged; this path does not switch to the password dialog.
            fingerprintHelper.startListening(new FingerprintManager.CryptoObject(cipher));
        } catch (Exception e) {
            AppLog.logDebug("fingerprint exception : " + e.getMessage());
        }
    }

    /**
     * 지문 인증에 필요한 것을 확인하고 키와 Cipher 를 준비한다.
     *
     * @return 지문 인증을 쓸 수 있으면 true
     */
    @SuppressLint({"NewApi", "MissingPermission"})
    private boolean prepareFingerprint() {
        // Below API 23 there is no FingerprintManager, so the password dialog is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // 마쉬멜로 버전 아래의 경우
            return false;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            AppLog.logDebug("지문 권한 없음");
            return false;
        }
        try {
            // Exceptions from the system services are treated as "fingerprint unavailable", so
            // startup falls back to the password dialog instead of failing.
            fingerprintManager = getContext().getSystemService(FingerprintManager.class);
            KeyguardManager keyguardManager = getContext().getSystemService(KeyguardManager.class);
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                AppLog.logDebug("지문 센서 없음");
                return false;
            }
            // A secure screen lock is required; without one the password dialog is used instead.
            if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
                AppLog.logDebug("화면 잠금 없음");
                return false;
            }
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                AppLog.logDebug("등록된 지문 없음");
                return false;
            }
        } catch (Exception e) {
            AppLog.logDebug("[오류] 지문 센서 확인 실패 : " + e.getMessage());
            return false;
        }
        // The keystore is touched only after every device check passes; a false from initCipher
        // also falls back to the password dialog.
        return initCipher();
    }

    /**
     * AndroidKeyStore 에서 AES 키를 읽고 (없거나 쓸 수 없으면 새로 만들고) 암호화 모드 Cipher 를 만든다.
     *
     * @return 키와 Cipher 가 준비되었으면 true
     */
    @SuppressLint("NewApi")
    private boolean initCipher() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) must run before any entry of AndroidKeyStore can be read.
            keyStore.load(null);
            // The transformation is AES/CBC/PKCS7Padding, the same block mode and padding
            // createKey allows for the key; a mismatch would make cipher.init throw.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // The alias is shared with AttendanceDialog; if no key exists yet, one is generated
            // here and reused by later starts.
            Key key = keyStore.getKey(KEY_NAME, null);
            if (key == null) {
                key = createKey();
            }
            try {
                cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) key);
            } catch (Exception e) {
                // 지문이 새로 등록되어 키가 무효가 된 경우 등: 지우고 한 번 새로 만든다.
                AppLog.logDebug("키 재생성 : " + e.getMessage());
                // The entry is deleted and regenerated only once; if the second init also throws,
                // the outer catch clears cipher and returns false.
                keyStore.deleteEntry(KEY_NAME);
                cipher.init(Cipher.ENCRYPT_MODE, createKey());
            }
            return true;
        } catch (Exception e) {
            AppLog.logDebug("[오류] 지문 키 준비 실패 : " + e.getMessage());
            // Cleared so a failed preparation leaves no half-initialised cipher behind.
            cipher = null;
            return false;
        }
    }

    /**
     * Generates an AES key in AndroidKeyStore under KEY_NAME for encrypt and decrypt, restricted
     * to CBC with PKCS7 padding, and not requiring user authentication to be used.
     */
    @SuppressLint("NewApi")
    private SecretKey createKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(false)
                .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7);
        // setInvalidatedByBiometricEnrollment exists only from API 24, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(false);
        }
        keyGenerator.init(builder.build());
        return keyGenerator.generateKey();
    }

    /**
     * Called from onPause, onDestroyView and proceed; with no helper (fingerprint never started)
     * it does nothing, and exceptions while stopping are only logged.
     */
    private void stopFingerprint() {
        if (fingerprintHelper != null) {
            try {
                fingerprintHelper.stopListening();
            } catch (Exception e) {
                AppLog.logDebug("fingerprint exception : " + e.getMessage());
            }
        }
    }

    @Override
    public void onFingerprintAuthenticated() {
        // Fingerprint success goes through the same proceed as the password path, so the
        // authenticated guard covers both.
        proceed();
    }

    @Override
    public void onFingerprintFailed() {
        // For a non-match the system keeps listening and the user can try again; after an error
        // the session has ended and nothing here restarts it or opens the password dialog.
        AppLog.logDebug("지문 인식 실패.");
    }

    /**
     * 잠금 비밀번호로 인증한다. 맞으면 다음 화면, 다시 인증을 고르면 사용자 정보를 지우고 학생 인증으로 간다.
     */
    private void startAuthCodeFlow() {
        // A fresh dialog each time; the field is overwritten so onResume and onDestroyView see the
        // latest one.
        authCodeDialog = new AuthCodeDialog(getActivity());
        // resetInput runs only when a lock password is stored; with none stored the dialog opens
        // in the state its constructor leaves.
        if (!TextUtils.isEmpty(UserStore.getInstance(getContext()).getUserLockPassword())) { // 저장된 인증코드가 있다면
            authCodeDialog.resetInput();
        }
        authCodeDialog.setAuthCodeListener(new AuthCodeDialog.AuthCodeListener() {
            @Override
            public void onRetry() {
                // Wrong entry: a toast repeats the prompt and the input is cleared for another
                // try.
                Toast.makeText(getContext(), getString(R.string.fingerprint_input_authcode_ment), Toast.LENGTH_LONG).show();
                authCodeDialog.resetInput();
            }

            @Override
            public void onAuthenticated() {
                // Dismissed before proceed so the dialog is not left open over the activity that
                // proceed finishes.
                authCodeDialog.dismiss();
                proceed();
            }

            @Override
            public void onReRegister() {
                // Choosing to register again leaves the password flow entirely; reRegister wipes
                // the stored user and opens registration.
                authCodeDialog.dismiss();
                reRegister();
            }
        });
        // Back or outside-touch cancel closes the whole activity, so the next screen never opens
        // without authentication.
        authCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // 인증 없이는 갈 곳이 없으므로 닫는다.
                getActivity().finish();
            }
        });
        // The status text is set before show, so the screen behind the dialog also names the
        // password step.
        showMessage(getString(R.string.fingerprint_input_authcode_ment));
        authCodeDialog.show();
    }

    /**
     * 인증이 끝났다. "HOME" 이면 출석체크 화면을 열고, 어느 경우든 이 화면(Activity)을 닫는다.
     */
    private void proceed() {
        // proceed can be reached from both the fingerprint and the password callbacks; the flag
        // lets only the first call navigate.
        if (authenticated) {
            return;
        }
        // The flag is set before the activity check, so even with no activity attached a later
        // onResume will not prompt again.
        authenticated = true;
        stopFingerprint();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AppLog.logInfo("본인 확인 완료, 다음 화면 : " + nextActivityId);
        if ("HOME".equalsIgnoreCase(nextActivityId)) {
            Intent intent = new Intent(activity, AttendanceCheckActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running AttendanceCheckActivity and removes
            // activities above it instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // The host activity is finished on every path, including when nextActivityId is null or
        // not "HOME".
        activity.finish();
    }

    /**
     * 사용자 정보를 지우고 학생 인증 화면을 새 작업으로 연다.
     */
    private void reRegister() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Set before wiping data so a later onResume does not prompt again while the registration
        // screen starts.
        authenticated = true;
        UserStore.getInstance(activity).clear();
        // The stored last update date is dropped together with the user data.
        SettingsStore.getInstance(activity).setLastUpdateDate(null);
        Intent intent = new Intent(activity, RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so back from the
        // registration screen cannot return to screens opened earlier.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        activity.finish();
    }
}

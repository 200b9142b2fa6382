/*
 * Runs one attendance check for a lecture inside a dialog: it screens the lecture data and the
 * time window, authenticates the user by fingerprint or an auth code, scans for the room's
 * Bluetooth devices, and posts the match to the university server. Control goes from initViews
 * through a one-second delayed message to checkFingerprintAvailability, then to doAttendance once
 * authentication succeeds. The background BluetoothScanTask reports back to resultHandler with a
 * result code. resultHandler either starts requestAttendance with the found device or shows an
 * error. A failed request on a working network falls back to a server-time check and an encrypted
 * local log of the attempt. The allowed device and beacon lists, the scan mode and the scan
 * session are shared state that resolveScanMode and prepareScanSession set before the scan task
 * reads them, and dismiss tears the session down.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog that also serves as the FingerprintHelper callback, so a successful fingerprint match
 * returns here through onFingerprintAuthenticated and starts the scan.
 */
public class AttendanceDialog extends BaseDialog implements FingerprintHelper.FingerprintCallback {

    /**
     * Delay before the time-window result is acted on. initViews posts its message with this
     * delay, so the checking layout stays up for one second before authentication or the
     * out-of-range error appears.
     */
    private final long delayMillis = 1000;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the dialog. msg.obj carries the Boolean from isWithinAttendTime: true moves on to
     * choosing an authentication method, and false shows the out-of-time-range result, where the
     * flow stops.
     */
    Handler fingerprintCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The cast unboxes msg.obj, so a message without a Boolean payload would throw.
            // initViews is the only place in this class that sends to this handler, and it always
            // passes one.
            if ((boolean)msg.obj) {
                checkFingerprintAvailability();
            } else {
                // The state text puts the display label in parentheses on a second line only when
                // lectureName is non-empty. Every error result below builds its state the same
                // way.
                showResult(R.drawable.x_red, lectureInfo.lectureName,
                        getContext().getString(R.string.error_not_in_lecture_time_range_tag) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")") ,
                        getContext().getString(R.string.error_not_in_lecture_time_range_message),
                        null);
            }
        }
    };
    /**
     * Receives the scan outcome as msg.what from BluetoothScanTask.onPostExecute, or code 4 from
     * doAttendance when an exception was thrown. Code 0 means a matching device was found and
     * msg.obj holds it. Codes 1 to 3 end on an error result, and code 4 carries an error message
     * or nothing.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    // requestAttendance reads the device's fields into the request, so it needs a
                    // device. Without one only a log entry is written, and the dialog stays on the
                    // process layout.
                    if (msg.obj != null && msg.obj instanceof BeaconDevice) {
                        // msg.what is always 0 on this branch, so that is the mode value passed.
                        requestAttendance(msg.what, (BeaconDevice) msg.obj);
                    } else {
                        AppLog.logDebug("[오류] 가져온 비컨 정보값이 없습니다.");
                    }
                }
                break;
                case 1: {
                    // Code 1 tells the user to check that Bluetooth is switched on.
                    showResult(R.drawable.x_red, lectureInfo.lectureName,
                            getContext().getString(R.string.error_failed_to_search_bluetooth_offline) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")"),
                            getContext().getString(R.string.check_is_bluetooth_on),
                            null);
                }
                break;
                case 2: {
                    // Code 2 reports a scan that failed rather than one that found nothing.
                    showResult(R.drawable.x_red, lectureInfo.lectureName,
                            getContext().getString(R.string.error_failed_to_search_bluetooth_failed) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")") ,
                            getContext().getString(R.string.check_is_bluetooth_ok),
                            null);
                }
                break;
                case 3: {
                    // Code 3 means the scan timed out without a valid beacon. The device names
                    // found during the scan decide which hint is shown.
                    ArrayList<String> devices = bluetoothScanner.getFoundDeviceNames();
                    // With three or more names the list is appended so the user can see what was
                    // in range. For example, three devices produce the count header followed by
                    // three lines, one name each.
                    if (devices.size() > 2) { // 3개 이상 기기가 검색된 경우 검색된 기기 목록을 함께 보여준다.
                        StringBuilder logBuilder = new StringBuilder("\n\n");
                        logBuilder.append(getContext().getString(R.string.check_bluetooth_devices_count) + "\n\n");
                        for (String device : devices) {
                            logBuilder.append(device + "\n");
                        }
                        showResult(R.drawable.x_red, lectureInfo.lectureName,
                                getContext().getString(R.string.error_failed_to_search_valid_beacon_in_timeout) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")"),
                                getContext().getString(R.string.check_bluetooth_devices_list) + logBuilder.toString(),
                                null);
                    } else {
                        // With two or fewer names, the user is instead asked to check that they
                        // are in the right room.
                        showResult(R.drawable.x_red, lectureInfo.lectureName,
                                getContext().getString(R.string.error_failed_to_search_valid_beacon_in_timeout) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")"),
                                getContext().getString(R.string.check_is_valid_room),
                                null);
                    }
                }
                break;
                case 4: {
                    // A non-empty message becomes a failure result, and anything else just closes
                    // the dialog. An exception whose getMessage() is null is sent with a null obj,
                    // fails the instanceof test and reaches dismiss.
                    if (msg.obj instanceof String) {
                        String message = (String) msg.obj;
                        if (!TextUtils.isEmpty(message)) { // 예외 발생
                            showResult(R.drawable.x_red, lectureInfo.lectureName,
                                    "\n" + getContext().getString(R.string.error_failed_to_attendance),
                                    message,
                                    null);
                        } else {
                            dismiss();
                        }
                    } else {
                        dismiss();
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
    /**
     * Fingerprint crypto state. initFingerprint and initCipher fill it inside
     * startFingerprintAuth, and the cipher is wrapped in cryptoObject and handed to
     * FingerprintHelper.startListening.
     */
    private Cipher cipher;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Set only by checkFingerprintAvailability. startFingerprintAuth uses its being non-null to
     * choose the sensor over the auth code.
     */
    private FingerprintManager fingerprintManager;
    private FingerprintHelper fingerprintHelper;
    /**
     * Kept apart from getContext() because several paths cast it to Activity to open settings,
     * finish the screen or test isFinishing, so the dialog must be built with an Activity.
     */
    private Context context;
    /**
     * Display label used for the title and appended in parentheses to result states. When empty,
     * nothing is appended.
     */
    private String lectureName;
    /**
     * Request kind, sent to the server as attend_request_type. Value 3 is a leave: initViews then
     * requires leaveAttendYn, and isWithinAttendTime measures around the end time. Value 2 uses
     * start-to-end bounds.
     */
    private int attendRequestType;
    /**
     * Lecture data the whole dialog reads. It must be non-null, because the constructor reads its
     * numbers straight away.
     */
    private AttendanceItem lectureInfo;
    private BluetoothScanManager bluetoothScanner;
    /**
     * Chosen by resolveScanMode. dismiss reads it to decide whether a classic scan receiver needs
     * unregistering.
     */
    private BluetoothScanManager.ScanMode scanMode;
    /**
     * The active scan session. prepareScanSession creates it, BluetoothScanTask gets its own
     * reference to it, and dismiss clears it.
     */
    private BluetoothScanManager.ScanSession scanSession;
    /**
     * Set on the first keystore failure in initCipher, so the delete-and-retry happens once per
     * dialog. Nothing resets it, so any later failure goes straight to generating a fresh key.
     */
    private boolean retryAttempted;
    /**
     * Synchronized because resolveScanMode fills these lists on the main thread while
     * BluetoothScanTask reads them on a worker thread. resolveScanMode only appends to them.
     */
    private List<String> allowedDevices = Collections.synchronizedList(new ArrayList<String>());
    private List<String> allowedBeacons = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Concatenation of user id, Android id, lecture number and class number, with no separators.
     */
    private String deviceKey;
    /**
     * Optional; every callback site checks it for null first.
     */
    private AttendanceListener listener;
    private TextView titleText;
    private TextView lectureNameText;
    private TextView timeText;
    private TextView stateText;
    private TextView messageText;
    private TextView autoAttendMessageText;
    private ImageView resultIcon;
    private LinearLayout processLayout;
    private LinearLayout resultLayout;
    private LinearLayout fingerprintProcessLayout;
    private Button closeButton;
    /**
     * A new one is created each time startAuthCodeFlow runs. Its listener dismisses it before
     * going on.
     */
    private AuthCodeDialog authCodeDialog;
    private ImageView fingerprintIcon;
    private TextView fingerprintText;

    /**
     * Builds the dialog and runs the checks in initViews at once, so the time-window test and its
     * delayed message start when the dialog is constructed, not when it is shown.
     */
    public AttendanceDialog(Context context, String lectureName, AttendanceItem lectureInfo, int attendRequestType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.lectureName = lectureName;
        this.attendRequestType = attendRequestType;
        this.lectureInfo = lectureInfo;
        // The scanner is a shared singleton. initialize runs only if nothing has set it up
        // already.
        bluetoothScanner = BluetoothScanManager.getInstance();
        if (!bluetoothScanner.isInitialized()) {
            bluetoothScanner.initialize();
        }
        // Reads the user and settings stores at construction, so both must be readable from this
        // context by then.
        deviceKey = UserStore.getInstance(getContext()).getUserId() + SettingsStore.getInstance(getContext()).getAndroidId() + this.lectureInfo.lectureNo + this.lectureInfo.classNo;
        initViews();
    }

    public void setAttendanceListener(AttendanceListener attendanceListener) {
        this.listener = attendanceListener;
    }

    /**
     * Inflates the one layout that holds the process, fingerprint and result panels, then runs the
     * checks in order: online class, electric attendance availability, device data and terminal
     * type, and leave permission. Each failed check shows a result and returns before the time
     * check, so no message is posted and authentication never starts.
     */
    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.attendance_checking_and_result_dialog, null);
        titleText = (TextView) view.findViewById(R.id.attendance_dialog_title_tv);
        lectureNameText = (TextView) view.findViewById(R.id.attendance_check_dialog_result_lecture_nm_tv);
        timeText = (TextView) view.findViewById(R.id.attendance_check_dialog_result_time_tv);
        stateText = (TextView) view.findViewById(R.id.attendance_check_dialog_result_state_tv);
        messageText = (TextView) view.findViewById(R.id.attendance_check_dialog_result_message_tv);
        autoAttendMessageText = (TextView) view.findViewById(R.id.attendance_check_dialog_auto_attend_message_tv);
        processLayout = (LinearLayout) view.findViewById(R.id.attendance_check_dialog_process_ll);
        resultLayout = (LinearLayout) view.findViewById(R.id.attendance_check_dialog_result_ll);
        resultIcon = (ImageView) view.findViewById(R.id.attendance_check_dialog_result_iv);
        closeButton = (Button) view.findViewById(R.id.attendance_check_dialog_close_btn);
        fingerprintProcessLayout = (LinearLayout) view.findViewById(R.id.fingerprint_check_dialog_process_ll);
        fingerprintIcon = (ImageView) view.findViewById(R.id.fingerprint_icon_attend_iv);
        fingerprintText = (TextView) view.findViewById(R.id.fingerprint_text_attend_tv);
        // A null or empty label leaves the title blank.
        titleText.setText(TextUtils.isEmpty(lectureName) ? "" : lectureName);
        // The close button always dismisses, which also stops fingerprint listening and
        // unregisters a classic scan receiver.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setContentView(view);
        // Checked first, so an online lecture always gets the online-class message even when the
        // other fields are also missing.
        if (!TextUtils.isEmpty(lectureInfo.onlineClassYn) && lectureInfo.onlineClassYn.equalsIgnoreCase("Y")) { // 비대면 수업인 경우 바로 에러를 표시한다.
            showResult(R.drawable.x_red, lectureInfo.lectureName,
                    getContext().getString(R.string.error_unable_to_try_electric_attendance) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")") ,
                    getContext().getString(R.string.error_api_online_class),
                    null);
            return;
        }
        // Fails when electricAttendYn is anything but Y (the literal text "null" included), when
        // the device and beacon lists are both null or empty, or when apType is empty or the text
        // "null". One non-empty list of either kind is enough to pass.
        if (TextUtils.isEmpty(lectureInfo.electricAttendYn) || lectureInfo.electricAttendYn.equalsIgnoreCase("null") || !lectureInfo.electricAttendYn.equalsIgnoreCase("Y")
                || ((lectureInfo.devices == null || lectureInfo.devices.size() == 0) && (lectureInfo.beacons == null || lectureInfo.beacons.size() == 0)) // 기기 정보가 없는 경우
                || TextUtils.isEmpty(lectureInfo.apType) || lectureInfo.apType.equalsIgnoreCase("null")) { // 단말기 타입 정보가 없는경우
            showResult(R.drawable.x_red, lectureInfo.lectureName,
                    getContext().getString(R.string.error_unable_to_try_electric_attendance) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")") ,
                    getContext().getString(R.string.error_unable_electric_attendance),
                    null);
            return;
        }
        // Only leave requests need leaveAttendYn to be Y. Other request types skip this check.
        if (attendRequestType == 3) {
            if (TextUtils.isEmpty(lectureInfo.leaveAttendYn) || !lectureInfo.leaveAttendYn.equalsIgnoreCase("Y")) {
                showResult(R.drawable.x_red, lectureInfo.lectureName,
                        getContext().getString(R.string.cannot_leave_attendance_state_tag) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")") ,
                        getContext().getString(R.string.cannot_leave_attendance_state_message),
                        null);
                return;
            }
        }
        // The window is computed now but acted on one second later in fingerprintCheckHandler, so
        // a check made just before the window closes still goes ahead.
        boolean isInTimeRange = isWithinAttendTime();
        fingerprintCheckHandler.sendMessageDelayed(Message.obtain(fingerprintCheckHandler, 0, isInTimeRange), delayMillis);
    }

    /**
     * Switches the ringer from normal to vibrate before a scan. Silent and vibrate modes are left
     * as they are. startScan calls it.
     */
    public void silenceRinger() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            }
        }
    }

    /**
     * Fingerprint success goes straight to doAttendance. FingerprintHelper calls this through the
     * callback handed to it in startFingerprintAuth.
     */
    @Override
    public void onFingerprintAuthenticated() {
        doAttendance();
    }

    /**
     * A failed read is only logged here. The dialog stays on the fingerprint panel, and no switch
     * to the auth code starts.
     */
    @Override
    public void onFingerprintFailed() {
        AppLog.logDebug("지문 인식 실패.");
    }

    /**
     * Gets the AndroidKeyStore, an AES key generator and an AES/CBC/PKCS7 cipher, then requires a
     * secure lock screen and enrolled fingerprints before creating two keys. A missing provider or
     * algorithm becomes a RuntimeException. No secure lock screen, or no enrolled fingerprints,
     * shows a non-cancelable dialog whose button opens security settings and closes this dialog,
     * and the method returns before any key is made.
     */
    @SuppressLint("NewApi")
    private void initFingerprint() {
        AppLog.logDebug("fingerprint 초기화 개시");
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            // The transformation must match the block mode and padding that createKey allows for
            // its keys, or cipher.init with those keys would be rejected.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        // getSystemService(Class) needs API 23. startFingerprintAuth only calls this method on M
        // or later.
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintService = context.getSystemService(FingerprintManager.class);
        if (!keyguardManager.isKeyguardSecure()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(context.getString(R.string.dialog_tag));
            builder.setMessage(context.getString(R.string.fingerprint_not_locked));
            builder.setCancelable(false);
            builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((Activity) context).startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    dismiss();
                }
            });
            builder.show();
            return;
        }
        try {
            if (!fingerprintService.hasEnrolledFingerprints()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(context.getString(R.string.dialog_tag));
                builder.setMessage(context.getString(R.string.fingerprint_not_registration));
                builder.setCancelable(false);
                builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((Activity) context).startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                        dismiss();
                    }
                });
                builder.show();
                return;
            }
        } catch (SecurityException e) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(context.getString(R.string.dialog_tag));
            builder.setMessage(context.getString(R.string.fingerprint_permission_rejected));
            builder.setCancelable(false);
            builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                }
            });
            builder.show();
        }

        // Creates one key that a change in enrolled fingerprints invalidates and one that survives
        // it. startFingerprintAuth uses only default_key.
        createKey("default_key", true);
        createKey("key_not_invalidated", false);
        AppLog.logDebug("fingerprint 초기화 완료");
    }

    /**
     * Generates an AES key named keyName in the AndroidKeyStore for encryption and decryption with
     * CBC and PKCS7, usable without user authentication. It relies on keyStore and keyGenerator,
     * which initFingerprint creates, so calling it before initFingerprint throws a
     * NullPointerException.
     */
    @SuppressLint("NewApi")
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            // An AndroidKeyStore instance has to be loaded before use, and a null parameter is the
            // standard way to do it.
            keyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(false)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // setInvalidatedByBiometricEnrollment exists only from API 24, so older devices keep
            // the platform's default for that flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Loads keyName from the keystore, creating the key if it is absent, and initialises cipher
     * for encryption with it. It returns false only when the key was permanently invalidated.
     * Every other path that returns gives true, including the one where a toast reports a keystore
     * error and the cipher is left uninitialised. startFingerprintAuth ignores the result.
     */
    @SuppressLint("NewApi")
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            keyStore.load(null);
            Key key = keyStore.getKey(keyName, null);
            SecretKey secretKey = (SecretKey) key;
            // No entry yet for this name, so a key with the same settings as createKey is
            // generated here. If that fails, secretKey stays null.
            if (key == null) {
                try {
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(false)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setInvalidatedByBiometricEnrollment(false);
                    }

                    keyGenerator.init(builder.build());
                    secretKey = keyGenerator.generateKey();
                } catch (Exception e) {
                    AppLog.logDebug("failed to make secret key : " + e.getMessage());
                }
            }
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (CertificateException | IOException | NoSuchAlgorithmException exc) {
            throw new RuntimeException("Failed to init Cipher", exc);
        } catch (KeyStoreException | InvalidKeyException | UnrecoverableKeyException exc) {
            try {
                if (!retryAttempted) {
                    retryAttempted = true;
                    keyStore.deleteEntry(keyName);
                    return initCipher(cipher, keyName);
                } else {
                    Key key = null;
                    try {
                        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                                KeyProperties.PURPOSE_ENCRYPT |
                                        KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setUserAuthenticationRequired(false)
                                .setEncryptionPaddings(
                                        KeyProperties.ENCRYPTION_PADDING_PKCS7);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            builder.setInvalidatedByBiometricEnrollment(false);
                        }

                        keyGenerator.init(builder.build());
                        key = keyGenerator.generateKey();
                    } catch (Exception e) {
                        AppLog.logDebug("failed to make secret key : " + e.getMessage());
                    }
                    SecretKey secretKey = (SecretKey) key;
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    return true;
                }
            } catch (KeyStoreException | InvalidKeyException e) {
                // Reached when deleting the entry or the second initialisation fails. The message
                // appears as a toast, and the method still falls through to return true.
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    /**
     * Uses the fingerprint sensor when checkFingerprintAvailability stored a FingerprintManager,
     * and falls back to the auth code otherwise. Order matters: initFingerprint creates the
     * keystore, generator and cipher that initCipher needs, the CryptoObject wraps that cipher,
     * and the helper listens with it. Success arrives in onFingerprintAuthenticated.
     */
    private void startFingerprintAuth() {
        if (fingerprintManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initFingerprint();
            initCipher(cipher, "default_key");
            setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            // The helper gets the panel's icon and text views so it can show progress there, and
            // this dialog as its callback.
            fingerprintHelper = new FingerprintHelper(fingerprintManager, fingerprintIcon, fingerprintText, this);
            AppLog.logDebug("지문 센서 사용 가능, 리스닝 개시");
            // Exceptions from startListening are only logged, and the dialog stays on the
            // fingerprint panel.
            if (cipher != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fingerprintHelper.startListening(cryptoObject);
                    }
                } catch (Exception e) {
                    AppLog.logDebug("fingerprint exception : " + e.getMessage());
                }
            }
        } else {
            startAuthCodeFlow();
        }
    }

    /**
     * Authenticates with the app's auth code in a separate AuthCodeDialog. The opening test
     * compares two equal constant strings, so the else branch is the one that runs. A correct code
     * leads to doAttendance, and re-registration resets the app and restarts at the registration
     * screen.
     */
    private void startAuthCodeFlow() {
        if (!"Y".equalsIgnoreCase("Y")) { // 인증코드를 지원하지 않는다면, 인증코드 넘어가고 end
            onFingerprintAuthenticated();
        } else {
            authCodeDialog = new AuthCodeDialog(getContext());
            // With a stored lock password, the input is cleared and a toast prompts for the code.
            // Without one, the dialog opens as it was created.
            if (!TextUtils.isEmpty(UserStore.getInstance(getContext()).getUserLockPassword())) { // 저장된 인증코드가 있다면
                Toast.makeText(getContext(), context.getString(R.string.fingerprint_input_authcode_ment), Toast.LENGTH_LONG).show();
                authCodeDialog.resetInput();
            }
            authCodeDialog.setAuthCodeListener(new AuthCodeDialog.AuthCodeListener() {
                @Override
                public void onRetry() {
                    Toast.makeText(getContext(), context.getString(R.string.fingerprint_input_authcode_ment), Toast.LENGTH_LONG).show();
                    authCodeDialog.resetInput();
                }

                @Override
                public void onAuthenticated() {
                    authCodeDialog.dismiss();
                    doAttendance();
                }

                @Override
                public void onReRegister() {
                    authCodeDialog.dismiss();
                    UserStore.getInstance(getContext()).clear();
                    UniversityStore universityStore = UniversityStore.getInstance(getContext());
                    universityStore.reset();
                    universityStore.setUniversityCode("EXAMPLEUNIV");
                    universityStore.setUniversityName("예시학원");
                    universityStore.setUniversityEName("EXAMPLE College ");
                    universityStore.setUniversityUrl("https://attend.school.example/app");
                    universityStore.setFingerprintUse("Y");
                    universityStore.setMobileOpenYn("N");
                    universityStore.setUniversityContacts("-");
                    universityStore.setHomeUrl("https://attend.school.example");
                    universityStore.setAuthcodeUseYn("Y");
                    universityStore.setUseKakaoContactsUrl("http://pf.kakao.com/_example");
                    universityStore.setUseKakaoContactsYn("Y");
                    Intent intent = new Intent(getContext(), RegistStudActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every existing activity in the
                    // task, so registration becomes the only screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getContext().startActivity(intent);
                    if (context != null && context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
            // The show is skipped while the Activity is finishing. The cast assumes the dialog was
            // built with an Activity.
            if (!((Activity) context).isFinishing()) {
                authCodeDialog.show();
            }
        }
    }

    /**
     * Chooses the authentication path. Below API 23, without the fingerprint permission, or
     * without fingerprint hardware, it goes to the auth code. On capable devices the stored
     * preference decides: Y starts fingerprint and N the auth code. With no stored value the user
     * is asked, and the answer is saved before either path starts.
     */
    private void checkFingerprintAvailability() {
        AppLog.logDebug("doFingerprintCheck");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // 마쉬멜로 버전 아래의 경우
            startAuthCodeFlow();
        } else { // 마쉬멜로 버전 이상의 경우
            /** 1. 퍼미션 허용했는지 안했는지 분기처리 **/
            if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) { // 지문센서권한 미허용상태인 경우
                // Clearing the stored choice means that once permission is granted later, the user
                // is asked again instead of reusing an old answer.
                UserStore.getInstance(getContext()).setUseFingerprintYn("");
                startAuthCodeFlow();
            } else {
                try {
                    // If this throws, the auth-code flow starts from the catch, and the null
                    // manager then sends the hardware test below to its else branch as well.
                    fingerprintManager = context.getSystemService(FingerprintManager.class);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "No Fingerprint Hardware", Toast.LENGTH_SHORT).show();
                    startAuthCodeFlow();
                }
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) { // 지문센서가 작동하는 단말기일 경우
                    // Only a stored value of Y or N counts as a choice. Any other value, empty
                    // included, leads to the prompt.
                    if (!TextUtils.isEmpty(UserStore.getInstance(getContext()).getUseFingerprintYn()) && UserStore.getInstance(getContext()).getUseFingerprintYn().equalsIgnoreCase("Y")) { // 기존에 사용자가 설정을 지문인식으로 설정했다면 바로 이용
                        AppLog.logDebug("기존에 사용자가 지문 방식을 사용하기로 했었다. 지문을 이용한다.");
                        startFingerprintAuth();
                    } else if (!TextUtils.isEmpty(UserStore.getInstance(getContext()).getUseFingerprintYn()) && UserStore.getInstance(getContext()).getUseFingerprintYn().equalsIgnoreCase("N")) { // 지문을 사용하지 않기로 되어있음.
                        AppLog.logDebug("기존에 사용자가 잠금 비밀번호 방식을 사용하기로 했었다. 잠금 비밀번호를 이용한다.");
                        startAuthCodeFlow();
                    } else { // 저장된 선택값이 없는 경우, 지문을 쓸지 잠금비밀번호를 쓸지 묻는다.
                        AppLog.logDebug("지문을 쓸지 잠금비밀번호를 쓸지 판단값이 없다.");
                        // The prompt can't be cancelled, so one of the two buttons has to be
                        // pressed before authentication can start.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setCancelable(false);
                        builder.setTitle(context.getString(R.string.dialog_tag));
                        builder.setMessage(context.getString(R.string.fingerprint_use_ask_msg));
                        builder.setPositiveButton(context.getString(R.string.fingerprint_method_bio), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                UserStore.getInstance(getContext()).setUseFingerprintYn("Y");
                                startFingerprintAuth();
                            }
                        });
                        builder.setNegativeButton(context.getString(R.string.fingerprint_method_lock_password), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                UserStore.getInstance(getContext()).setUseFingerprintYn("N");
                                startAuthCodeFlow();
                            }
                        });
                        builder.show();
                    }
                    // These run on every hardware-capable path, straight after the choice or its
                    // prompt, so the fingerprint panel replaces the spinner even when the auth
                    // code was chosen. doAttendance swaps them back.
                    fingerprintProcessLayout.setVisibility(View.VISIBLE);
                    processLayout.setVisibility(View.GONE);
                } else { // 지문센서가 동작하지 않는 단말기일 경우 > 인증코드입력값으로 분기한다.
                    startAuthCodeFlow();
                }
            }
        }
    }

    /**
     * Stops any fingerprint listening whenever a dismiss listener is set, then registers the
     * listener as usual. Below API 23 the stop is skipped.
     */
    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (fingerprintHelper != null) {
                    fingerprintHelper.stopListening();
                }
            }
        } catch (Exception e) {
            AppLog.logDebug("fingerprint exception : " + e.getMessage());
        }
        super.setOnDismissListener(listener);
    }

    /**
     * Runs after authentication. It swaps the fingerprint panel for the process spinner, then
     * picks the scan mode, builds the scan session and starts the background scan, in that order
     * because each step reads what the one before set. Any exception, such as an unsupported
     * terminal type from resolveScanMode, goes to resultHandler as code 4 with its message after
     * 500 ms.
     */
    private void doAttendance() {
        try {
            AppLog.logDebug("doAttendancing");
            fingerprintProcessLayout.setVisibility(View.GONE);
            processLayout.setVisibility(View.VISIBLE);
            // 1. 수업 정보를 기반으로 어떤 방식의 스캔을 할지 결정한다.
            resolveScanMode();
            // 2. 검색을 위한 준비를 진행한다.
            prepareScanSession();
            // 3. 검색한다.
            startScan();
        } catch (Exception e) { // 예외 발생!
            AppLog.logDebug("[오류] 출석 실패 : " + e.getMessage());
            resultHandler.sendMessageDelayed(Message.obtain(resultHandler, 4, e.getMessage()), 500);
        }
    }

    /**
     * Shows an attendance the server recorded: an icon by type, the lecture name, a formatted
     * time, the type name and the message looked up from value, plus a per-period summary when
     * auto attendance returned several entries. It then tells the listener twice, once with a
     * message and once with the recorded numbers.
     */
    private void showAttendResult(int attendType, String value, String attendTime, JSONArray autoAttendHistoryList) {
        processLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        // Types 1, 4 and 5 get the green check and 2 the red check. Any other value, including 0
        // from a missing attend_type, gets the red cross.
        if (attendType == 1
                || attendType == 4
                || attendType == 5) {
            resultIcon.setImageResource(R.drawable.check_green);
        } else if (attendType == 2) {
            resultIcon.setImageResource(R.drawable.check_red);
        } else { // 그 외엔 모두 레드색 엑스 아이콘으로 통일
            resultIcon.setImageResource(R.drawable.x_red);
        }
        lectureNameText.setText(lectureInfo.lectureName);
        // attend_time should be fourteen digits: year, month, day, hour, minute and second.
        // Characters 0-4, 4-6 and 6-8 become the dashed date and 8-10, 10-12 and 12-14 the coloned
        // time. A shorter or non-numeric value shows a dash, and digits past the fourteenth are
        // dropped.
        if (!TextUtils.isEmpty(attendTime) && TextUtils.isDigitsOnly(attendTime) && attendTime.length() >= 14) {
            String formattedTime = attendTime.substring(0, 4) + "-" + attendTime.substring(4, 6) + "-" + attendTime.substring(6, 8) + " " +
                    attendTime.substring(8, 10) + ":" + attendTime.substring(10, 12) + ":" + attendTime.substring(12, 14);
            timeText.setText(formattedTime);
        } else {
            timeText.setText("-");
        }
        // The type name comes from AppUtils, with the display label appended in parentheses when
        // present.
        String attendTypeString = AppUtils.getAttendTypeName(getContext(), attendType) +  (TextUtils.isEmpty(lectureName) ? "" : " (" + lectureName + ")");
        String resultMsg = AppUtils.getErrorMessage(value, getContext());
        stateText.setText(attendTypeString);
        messageText.setText("\n" + resultMsg);
        // A list with a single entry counts as no list, so the summary appears only for two or
        // more periods.
        if (autoAttendHistoryList != null && autoAttendHistoryList.length() > 1) { // 자동출석 사용하는 경우
            StringBuilder autoAttendResultLog = new StringBuilder(getContext().getString(R.string.lecture_auto_attend_detail_tag) + "\n\n");
            for (int i = 0; i < autoAttendHistoryList.length(); i++) {
                // optInt returns 0 for a missing key, so an entry without attend_type falls under
                // the failed label.
                int cno = autoAttendHistoryList.optJSONObject(i).optInt("class_no");
                int autoAttendResultType = autoAttendHistoryList.optJSONObject(i).optInt("attend_type");
                String resultString;
                switch (autoAttendResultType) {
                    case 1: {
                        resultString = getContext().getString(R.string.lecture_attend_tag);
                    }
                    break;
                    case 2: {
                        resultString = getContext().getString(R.string.lecture_late_tag);
                    }
                    break;
                    case 3: {
                        resultString = getContext().getString(R.string.lecture_absent_tag);
                    }
                    break;
                    case 4: {
                        resultString = getContext().getString(R.string.lecture_attend_tag);
                    }
                    break;
                    case 0:
                    default: {
                        resultString = getContext().getString(R.string.failed);
                    }
                    break;
                }
                // Each entry reads as the class number, the period label and the result. For
                // example, class 2 with type 3 gives the number 2, the period label and the absent
                // label. Newlines go between entries but not after the last one.
                autoAttendResultLog.append(cno + " " + getContext().getString(R.string.lecture_gyosi_tag) + " : " + resultString);
                if (i < autoAttendHistoryList.length() - 1) { // 마지막 인덱스가 아닌경우 줄바꿈 처리
                    autoAttendResultLog.append("\n");
                }
            }
            // The absent label and red are passed along so that absences stand out in the summary.
            AppUtils.setHighlightedText(autoAttendMessageText, autoAttendResultLog.toString(), getContext().getString(R.string.lecture_absent_tag), Color.RED);
            autoAttendMessageText.setVisibility(View.VISIBLE);
        } else {
            autoAttendMessageText.setText("");
            autoAttendMessageText.setVisibility(View.GONE);
        }
        if (listener != null) {
            // The message is the lecture name, type text and result message joined with no
            // separator.
            listener.onAttendanceMessage(attendType, lectureInfo.lectureName + attendTypeString + resultMsg);
            listener.onAttendanceRecorded(lectureInfo.lectureNo, attendRequestType, attendType, lectureInfo.classNo, lectureInfo.lectureWeek);
        }
    }

    /**
     * Decides whether the current time falls inside the allowed window for this request type. The
     * bounds are built on today's date from the HH:mm start and end times and the minute offsets.
     * Missing base values or any parsing exception return true and let the request through. False
     * comes only from being out of range, or from a leave request whose leave offsets are missing
     * or non-numeric.
     */
    private boolean isWithinAttendTime() {
        if (TextUtils.isEmpty(lectureInfo.startTime) || TextUtils.isEmpty(lectureInfo.endTime)
                || TextUtils.isEmpty(lectureInfo.attendBeforeMinutes) || TextUtils.isEmpty(lectureInfo.attendAfterMinutes)) {
            AppLog.logDebug("[오류] 출결 허용범위시간계산을 위한 값이 없습니다."
                    + !TextUtils.isEmpty(lectureInfo.startTime) + " / " + !TextUtils.isEmpty(lectureInfo.endTime)
                    + " / " + !TextUtils.isEmpty(lectureInfo.attendBeforeMinutes) + " / " + !TextUtils.isEmpty(lectureInfo.attendAfterMinutes));
            return true;
        }
        try {
            boolean isValid = true;
            Date lowerBound;
            Date upperBound;
            long beforeMilli;
            long afterMilli;
            // A leave is measured around the end time alone, from endTime minus leaveBeforeMinutes
            // to endTime plus leaveAfterMinutes. For an end of 10:15 with 10 and 5 minutes, that
            // is 10:05 to 10:20.
            if (attendRequestType == 3) { // 퇴실
                if (TextUtils.isEmpty(lectureInfo.leaveBeforeMinutes) || TextUtils.isEmpty(lectureInfo.leaveAfterMinutes)
                        || !TextUtils.isDigitsOnly(lectureInfo.leaveBeforeMinutes) || !TextUtils.isDigitsOnly(lectureInfo.leaveAfterMinutes)) {
                    AppLog.logDebug("[오류] 퇴실 허용범위시간계산을 위한 값이 없습니다.");
                    return false;
                }
                // The minutes are multiplied in int arithmetic before being widened to long, so
                // they stay exact only up to 35791 minutes.
                beforeMilli = Integer.parseInt(lectureInfo.leaveBeforeMinutes) * 60 * 1000;
                afterMilli = Integer.parseInt(lectureInfo.leaveAfterMinutes) * 60 * 1000;
                Calendar st = Calendar.getInstance();
                Date startDate = new Date();
                st.setTime(startDate);
                // The time strings need a colon. Without one, split()[1] throws and the catch
                // returns true. Seconds are set to zero here, but milliseconds keep their current
                // value.
                st.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lectureInfo.endTime.split(":")[0]));
                st.set(Calendar.MINUTE, Integer.parseInt(lectureInfo.endTime.split(":")[1]));
                st.set(Calendar.SECOND, 0);
                lowerBound = new Date(st.getTimeInMillis() - beforeMilli);
                upperBound = new Date(st.getTimeInMillis() + afterMilli);
            } else if (attendRequestType == 2) {
                beforeMilli = Integer.parseInt(lectureInfo.attendBeforeMinutes) * 60 * 1000;
                afterMilli = Integer.parseInt(lectureInfo.attendAfterMinutes) * 60 * 1000;
                Calendar st = Calendar.getInstance();
                Date startDate = new Date();
                st.setTime(startDate);
                st.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lectureInfo.startTime.split(":")[0]));
                st.set(Calendar.MINUTE, Integer.parseInt(lectureInfo.startTime.split(":")[1]));
                st.set(Calendar.SECOND, 0);
                Calendar ed = Calendar.getInstance();
                Date endDate = new Date();
                ed.setTime(endDate);
                ed.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lectureInfo.endTime.split(":")[0]));
                ed.set(Calendar.MINUTE, Integer.parseInt(lectureInfo.endTime.split(":")[1]));
                ed.set(Calendar.SECOND, 0);
                lowerBound = new Date(st.getTimeInMillis() - beforeMilli);
                upperBound = new Date(ed.getTimeInMillis() + afterMilli);
            } else {
                // attendAfterMinutes and lateMinutes are parsed here but not used in the bounds. An
                // empty lateMinutes reads as 0; a non-numeric value still throws and ends in the
                // allow-by-default return.
                beforeMilli = Integer.parseInt(lectureInfo.attendBeforeMinutes) * 60 * 1000;
                int absentMilli = Integer.parseInt(lectureInfo.attendAfterMinutes) * 60 * 1000;
                int lateMilli = !TextUtils.isEmpty(lectureInfo.lateMinutes) ? (Integer.parseInt(lectureInfo.lateMinutes) * 60 * 1000) : 0;
                Calendar st = Calendar.getInstance();
                Date startDate = new Date();
                st.setTime(startDate);
                st.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lectureInfo.startTime.split(":")[0]));
                st.set(Calendar.MINUTE, Integer.parseInt(lectureInfo.startTime.split(":")[1]));
                st.set(Calendar.SECOND, 0);
                // Other types span start minus attendBeforeMinutes to end plus leaveAfterMinutes,
                // which counts as 0 when empty. For 09:00 to 10:15 with 10 and 5 minutes, that is
                // 08:50 to 10:20.
                lowerBound = new Date(st.getTimeInMillis() - beforeMilli);
                Calendar endTime = Calendar.getInstance();
                Date endDate = new Date();
                endTime.setTime(endDate);
                endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lectureInfo.endTime.split(":")[0]));
                endTime.set(Calendar.MINUTE, Integer.parseInt(lectureInfo.endTime.split(":")[1]));
                endTime.set(Calendar.SECOND, 0);
                afterMilli = !TextUtils.isEmpty(lectureInfo.leaveAfterMinutes) ? (Integer.parseInt(lectureInfo.leaveAfterMinutes) * 60 * 1000) : 0; // 퇴실 허용범위기준 시간값
                upperBound = new Date(endTime.getTimeInMillis() + afterMilli);
            }

            Date currentTime = new Date();
            // Used only to format the bounds in the log entries.
            SimpleDateFormat f = new SimpleDateFormat("HH:mm");

            // Only a time strictly before or strictly after counts as outside, so both bounds
            // themselves are allowed.
            if (currentTime.before(lowerBound) || currentTime.after(upperBound)) { // 현재 시간이 출결 허용 범위 바깥에 있다.
                AppLog.logInfo("현재 시간이 강좌의 출석허용 범위 밖에 있음, " + f.format(lowerBound) + " ~ " + f.format(upperBound) + " 안에 있어야함");
                isValid = false;
            } else { // 현재 시간이 출결 허용 범위 안에 있다.
                AppLog.logInfo("현재 시간이 강좌의 출석허용 범위 안에 있음, " + f.format(lowerBound) + " ~ " + f.format(upperBound));
            }
            return isValid;
        } catch (Exception e) {
            // Any parse or split failure ends here and falls through to the final return of true.
            AppLog.logDebug("[오류] 날짜 데이터 비교 실패 : " + e.getMessage());
        }
        return true;
    }

    /**
     * Posts the found device and the lecture data to the university server's attendance endpoint
     * through the shared Volley queue. A response is read by its result field. A Volley error with
     * a live network starts the server-time check, which can save the attempt locally. With no
     * network, a network error is shown directly.
     */
    private synchronized void requestAttendance(int attendMode, BeaconDevice beaconDevice) {
        // The endpoint is built on the university URL stored in UniversityStore, so that value
        // must be set before attendance is tried.
        StringRequest request = new StringRequest(Request.Method.POST, UniversityStore.getInstance(getContext()).getUniversityUrl() + "/sacApp2/attendCheck.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject object = new JSONObject(response);
                        int validationResult = object.optInt("result");
                        // Result 0 or 2 is a server-side refusal and 1 is recorded. Any other
                        // value or an empty body shows nothing, and the dialog stays on its
                        // process layout; unparsable JSON shows a network error.
                        switch (validationResult) {
                            case 0: {
                                String errCode = object.optString("value");
                                // A refusal with an empty value shows nothing, and the process
                                // layout stays up.
                                if (!TextUtils.isEmpty(errCode)) {
                                    // An invalid token or phone mismatch logs the user out: the
                                    // dialog closes, user data is cleared, and the registration
                                    // screen replaces the current task.
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(errCode) || "error.api.incorrect_phone".equalsIgnoreCase(errCode)) { // 토큰 인증에러인경우 정보 초기화하고 로그인으로 보냄
                                        dismiss();
                                        Toast.makeText(getContext(), AppUtils.getErrorMessage(errCode, getContext()), Toast.LENGTH_SHORT).show();
                                        UserStore.getInstance(getContext()).clear();
                                        Intent intent = new Intent(getContext(), RegistStudActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(intent);
                                        ((Activity) context).finish();
                                    } else {
                                        showResult(R.drawable.x_red, lectureInfo.lectureName,
                                                getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")") ,
                                                AppUtils.getErrorMessage(errCode, getContext()),
                                                null);
                                    }
                                }
                            }
                            break;
                            case 1: {
                                String value = object.optString("value");
                                int attendType = object.optInt("attend_type");
                                String attendTime = object.optString("attend_time");
                                // optJSONArray returns null when the list is absent, and
                                // showAttendResult treats that as no auto-attendance summary.
                                JSONArray autoAttendHistoryList = object.optJSONArray("attend_result_list");
                                showAttendResult(attendType, value, attendTime, autoAttendHistoryList);
                            }
                            break;
                            case 2: {
                                String errCode = object.optString("value");
                                showResult(R.drawable.x_red, lectureInfo.lectureName,
                                        getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")") ,
                                        AppUtils.getErrorMessage(errCode, getContext()),
                                        null);
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    showNetworkError(e.getMessage());
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.logDebug("출석 네트워크 에러 : " + error.getMessage());
                // Only with a connection does the failure go on to checkServerTime. The
                // time-server URL comes from settings, and an empty one ends the flow with no
                // result shown.
                if (isNetworkAvailable()) {
                    Toast.makeText(getContext(), "출석체크 오류 : " + error.getMessage(), Toast.LENGTH_LONG).show();
                    checkServerTime(SettingsStore.getInstance(getContext()).getTimeServerUrl(), beaconDevice);
                } else { // 아애 통신사용불가인데 강제로 출석누른 경우
                    showNetworkError("network not available");
                }
            }
        }) {
            // Volley calls this to build the POST form body. Token, HMAC, locale, rooted flag and
            // lecture identifiers are always sent, and memo, err_date and auth_code are sent
            // empty. Beacon fields are added only when apType is non-empty, which initViews
            // already required.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("lno", String.valueOf(lectureInfo.lectureNo));
                params.put("token", UserStore.getInstance(getContext()).getEncryptedToken());
                params.put("hmac", AppUtils.getHmac());
                params.put("cno", String.valueOf(lectureInfo.classNo));
                params.put("memo", "");
                params.put("room_cd", lectureInfo.roomCode);
                params.put("lecture_week", String.valueOf(lectureInfo.lectureWeek));
                params.put("attend_request_type", String.valueOf(attendRequestType));
                params.put("lecture_type", String.valueOf(lectureInfo.lectureType));
                // Reports whether RootChecker judges the device rooted, as Y or N.
                params.put("is_rooted", RootChecker.isRooted() ? "Y" : "N");
                params.put("locale", AppUtils.getLocale(getContext()));
                params.put("err_date", "");
                params.put("auth_code", ""); // 인증코드를 보내야하면 로직변경해야함.
                try {
                    // A failure reading network details only drops network_info from the request.
                    params.put("network_info", AppUtils.getNetworkInfo(getContext()));
                } catch (Exception e) {
                    AppLog.logDebug("failed to found user network info");
                }
                try {
                    if (!TextUtils.isEmpty(lectureInfo.apType)) {
                        params.put("ap_type", lectureInfo.apType == null ? "" : lectureInfo.apType);
                        params.put("local_name", beaconDevice.localName == null ? "" : beaconDevice.localName);
                        params.put("rssi", beaconDevice.rssi == null ? "" : beaconDevice.rssi);
                        params.put("tx_power", String.valueOf(beaconDevice.txPower));
                        if (!TextUtils.isEmpty(lectureInfo.apType) && lectureInfo.apType.equalsIgnoreCase("B")) { // 비컨인 경우
                            // The battery field is reported only for terminal type B. Every other
                            // type sends -1.
                            params.put("bc_battery_life", beaconDevice.batteryLife == null ? "-1" : beaconDevice.batteryLife);
                        } else { // 비컨이 아닌경우
                            params.put("bc_battery_life", "-1");
                        }

                        // The fields with the 40 suffix are used when the phone supports BLE or
                        // the terminal type is B. Otherwise the same values go under the names
                        // with the 30 suffix.
                        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || lectureInfo.apType.equalsIgnoreCase("B")) { // 4.0 비컨
                            params.put("bc_maddr40", beaconDevice.macAddress == null ? "" : beaconDevice.macAddress);
                            params.put("bc_uuid40", beaconDevice.uuid == null ? "" : beaconDevice.uuid);
                            params.put("bc_major40", String.valueOf(beaconDevice.major));
                            params.put("bc_minor40", String.valueOf(beaconDevice.minor));
                        } else { // 3.0 비컨
                            params.put("bc_maddr30", beaconDevice.macAddress == null ? "" : beaconDevice.macAddress);
                            params.put("bc_uuid30", beaconDevice.uuid == null ? "" : beaconDevice.uuid);
                            params.put("bc_major30", String.valueOf(beaconDevice.major));
                            params.put("bc_minor30", String.valueOf(beaconDevice.minor));
                        }
                        // The request always reports U here. The Y or N decision is made only for
                        // the saved log in saveAttendanceLog.
                        String beaconFlag = "U"; // Y:정상 N:비정상 U:알수없음
                        params.put("is_correct_mac", beaconFlag);
                    }
                } catch (Exception e) {
                    // A failure while adding beacon fields keeps whatever was already put, and the
                    // request is still sent.
                    AppLog.logDebug("[오류] 파라메터 오류 : "+e.getMessage());
                }
                return params;
            }
        };
        // getRetryPolicy and getRequestQueue are inherited, so this request shares their retry
        // settings and queue with the server-time check.
        request.setRetryPolicy(getRetryPolicy());
        getRequestQueue().add(request);
    }

    /**
     * Shows the generic network error with ment appended as an error-code entry. Callers pass
     * exception or Volley messages, or fixed texts such as "not in time".
     */
    private void showNetworkError(String ment) {
        showResult(R.drawable.x_red, lectureInfo.lectureName,
                getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")") ,
                getContext().getString(R.string.network_error) + "\nErrorCode : " + ment,
                null);
    }

    /**
     * Returns false when there is no active network. A network that is still connecting counts as
     * available, so the server-time fallback is tried.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnectedOrConnecting() ) {
            // Network is present and connected
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Asks a time server for the server time after an attendance request failed. A result of 1
     * with a non-empty value leads to showSaveLogDialog with that time. Any other result, a parse
     * error or a Volley error shows the network error. An empty URL or an empty response body
     * returns without showing anything.
     */
    private void checkServerTime(String url, final BeaconDevice beaconDevice) {
        AppLog.logDebug("checkNetworkAreAlive 확인 개시");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        int result = object.optInt("result");
                        if (result == 1) {
                            String serverTime = object.optString("value");
                            AppLog.logDebug("체크 서버 정상 응답 : " + url);
                            if (!TextUtils.isEmpty(serverTime)) { // 서버 시간을 받으면 출석 로그 저장 여부를 묻는다.
                                AppLog.logDebug("수신된 서버 시간 : " + serverTime);
                                // The server's time, not the phone's, is what the saved record
                                // carries.
                                showSaveLogDialog(beaconDevice, serverTime);
                            } else {
                                showNetworkError("not in time");
                            }
                        } else {
                            showNetworkError("not in time");
                        }
                    } catch (Exception e) {
                        showNetworkError(e.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LCK", "체크서버 오류 응답 onErrorResponse " + error.getMessage());
                showNetworkError(error.getMessage());
            }
        }) {
            // Sends the university code, or "unknown" when none is stored, along with the HMAC.
            // Any exception here yields an empty map.
            @Override
            protected Map<String, String> getParams() {
                try {
                    Map<String, String> params = new HashMap<>();
                    String univCode = UniversityStore.getInstance(getContext()).getUniversityCode();
                    params.put("university_code", TextUtils.isEmpty(univCode) ? "unknown" : univCode); // 대학교코드값 미등록상태일 경우 unknown를 넣는다.
                    params.put("hmac", AppUtils.getHmac());
                    return params;
                } catch (Exception e) {
                }
                return new HashMap<>();
            }
        };
        request.setRetryPolicy(getRetryPolicy());
        getRequestQueue().add(request);
    }

    /**
     * Asks whether to save the failed attempt locally, showing the lecture name and the server
     * time reformatted from fourteen digits to the dashed and coloned form. Confirming saves
     * through saveAttendanceLog and shows a gray check or a red cross with the server time.
     * Cancelling closes the whole attendance dialog. A time that doesn't parse shows the network
     * error instead.
     */
    private void showSaveLogDialog(final BeaconDevice beaconDevice, final String serverTime) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getContext().getString(R.string.dialog_tag));
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date serverTimeDate = date.parse(serverTime);
            // The same formatter is reused: it parses with the compact pattern, then switches to
            // the display pattern for output.
            date.applyPattern("yyyy-MM-dd HH:mm:ss");
            String result = lectureInfo.lectureName;
            result += "\n" + date.format(serverTimeDate);
            // The message resource is a format string whose placeholder takes the lecture name and
            // the time on two rows.
            builder.setMessage(String.format(getContext().getString(R.string.attendance_log_save_dialog_default_message), result));
            builder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (saveAttendanceLog(beaconDevice, serverTime)) {
                        AppLog.logInfo("출석체크 실패시 로그 기록 성공");
                        showResult(R.drawable.check_gray, lectureInfo.lectureName,
                                getContext().getString(R.string.attendance_log_saved) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")") ,
                                getContext().getString(R.string.attendance_log_save_complete),
                                serverTime);
                    } else {
                        AppLog.logDebug("[오류] 출석체크 실패시 로그 기록 실패");
                        showResult(R.drawable.x_red, lectureInfo.lectureName,
                                getContext().getString(R.string.attendance_log_saved_failed) + "\n" + (TextUtils.isEmpty(lectureName) ? "" : "(" + lectureName + ")") ,
                                getContext().getString(R.string.attendance_log_save_failed),
                                serverTime);
                    }
                }
            });
            builder.setNegativeButton(getContext().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            AppLog.logDebug("failed to parse date : " + e.getMessage());
            showNetworkError(e.getMessage());
        }
    }

    /**
     * Shared end state for every outcome except a recorded attendance. It hides the spinner, shows
     * the result panel and fills it. A serverTime given as fourteen digits is reformatted for
     * display, an unparsable one shows "unknown", and none at all shows the current device time.
     * The listener gets attendType -1 with the texts joined.
     */
    private void showResult(int iconRes, String lectureName, String resultState, String resultMessage, String serverTime) {
        processLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        resultIcon.setImageResource(iconRes);
        lectureNameText.setText(lectureName);
        stateText.setText(resultState);
        messageText.setText("\n" + resultMessage);
        if (!TextUtils.isEmpty(serverTime)) {
            try {
                SimpleDateFormat date = new SimpleDateFormat("yyyyMMddHHmmss");
                Date serverTimeDate = date.parse(serverTime);
                date.applyPattern("yyyy-MM-dd HH:mm:ss");
                timeText.setText(date.format(serverTimeDate));
            } catch (Exception e) {
                timeText.setText("unknown");
            }
        } else {
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeText.setText(date.format(new Date()));
        }
        if (listener != null) {
            listener.onAttendanceMessage(-1, lectureName + resultState + resultMessage);
        }
    }

    /**
     * Creates the session once per dialog. A session left from an earlier scan is reused until
     * dismiss clears it. This must run after resolveScanMode, because the session captures
     * scanMode.
     */
    private void prepareScanSession() {
        if (scanSession == null) {
            scanSession = new BluetoothScanManager.ScanSession(scanMode, bluetoothScanner.getAdapter(), getContext());
        }
    }

    /**
     * The three zeros passed to execute are never read by doInBackground. The task takes
     * everything it needs from the session and the allowed lists.
     */
    private void startScan() {
        silenceRinger();
        // startScan
        new BluetoothScanTask(scanSession).execute(0, 0, 0);
    }

    /**
     * Sets scanMode and fills the allowed lists from apType. D uses whatever mode the scanner
     * manager reports and takes both lists. B and S need a non-classic mode and throw when the
     * manager reports NORMAL. P forces classic NORMAL scanning and needs beacons, throwing without
     * them. Any other or empty type throws, and doAttendance turns the message into the error
     * shown.
     */
    private void resolveScanMode() throws Exception {
        String type = lectureInfo.apType;
        BluetoothScanManager.ScanMode scanMode = BluetoothScanManager.getInstance().getScanMode(getContext());
        if (!TextUtils.isEmpty(type)) {
            if ("D".equalsIgnoreCase(type)) {
                this.scanMode = scanMode;
                if (lectureInfo.devices != null && lectureInfo.devices.size() > 0) {
                    allowedDevices.addAll(lectureInfo.devices);
                }
                if (lectureInfo.beacons != null && lectureInfo.beacons.size() > 0) {
                    allowedBeacons.addAll(lectureInfo.beacons);
                }
            } else if ("B".equalsIgnoreCase(type) || "S".equalsIgnoreCase(type)) {
                if (scanMode == BluetoothScanManager.ScanMode.NORMAL) { // 구형 단말기는 지원하지 않음
                    throw new Exception(getContext().getString(R.string.attendance_check_not_support_with_old_devices));
                } else {
                    this.scanMode = scanMode;
                    if (lectureInfo.devices != null && lectureInfo.devices.size() > 0) {
                        allowedDevices.addAll(lectureInfo.devices);
                    }
                    if (lectureInfo.beacons != null && lectureInfo.beacons.size() > 0) {
                        allowedBeacons.addAll(lectureInfo.beacons);
                    }
                }
            } else if ("P".equalsIgnoreCase(type)) {
                // Type P always scans in classic mode, whatever the device supports, and only the
                // beacon list is used.
                this.scanMode = BluetoothScanManager.ScanMode.NORMAL;
                if (lectureInfo.beacons != null && lectureInfo.beacons.size() > 0) {
                    allowedBeacons.addAll(lectureInfo.beacons);
                } else  {
                    throw new Exception(getContext().getString(R.string.error_unknown_terminal_type));
                }
            } else {
                throw new Exception(getContext().getString(R.string.error_unknown_terminal_type));
            }
        } else {
            throw new Exception(getContext().getString(R.string.error_no_terminal_type));
        }
    }

    /**
     * Stores a failed attempt for later. It builds an AttendanceRecord from the lecture, the
     * student number, the server time and the device, serialises it with Java serialization,
     * encrypts the bytes, Base64-encodes them and inserts the text into the local SQLite log. It
     * returns true only when the insert ran without an SQLiteException.
     */
    private boolean saveAttendanceLog(BeaconDevice beaconDevice, String serverTime) {
        AppLog.logInfo("출석 로그 기록 개시.");
        UserStore instance = UserStore.getInstance(getContext());
        AttendanceRecord record = new AttendanceRecord();
        record.lectureNo = lectureInfo.lectureNo;
        record.classNo = lectureInfo.classNo;
        record.attendRequestType = attendRequestType;
        record.lectureType = lectureInfo.lectureType;
        record.lectureWeek = lectureInfo.lectureWeek;
        record.studentNo = instance.getSNumber();
        record.attendTime = serverTime;
        record.lectureName = lectureInfo.lectureName;
        record.roomCode = lectureInfo.roomCode;
        record.roomName = lectureInfo.roomName;
        try {
            if (!TextUtils.isEmpty(lectureInfo.apType)) {
                record.apType = lectureInfo.apType;
                record.localName = beaconDevice.localName == null ? "" : beaconDevice.localName; // local_name
                record.rssi = beaconDevice.rssi == null ? "" : beaconDevice.rssi; // rssi
                record.txPower = String.valueOf(beaconDevice.txPower); // tx
                if (!TextUtils.isEmpty(lectureInfo.apType) && lectureInfo.apType.equalsIgnoreCase("B")) { // 비컨인 경우
                    record.batteryLife = beaconDevice.batteryLife == null ? "-1" : beaconDevice.batteryLife; // life
                } else { // 비컨이 아닌경우
                    record.batteryLife = "-1";
                }

                if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || lectureInfo.apType.equalsIgnoreCase("B")) { // 4.0 비컨
                    record.macAddress40 = beaconDevice.macAddress == null ? "" : beaconDevice.macAddress; // maddr
                    record.uuid40 = beaconDevice.uuid == null ? "" : beaconDevice.uuid; // uuid
                    record.major40 = String.valueOf(beaconDevice.major); // maj
                    record.minor40 = String.valueOf(beaconDevice.minor); // min
                } else { // 3.0 비컨
                    record.macAddress30 = beaconDevice.macAddress == null ? "" : beaconDevice.macAddress; // maddr
                    record.uuid30 = beaconDevice.uuid == null ? "" : beaconDevice.uuid; // uuid
                    record.major30 = String.valueOf(beaconDevice.major); // maj
                    record.minor30 = String.valueOf(beaconDevice.minor); // min
                }
                String beaconFlag = "U"; // Y:정상 N:비정상 U:알수없음
                // U when there is no allowed beacon list or the device lacks a MAC or local name.
                // Y when the MAC is in the list or the name starts with P_, N otherwise. For
                // example, a device named P_ROOM with an unlisted MAC still counts as Y.
                if (allowedBeacons != null
                        && allowedBeacons.size() > 0
                        && !TextUtils.isEmpty(beaconDevice.macAddress)
                        && !TextUtils.isEmpty(beaconDevice.localName)) {
                    if (allowedBeacons.contains(beaconDevice.macAddress) || beaconDevice.localName.startsWith("P_")) {
                        beaconFlag = "Y";
                    } else {
                        beaconFlag = "N";
                    }
                }
                record.correctMacYn = beaconFlag;
                record.rootedYn = RootChecker.isRooted() ? "Y" : "N";
            }
        } catch (Exception e) {
            // A failure while reading device fields keeps the record with what was set so far, and
            // it is still saved.
            AppLog.logDebug("[오류] 파라메터 오류 : "+e.getMessage());
        }
        // 기록 객체를 직렬화한다.
        ObjectOutput out = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(bos);
            // writeObject throws NotSerializableException unless AttendanceRecord and every field
            // value it holds are Serializable.
            out.writeObject(record);
            out.close();
        } catch (IOException e) {
        }
        // 암호화 키를 준비한다.
        Key key = CryptoUtils.sha256Key(new String(KeyMaterialProvider.getInstance().getKeySeed(), Charset.forName("UTF-8")));
        String iv = new String(KeyMaterialProvider.getInstance().getIv(), Charset.forName("UTF-8"));
        // 암호화 과정
        byte[] serialized = bos.toByteArray();
        // 출력 스트림 정의
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // 암호화 개시
        boolean success = CryptoUtils.encryptToStream(key, iv, serialized, outputStream);
        // Stays false when encryption fails, when the encoded text is empty, or when the database
        // throws.
        boolean result = false;
        if (success) {
            byte[] outputByte = outputStream.toByteArray();
            // Base64 lets the ciphertext be stored in the database as text.
            String outputString = BaseEncoding.base64().encode(outputByte);
            if (!TextUtils.isEmpty(outputString)) {
                try {
                    // The database version is parsed from a string resource, which must hold a
                    // plain integer. Otherwise parseInt throws a NumberFormatException that this
                    // method does not catch.
                    LogDbHelper helper = new LogDbHelper(getContext(), "log.sqlite", null, Integer.parseInt(getContext().getString(R.string.log_db_version)));
                    SQLiteDatabase db = helper.getWritableDatabase();
                    helper.insertLog(db, outputString);
                    db.close();
                    helper.close();
                    AppLog.logInfo("출석 실패 로그 기록 성공");
                    result = true;
                } catch (SQLiteException e) {
                    AppLog.logDebug("[오류] 출석 실패 로그 기록 실패");
                } finally {
                    // Both byte streams are closed whichever way the insert ended. Closing a
                    // ByteArrayOutputStream has no effect on its contents.
                    try {
                        bos.close();
                        outputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * The classic-scan receiver is unregistered only for the NORMAL mode, which is the only mode
     * that registers it. Unregistering twice throws, so that case is caught and logged.
     * Fingerprint listening stops first, so a finger laid on the sensor later checks nothing in.
     */
    @Override
    public void dismiss() {
        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
        }
        if (scanSession != null) {
            if (scanMode == BluetoothScanManager.ScanMode.NORMAL) { // 클래식 블루투스일때 등록한 브로드캐스트리시버를 해제한다.
                try {
                    getContext().unregisterReceiver(scanSession.getReceiver());
                    AppLog.logInfo("클래식 블루투스 스캔 브로드캐스트 등록해제");
                } catch (Exception e) {
                    AppLog.logDebug("[오류] 클래식 브로드캐스트 리시버가 이미 등록해제되었다.");
                }
            }
            // Clearing the session makes a later prepareScanSession build a fresh one.
            scanSession = null;
        }
        super.dismiss();
    }

    /**
     * Outcome callbacks. onAttendanceMessage fires for every result shown, with -1 for the results
     * from showResult. onAttendanceRecorded fires only after the server recorded an attendance in
     * showAttendResult.
     */
    public static interface AttendanceListener {
        public void onAttendanceRecorded(int lectureNo, int attendRequestType, int attendType, int classNo, int lectureWeek);
        public void onAttendanceMessage(int attendType, String message);
    }

    /**
     * Runs the scan off the main thread and, when it finishes, hands its Pair of result code and
     * device to resultHandler. In every mode, the scan call is followed by the matching stop call
     * in the same branch.
     */
    public class BluetoothScanTask extends AsyncTask<Integer, Integer, Pair<Integer, BeaconDevice>> {

        private BluetoothScanManager.ScanSession scanSession;

        public BluetoothScanTask(BluetoothScanManager.ScanSession scanSession) {
            this.scanSession = scanSession;
        }

        @Override
        protected Pair<Integer, BeaconDevice> doInBackground(Integer... params) {
            Pair<Integer, BeaconDevice> result = null;
            switch (scanSession.getScanMode()) {
                case NORMAL: {
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothDevice.ACTION_UUID);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    // The receiver comes from the outer dialog's session field, the same session
                    // the task was given. dismiss unregisters it for NORMAL mode.
                    getContext().registerReceiver(AttendanceDialog.this.scanSession.getReceiver(), filter);
                    result = bluetoothScanner.scanClassic(AttendanceDialog.this.allowedDevices, allowedBeacons);
                    bluetoothScanner.stopClassicScan();
                }
                break;
                case BLE: {
                    result = bluetoothScanner.scanBle(allowedDevices, allowedBeacons, scanSession.getBleCallback());
                    bluetoothScanner.stopBleScan(scanSession.getBleCallback());
                }
                break;
                case NEW_BLE: {
                    result = bluetoothScanner.scanNewBle(allowedDevices, allowedBeacons, scanSession.getNewBleCallback());
                    bluetoothScanner.stopNewBleScan(scanSession.getNewBleCallback());
                }
                break;
                default:
                    // A mode outside the three cases gives a null result, which onPostExecute only
                    // logs, so the process layout stays up.
                    result = null;
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Pair<Integer, BeaconDevice> result) {
            super.onPostExecute(result);
            if (result != null) {
                // result.first becomes msg.what, so the scan manager's codes map directly onto the
                // cases in resultHandler.
                resultHandler.sendMessage(Message.obtain(resultHandler, result.first, result.second));
            } else {
                AppLog.logDebug("[오류] 수신한 foundBluetoothDevices 데이터가 없습니다.");
            }
        }
    }
}

/*
 * Drives the student registration screen, covering login, a request to move the account to a new
 * phone, and a full wipe of app data. Clicks on the view's controls run local checks first: terms
 * agreement, then a non-empty id, then a non-empty password. Only after these checks do they open
 * a modal progress dialog and queue a Volley POST to the stored university URL. Each request's
 * getParams encrypts the id and password and hex-encodes them. Each response listener branches on
 * the JSON "result" code and then closes the shared progress dialog. A successful login fills
 * UserStore and SettingsStore and then moves on to AttendanceCheckActivity.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 학생 인증 처리 Fragment
 *
 * 학생 인증(로그인), 전화기 변경(초기화), 앱 데이터 초기화를 처리한다.
 */

public class RegistStudentFragment extends BaseAttendanceFragment
{
    /**
     * Acts as the terms checkbox. Its image and the stored agreed flag are flipped together on
     * each tap.
     */
    private ImageView agreementImageView;
    private EditText idField;
    private EditText pwField;
    private Button authButton;
    private Button clearAllButton;
    private Button changePhoneButton;
    /**
     * Shared by login and phone initialisation. Whichever request was started last owns it, and
     * dismissProgress closes it from either response path.
     */
    private ProgressDialog progressDialog;
    private TextView univNameView;

    /**
     * Only defers to the base class. All view setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With a null root, the layout_* attributes of the inflated root are not applied against
        // the container. The container is only passed in here, never used.
        View view = inflater.inflate(R.layout.regist_student_fragment, null);

        bindViews(view);
        return view;
    }

    /**
     * Looks up the widgets, shows the university name and wires all four click handlers. It must
     * run before any handler reads idField or pwField.
     */
    private void bindViews(View view)
    {
        univNameView = view.findViewById(R.id.regist_student_univ_name_tv);
        idField = view.findViewById(R.id.regist_student_id_field_et);
        pwField = view.findViewById(R.id.regist_student_pw_field_et);
        authButton = view.findViewById(R.id.regist_student_auth_btn);
        clearAllButton = view.findViewById(R.id.regist_student_clear_all_btn);
        changePhoneButton = view.findViewById(R.id.regist_change_phonenumber_btn);
        agreementImageView = view.findViewById(R.id.regist_student_agreement_iv);

        // A "ko" locale, compared case-insensitively, shows getUniversityName. Any other locale
        // shows getUniversityEName.
        if(AppUtils.getLocale(getContext()).equalsIgnoreCase("ko")) univNameView.setText(UniversityStore.getInstance(getContext()).getUniversityName());
        else univNameView.setText(UniversityStore.getInstance(getContext()).getUniversityEName());

        AppLog.logDebug("초기값을 체크상태로 한다.");
        // Each time the view is created, the stored flag is reset to agreed. The first checkbox
        // tap therefore always turns agreement off.
        SettingsStore.getInstance(getContext()).setTermsAgreed(true);

        agreementImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The stored flag, not the image, decides the new state. Image, spoken message and
                // flag are all updated in the same branch, so they stay in step.
                if(SettingsStore.getInstance(getContext()).isTermsAgreed()) {
                    agreementImageView.setImageResource(android.R.drawable.checkbox_off_background);
                    showMessage(getString(R.string.tts_disagree_aggrement));
                    SettingsStore.getInstance(getContext()).setTermsAgreed(false);
                }else {
                    agreementImageView.setImageResource(android.R.drawable.checkbox_on_background);
                    showMessage(getString(R.string.tts_agree_aggrement));
                    SettingsStore.getInstance(getContext()).setTermsAgreed(true);
                }
            }
        });

        // The checks run in a fixed order: terms, id, password. The first failure speaks and
        // toasts its warning and returns, so at most one warning appears per tap.
        authButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMessage(getString(R.string.tts_click_login));
                if(!SettingsStore.getInstance(getContext()).isTermsAgreed())
                {
                    showMessage(getString(R.string.agree_warning));
                    Toast.makeText(getContext(), getString(R.string.agree_warning), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(idField.getText().toString()))
                {
                    showMessage(getString(R.string.id_warning));
                    Toast.makeText(getContext(), getString(R.string.id_warning), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(pwField.getText().toString()))
                {
                    showMessage(getString(R.string.pw_warning));
                    Toast.makeText(getContext(), getString(R.string.pw_warning), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Opened before the request is queued, so the progress dialog already exists when
                // a response arrives. Because it is not cancelable, the back key cannot close it.
                progressDialog = ProgressDialog.show(getContext(), getString(R.string.authentication),
                    getString(R.string.login) + "\n" + getString(R.string.waiting));
                progressDialog.setCancelable(false);

                // The endpoint path is appended to the stored base URL. The base URL should carry
                // no trailing slash, or the request goes to a double slash.
                requestLogin(UniversityStore.getInstance(getContext()).getUniversityUrl() + "/sacApp2/getToken.do");
            }
        });

        // Asks for confirmation first. Nothing is cleared unless the positive button is pressed,
        // and the close button just dismisses the dialog.
        clearAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMessage(getString(R.string.tts_click_init) + getString(R.string.check_all_data_lost));
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));  // Title 설정
                builder.setMessage(getString(R.string.check_all_data_lost));
                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The data is cleared before IntroActivity is started, so the new screen
                        // reads an empty store.
                        AppUtils.clearAppData(getContext());
                        Intent intent = new Intent(getContext(), IntroActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity in the current
                        // task and makes IntroActivity its root. finish() then ends the host
                        // activity at once.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });

                builder.setNegativeButton(getString(R.string.close), null); //취소창 close 시켜줘야 함.

                // Showing a dialog on a finishing activity can throw a window token error, so
                // showing is skipped in that case. The same guard appears before each
                // builder.show() below.
                if(!getActivity().isFinishing()) {
                    builder.show();     // Dialog 생성 및 표시
                }
            }
        });

        // Runs the same three checks as login, in the same order. Nothing is sent from here; the
        // request only goes out from the confirm button of showPhoneChangeDialog.
        changePhoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMessage(getString(R.string.tts_click_change_phone));
                if(!SettingsStore.getInstance(getContext()).isTermsAgreed())
                {
                    showMessage(getString(R.string.agree_warning));
                    Toast.makeText(getContext(), getString(R.string.agree_warning), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(idField.getText().toString()))
                {
                    showMessage(getString(R.string.id_warning));
                    Toast.makeText(getContext(), getString(R.string.id_warning), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(pwField.getText().toString()))
                {
                    showMessage(getString(R.string.pw_warning));
                    Toast.makeText(getContext(), getString(R.string.pw_warning), Toast.LENGTH_SHORT).show();
                    return;
                }

                // When the stored university code matches this literal, case-insensitively, an
                // extra non-cancelable warning is shown first. Its OK button then opens the usual
                // confirmation, so that path needs two confirmations. An empty code skips the
                // comparison and goes straight to showPhoneChangeDialog.
                if(!TextUtils.isEmpty(UniversityStore.getInstance(getContext()).getUniversityCode()) &&
                    UniversityStore.getInstance(getContext()).getUniversityCode().equalsIgnoreCase("INJE"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.dialog_tag));  // Title 설정
                    builder.setMessage(getString(R.string.inje_phone_change_warning));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showPhoneChangeDialog();
                        }
                    }
                    );

                    builder.setNegativeButton(getString(R.string.cancel_btn), null); //취소창 close 시켜줘야 함.
                    if(!getActivity().isFinishing()) {
                        builder.show();     // Dialog 생성 및 표시
                    }
                }else {
                    showPhoneChangeDialog();
                }
            }
        });
    }

    /**
     * Final confirmation before phone initialisation. Cancelling leaves no progress dialog open,
     * because the progress dialog is only created inside the positive handler.
     */
    private void showPhoneChangeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.dialog_tag));  // Title 설정
        builder.setMessage(getString(R.string.change_phonenumber_confirm));
        builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Replaces the progressDialog reference, so dismissProgress closes this dialog
                // when the phoneInit response arrives.
                progressDialog = ProgressDialog.show(getContext(), getString(R.string.authentication),
                    getString(R.string.phone_init) + "\n" + getString(R.string.waiting));
                progressDialog.setCancelable(false);

                requestPhoneInit(UniversityStore.getInstance(getContext()).getUniversityUrl() + "/sacApp2/phoneInit.do");
            }
        }
        );
        builder.setNegativeButton(getString(R.string.cancel_btn), null); //취소창 close 시켜줘야 함.

        if(!getActivity().isFinishing()) {
            builder.show();     // Dialog 생성 및 표시
        }
    }

    /**
     * Posts the encrypted credentials to getToken.do. Volley calls getParams when it builds the
     * form body, so the field values are read at send time, not when the button is clicked.
     */
    private void requestLogin(String url)
    {
        AppLog.logDebug("login url : " + url);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try {
                    // A body that is not JSON throws here and lands in the catch, which shows the
                    // network error dialog.
                    JSONObject object = new JSONObject(response);
                    //response data parsing
                    int result = object.optInt("result");
                    // optInt returns 0 when "result" is missing or not numeric, so such a reply
                    // takes the case 0 path. Codes other than 0, 1 and 2 match no case; only the
                    // progress dialog is closed.
                    switch (result) {
                        case 1:
                            JSONObject jsonObject = object.optJSONObject("value");
                            // A result of 1 without a "value" object stores nothing and shows
                            // nothing. Only the progress dialog is dismissed.
                            if (jsonObject != null) {
                                AppLog.logDebug("로그인 파람 : " + jsonObject.names());

                                String userNo = jsonObject.optString("user_no");
                                String userName = jsonObject.optString("user_nm");
                                String token = jsonObject.optString("token");
                                String role = jsonObject.optString("role");
                                String isCarrierCheck = jsonObject.optString("carrier_check");

                                // The stored user id is read from the field when the response
                                // arrives and trimmed, as the value sent was. The progress
                                // dialog cannot be cancelled, which blocks edits while the request
                                // is in flight.
                                String id = idField.getText().toString().trim();

                                AppLog.logDebug("로그인 성공 제이슨 토큰 : " + !TextUtils.isEmpty(token));
                                UserStore userStore = UserStore.getInstance(getContext());
                                userStore.setUserId(id);
                                userStore.setSNumber(userNo);
                                userStore.setStudentName(userName);
                                userStore.setToken(token);
                                userStore.setRole(role);
                                userStore.setIsCarrierCheck(isCarrierCheck);
                                AppLog.logDebug("로그인 성공, 수신 토큰 : " + !TextUtils.isEmpty(UserStore.getInstance(getContext()).getEncryptedToken()));

                                // Set only after a successful login, alongside agreement being
                                // recorded as true. Other screens can read these flags once the
                                // next activity opens.
                                SettingsStore.getInstance(getContext()).setNeedDbUpgrade(true);
                                SettingsStore.getInstance(getContext()).setTermsAgreed(true);

                                showMessage(getString(R.string.certification_complete));
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                // Not cancelable, so only the OK button moves on. That makes the
                                // success dialog the single route to AttendanceCheckActivity.
                                builder.setCancelable(false);
                                builder.setTitle(getString(R.string.success))
                                    .setMessage(getString(R.string.certification_complete))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            showMessage(getString(R.string.ok));
                                            Intent intent = new Intent(getContext(), AttendanceCheckActivity.class);
                                            // CLEAR_TOP with SINGLE_TOP reuses an
                                            // AttendanceCheckActivity already in the task, sending
                                            // it the intent. Activities above it are cleared
                                            // instead of a second instance being created.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(intent);
                                            getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                                            getActivity().finish();
                                        }
                                    });
                                if(!getActivity().isFinishing()) {
                                    builder.show();
                                }
                            }
                            break;
                        // Codes 2 and 0 both carry an encrypted message in "value". Code 2 shows
                        // it as a toast, while code 0 shows it in a dialog that needs OK. An empty
                        // value shows the no_data text in both cases.
                        case 2:
                            String msg = object.optString("value");
                            if (!TextUtils.isEmpty(msg)) {
                                // decryptMessage uses the app context. If it throws, control jumps
                                // to the catch, and the generic network error appears instead of
                                // the server's message.
                                msg = AppUtils.decryptMessage(msg, getContext()); //msg 복호화
                                showMessage(msg);
                                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            } else {
                                showMessage(getString(R.string.no_data));
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 0:
                            msg = object.optString("value");
                            if (!TextUtils.isEmpty(msg)) {
                                msg = AppUtils.decryptMessage(msg, getContext()); //msg 복호화
                                showMessage(msg);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.dialog_tag))
                                    .setMessage(msg)
                                    .setPositiveButton(getString(R.string.ok), null);
                                if(!getActivity().isFinishing()) {
                                    builder.show();
                                }
                            } else {
                                showMessage(getString(R.string.no_data));
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Reached on malformed JSON or on any exception thrown while handling a
                    // branch. The user sees the same network error as a transport failure.
                    showMessage(getString(R.string.network_error));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.failed))
                        .setMessage(getString(R.string.network_error))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showMessage(getString(R.string.ok));
                            }
                        });
                    if(!getActivity().isFinishing()) {
                        builder.show();
                    }
                } finally
                {
                    // Runs after any dialog above is built, so the progress dialog closes on every
                    // path through onResponse.
                    dismissProgress();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Transport failures, timeouts and error statuses arrive here instead of in
                // onResponse. The progress dialog is closed before the failure dialog is shown.
                AppLog.logDebug("error : " + error.getMessage());
                dismissProgress();
                showMessage(getString(R.string.network_error));
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.failed))
                    .setMessage(getString(R.string.network_error))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showMessage(getString(R.string.ok));
                        }
                    });
                if(!getActivity().isFinishing()) {
                    builder.show();
                }

            }
        })
        {
            // Builds the form fields sent with the login POST.
            @Override
            protected Map<String, String> getParams()
            {
                HashMap<String, String> mapParam = new HashMap<String, String>();

                // Sent as maddr, read from SettingsStore on each request.
                String maddr = SettingsStore.getInstance(getContext()).getAndroidId();
                String id = idField.getText().toString().trim();
                // Both values are trimmed, so surrounding spaces typed in either field never reach
                // the server.
                String pwd = pwField.getText().toString().trim();

                // 아이디와 비밀번호를 암호화하여 16진수 문자열로 전송한다.
                Key key = CryptoUtils.sha256Key(AppUtils.getKeySource());
                // One key serves both the id and the password in this request.
                ByteArrayOutputStream outIdStream = new ByteArrayOutputStream();
                // The id is encrypted with a key derived by sha256Key plus the KeyMaterialProvider
                // value read as UTF-8 text, then hex-encoded. For example, ciphertext bytes 0x0A
                // 0xFF become "0AFF", so the text doubles in length. If encryption fails, "id" is
                // sent as null.
                id = CryptoUtils.encryptToStream(key, new String(KeyMaterialProvider.getInstance().getIv(), Charset.forName("UTF-8")), id.getBytes(Charset.forName("UTF-8")), outIdStream) ? BaseEncoding.base16().encode(outIdStream.toByteArray()) : null;

                ByteArrayOutputStream outPwdStream = new ByteArrayOutputStream();
                // Follows the same path as the id above, with its own output stream so the two
                // ciphertexts stay separate. A failed encryption leaves pwd null.
                pwd = CryptoUtils.encryptToStream(key, new String(KeyMaterialProvider.getInstance().getIv(), Charset.forName("UTF-8")), pwd.getBytes(Charset.forName("UTF-8")), outPwdStream) ? BaseEncoding.base16().encode(outPwdStream.toByteArray()) : null;

                try {
                    outPwdStream.close();
                }catch (Exception ignore){}

                // hmac is recomputed by AppUtils for every request and sent as a plain form field.
                mapParam.put("hmac", AppUtils.getHmac());
                mapParam.put("id", id);
                mapParam.put("pwd", pwd);
                mapParam.put("maddr", maddr);
                // A fixed value sent only by login. The phone initialisation request has no
                // apptype field.
                mapParam.put("apptype", "as2");
                // Locale.ROOT keeps the %d digits ASCII whatever the device locale is, e.g.
                // "13;ModelX;57". The third field is the app version code, as in phone
                // initialisation.
                mapParam.put("mos", String.format(Locale.ROOT, "%s;%s;%d", android.os.Build.VERSION.RELEASE, android.os.Build.MODEL, AppUtils.getVersionCode(getContext())));
                // Sent as "Y" or "N" from RootChecker at send time. The login request is still
                // sent either way.
                mapParam.put("is_rooted", RootChecker.isRooted() ? "Y" : "N");
                mapParam.put("locale", AppUtils.getLocale(getContext()));

                AppLog.logDebug("login params : " + mapParam.keySet());
                return mapParam;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return super.getHeaders();
            }
        };
        // retryPolicy and requestQueue are inherited, so login and phone initialisation share one
        // retry policy and one queue.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Posts the encrypted credentials to phoneInit.do. The reply is handled like the login reply,
     * except that success only shows a message and stores nothing.
     */
    private void requestPhoneInit(String url)
    {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject object = new JSONObject(response);
                    // As in login, a missing "result" gives 0. "value" is read once here and
                    // reused by the branches below.
                    int result = object.optInt("result");
                    String msg = object.optString("value");

                    switch (result) {
                        case 1:
                            // On success the displayed text is "result_msg", not "value". It is
                            // shown in a non-cancelable dialog with a single confirm button.
                            if (msg != null) {
                                msg = object.optString("result_msg");
                                AppLog.logDebug("msg : " + msg);
                                // When "result_msg" is missing or empty, the
                                // change_phonenumber_sent string is shown instead.
                                if(TextUtils.isEmpty(msg)) msg = getString(R.string.change_phonenumber_sent);
                                showMessage(msg);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.dialog_tag));
                                builder.setMessage(msg);
                                builder.setPositiveButton(getString(R.string.confirm_btn), null);
                                builder.setCancelable(false);

                                if(!getActivity().isFinishing()) {
                                    builder.show();
                                }
                            }
                            break;
                        case 2:
                            // Codes 2 and 0 are handled the same way here: the decrypted "value"
                            // is shown as a toast, or no_data is shown when it is empty.
                            if (!TextUtils.isEmpty(msg)) {
                                msg = AppUtils.decryptMessage(msg, getContext()); //msg 복호화
                                showMessage(msg);
                                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            } else {
                                showMessage(getString(R.string.no_data));
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 0:
                            if (!TextUtils.isEmpty(msg)) {
                                msg = AppUtils.decryptMessage(msg, getContext()); //msg 복호화
                                showMessage(msg);
                                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            } else {
                                showMessage(getString(R.string.no_data));
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }

                } catch (Exception e)
                {
                    // Shows the failure dialog without calling showMessage, unlike the catch in
                    // requestLogin.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.failed))
                        .setMessage(getString(R.string.network_error))
                        .setPositiveButton(getString(R.string.ok), null);
                    if(!getActivity().isFinishing()) {
                        builder.show();
                    }
                } finally {
                    // Closes the progress dialog after any branch or exception, just as in login.
                    dismissProgress();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Dismisses the progress dialog first, then shows the network error dialog,
                // guarded against a finishing activity.
                dismissProgress();
                showMessage(getString(R.string.network_error));
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.failed))
                    .setMessage(getString(R.string.network_error))
                    .setPositiveButton(getString(R.string.ok), null);
                if(!getActivity().isFinishing()) {
                    builder.show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> mapParam = new HashMap<String, String>();
                String maddr = SettingsStore.getInstance(getContext()).getAndroidId();
                // Unlike login, the id and password are not trimmed here, so any spaces typed
                // around them are encrypted and sent as well.
                String id = idField.getText().toString();
                String pwd = pwField.getText().toString();

                // The key comes from the same source as in login. Equal inputs therefore produce
                // the same hex in both requests.
                Key key = CryptoUtils.sha256Key(AppUtils.getKeySource());

                ByteArrayOutputStream outIdStream = new ByteArrayOutputStream();
                id = CryptoUtils.encryptToStream(key, new String(KeyMaterialProvider.getInstance().getIv(), Charset.forName("UTF-8")), id.getBytes(Charset.forName("UTF-8")), outIdStream) ? BaseEncoding.base16().encode(outIdStream.toByteArray()) : null;

                ByteArrayOutputStream outPwdStream = new ByteArrayOutputStream();
                pwd = CryptoUtils.encryptToStream(key, new String(KeyMaterialProvider.getInstance().getIv(), Charset.forName("UTF-8")), pwd.getBytes(Charset.forName("UTF-8")), outPwdStream) ? BaseEncoding.base16().encode(outPwdStream.toByteArray()) : null;

                try {
                    outPwdStream.close();
                }catch (Exception ignore){}

                int versionCode = AppUtils.getVersionCode(getContext());
                // Same "release;model;version" layout as the login mos, built by concatenation.
                // For example, release "13", model "ModelX" and version 57 give "13;ModelX;57".
                String mos = android.os.Build.VERSION.RELEASE + ";" + android.os.Build.MODEL + ";" + versionCode;

                mapParam.put("hmac", AppUtils.getHmac());
                mapParam.put("id", id);
                mapParam.put("pwd", pwd);
                mapParam.put("maddr", maddr);
                mapParam.put("mos", mos);
                mapParam.put("locale", AppUtils.getLocale(getContext()));

                return mapParam;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return super.getHeaders();
            }
        };
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Safe to call from any response path, even when no progress dialog was ever created. Calling
     * it twice has no further effect, because the dialog is only dismissed while it is showing.
     */
    private void dismissProgress()
    {
        if(progressDialog != null)
        {
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    }
}

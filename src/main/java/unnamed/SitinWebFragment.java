/*
 * Hosts a WebView that opens one start page, either by POSTing the stored login or by a plain GET,
 * and turns page navigations to the app scheme into listener calls. onCreateView installs both
 * clients and then loads the first page. The WebViewClient sends every navigation through
 * handleUrl, which lets the WebView load it or dispatches it to handleAppScheme; it also keeps
 * currentUrl and the progress bar in step. currentUrl, postedUrl and canRelogin are the shared
 * state that reload, reLogin and the session codes read and write. For file inputs,
 * filePathCallback is held from onShowFileChooser until onActivityResult or onDestroyView answers
 * it.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * 웹뷰 Fragment (대학 홈페이지: SitinWebViewActivity, 도움말: HelpBookActivity)
 *
 * <p>Constructor {@code SitinWebFragment(String url, boolean useLogin)}:
 * <ul>
 * <li>{@code url}: the first page.</li>
 * <li>{@code useLogin}: true = the page belongs to the attendance service and knows the app's
 *     login: when a user is stored (UserStore token, student number and name), the first load
 *     POSTs that login to {@code url} (WebView.postUrl) instead of a plain GET, and
 *     {@link #canRelogin} becomes true. Otherwise (no stored user) it is a plain GET. false =
 *     always a plain GET, never a login. Both hosts pass true. JavaScript is on in both cases.</li>
 * </ul>
 * The login form (UTF-8, x-www-form-urlencoded):
 * {@code token=<UserStore.getEncryptedToken()>&user_no=<getSNumber()>&user_nm=<getStudentName()>
 * &hmac=<AppUtils.getHmac()>&locale=<AppUtils.getLocale()>}.
 *
 * <p>The page talks back to the app through links or script navigation to the app scheme
 * {@value #APP_SCHEME}; the WebViewClient stops those loads and calls the
 * {@link WebSchemeListener}:
 * <ul>
 * <li>{@code attendapp://url?target=<URL-encoded URL>} -> onUrlRequested(decoded URL)</li>
 * <li>{@code attendapp://page/<code>} -> onPageRequested(code); codes the host knows:
 *     {@code setting}, {@code close}</li>
 * <li>{@code attendapp://session/<code>} -> onSessionControl(code); codes:
 *     {@code sessionexpired}, {@code invalidtoken}, {@code validtoken}</li>
 * <li>anything else with that scheme (other host, missing code or target) -> onSchemeError(message
 *     naming the URL)</li>
 * </ul>
 * The host (first segment) is compared without regard to case; the code is passed as written.
 * Every other URL loads in the WebView.
 *
 * <p>canRelogin: true after the fragment posted a login for a stored user and no re-login is
 * waiting for the page's answer. reLogin() sends the login again and clears it; the session code
 * {@code validtoken} sets it again (while the user is stored), {@code invalidtoken} clears it. So
 * after one failed re-login a second {@code sessionexpired} finds it false and the host logs out.
 *
 * <p>File upload: a page's file input opens a chooser with the host activity's
 * startActivityForResult (request code {@value #FILE_CHOOSER_REQUEST_CODE}); the host forwards
 * its onActivityResult to {@link #onActivityResult}, which hands the picked files to the page.
 */
public class SitinWebFragment extends BaseAttendanceFragment {

    /** 앱 스킴 이름 */
    public static final String APP_SCHEME = "attendapp";

    /** 파일 선택 요청 코드 (호스트 Activity가 결과를 넘겨준다) */
    public static final int FILE_CHOOSER_REQUEST_CODE = 7001;

    /**
     * Hosts of the app scheme are compared with equalsIgnoreCase in handleAppScheme; PARAM_TARGET
     * names the query parameter of the url host, which Uri.getQueryParameter returns already
     * decoded.
     */
    private static final String HOST_URL = "url";
    private static final String HOST_PAGE = "page";
    private static final String HOST_SESSION = "session";
    private static final String PARAM_TARGET = "target";

    /**
     * 페이지가 앱 스킴으로 보내는 요청을 받는 리스너
     */
    public interface WebSchemeListener {
        /**
         * Receives the target as read from the query; the fragment neither parses nor loads it.
         */
        void onUrlRequested(String url);

        void onPageRequested(String pageCode);

        /**
         * Called after the fragment has already updated canRelogin for validtoken or invalidtoken,
         * so the host reads the new value.
         */
        void onSessionControl(String code);

        /**
         * The message always includes the full scheme URL that was received.
         */
        void onSchemeError(String msg);
    }

    /**
     * 다시 로그인할 수 있는지 (위 클래스 설명 참고). The host reads it directly.
     */
    public boolean canRelogin;

    /**
     * url is both the first page and the target of every login POST; useLogin gates canSendLogin.
     */
    private String url;
    private boolean useLogin;

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Null until setSchemeListener is called; while it is null, app-scheme URLs are still kept
     * from loading and are only logged.
     */
    private WebSchemeListener schemeListener;

    /** 페이지의 파일 선택 결과를 기다리는 콜백 */
    private ValueCallback<Uri[]> filePathCallback;

    /** WebView에 마지막으로 넘긴(또는 WebView가 시작한) 주소 */
    private String currentUrl;

    /** 로그인을 POST한 주소 (그 뒤 loadUrl로 다른 주소를 열면 지운다) */
    private String postedUrl;

    /**
     * Only stores the arguments; nothing loads until onCreateView.
     */
    public SitinWebFragment(String url, boolean useLogin) {
        this.url = url;
        this.useLogin = useLogin;
    }

    /**
     * May be called before or after the view exists, because handleAppScheme reads the field on
     * each call.
     */
    public void setSchemeListener(WebSchemeListener listener) {
        this.schemeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view here.
        View view = inflater.inflate(R.layout.sitin_web_fragment, null);
        initViews(view);
        // Must follow initViews: loadFirstPage returns early while webView is null, and the
        // clients must be in place to intercept the first navigation.
        loadFirstPage();
        return view;
    }

    private void initViews(View view) {
        webView = (WebView) view.findViewById(R.id.sitin_web_view);
        progressBar = (ProgressBar) view.findViewById(R.id.sitin_web_progress);

        webView.getSettings().setJavaScriptEnabled(true);

        // Both clients are set before any load, so app-scheme links, progress and file inputs of
        // the first page are already handled.
        webView.setWebViewClient(new SchemeWebViewClient());
        webView.setWebChromeClient(new UploadWebChromeClient());
    }

    /**
     * 첫 페이지: 로그인을 쓰고 사용자 정보가 있으면 로그인을 POST, 아니면 GET.
     */
    private void loadFirstPage() {
        // reload can reach here after onDestroyView, when webView is null.
        if (webView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            AppLog.logDebug("[웹뷰] 열 주소가 없습니다.");
            return;
        }

        // canRelogin is set only on this branch and by validtoken; a plain GET leaves it
        // unchanged, which is false for a new fragment.
        if (canSendLogin()) {
            postLogin(url);
            canRelogin = true;
        } else {
            webView.loadUrl(url);
            currentUrl = url;
            // Clearing postedUrl makes a later reload on this page use the WebView's own reload.
            postedUrl = null;
        }
    }

    /**
     * 주어진 주소를 GET으로 연다.
     */
    public void loadUrl(String target) {
        // Requires the view to exist: webView is null before onCreateView and after onDestroyView.
        webView.loadUrl(target);
        currentUrl = target;
        // With postedUrl cleared, reload on this page uses WebView.reload instead of posting the
        // login again.
        postedUrl = null;
    }

    /**
     * 지금 페이지를 다시 읽는다. 로그인으로 연 페이지(또는 아직 아무것도 열지 않은 상태)는 첫 페이지를
     * 다시 열고(로그인도 새로 보낸다), 그 밖의 페이지는 WebView의 reload를 쓴다.
     */
    public void reload() {
        if (webView == null) {
            return;
        }
        // Example: after a login POST to url, getUrl returns url, which equals postedUrl, so
        // reload posts a new login instead of resending the old POST. After a link to another
        // page, getUrl differs from postedUrl and WebView.reload is used.
        String shownUrl = webView.getUrl();
        if (TextUtils.isEmpty(shownUrl) || TextUtils.isEmpty(currentUrl) || shownUrl.equals(postedUrl)) {
            loadFirstPage();
        } else {
            webView.reload();
        }
    }

    /**
     * 저장된 로그인(토큰, 학번, 이름)을 첫 페이지 주소로 다시 보낸다. 페이지가 validtoken으로 답할
     * 때까지 canRelogin은 false다. 사용자 정보가 없으면 보내지 않는다.
     */
    public void reLogin() {
        // Cleared first, so that every path, including the early returns, leaves canRelogin false
        // until a validtoken answer arrives.
        canRelogin = false;
        if (webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (!canSendLogin()) {
            AppLog.logDebug("[웹뷰] 재로그인 할 수 없습니다 (사용자 정보 없음).");
            return;
        }
        // Posts to url even when another page is shown; postLogin then moves both currentUrl and
        // postedUrl to url.
        postLogin(url);
    }

    /**
     * 웹뷰 기록이 있으면 한 페이지 뒤로, 없으면 화면을 닫는다.
     */
    public void goBack() {
        // Only when the WebView has no history does the activity finish.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * 파일 선택 결과를 페이지에 넘긴다. 취소되었거나 데이터가 없으면 null을 넘긴다(페이지의 선택 취소).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes pass to the superclass unchanged.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // No callback is waiting when onDestroyView or a newer chooser has already answered it.
        if (filePathCallback == null) {
            return;
        }

        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // Several picks arrive in ClipData, while a single pick may arrive only in getData.
            // Example: three files give a three-element array from ClipData; a one-file result
            // without ClipData gives an array holding only data.getData().
            if (clipData != null && clipData.getItemCount() > 0) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
        }

        // Null, after a cancel or empty data, tells the page that nothing was picked; clearing the
        // field makes sure the callback is answered once.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // onResume resumes the WebView after super, and onPause pauses it before super.
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // A page waiting for files must hear that nothing comes, or its file input stays blocked.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (webView != null) {
            // The chrome client is detached before destroy; nulling webView makes the null checks
            // in the other methods treat the fragment as having no view.
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /**
     * 로그인을 보낼 수 있는지: 로그인을 쓰는 화면이고, 사용자 정보가 있을 때.
     */
    private boolean canSendLogin() {
        // Example: useLogin true with a stored token, number and name gives true; an empty url, or
        // any one of the three left empty, gives false.
        return useLogin && !TextUtils.isEmpty(url) && hasStoredUser();
    }

    private boolean hasStoredUser() {
        // Reads the store on each call, so clearing UserStore takes effect at the next check.
        UserStore userStore = UserStore.getInstance(getContext());
        return !TextUtils.isEmpty(userStore.getEncryptedToken())
                && !TextUtils.isEmpty(userStore.getSNumber())
                && !TextUtils.isEmpty(userStore.getStudentName());
    }

    private void postLogin(String target) {
        UserStore userStore = UserStore.getInstance(getContext());
        // The form is built in a fixed order: token, user_no, user_nm, hmac, locale.
        StringBuilder form = new StringBuilder();
        appendParam(form, "token", userStore.getEncryptedToken());
        appendParam(form, "user_no", userStore.getSNumber());
        appendParam(form, "user_nm", userStore.getStudentName());
        appendParam(form, "hmac", AppUtils.getHmac());
        appendParam(form, "locale", AppUtils.getLocale(getContext()));

        AppLog.logInfo("[웹뷰] 로그인 요청 : " + target);
        // Every name and value was URL-encoded, so the body is plain ASCII before it is turned
        // into UTF-8 bytes.
        webView.postUrl(target, form.toString().getBytes(Charset.forName("UTF-8")));
        currentUrl = target;
        // postedUrl marks this address as a login page for reload.
        postedUrl = target;
    }

    private void appendParam(StringBuilder form, String name, String value) {
        // The separator goes before every pair except the first, e.g. token=a, then &user_no=b.
        if (form.length() > 0) {
            form.append('&');
        }
        try {
            // A null value is sent empty; URLEncoder turns spaces into '+' and other characters
            // into %XX UTF-8 bytes, so "a b" becomes "a+b".
            form.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there
            AppLog.logError("[웹뷰] 인코딩 오류 : " + e.getMessage());
        }
    }

    /**
     * 페이지가 여는 주소를 보고, 앱 스킴이면 리스너로 넘기고(true), 그 밖에는 WebView가 열게 한다(false).
     */
    private boolean handleUrl(String requestUrl) {
        // Empty or null URLs are left to the WebView.
        if (TextUtils.isEmpty(requestUrl)) {
            return false;
        }
        Uri uri = Uri.parse(requestUrl);
        // The scheme test ignores case; any other scheme returns false, so the WebView handles it.
        if (APP_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            handleAppScheme(uri, requestUrl);
            return true;
        }
        return false;
    }

    private void handleAppScheme(Uri uri, String requestUrl) {
        String host = uri.getHost();
        String code = (uri.getPathSegments() != null && !uri.getPathSegments().isEmpty()) ? uri.getPathSegments().get(0) : null;

        // This update runs even when no listener is set. validtoken restores canRelogin only if a
        // login could still be sent, so it stays false once UserStore is cleared; other codes such
        // as sessionexpired leave it as it is.
        if (HOST_SESSION.equalsIgnoreCase(host) && !TextUtils.isEmpty(code)) {
            // The fragment's own login state follows the page's answer before the host acts.
            if ("validtoken".equalsIgnoreCase(code)) {
                canRelogin = canSendLogin();
            } else if ("invalidtoken".equalsIgnoreCase(code)) {
                canRelogin = false;
            }
        }

        if (schemeListener == null) {
            AppLog.logDebug("[웹뷰] 스킴 리스너 없음 : " + requestUrl);
            return;
        }

        // Each host checks its own required part, so each reports its own error message.
        if (HOST_URL.equalsIgnoreCase(host)) {
            String target = uri.getQueryParameter(PARAM_TARGET);
            if (TextUtils.isEmpty(target)) {
                schemeListener.onSchemeError("target 없는 url 스킴 : " + requestUrl);
            } else {
                schemeListener.onUrlRequested(target);
            }
        } else if (HOST_PAGE.equalsIgnoreCase(host)) {
            if (TextUtils.isEmpty(code)) {
                schemeListener.onSchemeError("코드 없는 page 스킴 : " + requestUrl);
            } else {
                schemeListener.onPageRequested(code);
            }
        } else if (HOST_SESSION.equalsIgnoreCase(host)) {
            if (TextUtils.isEmpty(code)) {
                schemeListener.onSchemeError("코드 없는 session 스킴 : " + requestUrl);
            } else {
                schemeListener.onSessionControl(code);
            }
        } else {
            // Any host other than url, page and session, including a missing one, is reported.
            schemeListener.onSchemeError("알 수 없는 스킴 : " + requestUrl);
        }
    }

    /**
     * 앱 스킴을 가로채고 진행 표시를 맡는 WebViewClient
     */
    private class SchemeWebViewClient extends WebViewClient {

        /**
         * The request overload serves newer platforms and the String overload older ones; both go
         * through handleUrl, and returning true stops the load.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A null Uri becomes null, which handleUrl treats as an ordinary load.
            return handleUrl(request.getUrl() != null ? request.getUrl().toString() : null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
            return handleUrl(requestUrl);
        }

        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            super.onPageStarted(view, pageUrl, favicon);
            if (!TextUtils.isEmpty(pageUrl)) {
                // Keeps currentUrl in step with navigations the page starts itself, such as links
                // and redirects; an empty page URL keeps the previous value.
                currentUrl = pageUrl;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            super.onPageFinished(view, pageUrl);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 진행률과 파일 선택(업로드)을 맡는 WebChromeClient
     */
    private class UploadWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
                // Visibility follows progress too, so a load that reaches 100 hides the bar even
                // before onPageFinished.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            Activity activity = getActivity();
            // Without an activity the method returns false before storing the callback, leaving
            // the callback to the WebView.
            if (activity == null) {
                return false;
            }
            // Only one chooser at a time: an older request is answered with "nothing picked".
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String[] acceptTypes = params != null ? params.getAcceptTypes() : null;
            String type = "*/*";
            if (acceptTypes != null) {
                int count = 0;
                for (String acceptType : acceptTypes) {
                    if (!TextUtils.isEmpty(acceptType)) {
                        count++;
                        if (count == 1) {
                            type = acceptType;
                        }
                    }
                }
                if (count > 1) {
                    // Several types: let the picker filter by all of them.
                    type = "*/*";
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
                }
            }
            intent.setType(type);
            if (params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                // With several files allowed, the picks come back in ClipData, which
                // onActivityResult reads first.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            try {
                // Started by the activity, which forwards the result to onActivityResult.
                activity.startActivityForResult(Intent.createChooser(intent, getString(R.string.sitin_web_file_chooser_title)), FILE_CHOOSER_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                AppLog.logDebug("[웹뷰] 파일 선택 앱이 없습니다.");
                // Returning false leaves the callback to the WebView, so it must not be kept.
                filePathCallback = null;
                return false;
            }
            // Returning true means the fragment now owns the callback and must answer it in
            // onActivityResult or onDestroyView.
            return true;
        }
    }
}

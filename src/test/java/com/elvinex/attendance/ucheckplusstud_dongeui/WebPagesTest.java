package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.HelpBookActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.SitinWebViewActivity;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stub.server.StubServer;
import unnamed.UniversityStore;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPagesTest.PostingWebView.class)
public class WebPagesTest {

    /** Robolectric's WebView stand-in drops postUrl; this one records it as a load, with its form. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Counts postUrl calls on this one WebView. A screen's first login gives 1, and a re-login
         * or refresh gives 2.
         */
        int posts;
        /**
         * The body of the most recent post, decoded as UTF-8. Each post overwrites it.
         */
        String form;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posts++;
            form = new String(postData, StandardCharsets.UTF_8);
            // Going through loadUrl lets getLastLoadedUrl report a posted address; the form body
            // is kept only in the form field.
            loadUrl(url);
        }
    }

    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Starts the server, chooses the university and signs in TestEnv.STUDENT, then runs the home
     * screen through its full lifecycle. The server field is set here for stop().
     */
    private Activity home() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        TestEnv.signIn(server, TestEnv.STUDENT);
        return Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.sitin_web_view);
    }

    private static PostingWebView web(Activity screen) {
        // Shadow.extract returns the PostingWebView only because of the @Config above.
        return Shadow.extract(webView(screen));
    }

    /** Hands a URL to the fragment's WebViewClient, as the page does when it navigates. */
    private static void page(Activity screen, String url) {
        assertTrue(shadowOf(webView(screen)).getWebViewClient().shouldOverrideUrlLoading(webView(screen), url));
        TestEnv.idleUntil(() -> true);
    }

    private static void back(Activity screen) {
        // Both halves of the press are sent, because Activity handles back on the up event that
        // follows a tracked down event.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void helpLoadsHelpPageAndRefreshes() {
        // recreate() rebuilds the help screen as a rotation would. get() then returns the new
        // instance, so posts counts only the new WebView's single post.
        HelpBookActivity help = TestEnv.openFromMenu(home(), R.string.menu_helpbook, HelpBookActivity.class).recreate().get(); // turned
        assertEquals("http://help.example/intro/stu_help.html", web(help).getLastLoadedUrl());
        assertEquals(1, web(help).posts);

        // A refresh posts the same help address again, which raises the count from 1 to 2.
        shadowOf(help).clickMenuItem(R.id.refresh_menu_item);
        assertEquals("http://help.example/intro/stu_help.html", web(help).getLastLoadedUrl());
        assertEquals(2, web(help).posts);
    }

    @Test
    public void homepageLogsInReLogsInAndGoesBack() {
        SitinWebViewActivity site = TestEnv.openFromMenu(home(), R.string.menu_homepage, SitinWebViewActivity.class).get();
        String homeUrl = UniversityStore.getInstance(TestEnv.app()).getHomeUrl();
        assertEquals(homeUrl, web(site).getLastLoadedUrl());
        String token = UserStore.getInstance(TestEnv.app()).getEncryptedToken();
        // Only the start of the form is fixed: the token comes first, then user_no, and further
        // fields follow the last '&'.
        assertTrue(web(site).form.startsWith("token=" + token + "&user_no=" + TestEnv.STUDENT + "&"));

        page(site, "attendapp://session/sessionexpired");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(site.getString(R.string.web_session_expired_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The re-login answer arrives asynchronously, so the test waits until the second post has
        // happened.
        TestEnv.idleUntil(() -> web(site).posts == 2);
        assertEquals(homeUrl, web(site).getLastLoadedUrl());

        // With two history entries canGoBack holds once. The first back therefore goes back in the
        // page (one goBack call) and the second back finishes the screen.
        web(site).pushEntryToHistory(homeUrl);
        web(site).pushEntryToHistory(homeUrl + "?page=2");
        back(site);
        assertEquals(1, web(site).getGoBackInvocations());
        assertFalse(site.isFinishing());
        back(site);
        assertTrue(site.isFinishing());
    }

    private static SitinWebViewActivity signedInSite(StubServer server) {
        TestEnv.signIn(server, TestEnv.STUDENT);
        // Builds the homepage screen directly, not from the menu, so each case starts with one
        // fresh login post.
        return Robolectric.buildActivity(SitinWebViewActivity.class).setup().get();
    }

    private static String opened(Activity from) {
        // getNextStartedActivity consumes the intent, so each call of opened() sees the next
        // screen the activity started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return next.getComponent().getClassName();
    }

    @Test
    public void homepageSchemesUploadAndMissingAddress() {
        server = TestEnv.startServer();
        TestEnv.chooseUniversity(server);
        UniversityStore store = UniversityStore.getInstance(TestEnv.app());
        // An empty home address makes the screen finish before it shows a WebView, so webView()
        // returns null.
        store.setHomeUrl("");
        SitinWebViewActivity none = signedInSite(server);
        assertTrue(none.isFinishing());
        assertNull(webView(none));

        String homeUrl = "http://www.hanbit-univ.example/m/";
        store.setHomeUrl(homeUrl);
        SitinWebViewActivity site = signedInSite(server);
        assertEquals(1, web(site).posts);
        page(site, "attendapp://url?target=" + Uri.encode(homeUrl + "notice.do"));
        assertEquals(homeUrl + "notice.do", web(site).getLastLoadedUrl());

        // A one-slot holder lets the lambda below store the picked URIs.
        Uri[][] picked = new Uri[1][];
        shadowOf(webView(site)).getWebChromeClient().onShowFileChooser(webView(site), uris -> picked[0] = uris, null);
        Intent chooser = shadowOf(site).getNextStartedActivityForResult().intent;
        // Feeding the chooser's result back to the screen should reach the callback given to
        // onShowFileChooser.
        shadowOf(site).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertEquals(Uri.parse("content://media/7"), picked[0][0]);

        page(site, "attendapp://session/sessionexpired");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.idleUntil(() -> web(site).posts == 2);
        assertEquals(homeUrl, web(site).getLastLoadedUrl());
        // A second expiry after the re-login shows no second dialog. The screen instead finishes
        // and opens RegistStudActivity with the task cleared.
        page(site, "attendapp://session/sessionexpired");   // the re-login did not take: no second try
        assertTrue(site.isFinishing());
        assertEquals(RegistStudActivity.class.getName(), opened(site));

        SitinWebViewActivity invalid = signedInSite(server);
        page(invalid, "attendapp://session/invalidtoken");
        assertEquals(RegistStudActivity.class.getName(), opened(invalid));
        // An invalid token also clears the stored encrypted token to an empty string.
        assertEquals("", UserStore.getInstance(TestEnv.app()).getEncryptedToken());

        SitinWebViewActivity closing = signedInSite(server);
        page(closing, "attendapp://page/close");
        assertTrue(closing.isFinishing());
    }
}

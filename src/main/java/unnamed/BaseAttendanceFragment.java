package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.BaseFragmentActivity;

/**
 * Holds what the attendance fragments share: the request queue, the retry policy, the sign-out
 * error reasons and spoken messages.
 */
public class BaseAttendanceFragment extends hj {

    protected final int timeoutMillis = 10000;

    protected nu requestQueue;
    protected nx retryPolicy;

    //토큰 오류
    public static final String ERROR_TOKEN_INVALID = "error.api.tokeninvalid";

    //폰번호 오류
    public static final String ERROR_INCORRECT_PHONE = "error.api.incorrect_phone";

    public BaseAttendanceFragment() {
        super();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // Both are created here, so subclasses may use them only after super.a(savedInstanceState)
        // has run.
        requestQueue = oq.a(k());
        retryPolicy = new nk(timeoutMillis, 1, 1.0F);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.a(inflater, container, savedInstanceState);
    }

    /**
     * Speaks only when the host is a BaseFragmentActivity. Any exception is logged and swallowed
     * so callers never see it.
     */
    protected void showMessage(String msg) {
        try {
            if (m() instanceof BaseFragmentActivity && r()) {
                ((BaseFragmentActivity) m()).speak(msg);
            }
        } catch (Exception e) {
            AppLog.logDebug("TTS Error");
        }
    }
}

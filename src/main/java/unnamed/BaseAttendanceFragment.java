package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.BaseFragmentActivity;

/**
 * Holds what the attendance fragments share: the request queue, the retry policy, the sign-out
 * error reasons and spoken messages.
 */
public class BaseAttendanceFragment extends Fragment {

    protected final int timeoutMillis = 10000;

    protected RequestQueue requestQueue;
    protected RetryPolicy retryPolicy;

    //토큰 오류
    public static final String ERROR_TOKEN_INVALID = "error.api.tokeninvalid";

    //폰번호 오류
    public static final String ERROR_INCORRECT_PHONE = "error.api.incorrect_phone";

    public BaseAttendanceFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are created here, so subclasses may use them only after super.onCreate(savedInstanceState)
        // has run.
        requestQueue = Volley.newRequestQueue(getContext());
        retryPolicy = new DefaultRetryPolicy(timeoutMillis, 1, 1.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Speaks only when the host is a BaseFragmentActivity. Any exception is logged and swallowed
     * so callers never see it.
     */
    protected void showMessage(String msg) {
        try {
            if (getActivity() instanceof BaseFragmentActivity && isAdded()) {
                ((BaseFragmentActivity) getActivity()).speak(msg);
            }
        } catch (Exception e) {
            AppLog.logDebug("TTS Error");
        }
    }

    /**
     * Hosts ask this before calling the fragment's reload(): true only while the fragment is
     * attached and its view exists.
     */
    public boolean isReloadable() {
        return isAdded() && getView() != null;
    }
}

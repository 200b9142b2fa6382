/*
 * Lazily builds a single Volley request queue and a single retry policy per dialog instance, and
 * returns the same objects on every later call.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

/**
 * 서버와 통신하는 다이얼로그의 기반 클래스. BaseAttendanceFragment와 같은 요청 큐와
 * 재시도 정책(10초, 재시도 1회)을 제공한다. 둘 다 처음 쓸 때 만든다.
 */
public class BaseDialog extends Dialog {

    protected final int timeoutMillis = 10000;

    private RequestQueue requestQueue;
    private RetryPolicy retryPolicy;

    public BaseDialog(Context context) {
        super(context);
    }

    /**
     * @return 이 다이얼로그의 Volley 요청 큐
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        return requestQueue;
    }

    /**
     * @return 요청마다 설정하는 재시도 정책
     */
    public RetryPolicy getRetryPolicy() {
        if (retryPolicy == null) {
            // A 10 000 ms timeout with one retry, so at most two attempts; this one policy object
            // is shared by every request from the dialog.
            retryPolicy = new DefaultRetryPolicy(timeoutMillis, 1, 1.0F);
        }
        return retryPolicy;
    }
}

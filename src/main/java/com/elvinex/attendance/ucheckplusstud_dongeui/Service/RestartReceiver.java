/*
 * Restarts BackgroundAttendService when a broadcast reaches this receiver and the service is not
 * among the running services. onReceive does not look at the intent's action, so any broadcast
 * delivered here triggers the same check and start attempt.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import unnamed.AppLog;

/**
 * BackgroundAttendService 가 등록한 재시작 알람("RestartReceiver.restart", 10초마다)을 받아,
 * 서비스가 (OS 에 의해) 죽어 있으면 다시 시작한다.
 * 서비스가 돌고 있지 않을 때만 시작한다.
 */
public class RestartReceiver extends BroadcastReceiver {

	public static final String ACTION_RESTART = "RestartReceiver.restart";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null ActivityManager or a null service list counts as not running, so both cases lead
		// to a start attempt.
		if (isServiceRunning(context, BackgroundAttendService.class)) {
			AppLog.logDebug("백그라운드 출석 서비스가 실행 중이므로 재시작하지 않음");
			return;
		}
		AppLog.logDebug("백그라운드 출석 서비스 재시작");
		try {
			context.startService(new Intent(context, BackgroundAttendService.class));
		} catch (Exception e) {
			// 8.0 이상에서는 앱이 백그라운드에 있을 때 서비스를 시작할 수 없다 (IllegalStateException).
			AppLog.logDebug("[오류] 백그라운드 출석 서비스 재시작 실패 : " + e.getMessage());
		}
	}

	/**
	 * @return 이 앱의 serviceClass 서비스가 실행 중이면 true
	 */
	@SuppressWarnings("deprecation")
	private boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		// Integer.MAX_VALUE asks for every running service. On newer Android versions this call
		// returns only the caller's own services, which is enough here because the target is this
		// app's own service.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : services) {
			// The comparison uses only the fully qualified class name, and the loop returns true
			// at the first match.
			if (info.service != null && serviceClass.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}

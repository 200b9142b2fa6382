package com.elvinex.attendance.ucheckplusstud_dongeui.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import unnamed.AppLog;

public class BackgroundAttendService extends Service {
	private AlarmManager restartAlarmManager, scanAlarmManager;
	private final long scanInterval = 30000;
	private final long restartInterval = 1000 * 10;

	@Override public IBinder onBind(Intent intent) { return null; }

	@Override public void onCreate() {
		super.onCreate();
		AppLog.logDebug("서비스의 onCreate");
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.logDebug("서비스의 onStartCommand");
		setScanAlarm(true);
		setRestartAlarm(true);
		return START_STICKY; // OS 에서 서비스를 강제종료하면 서비스를 다시 실행시킨다.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing false cancels both alarms, so neither keeps firing after the service is
		// destroyed.
		setScanAlarm(false);
		setRestartAlarm(false);
		AppLog.logDebug("서비스의 onDestroy");
	}

	/**
	 * 지정해둔 간격으로 ScanBeaconReceiver 를 호출해 비컨을 스캔하는 알람을 등록하거나 해제한다.
	 * 
	 * @param enable
	 *            활성 상태로 설정할 지의 여부
	 */
	public void setScanAlarm(boolean enable) {
		AppLog.logDebug("scanBeaconAlarm 호출됨, 활성상태 : " + enable);
		// 주기적인 스캔을 등록
		Intent intent = new Intent(this, ScanBeaconReceiver.class);
		intent.setAction("ScanBeaconReceiver.scan");
		// Request code 0 with flags 0 returns the same PendingIntent for the same receiver and
		// action, so the cancel calls below match the alarm set on an earlier call.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

		if (scanAlarmManager != null) {
			scanAlarmManager.cancel(pendingIntent);
		}

		// 비컨 스캔을 활성/비활성 시킨다.
		scanAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		// Enabling (again) registers the alarm anew after the cancel above; disabling cancels it.
		if (enable) {
			long firstTime = SystemClock.elapsedRealtime();
			firstTime += 1000;
			// Elapsed time counts from boot, including sleep, and the wakeup type wakes the
			// device. The first scan fires 1 s from now, then every 30 s.
			scanAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, scanInterval,
					pendingIntent);
		} else {
			scanAlarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * 서비스가 강제종료되었는지 체크할때 사용할 알람을 등록하거나 해제한다.
	 * 
	 * @param enable
	 *            활성 상태로 설정할 지의 여부
	 */
	public void setRestartAlarm(boolean enable) {
		AppLog.logDebug("registerRestartAlarm 호출됨, 활성상태 : " + enable);
		// 주기적인 재시작 체크 알람을 등록
		Intent intent = new Intent(this, RestartReceiver.class);
		intent.setAction("RestartReceiver.restart");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

		if (restartAlarmManager != null) {
			restartAlarmManager.cancel(pendingIntent);
		}

		restartAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		if (enable) {
			long firstTime = SystemClock.elapsedRealtime();
			firstTime += 1000;
			// Fires 1 s from now, then every 10 s.
			restartAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, restartInterval,
					pendingIntent);
		} else {
			restartAlarmManager.cancel(pendingIntent);
		}
	}
}

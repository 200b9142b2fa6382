/*
 * Runs the screen that shows today's attendance. On each resume it fetches the student's lecture
 * schedule, the version rules, the beacon list and the notices from the stored university URL, and
 * writes the lectures into local SQLite before the fragment redraws. A normal pass runs
 * refreshSchedule, requestAttendanceInfo, handleVersionCheck, handleWeekData, handleDayData,
 * handleGlobalNotices, refreshFragment, showFailedAttendanceDialog and finishAttendanceProcess,
 * handing the same response object along. Shared flags steer the pass: serviceDenied stops
 * refreshes once the device restriction fires, retried allows one forced weekly reload, and
 * SettingsStore's need-upgrade flag and last update date pick which downloads run. Failed
 * attendance records, stored encrypted in the log database, are decrypted and then resent or
 * deleted, as the user chooses.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.Gcm.RegistrationIntentService;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_YearTerm.YearTermItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.AttendanceCheckFragment;
import unnamed.AttendanceRecord;
import unnamed.BaseItem;
import unnamed.BluetoothScanManager;
import unnamed.ContentInfo;
import unnamed.CryptoUtils;
import unnamed.SettingsStore;
import unnamed.UniversityStore;
import unnamed.KeyMaterialProvider;
import unnamed.UserStore;
import unnamed.AppLog;
import unnamed.LectureDbHelper;
import unnamed.LogDbHelper;
import unnamed.RootChecker;
import unnamed.University;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Hosts AttendanceCheckFragment and drives every server call for it. The requestQueue and
 * retryPolicy used by all three requests are not declared here, so they come from the base
 * activity, as do speak, getAppContext and setProgressVisibility.
 */
public class AttendanceCheckActivity extends BaseFragmentActivity {

	/**
	 * Set to this near the end of onCreate. refreshSchedule and forceReRegistration pass it as the
	 * Context for the stores and the registration intent.
	 */
	private Context activity;
	/**
	 * Set by checkServiceRestriction when both the university check and the per-user carrier check
	 * are active. While it is true, refreshSchedule skips the server request. onCreate resets it
	 * to false before any check runs.
	 */
	private boolean serviceDenied;
	/**
	 * Lets a server download flag force at most one extra weekly reload per refresh pass in
	 * handleWeekData. finishAttendanceProcess resets it to false.
	 */
	private boolean retried;
	/**
	 * True from the first Back press until either a second press, which finishes the activity, or
	 * the ExitResetHandler message two seconds later, which clears it.
	 */
	private boolean exitPending;
	private AttendanceCheckFragment fragment;
	/**
	 * Holds the last update prompt built by handleVersionCheck. Each new check replaces it.
	 */
	private AlertDialog versionDialog;
	private final long retryIntervalMs = 2000L;
	/**
	 * A 30 000 ms cooldown between server refreshes, measured from the stored last update time by
	 * isRefreshAllowed and getRemainingCooldownSeconds.
	 */
	private final long minRefreshIntervalMs = 30000L;
	/**
	 * Rows from the response's daydata array. handleDayData fills it and saveDayLectures writes
	 * it. It is cleared before each fill, so old rows never carry over.
	 */
	private ArrayList<JSONObject> dayList = new ArrayList<JSONObject>();
	/**
	 * Rows from the response's weekdata array. handleWeekData fills it and saveWeekLectures writes
	 * it, after a clear, like dayList.
	 */
	private ArrayList<JSONObject> weekList = new ArrayList<JSONObject>();

	/**
	 * Bound to the main thread's looper, because the field is set when the activity is
	 * constructed. The error listener of requestAttendanceInfo posts message 4 here one second
	 * after a network failure.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Gives the user a choice after a failed getInfo request. Ignore hides the spinner and
			// runs refreshFragment without new data. Retry sends the same request again without
			// the cooldown check. Close ends the activity.
			case 4:
				speak(getString(R.string.error_cont_ignore));
				AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
				// Not cancelable, so Back cannot dismiss it and the user has to pick one of the
				// three buttons.
				builder.setCancelable(false);
				builder.setTitle(getString(R.string.dialog_tag));
				builder.setMessage(getString(R.string.error_cont_ignore));
				builder.setPositiveButton(getString(R.string.ignore),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								speak(getString(R.string.ignore));
								setProgressVisibility(View.GONE);
								refreshFragment(true);
							}
						});
				builder.setNeutralButton(getString(R.string.retry_btn),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestAttendanceInfo();
							}
						});
				builder.setNegativeButton(getString(R.string.close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								speak(getString(R.string.close));
								AttendanceCheckActivity.this.finish();
							}
						});
				// The message arrives a second after the failure, when the activity may already be
				// finishing. In that case the dialog is skipped and finish is called instead.
				if (!isFinishing()) {
					builder.show();
				} else {
					AttendanceCheckActivity.this.finish();
				}
				break;
			}
		};
	};

	/**
	 * Starts push registration and the background beacon broadcast only for a registered student,
	 * then sets up the SIM checks before showing the fragment. With a SIM operator present, the
	 * restriction check waits for a service state callback. With none, it runs at once and can set
	 * serviceDenied before the first refresh in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceDenied = false;
		if (hasStudentInfo()) {
			// checkPlayServices may show its own dialog or finish the activity. Either way the
			// push service is skipped, but the beacon broadcast below is still sent.
			boolean isEnabled = checkPlayServices();
			if (isEnabled) {
				Intent intent = new Intent(this, RegistrationIntentService.class);
				startService(intent);
				AppLog.logInfo("푸시 등록 서비스 시작");
			} else {
				AppLog.logDebug("플레이스토어 체크 실패");
			}
			// 등록된 학생이면 백그라운드 비컨 검색을 시작한다. RestartReceiver는 서비스가 돌고 있지 않을 때만 시작한다.
			sendBroadcast(new Intent(this, com.elvinex.attendance.ucheckplusstud_dongeui.Service.RestartReceiver.class)
					.setAction(com.elvinex.attendance.ucheckplusstud_dongeui.Service.RestartReceiver.ACTION_RESTART));
		}

		TelephonyManager telephonyManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (!TextUtils.isEmpty(telephonyManager.getSimOperator())) {
				// The callback registered with the base activity reacts to phone service changes
				// and to onReady. onReady forces a full reload.
				addCallback(new BaseFragmentActivity.Callback() {
					@Override
					public void onServiceStateChanged(ServiceState serviceState, TelephonyManager telephonyManager) {
						AppLog.logInfo("사용자 휴대폰 서비스 상태 콜백 호출 : " + serviceState.getState());
						// The check runs for a registered student who loses service or is limited
						// to emergency calls, and for anyone whose SIM operator becomes empty.
						// Example: STATE_IN_SERVICE with a SIM operator set skips it.
						if ((hasStudentInfo() && (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE || serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY))
								|| TextUtils.isEmpty(telephonyManager.getSimOperator())) {
							checkServiceRestriction(serviceState, telephonyManager);
						}
					}

					@Override
					public void onReady() {
						// Has the same effect as the refresh menu, without speech. The
						// need-upgrade flag makes handleWeekData rebuild the week data, and a null
						// last update date makes handleDayData download today's rows.
						SettingsStore.getInstance(getAppContext()).setNeedDbUpgrade(true);
						SettingsStore.getInstance(getAppContext()).setLastUpdateDate(null);
						refreshSchedule();
					}

					@Override
					public void onItemChanged(int position, int itemCount, BaseItem item) {

					}
				});
			} else {
				AppLog.logDebug("사용자 통신사 정보가 없다.");
				// There is no SIM operator at start, so the check runs now without a service
				// state. The dialog, if shown, then lists only network details.
				checkServiceRestriction(null, telephonyManager);
			}
		} else {
			AppLog.logDebug("TelephonyManager 획득에 실패했다.");
		}

		// Created before the first refresh, because refreshFragment, finishAttendanceProcess and
		// the spoken summaries all read it and onResume runs after this.
		fragment = new AttendanceCheckFragment();
		showFragment(fragment);

		activity = this;
		
		getActionBar().setTitle(getString(R.string.menu_check_attendance));
		setScreenTag(getString(R.string.its_today_schedule_tag));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.switching_refresh_menu_item_v2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh_menu_item) {
			// Forces a full reload, but the request still passes through the cooldown in
			// refreshSchedule.
			reloadData();
		} else if (item.getItemId() == R.id.switching_menu_item) {
			// Fetches the list of selectable years and terms from the server and shows it as a
			// choice.
			showYearTermSwitch();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every return to this screen calls refreshSchedule. The 30-second cooldown is what stops
	 * quick screen switches from hitting the server each time.
	 */
	@Override
	public void onResume() {
		super.onResume();

		speak(String.format(
				getResources().getString(R.string.tts_move_to_screen),
				getResources().getString(R.string.menu_check_attendance)));
		setProgressVisibility(View.GONE);
		refreshSchedule();
	}

	/**
	 * Key handling only goes ahead when the base activity's onKeyDown returns true. Otherwise
	 * false is returned and this method does nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if(super.onKeyDown(keyCode, event)) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Double-press exit. The first Back arms exitPending and starts a two-second
					// timer. A second Back before the timer fires finishes the activity.
					if (!exitPending) {
						exitPending = true;
						Toast.makeText(getAppContext(), getString(R.string.exit), Toast.LENGTH_SHORT).show();
						speak(getString(R.string.exit));
						startExitTimer();
					} else {
						exitPending = false;
						finish();
					}
					break;
				default:
					// Other keys call super.onKeyDown a second time and return that result.
					return super.onKeyDown(keyCode, event);
			}
		}
		return false;
	}

	/**
	 * Stops the Bluetooth scan on exit only when SettingsStore reports its last Bluetooth state as
	 * false. Otherwise the scan keeps running.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		SettingsStore deviceInfo = SettingsStore.getInstance(getAppContext());
		if (!deviceInfo.isLastBluetoothState()) {
			BluetoothScanManager.getInstance().stopScan();
		}
	}

	/**
	 * Denies service when both the university setting and the per-user carrier check hold anything
	 * other than empty or "N". Example: "Y" and "Y" deny, "N" and "Y" allow, empty and "Y" allow.
	 * On denial it writes network country, operator and name, plus the service state name, into
	 * the dialog text. In either case it updates serviceDenied, which refreshSchedule reads.
	 */
	private void checkServiceRestriction(ServiceState serviceState, TelephonyManager telephonyManager) {
		AppLog.logInfo("공 휴대폰 체크 실시");

		UniversityStore appSettings = UniversityStore.getInstance(getAppContext());
		UserStore userPrefs = UserStore.getInstance(getAppContext());

		AppLog.logInfo("대학 공휴대폰 체크상태 : " + appSettings.getMobileOpenYn() +
				"  /  개인별 공휴대폰 체크상태 : " + userPrefs.getIsCarrierCheck());
		boolean isUniversityChecked = false;
		boolean isUserChecked = false;
		if (!TextUtils.isEmpty(appSettings.getMobileOpenYn())
				&& !appSettings.getMobileOpenYn().equalsIgnoreCase("N"))
			isUniversityChecked = true;
		if (!TextUtils.isEmpty(userPrefs.getIsCarrierCheck())
				&& !userPrefs.getIsCarrierCheck().equalsIgnoreCase("N"))
			isUserChecked = true;
		if (isUniversityChecked && isUserChecked) {
			serviceDenied = true;
			AppLog.logInfo("공 휴대폰 금지 정책에 의해 서비스 거절됨 " + serviceDenied);
			StringBuilder stringBuilder = new StringBuilder("");
			// Each empty network field is printed as "n/a", so the dialog text keeps a fixed set
			// of lines.
			if (telephonyManager != null) {
				stringBuilder.append("Country : " + (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso()) ? telephonyManager.getNetworkCountryIso() : "n/a") + "\n");
				stringBuilder.append("OperatorId : " + (!TextUtils.isEmpty(telephonyManager.getNetworkOperator()) ? telephonyManager.getNetworkOperator() : "n/a") + "\n");
				stringBuilder.append("NetworkName : " + (!TextUtils.isEmpty(telephonyManager.getNetworkOperatorName()) ? telephonyManager.getNetworkOperatorName() : "n/a") + "\n");
				stringBuilder.append("\n");
			}

			// serviceState is null when called from onCreate without a SIM, so only the network
			// lines appear then.
			if (serviceState != null) {
				switch (serviceState.getState()) {
					case ServiceState.STATE_IN_SERVICE:
						stringBuilder.append("IN_SERVICE");
						break;
					case ServiceState.STATE_EMERGENCY_ONLY:
						stringBuilder.append("EMERGENCY_ONLY");
						break;
					case ServiceState.STATE_OUT_OF_SERVICE:
						stringBuilder.append("OUT_OF_SERVICE");
						break;
					case ServiceState.STATE_POWER_OFF:
						stringBuilder.append("POWER_OFF");
						break;
					default:
						stringBuilder.append("UNKNOWN STATE : " + serviceState.getState());
						break;
				}
			}
			// The dialog's only button finishes the activity, so a denial ends this screen.
			showDeviceNotAllowedDialog(stringBuilder.toString());
		} else {
			serviceDenied = false;
		}
	}

	/**
	 * Returns the whole seconds left in the cooldown by subtracting the elapsed time from 30 000
	 * ms and dividing by 1000, which truncates. Example: 12 500 ms elapsed leaves 17 500 ms, shown
	 * as 17. An empty or unparsable stored time gives 0, and a gap of more than 30 seconds gives
	 * zero or a negative number.
	 */
	private long getRemainingCooldownSeconds() {
		long remainCoolTimeSec;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		if (!TextUtils.isEmpty(UserStore.getInstance(getAppContext()).getLastUpdateTime())) {
			try {
				Date lastUpdatedDate = simpleDateFormat.parse(UserStore.getInstance(getAppContext()).getLastUpdateTime());
				Calendar cal = Calendar.getInstance();
				cal.setTime(lastUpdatedDate);
				Calendar current = Calendar.getInstance();
				current.setTime(new Date());
				remainCoolTimeSec = minRefreshIntervalMs - (current.getTimeInMillis() - cal.getTimeInMillis());
				remainCoolTimeSec /= 1000;
			} catch (Exception exception) {
				AppLog.logDebug("리프레시 제한 예외 발생: " + exception.getMessage());
				remainCoolTimeSec = 0;
			}
		} else {
			remainCoolTimeSec = 0;
		}
		return remainCoolTimeSec;
	}

	/**
	 * Allows a refresh once at least 30 000 ms have passed since the stored last update time.
	 * Example: 29 999 ms elapsed blocks it, and exactly 30 000 allows it. A parse failure keeps
	 * the default and allows the refresh. The stored text keeps only whole seconds, so the
	 * measured gap can exceed the real one by just under a second.
	 */
	private boolean isRefreshAllowed() {
		boolean isAllowed = true;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// An empty stored time (first run, or after UserStore.clear()) always allows a refresh.
		if (!TextUtils.isEmpty(UserStore.getInstance(getAppContext()).getLastUpdateTime())) {
			try {
				Date lastUpdatedDate = simpleDateFormat.parse(UserStore.getInstance(getAppContext()).getLastUpdateTime());
				Calendar cal = Calendar.getInstance();
				cal.setTime(lastUpdatedDate);
				Calendar current = Calendar.getInstance();
				current.setTime(new Date());
				long diffMs = current.getTimeInMillis() - cal.getTimeInMillis();
				AppLog.logDebug("마지막 리프레시 시간과 현재 시간과의 차이 밀리초" + diffMs);
				if (diffMs >= minRefreshIntervalMs) {
					AppLog.logDebug("리프레시 가능한 시간2");
				} else {
					AppLog.logDebug("마지막 리프레시한 시간과 현재 시간의 차이가 너무 적어 리프레시 차단함");
					isAllowed = false;
				}
			} catch (Exception exception) {
				AppLog.logDebug("리프레시 제한 예외 발생: " + exception.getMessage());
			}
		}
		return isAllowed;
	}

	/**
	 * Sets both reload markers before refreshSchedule. If the cooldown blocks this refresh, the
	 * markers stay set, so the next allowed refresh still does the full week and day download.
	 */
	private void reloadData() {
		speak(getResources().getString(R.string.reload));
		SettingsStore.getInstance(getAppContext()).setNeedDbUpgrade(true);
		SettingsStore.getInstance(getAppContext()).setLastUpdateDate(null);
		refreshSchedule();
	}

	/**
	 * Not cancelable, and the positive button finishes the activity, so the user can only leave by
	 * closing the screen. Any exception from showing the dialog is only logged.
	 */
	private void showDeviceNotAllowedDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
		builder.setTitle(getString(R.string.dialog_tag));
		String info = String.format(getString(R.string.error_empty_device_not_allowed), UniversityStore.getInstance(getAppContext()).getUniversityName());
		String advice = "\n\n" + msg;
		builder.setMessage(info + advice);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.confirm_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		try {
			if (!isFinishing()) builder.show();
		} catch (Exception e) {
			AppLog.logDebug("공단말 불허 팝업 예외 : " + e.getMessage());
		}
	}

	/**
	 * Ends a refresh pass, whether or not data arrived. It resets the base activity's loading
	 * state, lets the fragment reload its lectures when it reports that it can, and moves on to
	 * the failed attendance check, which in turn calls finishAttendanceProcess.
	 */
	private void refreshFragment(boolean direct) {
		resetLoadingState();
		if (fragment.isReloadable())
			fragment.loadLectures(direct);
		showFailedAttendanceDialog();
	}

	/**
	 * Last step of a successful getInfo chain. Whether extendsData is present decides the stored
	 * new-version flag, "Y" or "N". Notices inside it are shown before refreshFragment redraws the
	 * screen.
	 */
	private void handleGlobalNotices(JSONObject getInfoJsonObject) {
		JSONObject extendsObject = getInfoJsonObject.optJSONObject("extendsData");

		//전역 공지 노출
		if (extendsObject != null) {
			UserStore.getInstance(getAppContext()).setNewUnivVersionUserYn("Y");
			JSONArray globalNotifyObject = extendsObject.optJSONArray("global_notify_value");
			if (globalNotifyObject != null && globalNotifyObject.length() > 0) {
				AppLog.logInfo("전역 공지가 있다. " + globalNotifyObject.length() + " 건");
				showGlobalNotices(globalNotifyObject);
			} else {
				AppLog.logInfo("전역 공지가 없다.");
			}
		} else {
			UserStore.getInstance(getAppContext()).setNewUnivVersionUserYn("N");
		}
		refreshFragment(true);
	}

	/**
	 * Builds one ContentInfo per array entry and keeps only those whose date window contains the
	 * current time and whose number the user has not dismissed. Dates use the yyyyMMddHHmmss form,
	 * and a parse error drops just that entry.
	 */
	private void showGlobalNotices(JSONArray globalNotifyObject) {
		if (globalNotifyObject == null) return;

		ArrayList<ContentInfo> contentInfoList = new ArrayList<ContentInfo>();
		for (int i = 0; i < globalNotifyObject.length(); ++i) {
			ContentInfo contentInfo = new ContentInfo();
			try {
				JSONObject jsonObject = globalNotifyObject.optJSONObject(i);
				if (jsonObject != null) {
					// optString returns an empty string for a missing key, and the date parse
					// below rejects an empty string. So an entry without dates is never shown.
					contentInfo.title = jsonObject.optString("global_notify_title");
					contentInfo.contents = jsonObject.optString("global_notify_contents");
					contentInfo.notifyNo = String.valueOf(jsonObject.optInt("global_notify_no"));
					contentInfo.startDate = jsonObject.optString("global_notify_start_date");
					contentInfo.endDate = jsonObject.optString("global_notify_end_date");
				}
			} catch (Exception ignored) {}

			try {
				Calendar now = Calendar.getInstance(); //현재시간
				Calendar noticeStart = Calendar.getInstance(); //노출시작..종료시간
				Calendar noticeEnd = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String noMoreShowDialogNos = UserStore.getInstance(getAppContext()).getNoMoreGlobalNotifyNo(); //더 이상 보지 않기로 한 공지번호
				now.setTime(new Date());
				noticeStart.setTime(sdf.parse(contentInfo.startDate));
				noticeEnd.setTime(sdf.parse(contentInfo.endDate));

				// A notice is kept only when now is strictly after its start and strictly before
				// its end. Its number must also not be one of the stored "no more" numbers. A
				// missing number reads as "0".
				if (noticeStart.before(now) && noticeEnd.after(now) && !Arrays.asList(noMoreShowDialogNos.split(UserStore.NOTIFY_NO_SEPARATOR)).contains(contentInfo.notifyNo)) {
					contentInfoList.add(contentInfo);
				}
			} catch (Exception e) {
				AppLog.logDebug("failed to parse date");
			}
		}
		if (contentInfoList.size() > 0) {
			showNoticeDialogs(contentInfoList);
		}
	}

	/**
	 * Shows every kept notice at the same moment as a separate dialog, each spoken first. The
	 * positive button stores that notice's number, so showGlobalNotices filters it out later. The
	 * close button only dismisses.
	 */
	private void showNoticeDialogs(ArrayList<ContentInfo> contentInfos) {
		for (int i = 0; i < contentInfos.size(); ++i) {
			speak(contentInfos.get(i).title + " " + contentInfos.get(i).contents);
			AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
			builder.setTitle(contentInfos.get(i).title);
			builder.setMessage(contentInfos.get(i).contents);
			// Copied into a final local, so each button listener keeps the number of its own
			// notice.
			final String globalNotifyNo = contentInfos.get(i).notifyNo;
			builder.setPositiveButton(getString(R.string.nomore_show),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							speak(getResources().getString(R.string.nomore_show));
							UserStore.getInstance(getAppContext()).addNoMoreGlobalNotifyNo(globalNotifyNo);
						}
					}
			);
			builder.setNegativeButton(getString(R.string.close), null);
			// Cancelling with Back or an outside touch only speaks the close word. The notice
			// number is not stored, so the notice can appear again.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					speak(getResources().getString(R.string.close));
					
				}
			});

			if (!isFinishing()) {
				Dialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	/**
	 * Looks for failed attendance records left in the log database and, if there are any, asks
	 * whether to resend or remove them. The dialog does not block: finishAttendanceProcess runs
	 * right after it is shown, and the user's later choice calls processFailedAttendances.
	 */
	private void showFailedAttendanceDialog() {
		//실패한 출석 재전송 처리
		final SparseArray<String> failedAttendances = loadFailedAttendances();
		if (failedAttendances != null && failedAttendances.size() > 0) {
			AppLog.logInfo("저장된 실패 출결 정보 발견, 처리 필요");
			speak(getString(R.string.log_send_dialog_default_message));
			AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
			builder.setTitle(getString(R.string.notification));
			builder.setMessage(getString(R.string.log_send_dialog_default_message));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					speak(getString(R.string.ok));
					processFailedAttendances(failedAttendances, false);
				}
			});
			// Remove opens a second, cancelable confirmation, and records are deleted only after
			// the user confirms there.
			builder.setNegativeButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					speak(getString(R.string.log_send_task_failed_remove_confirm));
					AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getAppContext());
					confirmBuilder.setTitle(getString(R.string.dialog_tag));
					confirmBuilder.setMessage(getString(R.string.log_send_task_failed_remove_confirm));
					confirmBuilder.setCancelable(true);
					confirmBuilder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							processFailedAttendances(failedAttendances, true);
							Toast.makeText(getAppContext(), getString(R.string.log_send_task_failed_removed), Toast.LENGTH_SHORT).show();
						}
					});
					confirmBuilder.setNegativeButton(getString(R.string.cancel_btn), null);
					if (!isFinishing()) {
						AlertDialog confirmDialog = confirmBuilder.create();
						confirmDialog.show();
					}
				}
			});

			if (!isFinishing()) {
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} else {
			AppLog.logInfo("저장된 실패 출결 정보가 없다.");
		}
		finishAttendanceProcess();
	}

	/**
	 * Closes a refresh pass. It resets retried so the next pass may again force one weekly reload,
	 * hides the spinner, and, when the fragment is reloadable, speaks a summary with its item
	 * count and the current time. The log shows only whether a token exists, never its value.
	 */
	private void finishAttendanceProcess() {
		AppLog.logInfo("프로세스완료, 완료시 기록된 사용자 로그인 토큰 : " +
				(TextUtils.isEmpty(UserStore.getInstance(getAppContext()).getEncryptedToken()) ? "empty" : "****"));
		retried = false;
		setProgressVisibility(View.GONE);
		if (fragment.isReloadable()) {
			speak(new StringBuilder(getResources().getString(R.string.tts_attend_proc_complete))
					.append(String.format(getResources().getString(R.string.tts_attend_proc_complete_count),
							String.valueOf(fragment.getItemCount())))
					.append(String.format(getResources().getString(R.string.tts_attend_proc_complete_time), getCurrentTimeText()))
					.toString());
		}
	}

	/**
	 * Works in two passes. First it Base64-decodes and decrypts every stored entry and reads it
	 * back as an AttendanceRecord, keyed by its log database id. An entry that fails to decrypt or
	 * read is left out and stays in the database. Then each decoded record is deleted when
	 * justDelete is true, or is resent through sendAttendance with its stored request type and
	 * time.
	 */
	private void processFailedAttendances(SparseArray<String> failedAttendances, boolean justDelete) {
		if (failedAttendances != null && failedAttendances.size() > 0) {
			SparseArray<AttendanceRecord> decryptedFailedObjData = new SparseArray<AttendanceRecord>();
			for (int i = 0; i < failedAttendances.size(); ++i) {
				int key = failedAttendances.keyAt(i);
				String failedObjData = failedAttendances.get(key);
				// The key is the SHA-256 form of the bytes stored by handleVersionCheck, and the
				// IV comes from getIv(). Both are read again for every entry, so every entry uses
				// the same pair.
				Key key1 = CryptoUtils.sha256Key(new String(KeyMaterialProvider.getInstance().getKeySeed(), Charset.forName("UTF-8")));
				String ivParam = new String(KeyMaterialProvider.getInstance().getIv(), Charset.forName("UTF-8"));
				byte[] encrypted = BaseEncoding.base64().decode(failedObjData);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				boolean decrypted = CryptoUtils.decryptToStream(key1, ivParam, encrypted, baos);
				AttendanceRecord record = null;
				if (decrypted) {
					InputStream is = new ByteArrayInputStream(baos.toByteArray());
					ObjectInput in;
					try {
						in = new ObjectInputStream(is);
						record = (AttendanceRecord) in.readObject();
						in.close();
					} catch (ClassNotFoundException | IOException ignored) {
					} finally {
						// Runs whether or not reading failed. A read error leaves record null, so
						// nothing is added and that entry is skipped.
						if(record != null) {
							decryptedFailedObjData.put(key, record);
						}
					}
				}
			}
			if (decryptedFailedObjData.size() > 0) {
				AppLog.logInfo("실패된 항목 출석 체크 개시, 사이즈 : " + decryptedFailedObjData.size());
				// The spinner shown here is hidden again right after the loop. sendAttendance only
				// queues its requests, shows the spinner itself, and hides it when each response
				// arrives.
				setProgressVisibility(View.VISIBLE);
				for (int i = 0; i < decryptedFailedObjData.size(); ++i) {
					try {
						int key = decryptedFailedObjData.keyAt(i);
						if (decryptedFailedObjData.get(key) == null) {
							AppLog.logInfo(i + " 번 실패 항목 항목 데이터 null, continue");
							continue;
						}
						if(justDelete) {
							AppLog.logInfo(i + " 번 실패 항목 항목 데이터 파기됨, continue ");
							deleteFailedAttendance(key);
						} else {
							AttendanceRecord itemObj = decryptedFailedObjData.get(key);
							// attendTime is turned into text by string concatenation and sent to
							// the server as err_date.
							sendAttendance(decryptedFailedObjData.get(key), itemObj.attendRequestType, itemObj.attendTime + "",  key);
						}
					} catch (Exception e) {
						AppLog.logDebug("출석 기록 오류 : " + i + " msg : " + e.getMessage()
								+ " obj : " + decryptedFailedObjData);
					}
				}
				setProgressVisibility(View.GONE);
			} else {
				AppLog.logInfo("암호화된 출석 데이터 없음");
			}
		}
	}

	/**
	 * Returns true only when Google Play services reports success, code 0. A problem the user can
	 * fix shows the library's error dialog, and any other problem finishes the activity. Both
	 * failure cases return false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability playServicesChecker = GoogleApiAvailability.getInstance();

		int resultCode = playServicesChecker.isGooglePlayServicesAvailable(this);
		if (resultCode != 0) {
			if (playServicesChecker.isUserResolvableError(resultCode)) {
				int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
				playServicesChecker.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		if (resultCode == 0) {
			AppLog.logInfo("GCM 체크 성공.");
		}
		return true;
	}

	/**
	 * Entry point for every refresh. When the cooldown allows it, the current time is stored
	 * first, so a request that later fails still starts a new 30-second cooldown. A denied device
	 * does nothing more. A registered student gets the getInfo request. Anyone else has UserStore
	 * cleared and is sent to registration. Inside the cooldown, the screen is redrawn with the
	 * data already loaded, and the seconds left are shown and spoken.
	 */
	private void refreshSchedule() {
		if (isRefreshAllowed()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String lastUpdatedTime = sdf.format(new Date());
			AppLog.logDebug("최종 업데이트 시간 기억: " + lastUpdatedTime);
			UserStore.getInstance(getAppContext()).setLastUpdateTime(lastUpdatedTime);

			if (!serviceDenied) {
				AppLog.logInfo("화면 갱신 개시");
				if (hasStudentInfo()) {
					AppLog.logInfo("사용자 정보 존재");
					setProgressVisibility(View.VISIBLE);
					//통합API 요청 개시
					requestAttendanceInfo();
				} else {
					AppLog.logInfo("사용자 정보 없음");
					UserStore.getInstance(getAppContext()).clear();
					SettingsStore.getInstance(activity).setLastUpdateDate(null);
					speak(getResources().getString(R.string.no_student_information));
					Toast.makeText(getAppContext(), getString(R.string.no_student_information) + "\n" + getString(R.string.certificate_warning), Toast.LENGTH_SHORT).show();
					goToRegistration();
				}
			} else {
				AppLog.logDebug("공단말, 서비스 거부됨");
			}
		} else {
			AppLog.logDebug("리프레시 쿨타임에 걸림");
			refreshFragment(true);
			// getRemainingCooldownSeconds is called twice, once for the toast and once for speech,
			// so at a second boundary the two can differ by one.
			Toast.makeText(getAppContext(), String.format(getString(R.string.prevent_ddos), String.valueOf(getRemainingCooldownSeconds())), Toast.LENGTH_SHORT).show();
			speak(String.format(getString(R.string.prevent_ddos), String.valueOf(getRemainingCooldownSeconds())));
		}
	}

	/**
	 * An empty message is ignored, and the spinner stays as it was. Token, phone and MAC-duplicate
	 * errors are toasted and spoken, then force re-registration. Any other text goes through
	 * AppUtils.getErrorMessage and is spoken and shown in an alert.
	 */
	private void handleApiError(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			if ("error.api.tokeninvalid".equalsIgnoreCase(msg)
					|| "error.api.incorrect_phone".equalsIgnoreCase(msg)
					|| "error.api.mac_dup_check".equalsIgnoreCase(msg)) {
				Toast.makeText(getAppContext(), AppUtils.getErrorMessage(msg, getAppContext()), Toast.LENGTH_SHORT).show();
				speak(AppUtils.getErrorMessage(msg, getAppContext()));
				forceReRegistration();
			} else {
				String errMsg = AppUtils.getErrorMessage(msg, getAppContext());
				speak(errMsg);
				showErrorAlert(getString(R.string.error), errMsg, false, true);
				AppLog.logDebug("통신 실패,  msg : " + msg);
			}
			setProgressVisibility(View.GONE);
		}
	}
	
	/**
	 * Posts getInfo.do to the stored university URL. Result 1 starts handleVersionCheck. Result 0
	 * passes the server's value text, or a system error code when that text is empty, to
	 * handleApiError. Result 2 reports missing data. Any other result code does nothing. A network
	 * failure posts message 4 to handler one second later for the retry dialog.
	 */
	private void requestAttendanceInfo() {
		String universityAddress = UniversityStore.getInstance(getAppContext()).getUniversityUrl();
		AppLog.logInfo("통합 API 요청 개시2 : " + universityAddress + "/sacApp2/getInfo.do");
		StringRequest getInfo = new StringRequest(Request.Method.POST,
				universityAddress + "/sacApp2/getInfo.do",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// An empty body is ignored and leaves the spinner as it was.
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject getInfoJsonObject = new JSONObject(response);
									switch (getInfoJsonObject.optInt("result")) {
										case 0:
											String msg = getInfoJsonObject.optString("value");
											if (!TextUtils.isEmpty(msg)) {
												handleApiError(msg);
											} else {
												handleApiError("error.api.system_err");
											}
											break;
										case 1:
											AppLog.logError("responseGetInfo : 통신 결과 성공" );
											handleVersionCheck(getInfoJsonObject);
											break;
										case 2:
											handleApiError("error.api.data_not_found");
											break;
									}
								} catch (Exception e) {
									AppLog.logDebug("getInfo 알 수 없는 오류" + e.getMessage());
									handleApiError("error.api.system_err");
								}
							}
						} catch (Exception e) {
							// The outer catch covers exceptions thrown by the error handling
							// itself, and only hides the spinner.
							setProgressVisibility(View.GONE);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError networkError) {
						handler.sendEmptyMessageDelayed(4, 1000L);
					}
				}) {
			// Volley calls this when it builds the request body, so every value is read at send
			// time, including the year and term picked in showYearTermSwitch.
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				String token = UserStore.getInstance(getAppContext()).getEncryptedToken();
				String deviceId = SettingsStore.getInstance(getAppContext()).getAndroidId();
				String modelName = Build.MODEL;
				AppLog.logDebug("getInfo token : " + (TextUtils.isEmpty(token) ? "empty" : "****"));
				try {
					// Base64.DEFAULT ends its output with a newline, and trim removes it before
					// the model name is sent.
					modelName = Base64.encodeToString(modelName.getBytes(), Base64.DEFAULT).trim();
				} catch (Exception e) {
					modelName = "unknown";
					AppLog.logDebug("failed to encoding model name : " + e.getMessage());
				}
				String osVersion = Build.VERSION.RELEASE;
				String versionCode = String.valueOf(AppUtils.getVersionCode(getAppContext()));
				// Sent as an empty string when nothing is stored, never as null.
				String lastUpdateDate = TextUtils.isEmpty(SettingsStore.getInstance(getAppContext()).getLastUpdateDate()) ? "" : SettingsStore.getInstance(getAppContext()).getLastUpdateDate();

				params.put("token", token);
				params.put("device_id", deviceId);
				params.put("model_name", modelName);
				params.put("mobile_os", osVersion);
				params.put("version_code", versionCode);
				params.put("last_update_date", lastUpdateDate);
				// Year and term come from UserStore, where the year-term dialog stores them.
				params.put("lecture_year", UserStore.getInstance(getAppContext()).getLastLectureYear());
				params.put("lecture_term", UserStore.getInstance(getAppContext()).getLastLectureTerm());
				params.put("locale", AppUtils.getLocale(getAppContext()));
				params.put("hmac", AppUtils.getHmac());

				AppLog.logDebug("get info params : " + params.keySet().toString());
				return params;
			}
		};
		getInfo.setRetryPolicy(retryPolicy);
		requestQueue.add(getInfo);
	}

	/**
	 * Stores the server's key seed, then the beacon list, then compares version codes. Below the
	 * essential code, a blocking dialog ends the screen whichever button is pressed. Below the
	 * latest code, a dialog offers the store, and its close button continues with handleWeekData.
	 * Otherwise the pass goes straight to handleWeekData. Example: current 5, essential 3, latest
	 * 7 shows the optional dialog. Any exception is passed to handleApiError with its message.
	 */
	private void handleVersionCheck(JSONObject getInfoJsonObject) {
		try {
			AppLog.logInfo("responseGetInfo : 버전체크 매번 실시." );
			JSONObject version = getInfoJsonObject.optJSONObject("version");
			String encryptionKey = version.optString("key");
			// The seed is kept in KeyMaterialProvider for decrypting failed attendance records
			// later. An empty key stops the chain with an error.
			if (!TextUtils.isEmpty(encryptionKey)) {
				KeyMaterialProvider.getInstance().setKeySeed(encryptionKey.getBytes(Charset.forName("UTF-8")));
			} else {
				String msg = "버전체크 암호화 키 다운로드 실패 : " + encryptionKey;
				handleApiError(msg);
				return;
			}
			JSONObject fundamentalData = version.optJSONObject("essential");
			JSONObject latestData = version.optJSONObject("latest");
			int currentAppVersion, latestAppVersionCode, essentialAppVersionCode;
			// optString gives an empty string for a missing version, and Integer.valueOf rejects
			// it with an exception that the catch below handles.
			essentialAppVersionCode = Integer.valueOf(fundamentalData.optString("version"));
			latestAppVersionCode = Integer.valueOf(latestData.optString("version"));
			currentAppVersion = AppUtils.getVersionCode(getAppContext());

			AppLog.logInfo("버전체크결과\n필수버전 : " + essentialAppVersionCode + " 최신버전 : " + latestAppVersionCode + " 현재버전 : " + currentAppVersion);

			// The beacon list in UniversityStore is replaced on every successful response, even one
			// that later shows a version dialog.
			JSONArray beaconInfosArray = version.optJSONArray("m_beacon");
			ArrayList<University> tempList = new ArrayList<>();
			for (int i = 0; i < beaconInfosArray.length(); ++i) {
				University university = new University();
				JSONObject apInfoObject = beaconInfosArray.optJSONObject(i);
				university.apType = apInfoObject.optString("ap_type");
				university.localAddress = apInfoObject.optString("local_address");
				university.macAddress = apInfoObject.optString("mac_address");
				tempList.add(university);
			}
			UniversityStore.getInstance(getAppContext()).setUniversityList(tempList);

			// Checked first, so a current code below both thresholds gets only the blocking
			// dialog.
			if (currentAppVersion < essentialAppVersionCode) {//필수버전에 미달했다.
				speak(getResources().getString(R.string.version_upgrade_dialog_essential_message));
				AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
				builder.setCancelable(false);
				builder.setTitle(getString(R.string.version_upgrade_dialog_essential_title));
				builder.setMessage(getString(R.string.version_upgrade_dialog_essential_message));
				builder.setPositiveButton(getString(R.string.version_upgrade_dialog_market_button_title),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								speak(getResources().getString(R.string.version_upgrade_dialog_market_button_title));
								Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
								marketLaunch.setData(Uri.parse("market://details?id=" + getPackageName()));
								marketLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(marketLaunch);
								// finish runs right after the store opens, so this screen never
								// continues on a version below the essential one.
								finish();
							}
						});
				builder.setNegativeButton(getString(R.string.version_upgrade_dialog_exit_button_title),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								speak(getResources().getString(R.string.version_upgrade_dialog_exit_button_title));
								finish();
							}
						});
				versionDialog = builder.create();
				if (!isFinishing()) versionDialog.show();
			} else if (currentAppVersion < latestAppVersionCode) {//버전업데이트
				speak(getResources().getString(R.string.version_upgrade_dialog_message));
				AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
				builder.setCancelable(false);
				builder.setTitle(getString(R.string.version_upgrade_dialog_title));
				builder.setMessage(getString(R.string.version_upgrade_dialog_message));
				builder.setPositiveButton(getString(R.string.version_upgrade_dialog_market_button_title),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								speak(getResources().getString(R.string.version_upgrade_dialog_market_button_title));
								Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
								marketLaunch.setData(Uri.parse("market://details?id=" + getPackageName()));
								marketLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP);
								// Here the store button neither finishes the screen nor continues
								// to handleWeekData. Only the close button moves the chain on.
								startActivity(marketLaunch);
							}
						});
				builder.setNegativeButton(getString(R.string.version_upgrade_dialog_close_button_title),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppLog.logInfo("responseGetInfo : 버전체크 통과.. 업데이트 있으나 속행" );
								speak(getResources().getString(R.string.version_upgrade_dialog_close_button_title));
								handleWeekData(getInfoJsonObject);
							}
						});
				versionDialog = builder.create();
				versionDialog.show();
			} else if(currentAppVersion >= latestAppVersionCode) {
				AppLog.logInfo("responseGetInfo : 버전체크 통과.. 최신버전" );
				handleWeekData(getInfoJsonObject);
			}
		} catch (Exception e) {
			handleApiError(e.getMessage());
		}
	}

	/**
	 * Calls itself on purpose. With the need-upgrade flag set, it clears the lecture database,
	 * refills weekList from weekdata, saves it, clears the flag and recurses into the other
	 * branch. That branch stores the current and total week from weekdownyn. If the server asks
	 * for a download and retried is false, it sets retried and the flag and recurses once more.
	 * Otherwise it moves on to handleDayData. One pass therefore saves the week data at most
	 * twice.
	 */
	private void handleWeekData(JSONObject getInfoJsonObject) {
		//주일치 데이터 다운로드 시작 && Clear
		try {
			AppLog.logInfo("responseGetInfo : 일주일 데이터 프로세스 개시.." );
			if (SettingsStore.getInstance(getAppContext()).needsDbUpgrade()) {
				AppLog.logInfo("responseGetInfo : 일주일 데이터 업데이트 필요.." );
				// Runs before saveWeekLectures, which then also clears its own week data before
				// inserting.
				clearLectureDbForReload();

				weekList.clear();
				JSONArray weekDataObject = getInfoJsonObject.optJSONArray("weekdata");
				if (weekDataObject != null) {
					for (int i = 0; i < weekDataObject.length(); i++) {
						weekList.add(weekDataObject.optJSONObject(i));
					}
				}
				// 주일치 강좌 로컬DB 저장 시작
				if (saveWeekLectures()) {
					AppLog.logInfo("responseGetInfo : 일주일 데이터 로컬 DB기록 성공" );
					speak(getString(R.string.lecture_information_request_complete));
					Toast.makeText(getAppContext(), getString(R.string.lecture_information_request_complete), Toast.LENGTH_SHORT).show();
					// Clearing the flag before recursing is what sends the next call into the else
					// branch instead of looping.
					SettingsStore.getInstance(getAppContext()).setNeedDbUpgrade(false);
					handleWeekData(getInfoJsonObject);
				} else {
					AppLog.logInfo("responseGetInfo : 일주일 데이터 로컬 DB기록 실패" );
					handleApiError(getString(R.string.error));
				}
			} else {
				AppLog.logInfo("responseGetInfo : 일주일 데이터 업데이트 필요성 검사.." );
				JSONArray weekDownloadPossible = getInfoJsonObject.optJSONArray("weekdownyn");

				if (weekDownloadPossible != null && weekDownloadPossible.length() > 0) {
					AppLog.logInfo("responseGetInfo : 사용자 주차 정보 기억.." );
					String curWeek = String.valueOf(weekDownloadPossible.getJSONObject(0).optInt("cur_week"));
					String totalWeek = String.valueOf(weekDownloadPossible.getJSONObject(0).optInt("total_week"));
					UserStore.getInstance(getAppContext()).setUserCurrentWeek(curWeek);
					UserStore.getInstance(getAppContext()).setUserTotalWeek(totalWeek);

					// Example: download 1 on the first visit forces a reload. Download 1 again
					// after that reload is ignored, because retried is now true.
					boolean needsWeekDownload = weekDownloadPossible.getJSONObject(0).optInt("download") == 1;
					if (needsWeekDownload && !retried) {
						retried = !retried;
						AppLog.logInfo("responseGetInfo : 검사결과 일주일 데이터 업데이트 필요 확인됨.." );
						SettingsStore.getInstance(getAppContext()).setNeedDbUpgrade(needsWeekDownload);
						handleWeekData(getInfoJsonObject);
					}//일주일 데이터 업데이트가 필요하지 않으면 일일 데이터 처리로 넘어간다.
					else {
						AppLog.logInfo("responseGetInfo : 검사결과 일주일 데이터 업데이트 불필요.." );
						handleDayData(getInfoJsonObject);
					}
				} else {
					// Without weekdownyn the chain stops here. Neither handleDayData nor
					// refreshFragment is called.
					AppLog.logDebug("[오류] 일주일 업데이트 여부를 알 수 있는 값이 없다.");
				}
			}
		} catch (Exception e) {
			handleApiError(e.getMessage());
		}
	}

	/**
	 * Reads the server time and the download flag from the first daydownyn entry and shows the
	 * server date in the screen tag. Today's rows are downloaded when no last update date is
	 * stored or the flag is "Y". Unless an exception occurs, the chain then always continues with
	 * handleGlobalNotices.
	 */
	private void handleDayData(JSONObject getInfoJsonObject) {
		//1일치 데이터 다운로드 && SQLLite에 Insert
		try {
			AppLog.logInfo("responseGetInfo : 일일 데이터 프로세스 개시.." );
			String lastUpdatedDate = TextUtils.isEmpty(SettingsStore.getInstance(getAppContext()).getLastUpdateDate()) ? "" : SettingsStore.getInstance(getAppContext()).getLastUpdateDate();
			JSONArray dayDownloadPossible = getInfoJsonObject.optJSONArray("daydownyn");
			String dayDownloadYN = dayDownloadPossible.optJSONObject(0).optString("day_download_yn");
			String currentTime = dayDownloadPossible.optJSONObject(0).optString("curr_time");// 서버 현재시간을 기억해야 한다.
			if (!TextUtils.isEmpty(currentTime)) {
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					Date datetime = formatter.parse(currentTime);
					formatter.applyPattern("yyyy-MM-dd");
					setScreenTag(getString(R.string.its_today_schedule_tag) + " (" + formatter.format(datetime) + ")");
				} catch (Exception e) {
					AppLog.logDebug("currTime parse failed. " + e.getMessage());
				}
			}

			// Example: a stored date with flag "N" skips the download, while an empty stored date
			// downloads whatever the flag says.
			if (TextUtils.isEmpty(lastUpdatedDate) ||
					(!TextUtils.isEmpty(dayDownloadYN) && dayDownloadYN.equalsIgnoreCase("Y"))) {
				AppLog.logInfo("responseGetInfo : 일일 데이터 업데이트 필요.." );
				dayList.clear();
				JSONArray dayDataObject = getInfoJsonObject.optJSONArray("daydata");
				if(dayDataObject != null) {
					for (int i = 0; i < dayDataObject.length(); i++) {
						dayList.add(dayDataObject.getJSONObject(i));
					}
				} else {
					AppLog.logDebug("[오류] 일일치 업데이트를 받아야 함에도 데이터가 없다.");
				}
				AppLog.logDebug("getInfoJsonObject : " + dayDataObject);
				AppLog.logInfo("1일치 데이터 요청 통신 완료, 총 " + dayList.size() + "건");

				if (saveDayLectures()) {
					AppLog.logInfo("1일치 강좌 다운로드 성공, 최종 1일치 데이터 받은 시간 기록 : " + currentTime + " : " + new SimpleDateFormat("yyyy년MM월dd일 HH시mm분ss초").format(new Date()));
				} else {
					AppLog.logDebug("[오류] 1일치 강좌 다운로드 Insert 실패, 배열길이 :" + dayList.size());
				}
				// Set from the server's clock, not the device's, and set even after a failed save.
				// A failed save is then not downloaded again until the server sends "Y" or the
				// stored date is cleared.
				SettingsStore.getInstance(getAppContext()).setLastUpdateDate(currentTime);
			} else {
				AppLog.logInfo("responseGetInfo : 일일 데이터 업데이트 불필요.." );
			}
			handleGlobalNotices(getInfoJsonObject);
		} catch (Exception e) {
			handleApiError(e.getMessage());
		}
	}

	/**
	 * Opens the registration screen, reusing an instance already in this task, and finishes this
	 * one.
	 */
	private void goToRegistration() {
		Intent intent = new Intent(getAppContext(), RegistStudActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		AttendanceCheckActivity.this.finish();
	}

	/**
	 * Opens lecture.sqlite with the version number from resources, clears the week data and
	 * inserts weekList as KIND_WEEK. Returns the insert result, or false on any exception, in
	 * which case the spinner is also hidden. The helper is closed in every case.
	 */
	private boolean saveWeekLectures() {
		boolean bIsSucc = false;
		LectureDbHelper lectureDbHelper = new LectureDbHelper(getAppContext(), "lecture.sqlite", null,
				Integer.parseInt(getString(R.string.db_version)));
		try {
			SQLiteDatabase writableDatabase = lectureDbHelper.getWritableDatabase();
			lectureDbHelper.clearWeekData(writableDatabase);
			bIsSucc = lectureDbHelper.insertLectures(writableDatabase, weekList, LectureDbHelper.KIND_WEEK);
			writableDatabase.close();
		} catch (Exception e) {
			AppLog.logDebug("[오류] 한 주 데이터 로컬DB insert 실패 error : " + e.getMessage());
			setProgressVisibility(View.GONE);
		} finally {
			lectureDbHelper.close();
		}
		return bIsSucc;
	}

	/**
	 * Works like saveWeekLectures for dayList and KIND_DAY, except that exceptions are swallowed
	 * silently and the spinner is left alone.
	 */
	private boolean saveDayLectures() {
		boolean bIsSucc = false;
		LectureDbHelper lectureDbHelper = new LectureDbHelper(getAppContext(), "lecture.sqlite", null,
				Integer.parseInt(getString(R.string.db_version)));
		try {
			SQLiteDatabase writableDatabase = lectureDbHelper.getWritableDatabase();
			lectureDbHelper.clearDayData(writableDatabase);
			bIsSucc = lectureDbHelper.insertLectures(writableDatabase, dayList, LectureDbHelper.KIND_DAY);
			writableDatabase.close();
		} catch (Exception ignored) {
		} finally {
			lectureDbHelper.close();
		}
		return bIsSucc;
	}

	/**
	 * Returns null when the log database throws SQLiteException. showFailedAttendanceDialog treats
	 * null the same as no records.
	 */
	private SparseArray<String> loadFailedAttendances() {
		SparseArray<String> failedAttendances = null;
		try {
			LogDbHelper logDbHelper = new LogDbHelper(this, "log.sqlite", null,
					Integer.parseInt(getString(R.string.log_db_version)));
			SQLiteDatabase sqLiteDatabase = logDbHelper.getReadableDatabase();
			failedAttendances = logDbHelper.getFailedAttendances(sqLiteDatabase);
			sqLiteDatabase.close();
			logDbHelper.close();
		} catch (SQLiteException sqLiteException) {}
		return failedAttendances;
	}

	/**
	 * Deletes one record by its log database id. Success is only logged, and failure shows a
	 * toast. Called after a successful resend, for server answers that make resending pointless,
	 * and when the user confirms removal.
	 */
	private void deleteFailedAttendance(final int itemId) {
		LogDbHelper logDbHelper = new LogDbHelper(getAppContext(), "log.sqlite", null,
				Integer.parseInt(getString(R.string.log_db_version)));
		SQLiteDatabase database = logDbHelper.getWritableDatabase();
		boolean isDeletionSuccess = logDbHelper.deleteFailedAttendance(database, itemId);
		database.close();
		if (isDeletionSuccess) {
			AppLog.logInfo("실패강좌 이미 처리된 항목이라 삭제함 ID : " + itemId);
		} else {
			Toast.makeText(getAppContext(), getString(R.string.log_send_task_failed_remove_failed), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fetches the year and term list and shows it as a choice dialog. Picking an entry stores its
	 * year and term, marks a full reload and calls requestAttendanceInfo directly, which bypasses
	 * the cooldown and the stored update time in refreshSchedule. Result 0 with a token or phone
	 * error forces re-registration, and other error codes only toast.
	 */
	private synchronized void showYearTermSwitch() {
		setProgressVisibility(View.VISIBLE);
		String universityAddress = UniversityStore.getInstance(getAppContext()).getUniversityUrl();
		StringRequest yearTermRequest = new StringRequest(Request.Method.POST,
				universityAddress + "/sacApp2/selectYearTerm.do",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int responseCode = jsonObject.optInt("result");
							// The error code is read from result_msg_cd here, while getInfo and
							// attendCheck read theirs from value.
							String msg = jsonObject.optString("result_msg_cd");
							switch (responseCode) {
								case 1:
									ArrayList<YearTermItem> yearTermList = new ArrayList<>();
									JSONArray yearTermArray = jsonObject.optJSONArray("value");
									for (int i = 0; i < yearTermArray.length(); ++i) {
										YearTermItem yearTermItem = new YearTermItem();
										yearTermItem.seq = yearTermArray.optJSONObject(i).optInt("seq");
										yearTermItem.lectureYear = yearTermArray.optJSONObject(i).optInt("lecture_year");
										yearTermItem.lectureTerm = yearTermArray.optJSONObject(i).optInt("lecture_term");
										yearTermItem.lectureYearNm = yearTermArray.optJSONObject(i).optString("lecture_year_nm");
										yearTermItem.currentYn = yearTermArray.optJSONObject(i).optString("current_yn");
										yearTermList.add(yearTermItem);
									}
									setProgressVisibility(View.GONE);
									final ArrayList<YearTermItem> finalYearTermList = yearTermList;
									final AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
									builder.setTitle(getString(R.string.switching_year_term_title));
									// items follows the order of yearTermList, so the clicked
									// index which points to the same entry in finalYearTermList.
									String[] items = new String[yearTermList.size()];
									for(int i = 0 ; i < yearTermArray.length() ; ++i){
										items[i] = yearTermList.get(i).lectureYearNm;
									}
									builder.setItems(items, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											UserStore.getInstance(getAppContext()).setLastLectureYear(String.valueOf(finalYearTermList.get(which).lectureYear));
											UserStore.getInstance(getAppContext()).setLastLectureTerm(String.valueOf(finalYearTermList.get(which).lectureTerm));
											SettingsStore.getInstance(getAppContext()).setNeedDbUpgrade(true);
											SettingsStore.getInstance(getAppContext()).setLastUpdateDate(null);
											setProgressVisibility(View.VISIBLE);
											requestAttendanceInfo();
										}
									});
									builder.show();
									break;
								case 0:
									if (!TextUtils.isEmpty(msg)) {
										Toast.makeText(getAppContext(), AppUtils.getErrorMessage(msg, getAppContext()), Toast.LENGTH_SHORT).show();
										if ("error.api.tokeninvalid".equalsIgnoreCase(msg)
												|| "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
											forceReRegistration();
										} else {
											String errMsg = AppUtils.getErrorMessage(msg, getAppContext());
											Toast.makeText(getAppContext(), errMsg, Toast.LENGTH_SHORT).show();
										}
										setProgressVisibility(View.GONE);
									} else {
										AppLog.logDebug("[오류] 학기 데이터 수신 실패 : " + jsonObject.toString() + " url : " + universityAddress + "/sacApp2/attendCheck.do");
									}
									break;
							}
						} catch (Exception e) {
							setProgressVisibility(View.GONE);
							AppLog.logDebug("[오류] 학기정보 통신 실패 : " + e.getMessage());
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.logDebug("[오류] 출석실패한 강좌 재출석 에러 응답 : " + error.toString());
						setProgressVisibility(View.GONE);
					}
				}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", UserStore.getInstance(getAppContext()).getEncryptedToken());
				params.put("locale", AppUtils.getLocale(getAppContext()));
				params.put("hmac", AppUtils.getHmac());
				return params;
			}
		};
		yearTermRequest.setRetryPolicy(retryPolicy);
		requestQueue.add(yearTermRequest);
	}
	
	// 저장된 실패 출석 재요청
	private synchronized  void sendAttendance(final AttendanceRecord itemObject, final int attendRequestType, final String errDate, final int failedAttendanceDataId) {
		// Resends one decrypted record to attendCheck.do, returning early when the record is null,
		// the type is below 1 or the time text is empty. Result 1 deletes the record, and so does
		// result 2 when it carries a message. Result 0 forces re-registration for token or phone
		// errors, deletes the record for the listed codes and otherwise only toasts. A network
		// error is only logged, so the record stays for the next pass.
		if (itemObject == null || attendRequestType < 1 || TextUtils.isEmpty(errDate)) {
			AppLog.logDebug("[오류] 추가 출석에 필요한 데이터를 수신받지 못했다.");
			return;
		}
		setProgressVisibility(View.VISIBLE);
		String universityAddress = UniversityStore.getInstance(getAppContext()).getUniversityUrl();
		StringRequest attendCheckRequest = new StringRequest(Request.Method.POST,
				universityAddress + "/sacApp2/attendCheck.do",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// A new helper is opened for each response and is used only by the
							// direct delete in result 2.
							LogDbHelper logDbHelper = new LogDbHelper(getAppContext(), "log.sqlite", null,
									Integer.parseInt(getString(R.string.log_db_version)));
							JSONObject jsonObject = new JSONObject(response);
							int responseCode = jsonObject.optInt("result");
							String msg = jsonObject.optString("value");
							switch (responseCode) {
								case 1:
									deleteFailedAttendance(failedAttendanceDataId);
									Toast.makeText(getAppContext(), getString(R.string.log_send_task_success), Toast.LENGTH_SHORT).show();
									setProgressVisibility(View.GONE);
									break;
								case 2:
									if (!TextUtils.isEmpty(msg)) {
										Toast.makeText(getAppContext(), AppUtils.getErrorMessage(msg, getAppContext()), Toast.LENGTH_SHORT).show();
										// Result 2 deletes through this helper, so a failed delete
										// shows no toast, unlike deleteFailedAttendance.
										SQLiteDatabase writableDatabase = logDbHelper.getWritableDatabase();
										logDbHelper.deleteFailedAttendance(writableDatabase, failedAttendanceDataId);
										writableDatabase.close();
									}
									setProgressVisibility(View.GONE);
									break;
								case 0:
									if (!TextUtils.isEmpty(msg)) {
										Toast.makeText(getAppContext(), AppUtils.getErrorMessage(msg, getAppContext()), Toast.LENGTH_SHORT).show();
										if ("error.api.tokeninvalid".equalsIgnoreCase(msg)
												|| "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
											forceReRegistration();
										} else if ("error.api.already_processed".equalsIgnoreCase(msg)
												|| "error.api.attendance_not_time".equalsIgnoreCase(msg)
												|| "error.api.middle_check_no_start".equalsIgnoreCase(msg)
												|| "error.api.attend_info_is_null".equalsIgnoreCase(msg)) {
											// For these server codes a resend cannot succeed, so
											// the stored record is dropped.
											deleteFailedAttendance(failedAttendanceDataId);
										} else {
											String errMsg = AppUtils.getErrorMessage(msg, getAppContext());
											Toast.makeText(getAppContext(), errMsg, Toast.LENGTH_SHORT).show();
										}
										setProgressVisibility(View.GONE);
									} else {
										AppLog.logDebug("[오류] 실패출석체크 실패 : " + jsonObject.toString() + " url : " + universityAddress + "/sacApp2/attendCheck.do");
									}
									break;
							}
						} catch (Exception e) {
							setProgressVisibility(View.GONE);
							AppLog.logDebug("[오류] 재시도 출결 통신 실패 : " + e.getMessage());
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.logDebug("[오류] 출석실패한 강좌 재출석 에러 응답 : " + error.toString());
					}
				}) {
			// Beacon fields are added only when the record has an apType. Otherwise only the
			// lecture, token, device and time fields are sent.
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				params.put("lno", String.valueOf(itemObject.lectureNo));
				params.put("token", UserStore.getInstance(getAppContext()).getEncryptedToken());
				params.put("hmac", AppUtils.getHmac());
				params.put("cno", String.valueOf(itemObject.classNo));
				params.put("memo", "");
				params.put("room_cd", itemObject.roomCode);
				params.put("lecture_week", String.valueOf(itemObject.lectureWeek));
				params.put("attend_request_type", String.valueOf(attendRequestType));
				params.put("lecture_type", String.valueOf(itemObject.lectureType));
				// Evaluated when Volley builds the body, not when the record was first saved.
				params.put("is_rooted", RootChecker.isRooted() ? "Y" : "N");
				params.put("locale", AppUtils.getLocale(getAppContext()));
				params.put("err_date", errDate);
				params.put("auth_code", "");
				try {
					if (!TextUtils.isEmpty(itemObject.apType)) {
						params.put("ap_type", itemObject.apType == null ? "" : itemObject.apType);
						params.put("local_name", itemObject.localName == null ? "" : itemObject.localName);
						params.put("rssi", itemObject.rssi == null ? "" : itemObject.rssi);
						params.put("tx_power", String.valueOf(itemObject.txPower));
						if (!TextUtils.isEmpty(itemObject.apType) && (itemObject.apType.equalsIgnoreCase("B"))) {
							// Only an apType of "B" sends its stored battery life, with "-1" when
							// that is null. Every other type sends "-1".
							params.put("bc_battery_life", itemObject.batteryLife == null ? "-1" : itemObject.batteryLife);
						} else {
							params.put("bc_battery_life", "-1");
						}
						// BLE 미지원 단말이면서 비콘이 아닌 경우 3버전 비콘 정보를 보낸다.
						if (getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || itemObject.apType.equalsIgnoreCase("B")) {
							params.put("bc_maddr40", itemObject.macAddress40 == null ? "" : itemObject.macAddress40);
							params.put("bc_uuid40", itemObject.uuid40 == null ? "" : itemObject.uuid40);
							params.put("bc_major40", String.valueOf(itemObject.major40));
							params.put("bc_minor40", String.valueOf(itemObject.minor40));
						} else {
							params.put("bc_maddr30", itemObject.macAddress30 == null ? "" : itemObject.macAddress30);
							params.put("bc_uuid30", itemObject.uuid30 == null ? "" : itemObject.uuid30);
							params.put("bc_major30", String.valueOf(itemObject.major30));
							params.put("bc_minor30", String.valueOf(itemObject.minor30));
						}
						params.put("is_correct_mac", itemObject.correctMacYn);
					}
				} catch (Exception e) {
					AppLog.logDebug("[오류] 파라메터 오류 : " + e.getMessage());
				}
				return params;
			}
		};
		attendCheckRequest.setRetryPolicy(retryPolicy);
		requestQueue.add(attendCheckRequest);
	}

	/**
	 * Clears all stored user data and the last update date, then opens registration. Called for
	 * token, phone and MAC-duplicate errors from getInfo, and for token or phone errors from the
	 * other two requests.
	 */
	private void forceReRegistration() {
		AppLog.logInfo("토큰 무효 처리 실시");
		UserStore.getInstance(activity).clear();
		SettingsStore.getInstance(activity).setLastUpdateDate(null);
		Intent intent = new Intent(activity, RegistStudActivity.class);
		// The new task replaces the whole back stack, so Back cannot return to this screen.
		// UserStore was cleared, so hasStudentInfo is false on any later start.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		setProgressVisibility(View.GONE);
		finish();
	}

	/**
	 * True only when the stored name, token and student number are all non-empty. A single empty
	 * field counts as unregistered.
	 */
	private boolean hasStudentInfo() {
		UserStore userPrefs = UserStore.getInstance(getAppContext());
		String name = userPrefs.getStudentName();
		String token = userPrefs.getEncryptedToken();
		String studentNumber = userPrefs.getSNumber();
		return (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(studentNumber));
	}

	/**
	 * Opens lecture.sqlite and runs the helper's own onCreate against the open database. Any
	 * exception is ignored, and the helper is closed either way.
	 */
	private void clearLectureDbForReload() {
		LectureDbHelper db = new LectureDbHelper(getAppContext(), "lecture.sqlite", null,
				Integer.parseInt(getString(R.string.db_version)));
		try {
			SQLiteDatabase writableDatabase = db.getWritableDatabase();
			db.onCreate(writableDatabase);// DB생성 요청
			writableDatabase.close();
		} catch (Exception e) {
		} finally {
			db.close();
		}
	}

	/**
	 * Each Back press that arms exit creates a new ExitResetHandler on the main thread and posts a
	 * message that clears exitPending after 2000 ms.
	 */
	private void startExitTimer() {
		ExitResetHandler handler = new ExitResetHandler();
		handler.sendEmptyMessageDelayed(1818, 2000L);
	}

	// 뒤로가기 두 번 눌러 종료 대기 상태를 2초 후 해제
	class ExitResetHandler extends Handler {
		private ExitResetHandler() {}

		@Override
		public void handleMessage(Message msg) {
			// Handles only message 1818, the one startExitTimer posts. It clears exitPending
			// whether or not Back was pressed again in between.
			switch (msg.what) {
				case 1818:
					exitPending = false;
					break;
			}
		}
	}
}

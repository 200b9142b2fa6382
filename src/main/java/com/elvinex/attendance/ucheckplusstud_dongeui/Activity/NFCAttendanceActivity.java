/*
 * Turns a tag read into an attendance request: onCreate and onNewIntent both pass the intent to
 * handleNfcIntent, which checks the extras and the stored token, picks a lecture with
 * findLectureInProgress and calls requestAttendance. The reply is split on its "result" field into
 * showAttendResult, which also writes the new state to lecture.sqlite, goToRegistration for token
 * or phone errors, and showResult for every failure. The requesting flag covers the whole round
 * trip, so a tag read meanwhile is dropped. toTodayMillis and toMinutes return -1 or 0 on bad
 * input instead of throwing, so the lecture loop can skip bad rows.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.AttendanceItem;
import unnamed.LectureDbHelper;
import unnamed.RootChecker;
import unnamed.SelectableItem;
import unnamed.SettingsStore;
import unnamed.UniversityStore;
import unnamed.UserStore;

/**
 * NFC 태그 출석 화면. IntroActivity 가 NFC 태그로 실행되었을 때 "NFC_MAC"(태그 id), "NFC_TAG"(태그 내용),
 * "NFC_TYPE"(NDEF 종류) extra 로 연다 (CLEAR_TOP | SINGLE_TOP 이라 열려 있으면 onNewIntent 로 받는다).
 *
 * 홈 화면이 오늘 저장한 강의(lecture.sqlite) 중 지금 진행 중이고(시작 - 출석 허용 전 시간 <= 지금 <= 종료)
 * 강의실 기기 목록에 태그(내용 또는 id)가 있는 강의를 찾아 attendCheck.do 로 출석을 요청한다:
 * ap_type "N", local_name = 태그 내용, bc_maddr40 = 태그 id,
 * attend_request_type 은 아직 출석 상태가 없으면 1, 있으면 2. 결과를 보여 주고 읽어 준다.
 */
public class NFCAttendanceActivity extends BaseFragmentActivity {

	/** NFC 로 보내는 단말기 종류 */
	public static final String AP_TYPE_NFC = "N";

	/**
	 * Found only after the screen's content has been placed in the base container, since that is
	 * where these views live.
	 */
	private TextView titleText;
	private TextView lectureText;
	private TextView resultText;
	private ImageView resultIcon;
	private Button closeButton;

	/**
	 * Set when a request is queued and cleared in both Volley listeners; handleNfcIntent drops any
	 * tag while it is true.
	 */
	private boolean requesting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate inflates the base layout, so base_fragment_container exists for the
		// lookup below.
		super.onCreate(savedInstanceState);

		if (getActionBar() != null) {
			getActionBar().setTitle(getString(R.string.nfc_attendance_title));
		}
		setCallButtonVisibility(View.GONE);

		// 기반 레이아웃의 Fragment 자리에 이 화면의 내용을 넣는다.
		View content = getLayoutInflater().inflate(R.layout.nfc_attendance_activity, null);
		ViewGroup container = (ViewGroup) findViewById(R.id.base_fragment_container);
		container.removeAllViews();
		container.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		titleText = (TextView) findViewById(R.id.nfc_attendance_title_tv);
		lectureText = (TextView) findViewById(R.id.nfc_attendance_lecture_tv);
		resultText = (TextView) findViewById(R.id.nfc_attendance_result_tv);
		resultIcon = (ImageView) findViewById(R.id.nfc_attendance_result_iv);
		closeButton = (Button) findViewById(R.id.nfc_attendance_close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The launch tag is handled right away; later tags arrive through onNewIntent.
		handleNfcIntent(getIntent());
	}

	/**
	 * 화면이 열려 있는 동안 다른 태그가 찍혔다.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, later getIntent calls would still return the launch tag.
		setIntent(intent);
		handleNfcIntent(intent);
	}

	/**
	 * 태그 정보를 읽고 진행 중인 강의를 찾아 출석을 요청한다.
	 */
	private void handleNfcIntent(Intent intent) {
		if (requesting) {
			AppLog.logDebug("NFC 출석 요청 중, 새 태그는 무시");
			return;
		}
		String nfcMac = intent != null ? intent.getStringExtra("NFC_MAC") : null;
		String nfcTag = intent != null ? intent.getStringExtra("NFC_TAG") : null;
		String nfcType = intent != null ? intent.getStringExtra("NFC_TYPE") : null;
		AppLog.logDebug("NFC 출석, MAC : " + nfcMac + " TAG : " + nfcTag + " TYPE : " + nfcType);

		titleText.setText(getString(R.string.nfc_attendance_title));
		lectureText.setText("");
		resultIcon.setVisibility(View.GONE);

		// Either the tag id or the tag content is enough to go on; only when both are missing does
		// it stop.
		if (TextUtils.isEmpty(nfcMac) && TextUtils.isEmpty(nfcTag)) {
			showResult(false, getString(R.string.nfc_attendance_no_tag));
			return;
		}
		if (TextUtils.isEmpty(UserStore.getInstance(getAppContext()).getEncryptedToken())) {
			showResult(false, getString(R.string.certificate_warning));
			return;
		}

		AttendanceItem lecture = findLectureInProgress(nfcTag, nfcMac);
		if (lecture == null) {
			showResult(false, getString(R.string.nfc_attendance_no_lecture));
			return;
		}

		lectureText.setText(lecture.lectureName + "\n" + lecture.startTime + " ~ " + lecture.endTime
				+ (TextUtils.isEmpty(lecture.roomName) ? "" : "\n" + lecture.roomName));
		// No recorded status yet gives request type 1, any status gives 2; null tag values are
		// sent as "" so getParams never puts a null.
		int attendRequestType = TextUtils.isEmpty(lecture.attendStatus) ? 1 : 2;
		requestAttendance(lecture, attendRequestType, nfcMac == null ? "" : nfcMac, nfcTag == null ? "" : nfcTag);
	}

	/**
	 * 오늘 강의 중 지금 진행 중이고 강의실이 태그를 가진 강의를 찾는다. 휴강(강의 타입 3, 6)은 빼고, 여럿이면
	 * 가장 늦게 시작하는 강의. 저장된 강의가 오늘 것이 아니면(마지막으로 하루치를 받은 날이 오늘이 아니면) 없다.
	 *
	 * @return 진행 중인 강의, 없으면 null
	 */
	private AttendanceItem findLectureInProgress(String nfcTag, String nfcMac) {
		// Compares the yyyyMMdd prefix of the saved date with today's, so lectures saved on any
		// earlier day match nothing.
		if (!SettingsStore.getInstance(getAppContext()).getLastUpdateDate().startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date()))) {
			return null;
		}
		ArrayList<SelectableItem> lectures = null;
		LectureDbHelper dbHelper = null;
		try {
			// A non-numeric db_version resource throws here and is caught below, leaving lectures
			// null.
			dbHelper = new LectureDbHelper(getAppContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			lectures = dbHelper.getLectures(db, false);
			db.close();
		} catch (Exception e) {
			AppLog.logDebug("[오류] 오늘 강의 조회 실패 : " + e.getMessage());
		} finally {
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		if (lectures == null) {
			return null;
		}

		long now = System.currentTimeMillis();
		AttendanceItem found = null;
		// Starts at the minimum so the first matching lecture always wins the start > foundStart
		// test.
		long foundStart = Long.MIN_VALUE;
		for (SelectableItem selectable : lectures) {
			if (!(selectable instanceof AttendanceItem)) {
				continue;
			}
			AttendanceItem item = (AttendanceItem) selectable;
			// Types 3 and 6 are skipped even when their time and room match.
			if (item.lectureType == 3 || item.lectureType == 6) {
				continue;
			}
			long start = toTodayMillis(item.startTime);
			long end = toTodayMillis(item.endTime);
			if (start < 0 || end < 0) {
				continue;
			}
			// Example: start 10:00, end 11:15, attendBeforeMinutes "10" gives a window from 9:50
			// to 11:15, so a tag at 9:55 matches. Among overlapping matches the latest start wins;
			// with equal starts the one listed first stays.
			long beforeMillis = toMinutes(item.attendBeforeMinutes) * 60L * 1000L;
			if (start - beforeMillis <= now && now <= end && start > foundStart
					&& (item.devices.contains(nfcTag) || item.beacons.contains(nfcMac))) {
				found = item;
				foundStart = start;
			}
		}
		return found;
	}

	/**
	 * "HH:mm[:ss]" 를 오늘 그 시각(초 0)의 밀리초로, 읽을 수 없으면 -1.
	 */
	private long toTodayMillis(String time) {
		if (TextUtils.isEmpty(time)) {
			return -1;
		}
		String[] parts = time.split(":");
		// isDigitsOnly returns true for an empty string, hence the extra empty checks: ":30" gives
		// -1, "9:5" gives 9:05, and "10:30:45" gives 10:30:00 because seconds are dropped.
		if (parts.length < 2 || !TextUtils.isDigitsOnly(parts[0].trim()) || !TextUtils.isDigitsOnly(parts[1].trim())
				|| TextUtils.isEmpty(parts[0].trim()) || TextUtils.isEmpty(parts[1].trim())) {
			return -1;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
		calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private long toMinutes(String minutes) {
		// Digits that overflow a long pass isDigitsOnly but fail parseLong, and are treated as 0
		// like any other bad value.
		if (TextUtils.isEmpty(minutes) || !TextUtils.isDigitsOnly(minutes.trim()) || TextUtils.isEmpty(minutes.trim())) {
			return 0;
		}
		try {
			return Long.parseLong(minutes.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * attendCheck.do 로 출석을 요청한다 (AttendanceDialog 와 같은 매개변수, 기기 정보는 NFC 태그).
	 */
	private void requestAttendance(final AttendanceItem lecture, final int attendRequestType, final String nfcMac, final String nfcTag) {
		// Set before queueing so a tag arriving while the request is in flight is dropped.
		requesting = true;
		setProgressVisibility(View.VISIBLE);
		resultText.setText(getString(R.string.attendance_request_in_progress));
		StringRequest request = new StringRequest(Request.Method.POST, UniversityStore.getInstance(getAppContext()).getUniversityUrl() + "/sacApp2/attendCheck.do", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				requesting = false;
				setProgressVisibility(View.GONE);
				try {
					JSONObject object = new JSONObject(response);
					int validationResult = object.optInt("result");
					// 0 is an error that may need re-registration, 1 means attendance was
					// recorded, 2 is a failure with a message, and any other value shows the
					// network error text.
					switch (validationResult) {
						case 0: {
							String errCode = object.optString("value");
							if ("error.api.tokeninvalid".equalsIgnoreCase(errCode) || "error.api.incorrect_phone".equalsIgnoreCase(errCode)) { // 토큰 인증에러인경우 정보 초기화하고 로그인으로 보냄
								goToRegistration(errCode);
							} else {
								showResult(false, getString(R.string.error_failed_to_attendance) + "\n" + AppUtils.getErrorMessage(errCode, getAppContext()));
							}
						}
						break;
						case 1: {
							int attendType = object.optInt("attend_type");
							showAttendResult(lecture, attendRequestType, attendType, object.optString("value"), object.optString("attend_time"));
						}
						break;
						case 2: {
							showResult(false, getString(R.string.error_failed_to_attendance) + "\n" + AppUtils.getErrorMessage(object.optString("value"), getAppContext()));
						}
						break;
						default:
							showResult(false, getString(R.string.error_failed_to_attendance) + "\n" + getString(R.string.network_error));
							break;
					}
				} catch (Exception e) {
					AppLog.logDebug("[오류] NFC 출석 응답 해석 실패 : " + e.getMessage());
					showResult(false, getString(R.string.error_failed_to_attendance) + "\n" + getString(R.string.network_error));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.logDebug("NFC 출석 네트워크 에러 : " + error.getMessage());
				requesting = false;
				setProgressVisibility(View.GONE);
				showResult(false, getString(R.string.error_failed_to_attendance) + "\n" + getString(R.string.network_error));
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley calls this when it builds the POST body, so the token is read at send
				// time, not when the request is created.
				Map<String, String> params = new HashMap<>();
				params.put("lno", String.valueOf(lecture.lectureNo));
				params.put("token", UserStore.getInstance(getAppContext()).getEncryptedToken());
				params.put("hmac", AppUtils.getHmac());
				params.put("cno", String.valueOf(lecture.classNo));
				params.put("memo", "");
				params.put("room_cd", lecture.roomCode == null ? "" : lecture.roomCode);
				params.put("lecture_week", String.valueOf(lecture.lectureWeek));
				params.put("attend_request_type", String.valueOf(attendRequestType));
				params.put("lecture_type", String.valueOf(lecture.lectureType));
				params.put("is_rooted", RootChecker.isRooted() ? "Y" : "N");
				params.put("locale", AppUtils.getLocale(getAppContext()));
				params.put("err_date", "");
				params.put("auth_code", "");
				try {
					params.put("network_info", AppUtils.getNetworkInfo(getAppContext()));
				} catch (Exception e) {
					AppLog.logDebug("failed to found user network info");
				}
				// NFC 태그가 기기 정보를 대신한다: 태그 내용이 로컬 이름, 태그 id 가 MAC 주소.
				params.put("ap_type", AP_TYPE_NFC);
				params.put("local_name", nfcTag);
				params.put("rssi", "");
				// Beacon fields with no NFC meaning are sent as "" or "-1".
				params.put("tx_power", "-1");
				params.put("bc_battery_life", "-1");
				params.put("bc_maddr40", nfcMac);
				params.put("bc_uuid40", "");
				params.put("bc_major40", "-1");
				params.put("bc_minor40", "-1");
				params.put("is_correct_mac", "U");
				return params;
			}
		};
		request.setRetryPolicy(retryPolicy);
		requestQueue.add(request);
	}

	/**
	 * 출석이 기록되었다. 1/4/5 초록 체크, 2 빨간 체크, 그 밖에는 빨간 X. 로컬 강의 정보도 고친다.
	 */
	private void showAttendResult(AttendanceItem lecture, int attendRequestType, int attendType, String value, String attendTime) {
		String attendTypeName = AppUtils.getAttendTypeName(getAppContext(), attendType);
		String time = "-";
		// Needs at least 14 digits, split 4-2-2-2-2-2 into "yyyy-MM-dd HH:mm:ss"; anything shorter
		// or non-numeric shows "-".
		if (!TextUtils.isEmpty(attendTime) && TextUtils.isDigitsOnly(attendTime) && attendTime.length() >= 14) {
			time = attendTime.substring(0, 4) + "-" + attendTime.substring(4, 6) + "-" + attendTime.substring(6, 8) + " " +
					attendTime.substring(8, 10) + ":" + attendTime.substring(10, 12) + ":" + attendTime.substring(12, 14);
		}
		String message = TextUtils.isEmpty(value) ? "" : AppUtils.getErrorMessage(value, getAppContext());
		resultIcon.setVisibility(View.VISIBLE);
		if (attendType == 1 || attendType == 4 || attendType == 5) {
			resultIcon.setImageResource(R.drawable.check_green);
		} else if (attendType == 2) {
			resultIcon.setImageResource(R.drawable.check_red);
		} else {
			resultIcon.setImageResource(R.drawable.x_red);
		}
		String text = attendTypeName + "\n" + time + (TextUtils.isEmpty(message) ? "" : "\n" + message);
		resultText.setText(text);
		// The spoken line joins lecture, type and message; an empty message leaves only a trailing
		// space.
		speak(lecture.lectureName + " " + attendTypeName + " " + message);
		// Runs only on result 1, so failures never change the stored lecture state.
		updateLocalAttendance(lecture, attendRequestType, attendType);
	}

	/**
	 * 출석체크 탭이 새 상태를 보이도록 lecture.sqlite 의 강의 상태를 고친다.
	 */
	private void updateLocalAttendance(AttendanceItem lecture, int attendRequestType, int attendType) {
		LectureDbHelper dbHelper = null;
		try {
			dbHelper = new LectureDbHelper(getAppContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			dbHelper.updateAttendance(db, lecture.lectureNo, attendRequestType, attendType, lecture.lectureWeek, lecture.classNo);
			db.close();
		} catch (Exception e) {
			AppLog.logDebug("[오류] 강의 출석 상태 저장 실패 : " + e.getMessage());
		} finally {
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}

	/**
	 * 결과 없이 끝났다 (오류, 강의 없음 등): 빨간 X 와 문구를 보이고 읽어 준다.
	 */
	private void showResult(boolean success, String message) {
		// Also hides the progress bar, so every failure path clears it even when called before a
		// request.
		setProgressVisibility(View.GONE);
		resultIcon.setVisibility(View.VISIBLE);
		resultIcon.setImageResource(success ? R.drawable.check_green : R.drawable.x_red);
		resultText.setText(message);
		speak(message);
	}

	/**
	 * 토큰이 무효이거나 등록된 휴대폰이 아니면 사용자 정보를 지우고 학생 인증 화면을 새 작업으로 연다.
	 */
	private void goToRegistration(String errCode) {
		String message = AppUtils.getErrorMessage(errCode, getAppContext());
		showResult(false, message);
		// User data is cleared before the registration screen opens, so the next screen starts
		// without the old token.
		UserStore.getInstance(getAppContext()).clear();
		SettingsStore.getInstance(getAppContext()).setLastUpdateDate(null);
		Intent intent = new Intent(getAppContext(), RegistStudActivity.class);
		// NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to screens of the
		// cleared user.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}

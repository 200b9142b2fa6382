/*
 * Launcher screen that either hands an NFC tag launch to the NFC attendance screen or runs a
 * startup gate before choosing the next screen. The gate checks Bluetooth, then location services,
 * then runtime permissions, then the stored university and user data. onCreate builds the UI and
 * the Volley queue and records whether Bluetooth was already on, so the exit paths can put it
 * back. onResume reruns the gate each time the activity returns to the foreground until a
 * permission answer has been handled. With a stored user, refreshToken posts to the university
 * server and turns the reply into a Handler message code that decides the next screen.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import unnamed.BluetoothScanManager;
import unnamed.SettingsStore;
import unnamed.UniversityStore;
import unnamed.UserStore;
import unnamed.AppUtils;
import unnamed.RootChecker;
import unnamed.AppLog;
import androidx.core.content.ContextCompat;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class IntroActivity extends BaseFragmentActivity
{
	/////////////////////////	Activity Config	/////////////////////////
	private Context context;
	/**
	 * Visible at start; hidden when the permission explanation layout is shown instead.
	 */
	private RelativeLayout splashLayout;
	private LinearLayout permissionIntroLayout;
	private Button permissionIntroButton;

	/////////////////////////	Runtime Permission Config	/////////////////////////
	private final int permissionRequestCode = 1818;
	/**
	 * Set once the first matching permission result arrives; after that onResume returns at once
	 * and requestRuntimePermissions does nothing, so the next-screen step runs only from the
	 * permission callback.
	 */
	private boolean permissionRequested;
	/**
	 * Both requested by requestRuntimePermissions and checked by hasAllPermissions, so an entry
	 * added here becomes required by both.
	 */
	private String[] requiredPermissions =
	{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.READ_PHONE_STATE
	};

	/////////////////////////	Http Request Config	/////////////////////////
	protected RequestQueue requestQueue;
	/**
	 * Shared by every refreshToken request; built in onCreate, so refreshToken must not run before
	 * it.
	 */
	protected RetryPolicy retryPolicy;
	/**
	 * Used as the initial timeout with zero retries and backoff 1.0, so a request gets one attempt
	 * of up to 10 seconds before the error listener fires.
	 */
	protected final int timeoutMillis = 10000;


	/////////////////////////	레이아웃 및 환경 설정	/////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		boolean isNormalAction = true;


		/////////////////////////	NFC를 통해 실행되었는지 체크	/////////////////////////
		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
		{
			isNormalAction = false;

			String nfcMac = AppUtils.getNfcMac(getIntent());
			AppLog.logDebug("NFC에 의한 실행, MAC : " + nfcMac);

			//NFC 태그의 데이터를 읽어옴
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			String dataPayload = AppUtils.readTagData(intent, tag);
			AppLog.logDebug("TAG 데이터 : " + dataPayload);


			//새로운 액티비티로 NFC에 의해 읽어들인 값 전달. 해당 액티비티에서 작업 수행함
			Intent nfcIntent = new Intent(getAppContext(), NFCAttendanceActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an NFCAttendanceActivity already on the back stack
			// instead of stacking a second one.
			nfcIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			nfcIntent.putExtra("NFC_MAC", nfcMac);
			nfcIntent.putExtra("NFC_TAG", dataPayload);
			// Ndef.get returns null for a tag that is not NDEF, so the NFC_TYPE extra is then
			// null.
			Ndef ndef = Ndef.get(tag);	// NDEF 형식이 아닌 태그는 null
			nfcIntent.putExtra("NFC_TYPE", ndef == null ? null : ndef.getType());
			startActivity(nfcIntent);
			// Finishing inside onCreate and returning skips the layout, so the Bluetooth, location
			// and permission checks never run for an NFC launch.
			finish();
			return;
		}

		if(isNormalAction)
		{
			AppLog.logInfo("통상 실행.");
			setContentView(R.layout.intro);
		}


		/////////////////////////	안내 음성 출력	/////////////////////////
		speak(getResources().getString(R.string.tts_ucheck_start));


		// Dialogs, toasts and the handler use this field, so it must be set before onResume runs.
		context = this;

		setupActivity();


		/////////////////////////	Volley 요청 큐 설정	/////////////////////////
		requestQueue = Volley.newRequestQueue(context);
		retryPolicy = new DefaultRetryPolicy(timeoutMillis, 0, 1.0F);


		/////////////////////////	인트로 화면 UI 초기화	/////////////////////////
		splashLayout = (RelativeLayout) findViewById(R.id.splash_intro_rl);

		permissionIntroLayout = (LinearLayout) findViewById(R.id.runtime_permission_introduce_ll);
		permissionIntroButton = (Button) findViewById(R.id.runtime_permission_introduce_btn);
		// The button is the only trigger for the permission request; the layout holding it appears
		// only when checkLocationAndProceed finds permissions missing.
		permissionIntroButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				requestRuntimePermissions();
			}
		});


		//현재 블루투스 가동 상태를 체크하여 미리 세팅
		if(BluetoothScanManager.getInstance().isBluetoothEnabled())
		{
			SettingsStore.getInstance(this).setLastBluetoothState(true);
		}
		else
		{
			SettingsStore.getInstance(this).setLastBluetoothState(false);
		}
	}




	@Override
	public void onResume()
	{
		super.onResume();
		// The permission answer has already gone on to the next screen (onRequestPermissionsResult).
		if(permissionRequested) return;

		// isBluetoothReady may switch Bluetooth on; false means enabling failed, and the dialog's
		// only button finishes the activity.
		if(!isBluetoothReady())
		{
			AppLog.logDebug("[오류] 블루투스 체크 실패. 블루투스 체크 실패 안내 팝업 출력");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.dialog_tag));
			builder.setMessage(getString(R.string.bluetooth_init_failed));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					finish();
				}
			});

			// Showing a dialog on a finishing activity is skipped.
			if(!isFinishing())
			{
				builder.show();
			}
		}
		else
		{
			AppLog.logInfo("블루투스가 꺼져 있으면 켠다.");

			// Below Android 6.0 the location and permission checks are skipped and the flow
			// proceeds straight away.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)		//6.0 버전 이상인 기기에서만 GPS 위치 권한을 체크
			{
				AppLog.logInfo("6.0버전 이상이므로 GPS 위치권한도 체크");
				checkLocationAndProceed();
			}
			else	//6.0버전 미만이라면 GPS 상태 체크 없이 통과
			{
				proceedToNextScreen();
			}
		}
	}

	

	/////////////////////////	6.0+ 런타임 퍼미션 요청	/////////////////////////

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first result for this request code is acted on.
		if(requestCode == permissionRequestCode && !permissionRequested)	//유저 응답 수신
		{
			permissionRequested = true;	//재 체크에 의해 실행되는 것을 방지
			// Any one denied permission aborts with a toast, restores Bluetooth and finishes; an
			// empty results array passes the loop and proceeds.
			for(int i = 0; i < grantResults.length; i++)
			{
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED)	//권한 문제 존재
				{
					Toast.makeText(context, getString(R.string.reject_permission_error), Toast.LENGTH_LONG).show();
					if(!SettingsStore.getInstance(context).isLastBluetoothState())
					{
						BluetoothScanManager.getInstance().disableBluetooth();
					}
					finish();
					return;
				}
			}

			//거절된 권한이 없으면 다음 단계로 넘어감
			AppLog.logInfo("6.0+ 런타임 요청 권한 상태 허용됨 확인");
			proceedToNextScreen();
		}
	}

	private boolean hasAllPermissions()
	{
		// Below Android 6.0 permissions are granted at install, so this reports true.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}

		int hasAllCount = 0;
		for(int i = 0; i < requiredPermissions.length; i++)
		{
			if(ContextCompat.checkSelfPermission(this, requiredPermissions[i]) == PackageManager.PERMISSION_GRANTED)
			{
				hasAllCount++;
			}
		}
		// Counts granted entries against the list length; for example two of three granted gives 2
		// != 3, so false.
		return hasAllCount == requiredPermissions.length;
	}



	/////////////////////////	다음 화면으로 진행 & 앱 첫실행 처리	/////////////////////////

	private void proceedToNextScreen()
	{
		AppLog.logInfo("처리 완료. 홈 화면으로 이동.");
		// Clears the stored Bluetooth MAC on every pass through this step.
		SettingsStore.getInstance(this).setBluetoothMacAddress(null);	// 블투 MAC 주소 초기화


		////////////////////////		대학 정보 처리		////////////////////////

		UniversityStore universityStore = UniversityStore.getInstance(this);

		String[] universityInfo =
		{
				universityStore.getUniversityCode(),
				universityStore.getUniversityName(),
				universityStore.getUniversityUrl()
		};

		//저장된 대학 정보가 모두 있는 경우
		if(!(TextUtils.isEmpty(universityInfo[0]) || TextUtils.isEmpty(universityInfo[1]) || TextUtils.isEmpty(universityInfo[2])))
		{

			if(hasSavedUserInfo())		//기존 유저정보가 존재한다면 토큰 갱신 처리
			{
				AppLog.logInfo("사용자 정보 존재 확인됨. 토큰 갱신 시도.");
				// The outcome comes back asynchronously through the handler's message codes.
				refreshToken(this);
			}
			else	//유저정보가 저장되지 않은 경우 유저정보 다시 입력하는 화면으로 리다이렉션
			{
				AppLog.logInfo("사용자 정보 없음, 학생등록 화면으로 이동.");
				startActivity(new Intent(this, RegistStudActivity.class));
				finish();
			}
		}


		//대학 정보가 없는 경우 기본 대학 정보를 저장
		else
		{
			// Reset first so no older university fields survive, then defaults are written; this
			// branch opens AttendanceCheckActivity directly, without a token refresh or
			// fingerprint check.
			universityStore.reset();
			universityStore.setUniversityCode("EXAMPLE_UNIV");
			universityStore.setUniversityName("예시대학교");
			universityStore.setUniversityEName("Example University ");
			universityStore.setUniversityUrl("https://attendance.example/sac");
			universityStore.setFingerprintUse("Y");

			universityStore.setIsSeminarGuideUse("N");
			universityStore.setSeminarGuideUrl("-");
			universityStore.setHomeUrl("https://attendance.example");
			universityStore.setIsHomepageUse("Y");
			universityStore.setKakaoPluginUrl("http://pf.kakao.com/_example");
			universityStore.setIsKakaoPlusUse("Y");

			Intent intent = new Intent(getAppContext(), AttendanceCheckActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}




	private void requestRuntimePermissions()	//OS 6.0 이상에서 지원하는 런타임 퍼미션을 사용자에게 요청
	{
		// The permissionRequested guard keeps a tap after the answer from opening the system
		// dialog again.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionRequested)
		{
			requestPermissions(requiredPermissions, permissionRequestCode);
		}
	}



	private void checkLocationAndProceed()
	{
		AppLog.logInfo("문제 단말 여부 : " + AppUtils.isProblemDevice());
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);

		/////	문제 단말이 아니고 8.0 미만이거나, GPS 또는 네트워크 위치 제공자가 켜져있는지 확인.
		if((!AppUtils.isProblemDevice() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			// On versions below 6.0 this branch does nothing, so no next screen is opened from
			// here.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if(hasAllPermissions())
				{
					proceedToNextScreen();
				}
				else
				{
					// The flow stops here until the button triggers the permission request;
					// onRequestPermissionsResult continues it.
					splashLayout.setVisibility(View.GONE);
					permissionIntroLayout.setVisibility(View.VISIBLE);

					//기타 작업은 버튼을 통해 촉발되는 런타임 퍼미션 요청에 대한 응답 체크 부분에서 수행
				}
			}
		}
		//위치 기능 미가용 상태임이 확인되면 설정 팝업을 열어 켜도록 요청.
		else
		{
			showGpsDisabledDialog();
		}
	}

	private void showGpsDisabledDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.dialog_tag));
		alert.setMessage(getString(R.string.turnoff_gps_feature));
		alert.setCancelable(false);

		// Retry reruns the location check; if location is still off a new dialog appears.
		alert.setPositiveButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				checkLocationAndProceed();	//알림창에서 재시도를 한 경우 위치 상태부터 다시 체크
			}
		});
		// After returning from system location settings, onResume reruns the whole check chain.
		alert.setNeutralButton(getString(R.string.pref_btn), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent gpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(gpsSettingsIntent);
			}
		});
		alert.setNegativeButton(getString(R.string.close_btn), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Turns Bluetooth back off only if it was off when this screen was created, then
				// exits.
				if(!SettingsStore.getInstance(context).isLastBluetoothState()) BluetoothScanManager.getInstance().disableBluetooth();
				finish();
			}
		});

		if(!isFinishing())
		{
			alert.show();
		}
	}


	private boolean isBluetoothReady()
	{
		if(!BluetoothScanManager.getInstance().isBluetoothEnabled())		//블루투스 미가용 상태인지 체크
		{
			AppLog.logInfo("블루투스 상태가 꺼져있어서 켬.");
			// The result of the enable call decides whether the gate continues.
			return BluetoothScanManager.getInstance().enableBluetooth();	//블루투스 미가용 상태이면 켜도록 처리
		}
		else
		{
			return true;		//블루투스 켜져있으면 체크 통과
		}
	}

	private boolean hasSavedUserInfo()		//저장된 유저 정보의 유무 체크
	{
		String name = UserStore.getInstance(this).getStudentName();
		String token = UserStore.getInstance(this).getEncryptedToken();
		String number = UserStore.getInstance(this).getSNumber();

		// All three stored values must be non-empty; a name and number without a token counts as
		// no user.
		return !(TextUtils.isEmpty(name) || TextUtils.isEmpty(token) || TextUtils.isEmpty(number));
	}

	private void checkAttendanceAuth()		//지문 인증 필요 여부 확인
	{
		AppLog.logInfo("지문 인증 여부 확인");
		final String useFingerprint = UniversityStore.getInstance(getAppContext()).getFingerprintUse();

		// Any value other than "Y", ignoring case, including empty, skips fingerprint
		// authentication.
		if(TextUtils.isEmpty(useFingerprint) || !useFingerprint.equalsIgnoreCase("Y"))
		{
			AppLog.logDebug("지문 인증 불필요");
			startActivity(new Intent(this, AttendanceCheckActivity.class));
			finish();
		}
		else
		{
			AppLog.logDebug("지문 인증 필요.");
			// Code 3 makes the handler open the fingerprint screen.
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * Message codes: 0 and 2 carry the server's error string, 1 follows a successful refresh, 3
	 * opens fingerprint check, 4 follows a network error, any other finishes; it binds to the
	 * thread creating the activity, the main thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch(msg.what)
			{
				//result 값이 1(토큰 갱신 성공)인 경우 지문 인증 필요 여부 확인
				case 1:
					checkAttendanceAuth();
					break;
				//result 값이 0인 경우 오류 메시지 출력, 토큰 무효 시 유저 정보 초기화 및 학생등록 화면으로 전환
				case 0:
					String result_error = (String) msg.obj;
					if(!TextUtils.isEmpty(result_error))
					{
						// Shows the text AppUtils.getErrorMessage maps from the server's error
						// code.
						Toast.makeText(context, AppUtils.getErrorMessage(result_error, context), Toast.LENGTH_SHORT).show();
						// A rejected token clears the stored user and last update date, then
						// starts registration in a fresh task, which clears this task.
						if(result_error.equalsIgnoreCase("error.api.tokeninvalid"))
						{
							AppLog.logInfo("토큰 무효, 재로그인 필요");
							UserStore.getInstance(context).clear();
							SettingsStore.getInstance(context).setLastUpdateDate(null);
							Intent restartIntent = new Intent(context, RegistStudActivity.class);
							restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(restartIntent);
						}
					}
					break;
				//result 값이 2인 경우 메시지 출력 후 종료
				case 2:
					String result_fail = (String) msg.obj;
					if(!TextUtils.isEmpty(result_fail))
					{
						// Code 2 shows the message, if any, and always finishes.
						Toast.makeText(context, AppUtils.getErrorMessage(result_fail, context), Toast.LENGTH_SHORT).show();
					}
					finish();
					break;
				//지문 인증이 필요한 경우 지문 인증 화면으로 전환
				case 3:
						Intent intent = new Intent(IntroActivity.this, FingerPrintCheckActivity.class);
						// NEXT_ACTIVITY_ID tells the fingerprint screen where to go after a
						// successful check.
						intent.putExtra("NEXT_ACTIVITY_ID", "HOME");
						startActivity(intent);
						finish();
					break;
				//토큰 갱신 요청이 실패한 경우 재시도 팝업 창 출력
				case 4:
					// Code 4 offers three choices: continue with stored data, retry the request,
					// or close.
					speak(getString(R.string.error_cont_ignore));
					AlertDialog.Builder alert = new AlertDialog.Builder(getAppContext());
					alert.setCancelable(false);
					alert.setTitle(getString(R.string.dialog_tag));
					alert.setMessage(getString(R.string.error_cont_ignore));
					//무시하고 진행
					alert.setPositiveButton(getString(R.string.ignore), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							speak(getString(R.string.ignore));
							//기존 유저 정보를 그대로 사용하여 다음 흐름 진행
							checkAttendanceAuth();
						}
					});
					//재시도
					alert.setNeutralButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Sends a new request; its outcome returns through this same handler.
							refreshToken(getAppContext());
						}
					});
					//앱 종료
					alert.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							speak(getString(R.string.close));
							finish();
						}
					});
					if(!isFinishing())
					{
						alert.show();
					}
					else
					{
						finish();
					}
					break;
				default:
					finish();
					break;
			}
		}
	};

	private synchronized void refreshToken(final Context context)
	{
		String url = UniversityStore.getInstance(context).getUniversityUrl()+"/sacApp2/refreshToken.do";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				try
				{
					// An empty body sends no handler message, so the screen stays as it is.
					if(!TextUtils.isEmpty(response))
					{
						JSONObject responseJson = new JSONObject(response);
						// optInt returns 0 when "result" is missing or not a number, so such a
						// reply takes the failure path of code 0.
						int result = responseJson.optInt("result");
						// Read only in the success case; for codes 0 and 2, "value" is read as a
						// string error code instead.
						JSONObject valueJson = responseJson.optJSONObject("value");

						switch(result)
						{
							//결과값 0(실패)
							case 0:
								handler.sendMessage(Message.obtain(handler, result, responseJson.optString("value")));
								break;
							//결과값 1(성공)
							case 1:
								//유저정보 갱신시 이전 정보 삭제
								UserStore.getInstance(getAppContext()).setLastLectureYear("");
								UserStore.getInstance(getAppContext()).setLastLectureTerm("");
								String token = valueJson.optString("token");
								String role = valueJson.optString("role");
								String user_id = valueJson.optString("user_id");
								String user_nm = valueJson.optString("user_nm");
								String user_no = valueJson.optString("user_no");
								String carrier_check = valueJson.optString("carrier_check");
								UserStore userStore = UserStore.getInstance(IntroActivity.this.context);
								userStore.setToken(token);
								userStore.setRole(role);
								userStore.setUserId(user_id);
								userStore.setSNumber(user_no);
								userStore.setStudentName(user_nm);
								userStore.setIsCarrierCheck(carrier_check);
								// Success reaches the handler as code 1 after a one-second delay,
								// which leads to the fingerprint decision.
								handler.sendEmptyMessageDelayed(result, 1000);
								break;
							//결과값 2(실패)
							case 2:
								handler.sendMessage(Message.obtain(handler, result, responseJson.optString("value")));
								break;
							// 그 외 결과값
							default:
								AppLog.logDebug("[오류] 알수없는 결과코드 : "+responseJson.optString("value"));
								// The unknown code itself becomes the message code, so it reaches
								// the handler's default case and finishes.
								handler.sendMessage(Message.obtain(handler, result, "error"));
								break;
						}
					}
				}
				catch(Exception e)
				{
					// 응답 파싱 실패 시 별도 처리 없음
				}
			}
		}
		, new Response.ErrorListener()
		{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// Network errors and timeouts become code 4 after one second, which shows the
					// retry dialog.
					handler.sendEmptyMessageDelayed(4, 1000);
				}
		}
		)
		{
			@Override
			public Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", UserStore.getInstance(context).getEncryptedToken());
				params.put("hmac", AppUtils.getHmac());
				params.put("is_rooted", RootChecker.isRooted() ? "Y" : "N");

				String gcmToken = UserStore.getInstance(context).getGcmId();
				// An empty string is sent when no push ID is stored.
				params.put("gcm_id", TextUtils.isEmpty(gcmToken) ? "" : gcmToken);
				params.put("locale", AppUtils.getLocale(getAppContext()));
				return params;
			}
		};
		// One attempt with the 10-second timeout; retries happen only through the code 4 dialog.
		request.setRetryPolicy(retryPolicy);
		requestQueue.add(request);
	}


}

/*
 * Runs one timed Bluetooth scan each time the repeating scan broadcast arrives, then reports the
 * device names it found. onReceive checks the action and the stored credentials. beginScan then
 * builds a fresh result map and a ScanSession for the current scan mode, and the handler's
 * MSG_BEGIN starts a ScanTask that registers or starts the scan matching that mode. dispatchScan
 * posts MSG_END, so after timeoutMillis finishScan stops that same scan, clears the scanning flag
 * and passes the collected names to uploadDevices as one semicolon-joined string. The scanning
 * flag, foundDevices and scanSession are shared by these steps and by the session's callbacks.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.Service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.BeaconDevice;
import unnamed.BluetoothScanManager;
import androidx.core.util.Pair;
import unnamed.UniversityStore;
import unnamed.UserStore;

public class ScanBeaconReceiver extends BroadcastReceiver {
	private Context context;
	private BluetoothScanManager.ScanMode scanType;
	/**
	 * Set in ScanTask before a scan starts and cleared in finishScan; every session callback drops
	 * results while it is false, so reports that arrive after the timeout are ignored.
	 */
	private boolean scanning;
	private ScanSession scanSession;
	/**
	 * Keyed by formatted device name, so a device seen again, or two devices with the same
	 * formatted name, replaces the earlier entry. The Integer is the RSSI, or -1 for classic
	 * discovery. Each beginScan recreates it as a synchronized map because scan callbacks write it
	 * while finishScan reads it.
	 */
	private Map<String, Pair<BluetoothDevice, Integer>> foundDevices;
	/**
	 * Used both as the delay before MSG_END ends the scan and as the delay for MSG_TASK.
	 */
	private final long timeoutMillis = 10000; // 10초

	private final int MSG_BEGIN = 0;
	private final int MSG_END = 3;
	private final int MSG_TASK = 2;
	private ArrayList<BeaconDevice> beacons = new ArrayList<>();

	/**
	 * Created with no Looper argument, so messages run on the thread that constructed the
	 * receiver, even when ScanTask posts MSG_END from its background thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_BEGIN: {
				launchScanTask();
				break;
			}
			case MSG_END: {
				finishScan();
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 알람매니저가 이 리시버를 호출하면, 검색이 가능한 상태일 때 비컨 스캔을 시작한다.
	 * 
	 * @param context
	 *            리시버가 실행되는 컨텍스트
	 * @param intent
	 *            알람매니저가 보낸 인텐트
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		// Only the action set by the scan alarm starts a scan; any other action is ignored.
		if (intent.getAction().equals("ScanBeaconReceiver.scan")) {
			if (hasCredentials()) {
				Toast.makeText(context, "비컨을 검색합니다.", Toast.LENGTH_SHORT).show();
				beginScan();
			} else {
				AppLog.logDebug("비컨 검색이 불가능한 상태입니다.");
			}
		}
	}

	private void launchScanTask() {
		// Removing any pending MSG_TASK first keeps at most one of them queued when scans overlap.
		handler.removeMessages(MSG_TASK);
		beacons.clear();
		handler.sendEmptyMessageDelayed(MSG_TASK, timeoutMillis);

		// foundDevices must already exist here; beginScan creates it before posting MSG_BEGIN.
		foundDevices.clear();
		ScanTask task = new ScanTask(scanSession);
		// doInBackground does not read these arguments.
		task.execute(0, 0, 0);
	}

	private boolean hasCredentials() {
		UserStore user = UserStore.getInstance(context);
		UniversityStore uni = UniversityStore.getInstance(context);
		// Both the encrypted token and the university code must be non-empty; either one being
		// null or empty blocks the scan.
		return !TextUtils.isEmpty(user.getEncryptedToken()) && !TextUtils.isEmpty(uni.getUniversityCode());
	}

	private void beginScan() {
		AppLog.logDebug("비컨 검색 개시 from BroadcastReceiver");

		// The scan manager is initialized lazily, on the first scan in this process that finds it
		// uninitialized.
		if (!BluetoothScanManager.getInstance().isInitialized()) {
			BluetoothScanManager.getInstance().initialize();
		}

		// 스캔 세션 생성
		foundDevices = Collections.synchronizedMap(new HashMap<>());
		// The mode decides which of the three callback kinds the session creates and which start
		// and stop path is used.
		scanType = BluetoothScanManager.getInstance().getScanMode(context);
		scanSession = new ScanSession(scanType, foundDevices);
		// Posting instead of calling launchScanTask directly moves the start onto the handler's
		// thread.
		handler.sendEmptyMessage(MSG_BEGIN);
	}

	@SuppressLint("NewApi")
	private void finishScan() {
		// Cleared first so callbacks that still arrive while the scan is stopping add nothing to
		// foundDevices.
		scanning = false;

		switch (scanSession.getScanType()) {
		case NORMAL: {
			cancelClassicDiscovery();
			// ScanTask registered the classic receiver on the application context, so it must be
			// unregistered from that same context; unregisterReceiver throws if the receiver is
			// not registered, and the catch only logs this.
			try {
				context.getApplicationContext().unregisterReceiver(scanSession.classicReceiver);
				AppLog.logInfo("클래식 블루투스 스캔 브로드캐스트 등록해제");
			} catch (Exception e) {
				AppLog.logInfo("[오류] 클래식 블루투스 스캔 브로드캐스트가 이미 등록해제되어있다.");
			}
			break;
		}
		case BLE: {
			stopLeScan(scanSession.getBleCallback());
			break;
		}
		case NEW_BLE: {
			stopNewBleScan(scanSession.getNewBleCallback());
			break;
		}
		}

		// Runs for every scan mode, including when no scan actually started, in which case an
		// empty string is sent.
		sendDeviceList();
	}

	private void sendDeviceList() {
		StringBuilder joinedNames = new StringBuilder("");
		ArrayList<String> foundDeviceNames = new ArrayList<>();

		for (String name : foundDevices.keySet()) {
			foundDeviceNames.add(name);
		}

		// 세미콜론으로 구분.
		for (int i = 0; i < foundDeviceNames.size(); i++) {
			joinedNames.append(foundDeviceNames.get(i));
			if (i < foundDeviceNames.size() - 1) {
				joinedNames.append(";");
			}
		}

		uploadDevices(joinedNames.toString());
	}

	/**
	 * 서버로 전송할 대학 코드, 비컨 목록, 토큰 유무(토큰 자체는 가림)를 로그와 토스트로 보여준다.
	 * 
	 * @param list
	 *            세미콜론으로 구분한 비컨목록
	 */
	private void uploadDevices(String list) {
		UserStore user = UserStore.getInstance(context);
		UniversityStore uni = UniversityStore.getInstance(context);

		// Only "****" or an empty string is logged or shown, never the token itself.
		AppLog.logDebug("서버로 전송할 Token : " + (TextUtils.isEmpty(user.getEncryptedToken()) ? "" : "****"));
		AppLog.logDebug("서버로 전송할 대학 코드 : " + uni.getUniversityCode());
		AppLog.logDebug("서버로 전송할 비컨들 : " + list);

		String msg = "서버로 전송되는 대학 코드 : " + uni.getUniversityCode();
		msg += "\n\n서버로 전송되는 비컨들 : " + list;
		msg += "\n\n서버로 전송되는 토큰 : " + (TextUtils.isEmpty(user.getEncryptedToken()) ? "" : "****");
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	private void cancelClassicDiscovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Cancelling is skipped when the adapter is turned off.
		if (adapter.isEnabled()) {
			adapter.cancelDiscovery();
		}
	}

	@TargetApi(18)
	private void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter.isEnabled()) {
			AppLog.logDebug("BLE 장치 검색 취소");
			adapter.stopLeScan(callback);
		}
	}

	@TargetApi(21)
	@SuppressLint("NewApi")
	private void stopNewBleScan(ScanCallback callback) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter.isEnabled()) {
			// getBluetoothLeScanner returns null when Bluetooth is off, so the stop is skipped
			// then.
			BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
			if (scanner != null) {
				AppLog.logDebug("NEW BLE 장치 검색 취소");
				scanner.stopScan(callback);
			}
		}
	}

	/**
	 * 5.0 이상의 BLE 스캐너로 장치 검색을 시작한다. 검색 결과는 콜백으로 전달되며, 반환되는 리스트는 비어 있다.
	 * 
	 * @return 빈 BluetoothDevice 리스트
	 */
	@SuppressLint("NewApi")
	@TargetApi(21)
	private ArrayList<BluetoothDevice> startNewBleScan(ScanCallback cb) {
		return startScan(null, cb);
	}

	/**
	 * 4.3 이상의 BLE 방식으로 장치 검색을 시작한다. 검색 결과는 콜백으로 전달되며, 반환되는 리스트는 비어 있다.
	 * 
	 * @return 빈 BluetoothDevice 리스트
	 */
	private ArrayList<BluetoothDevice> startBleScan(BluetoothAdapter.LeScanCallback cb) {
		return startScan(cb, null);
	}

	/**
	 * 클래식 블루투스 장치 검색을 시작한다. 검색 결과는 브로드캐스트로 전달되며, 반환되는 리스트는 비어 있다.
	 * 
	 * @return 빈 BluetoothDevice 리스트
	 */
	public ArrayList<BluetoothDevice> startAllScan() {
		return startScan(null, null);
	}

	/**
	 * 주어진 콜백에 맞는 형태의 스캔을 시작한다.
	 * 
	 * @return 빈 BluetoothDevice 리스트
	 */
	@SuppressLint("NewApi")
	private ArrayList<BluetoothDevice> startScan(BluetoothAdapter.LeScanCallback leCb, ScanCallback newBleCb) {
		AppLog.logInfo("블루투스 기기 검색 개시");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ArrayList<BluetoothDevice> list = new ArrayList<>();
		dispatchScan(adapter, leCb, newBleCb);
		return list;
	}

	/**
	 * Every call posts MSG_END before starting anything, so finishScan runs timeoutMillis later
	 * even if no scan starts, for example when the BLE scanner is null.
	 */
	@SuppressLint("NewApi")
	private void dispatchScan(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback leCb, ScanCallback newBleCb) {
		// 타임아웃 예약
		handler.sendEmptyMessageDelayed(MSG_END, timeoutMillis);
		// If both callbacks are null, classic discovery runs and its results arrive as broadcasts;
		// a ScanCallback takes precedence over a LeScanCallback when both are given.
		if (leCb == null && newBleCb == null) {
			AppLog.logInfo("startScan for ALL");
			adapter.startDiscovery();
		} else if (newBleCb != null) {
			BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
			if (scanner != null) {
				AppLog.logInfo("startScan for 5.0+");
				// An empty filter list reports every advertising device, not only beacons.
				ArrayList<ScanFilter> filters = new ArrayList<>();
				ScanSettings.Builder settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
				settings.setReportDelay(0); // 스캔직후 결과를 콜백으로 보고한다.
				// These match settings need API 23, so older devices keep the defaults plus low
				// latency and zero report delay.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
					settings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
					settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
				}
				scanner.startScan(filters, settings.build(), newBleCb);
			} else {
				AppLog.logInfo("ie scanner is null");
			}
		} else if (leCb != null) {
			AppLog.logInfo("startLeScan for 4.3+");
			adapter.startLeScan(leCb);
		} else {
			AppLog.logInfo("unknown");
		}
	}

	/**
	 * 블루투스에 대한 스캔을 수행하는 AsyncTask
	 */
	public class ScanTask extends AsyncTask<Integer, Integer, Integer> {
		private ScanSession session;

		public ScanTask(ScanSession session) {
			this.session = session;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Set before the scan starts so the first results pass the callbacks' scanning check.
			scanning = true;
			switch (session.getScanType()) {
			case NORMAL: {
				AppLog.logInfo("노멀타입 블루투스 디바이스 검색 개시");
				// This check reads the outer scanSession field, while the other branches use the
				// session passed in; both are the same object when launchScanTask starts the task.
				if (scanSession != null) {
					// 브로드캐스트 등록
					AppLog.logInfo("클래식 블루투스 스캔 브로드캐스트 등록");
					IntentFilter btIntentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
					// All four actions reach classicReceiver and are logged while scanning, but
					// only ACTION_FOUND stores a device.
					btIntentFilter.addAction(BluetoothDevice.ACTION_UUID);
					btIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
					btIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					context.getApplicationContext().registerReceiver(scanSession.classicReceiver, btIntentFilter);
					startAllScan();
				}
				break;
			}
			case BLE: {
				AppLog.logInfo("BLE 타입 블루투스 디바이스 검색 개시");
				startBleScan(session.getBleCallback());
				break;
			}
			case NEW_BLE: {
				AppLog.logInfo("NEW_BLE 타입 블루투스 디바이스 검색 개시");
				startNewBleScan(session.getNewBleCallback());
				break;
			}
			}

			// The caller does not use this result.
			return 0;
		}
	}

	/**
	 * Holds only the one callback that matches its scan mode; the getters for the other two return
	 * null, so ScanTask and finishScan must choose the getter by that same mode.
	 */
	public class ScanSession {
		private BroadcastReceiver classicReceiver;
		private BluetoothAdapter.LeScanCallback bleCallback;
		private ScanCallback newBleCallback;
		private BluetoothScanManager.ScanMode scanType;

		@SuppressLint("NewApi")
		public ScanSession(BluetoothScanManager.ScanMode type, final Map<String, Pair<BluetoothDevice, Integer>> map) {
			scanType = type;

			switch (scanType) {
			case NORMAL: {
				AppLog.logInfo("normal, broadcast receiver 생성");
				classicReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (scanning) {
							AppLog.logInfo("normal bluetooth onReceive : " + intent.toString());
							// When discovery finds a device
							if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
								// Get the Bluetoothdevice object from the Intent
								BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
								if (device != null) {
									// Devices without a name are not stored, because the formatted
									// name is the map key.
									String name = "";
									if (!TextUtils.isEmpty(device.getName())) {
										name = device.getName();
									}
									String mac = device.getAddress();
									if (!TextUtils.isEmpty(name)) {
										name = AppUtils.formatDeviceName(name);
										AppLog.logInfo("블루투스 장비 발견(NORMAL), name : " + name + " mac : " + mac);
										// Classic discovery gives no RSSI here, so -1 is stored in
										// its place.
										map.put(name, new Pair<>(device, -1));
									}
								}
							}
						}
					}
				};
				break;
			}
			case BLE: {
				AppLog.logInfo("bluetooth ble");
				// 디바이스 검색 콜백
				bleCallback = new BluetoothAdapter.LeScanCallback() {
					@Override
					public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
						if (device != null && scanning) {
							String name = device.getName();
							if (!TextUtils.isEmpty(name)) {
								name = AppUtils.formatDeviceName(name);
								AppLog.logInfo("블루투스 장비 발견(BLE) name : " + name);
								map.put(name, new Pair<>(device, rssi));
							}
						}
					}
				};
				break;
			}
			case NEW_BLE: {
				AppLog.logInfo("bluetooth ble_new");
				// 디바이스 검색 콜백

				newBleCallback = new ScanCallback() {
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						super.onScanResult(callbackType, result);
						if (result == null)
							return;
						BluetoothDevice device = result.getDevice();
						if (device != null && scanning) {
							String name = device.getName();
							int rssi = result.getRssi();
							if (!TextUtils.isEmpty(name)) {
								name = AppUtils.formatDeviceName(name);
								AppLog.logInfo("블루투스 장비 발견(NEW_BLE) name : " + name);
								map.put(name, new Pair<>(device, rssi));
							}
						}
					}
				};
				break;
			}
			// An unknown mode leaves all three callbacks null.
			default: {
				AppLog.logDebug("[오류] 알 수 없는 스캔 타입 검출.");
				break;
			}
			}
		}

		public BluetoothScanManager.ScanMode getScanType() {
			return scanType;
		}

		public BluetoothAdapter.LeScanCallback getBleCallback() {
			return bleCallback;
		}

		public ScanCallback getNewBleCallback() {
			return newBleCallback;
		}
	}
}

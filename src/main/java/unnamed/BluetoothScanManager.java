/*
 * Runs one Bluetooth search at a time and turns the first allowed device it hears into a result.
 * Each scan method takes scanGate, resets the shared state with beginSearch, starts the matching
 * adapter scan, and then waits in awaitResult on lock. The ScanSession callbacks run on other
 * threads and wake that wait through onDeviceFound or onSearchFailed, and stopScan can wake it
 * early. A return from awaitResult does not stop the adapter scan; that takes stopScan or one of
 * the stop methods.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * 블루투스 기기 검색을 맡는 싱글톤.
 *
 * scanClassic / scanBle / scanNewBle 는 검색을 시작한 뒤, 허용 목록에 있는 기기가 발견되거나
 * 시간이 다 될 때까지 호출한 스레드를 막고 기다린다 (AsyncTask 의 doInBackground 에서 부른다).
 * 발견된 기기는 ScanSession 의 콜백(클래식 브로드캐스트, BLE 콜백, 5.0+ ScanCallback)이 이 매니저로
 * 넘겨 준다. 결과는 android.util.Pair (first = 결과 코드, second = 찾은 기기)로 돌려준다.
 * <ul>
 *     <li>0 : 허용된 기기를 찾았다 (second = BeaconDevice)</li>
 *     <li>1 : 블루투스가 꺼져 있거나 없다</li>
 *     <li>2 : 검색을 시작하지 못했거나 검색이 실패했다</li>
 *     <li>3 : 시간 안에 허용된 기기를 찾지 못했다 (찾은 기기 이름은 getFoundDeviceNames)</li>
 * </ul>
 * 기기는 다듬은 로컬 이름(AppUtils.formatDeviceName)이 허용 기기 목록에 있거나, MAC 주소가 허용 비컨
 * 목록에 있으면 허용된 것으로 본다 (대소문자 구분 없음).
 */
public class BluetoothScanManager {

    /** 검색 결과 코드 */
    private static final int RESULT_FOUND = 0;
    private static final int RESULT_BLUETOOTH_OFF = 1;
    private static final int RESULT_SEARCH_FAILED = 2;
    private static final int RESULT_TIMEOUT = 3;

    /** 5.0+ 스캔에서 비컨 배터리 값을 싣는 service data UUID */
    private static final ParcelUuid BATTERY_SERVICE_UUID = ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    /**
     * 출석 검색의 기본 제한 시간 (10초). 백그라운드 검색(ScanBeaconReceiver)과 같은 값이고, 출석 요청의
     * Volley 제한 시간과도 같다.
     */
    private static final long DEFAULT_SCAN_TIMEOUT_MILLIS = 10000;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static BluetoothScanManager instance;

    private boolean initialized;

    /** 한 번에 하나의 막는 검색만 돌도록 하는 잠금 */
    private final Object scanGate = new Object();
    /** 검색 상태(아래 필드들)를 지키고, 기다리는 스레드를 깨우는 잠금 */
    private final Object lock = new Object();

    /**
     * All four are written only while holding lock. scanning is true from beginSearch until
     * awaitResult or endSearch clears it, and onDeviceFound drops every report outside that
     * window.
     */
    private boolean scanning;
    private boolean searchFailed;
    private boolean stopRequested;
    private BeaconDevice foundDevice;
    /**
     * Replaced by trimmed copies at each beginSearch, so changes the caller makes to its own lists
     * during a search are not seen.
     */
    private List<String> allowedDevices = new ArrayList<String>();
    private List<String> allowedBeacons = new ArrayList<String>();
    /**
     * Final and cleared in place, so the list object never changes; callers only ever receive
     * copies.
     */
    private final ArrayList<String> foundDeviceNames = new ArrayList<String>();

    /** 지금 돌고 있는 검색을 멈추는 데 쓰는 콜백 (stopScan 용) */
    private BluetoothAdapter.LeScanCallback activeBleCallback;
    /**
     * Each is set only after its scan has started, and cleared by the matching stop method when
     * that same callback is passed in.
     */
    private ScanCallback activeNewBleCallback;
    private boolean classicActive;

    private BluetoothScanManager() {
    }

    /**
     * Synchronized so that two threads making the first call at the same time still share one
     * instance.
     */
    public static synchronized BluetoothScanManager getInstance() {
        if (instance == null) {
            instance = new BluetoothScanManager();
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * 블루투스 어댑터가 있는지 확인하고 초기화 표시를 한다. 어댑터가 없어도 초기화는 끝난 것으로 하며,
     * 그때 검색은 결과 1(블루투스 없음)을 돌려준다.
     */
    public void initialize() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            AppLog.logDebug("[오류] 블루투스 어댑터가 없는 단말기입니다.");
        } else {
            AppLog.logInfo("블루투스 스캔 매니저 초기화 완료");
        }
        // Set even when no adapter exists; no scan method reads this flag, since each checks the
        // adapter itself.
        initialized = true;
    }

    /**
     * LE 기능이 있고 5.0 이상이면 NEW_BLE, LE 기능이 있고 5.0 미만이면 BLE, 그 밖에는 클래식 검색(NORMAL).
     */
    public ScanMode getScanMode(Context context) {
        // A null context falls through to NORMAL. Example: an LE-capable device on API 21 or later
        // gets NEW_BLE.
        if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return ScanMode.NEW_BLE;
            } else {
                return ScanMode.BLE;
            }
        }
        return ScanMode.NORMAL;
    }

    /**
     * @return 기본 블루투스 어댑터, 없는 단말기면 null
     */
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothEnabled() {
        return isEnabled(getAdapter());
    }

    /**
     * 블루투스를 켠다.
     *
     * @return 이미 켜져 있거나 켜기를 시작했으면 true
     */
    @SuppressWarnings("deprecation")
    public boolean enableBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        // Short-circuit: enable() is called only when Bluetooth is off, and its true result means
        // the switch-on has started, not that it has finished.
        return adapter.isEnabled() || adapter.enable();
    }

    /**
     * 블루투스를 끈다.
     *
     * @return 이미 꺼져 있거나 끄기를 시작했으면 true
     */
    @SuppressWarnings("deprecation")
    public boolean disableBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        return !adapter.isEnabled() || adapter.disable();
    }

    /**
     * @return 마지막 검색에서 발견한 기기 이름(이름이 없으면 MAC 주소) 목록, 발견한 순서대로, 중복 없이
     */
    public ArrayList<String> getFoundDeviceNames() {
        synchronized (lock) {
            // Copied under the lock so the caller can iterate safely while scan callbacks keep
            // adding names.
            return new ArrayList<String>(foundDeviceNames);
        }
    }

    /////////////////////////	막는 검색	/////////////////////////

    /**
     * 클래식 블루투스 검색(startDiscovery). 발견 결과는 ScanSession.getReceiver() 가 받아 넘겨 주므로,
     * 호출하는 쪽이 그 리시버를 ACTION_FOUND 로 먼저 등록해 두어야 한다.
     */
    public Pair<Integer, BeaconDevice> scanClassic(List<String> allowedDevices, List<String> allowedBeacons) {
        // scanGate stays held through awaitResult, so a second scan call blocks for up to the
        // first call's full timeout; stopScan does not take scanGate and can end that wait.
        synchronized (scanGate) {
            BluetoothAdapter adapter = getAdapter();
            if (!isEnabled(adapter)) {
                AppLog.logInfo("블루투스가 꺼져 있음. 클래식 검색 불가");
                return new Pair<Integer, BeaconDevice>(RESULT_BLUETOOTH_OFF, null);
            }
            // beginSearch runs before startDiscovery so that scanning is already true when the
            // first ACTION_FOUND arrives; otherwise onDeviceFound would drop early reports.
            beginSearch(allowedDevices, allowedBeacons);
            AppLog.logInfo("startScan for ALL");
            // Cancels any discovery already running so that the new discovery starts from the
            // beginning.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            if (!adapter.startDiscovery()) {
                // awaitResult, whose finally block normally clears scanning, is never reached on
                // this path, so endSearch clears it here.
                endSearch();
                return new Pair<Integer, BeaconDevice>(RESULT_SEARCH_FAILED, null);
            }
            // Lets stopScan know that discovery must be cancelled.
            synchronized (lock) {
                classicActive = true;
            }
            return awaitResult();
        }
    }

    /**
     * 4.3+ BLE 검색(startLeScan). callback 은 ScanSession.getBleCallback() 이어야 결과가 이 매니저로 온다.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(18)
    public Pair<Integer, BeaconDevice> scanBle(List<String> allowedDevices, List<String> allowedBeacons, BluetoothAdapter.LeScanCallback callback) {
        synchronized (scanGate) {
            BluetoothAdapter adapter = getAdapter();
            if (!isEnabled(adapter)) {
                AppLog.logInfo("블루투스가 꺼져 있음. BLE 검색 불가");
                return new Pair<Integer, BeaconDevice>(RESULT_BLUETOOTH_OFF, null);
            }
            // Checked before beginSearch, so this failure leaves the previous search's found names
            // untouched.
            if (callback == null) {
                AppLog.logDebug("[오류] BLE 콜백이 없습니다.");
                return new Pair<Integer, BeaconDevice>(RESULT_SEARCH_FAILED, null);
            }
            beginSearch(allowedDevices, allowedBeacons);
            AppLog.logInfo("startLeScan for 4.3+");
            if (!adapter.startLeScan(callback)) {
                endSearch();
                return new Pair<Integer, BeaconDevice>(RESULT_SEARCH_FAILED, null);
            }
            // Remembered so that stopScan can hand this same callback to stopLeScan.
            synchronized (lock) {
                activeBleCallback = callback;
            }
            return awaitResult();
        }
    }

    /**
     * 5.0+ BLE 검색(BluetoothLeScanner). callback 은 ScanSession.getNewBleCallback() 이어야 결과가 이
     * 매니저로 온다. 필터 없이 모든 광고를 바로바로(지연 0) 받는다.
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    public Pair<Integer, BeaconDevice> scanNewBle(List<String> allowedDevices, List<String> allowedBeacons, ScanCallback callback) {
        synchronized (scanGate) {
            BluetoothAdapter adapter = getAdapter();
            if (!isEnabled(adapter)) {
                AppLog.logInfo("블루투스가 꺼져 있음. NEW BLE 검색 불가");
                return new Pair<Integer, BeaconDevice>(RESULT_BLUETOOTH_OFF, null);
            }
            if (callback == null) {
                AppLog.logDebug("[오류] NEW BLE 콜백이 없습니다.");
                return new Pair<Integer, BeaconDevice>(RESULT_SEARCH_FAILED, null);
            }
            beginSearch(allowedDevices, allowedBeacons);
            boolean started = false;
            // getBluetoothLeScanner gives null when Bluetooth is off, in which case started stays
            // false and the result is code 2.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                AppLog.logInfo("startScan for 5.0+");
                // An empty filter list lets every advertisement reach the callback; matching
                // happens afterward in isAllowed.
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                ScanSettings.Builder settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                settings.setReportDelay(0); // 스캔직후 결과를 콜백으로 보고한다.
                // On API 23 and later these settings ask the system to report every matching
                // advertisement as soon as it is seen, rather than holding back weak or repeated
                // ones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                    settings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }
                // startScan returns nothing, so started only means the call was made; a later
                // failure arrives through onScanFailed, which calls onSearchFailed.
                scanner.startScan(filters, settings.build(), callback);
                started = true;
            } else {
                AppLog.logInfo("ie scanner is null");
            }
            if (!started) {
                endSearch();
                return new Pair<Integer, BeaconDevice>(RESULT_SEARCH_FAILED, null);
            }
            synchronized (lock) {
                activeNewBleCallback = callback;
            }
            return awaitResult();
        }
    }

    /////////////////////////	검색 멈춤	/////////////////////////

    public void stopClassicScan() {
        BluetoothAdapter adapter = getAdapter();
        if (isEnabled(adapter) && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            AppLog.logDebug("클래식 장치 검색 취소");
        }
        // Cleared even when no discovery was running, so stopScan will not try to cancel it again.
        synchronized (lock) {
            classicActive = false;
        }
    }

    /**
     * Stops a startLeScan search; the stored callback is forgotten only when it is the one passed
     * in, so stopping an older callback leaves the active one recorded.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(18)
    public void stopBleScan(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = getAdapter();
        if (callback != null && isEnabled(adapter)) {
            AppLog.logDebug("BLE 장치 검색 취소");
            adapter.stopLeScan(callback);
        }
        synchronized (lock) {
            if (activeBleCallback == callback) {
                activeBleCallback = null;
            }
        }
    }

    /**
     * Stops a BluetoothLeScanner search, following the same rule as stopBleScan for the stored
     * callback.
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    public void stopNewBleScan(ScanCallback callback) {
        BluetoothAdapter adapter = getAdapter();
        if (callback != null && isEnabled(adapter)) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // The scanner is null when Bluetooth is off, so there is nothing to stop.
            if (scanner != null) {
                AppLog.logDebug("NEW BLE 장치 검색 취소");
                scanner.stopScan(callback);
            }
        }
        synchronized (lock) {
            if (activeNewBleCallback == callback) {
                activeNewBleCallback = null;
            }
        }
    }

    /**
     * 돌고 있는 검색을 모두 멈춘다. 기다리고 있는 막는 검색은 곧바로 결과 3(시간 초과)으로 끝난다.
     */
    public void stopScan() {
        BluetoothAdapter.LeScanCallback bleCallback;
        ScanCallback newBleCallback;
        boolean classic;
        // Takes a snapshot under the lock and makes the stop calls after releasing it; each stop
        // method takes the lock again to clear its own field.
        synchronized (lock) {
            bleCallback = activeBleCallback;
            newBleCallback = activeNewBleCallback;
            classic = classicActive;
            // stopRequested is set only while a search is waiting, so a stop with nothing running
            // has no effect; beginSearch also resets it.
            if (scanning) {
                stopRequested = true;
                lock.notifyAll();
            }
        }
        if (classic) {
            stopClassicScan();
        }
        if (bleCallback != null) {
            stopBleScan(bleCallback);
        }
        if (newBleCallback != null) {
            stopNewBleScan(newBleCallback);
        }
        AppLog.logInfo("블루투스 검색 중지");
    }

    /////////////////////////	검색 상태	/////////////////////////

    private boolean isEnabled(BluetoothAdapter adapter) {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Resets every result field, so a new search never returns a device, failure or name left over
     * from an earlier one.
     */
    private void beginSearch(List<String> allowedDevices, List<String> allowedBeacons) {
        synchronized (lock) {
            this.allowedDevices = copyOf(allowedDevices);
            this.allowedBeacons = copyOf(allowedBeacons);
            foundDevice = null;
            searchFailed = false;
            stopRequested = false;
            foundDeviceNames.clear();
            scanning = true;
        }
        AppLog.logInfo("블루투스 기기 검색 개시, 허용 기기 : " + this.allowedDevices + " / 허용 비컨 : " + this.allowedBeacons);
    }

    private void endSearch() {
        synchronized (lock) {
            scanning = false;
            lock.notifyAll();
        }
    }

    /**
     * 동기화된 리스트일 수 있으므로 그 잠금을 잡고 복사한다. 빈 값과 null 은 뺀다.
     */
    private static List<String> copyOf(List<String> source) {
        // Example: [" ROOM1 ", "", null, "  "] becomes ["ROOM1"], and a null source becomes an
        // empty list, so isAllowed never sees null or padded entries.
        ArrayList<String> copy = new ArrayList<String>();
        if (source == null) {
            return copy;
        }
        synchronized (source) {
            for (String value : source) {
                if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
                    copy.add(value.trim());
                }
            }
        }
        return copy;
    }

    /**
     * 허용된 기기가 발견되거나, 검색이 실패하거나, 멈춤 요청이 오거나, 제한 시간이 지날 때까지 기다린다.
     */
    private Pair<Integer, BeaconDevice> awaitResult() {
        // The deadline is fixed once here. The loop recomputes the remaining time after every
        // wake-up, so early or unrelated notifies never extend the 10 s. Example: woken at 3 s
        // with nothing found, it waits the remaining 7 s.
        long deadline = System.currentTimeMillis() + DEFAULT_SCAN_TIMEOUT_MILLIS;
        synchronized (lock) {
            try {
                while (foundDevice == null && !searchFailed && !stopRequested) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    try {
                        lock.wait(remaining);
                    } catch (InterruptedException e) {
                        AppLog.logDebug("블루투스 검색 대기 중단");
                        // Restores the interrupt flag for the caller; the search then ends as code
                        // 3 unless a device had already been found.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // The order of checks matters: a found device wins over a failure, and a stop
                // request, an interrupt or the deadline all end as RESULT_TIMEOUT.
                if (foundDevice != null) {
                    AppLog.logInfo("허용된 기기 발견 : " + foundDevice.localName + " / " + foundDevice.macAddress);
                    return new Pair<Integer, BeaconDevice>(RESULT_FOUND, foundDevice);
                }
                if (searchFailed) {
                    AppLog.logDebug("[오류] 블루투스 검색 실패");
                    return new Pair<Integer, BeaconDevice>(RESULT_SEARCH_FAILED, null);
                }
                AppLog.logInfo("허용된 기기를 찾지 못함, 발견한 기기 수 : " + foundDeviceNames.size());
                return new Pair<Integer, BeaconDevice>(RESULT_TIMEOUT, null);
            } finally {
                // Clears scanning on every return path, so callbacks that arrive after the result
                // are ignored.
                scanning = false;
            }
        }
    }

    /**
     * ScanSession 의 콜백이 부른다. 검색 중이 아니면 무시한다.
     *
     * @param name       기기 이름 (다듬기 전), 없으면 null
     * @param scanRecord 광고 데이터, 없으면 null
     * @param service    service data 0000fff0 의 첫 바이트 글자, 없으면 "-1"
     * @param txPower    송신 세기, 모르면 -1
     */
    void onDeviceFound(String name, String macAddress, int rssi, byte[] scanRecord, String service, int txPower) {
        // Called on callback threads. The first allowed device wins, and reports after that,
        // including their names, are ignored.
        synchronized (lock) {
            if (!scanning || foundDevice != null) {
                return;
            }
            // The formatted name is used both for the found list and for matching; the raw name is
            // not kept.
            String localName = AppUtils.formatDeviceName(name);
            // The label is the formatted name, or the MAC when there is no name, or "" when both
            // are missing; an empty label is never listed.
            String label = !TextUtils.isEmpty(localName) ? localName : (macAddress == null ? "" : macAddress);
            if (!TextUtils.isEmpty(label) && !foundDeviceNames.contains(label)) {
                foundDeviceNames.add(label);
            }
            // Devices that are not allowed only add their label to the found list.
            if (!isAllowed(localName, macAddress)) {
                return;
            }
            BeaconDevice device = new BeaconDevice();
            device.localName = localName;
            device.rssi = String.valueOf(rssi);
            device.distance = AppUtils.calculateDistance((double) rssi);
            device.macAddress = macAddress;
            device.uuid = "";
            device.major = -1;
            device.minor = -1;
            // A parse failure keeps the defaults set above (uuid "", major and minor -1) and does
            // not fail the search.
            if (scanRecord != null) {
                try {
                    device.uuid = AppUtils.parseUuid(scanRecord);
                    device.major = AppUtils.parseMajor(scanRecord);
                    device.minor = AppUtils.parseMinor(scanRecord);
                } catch (Exception e) {
                    AppLog.logDebug("[오류] 광고 데이터 해석 실패 : " + e.getMessage());
                }
            }
            // batteryLife carries the same text as service, including the "-1" used when it is
            // absent.
            device.service = TextUtils.isEmpty(service) ? "-1" : service;
            device.batteryLife = device.service;
            device.txPower = txPower;
            // Setting foundDevice and notifying wakes awaitResult, which then returns
            // RESULT_FOUND.
            foundDevice = device;
            lock.notifyAll();
        }
    }

    /**
     * ScanSession 의 5.0+ 콜백이 검색 실패를 알릴 때 부른다.
     */
    void onSearchFailed(int errorCode) {
        synchronized (lock) {
            AppLog.logDebug("[오류] 블루투스 검색 실패 코드 : " + errorCode);
            // Failures outside a search are only logged and change no state.
            if (scanning) {
                searchFailed = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Names are checked only against allowedDevices and MACs only against allowedBeacons, ignoring
     * case. Example: an allowed device "ROOM1" matches the local name "room1", but a MAC in
     * allowedDevices never matches.
     */
    private boolean isAllowed(String localName, String macAddress) {
        if (!TextUtils.isEmpty(localName)) {
            for (String allowed : allowedDevices) {
                if (allowed.equalsIgnoreCase(localName)) {
                    return true;
                }
            }
        }
        if (!TextUtils.isEmpty(macAddress)) {
            for (String allowed : allowedBeacons) {
                if (allowed.equalsIgnoreCase(macAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    /////////////////////////	광고 데이터 읽기	/////////////////////////

    /**
     * 광고 데이터의 AD 구조에서 Tx Power Level(0x0A)을 읽는다.
     *
     * @return 송신 세기, 없으면 -1
     */
    static int readTxPower(byte[] scanRecord) {
        if (scanRecord == null) {
            return -1;
        }
        int pos = 0;
        // pos + 1 < length guarantees that both the length byte and the type byte can be read.
        while (pos + 1 < scanRecord.length) {
            int length = scanRecord[pos] & 0xff;
            // 한 구조는 길이(1) + 종류(1) + 데이터(length - 1) 바이트이다.
            if (length == 0 || pos + length >= scanRecord.length) {
                // Stops at a zero length byte, which ends the meaningful part of the data, or when
                // the structure would run past the end of the array.
                break;
            }
            int type = scanRecord[pos + 1] & 0xff;
            if (type == 0x0A && length >= 2) {
                // Example: data starting {2, 0x0A, 0xF4} gives length 2 and type 0x0A, and returns
                // the signed byte -12.
                return scanRecord[pos + 2];
            }
            // The next structure starts length + 1 bytes later, because the length byte does not
            // count itself.
            pos += length + 1;
        }
        return -1;
    }

    /**
     * 광고 데이터의 AD 구조에서 16비트 UUID 0xFFF0 의 service data(0x16) 첫 바이트를 읽는다.
     *
     * @return 그 바이트(부호 있는 값)의 글자, 없으면 "-1"
     */
    static String readServiceByte(byte[] scanRecord) {
        if (scanRecord == null) {
            return "-1";
        }
        int pos = 0;
        while (pos + 1 < scanRecord.length) {
            int length = scanRecord[pos] & 0xff;
            if (length == 0 || pos + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xff;
            // 길이(1) + 종류(1) + UUID(2, little endian) + 데이터(1 이상)
            if (type == 0x16 && length >= 4
                    && (scanRecord[pos + 2] & 0xff) == 0xF0 && (scanRecord[pos + 3] & 0xff) == 0xFF) {
                // Example: {4, 0x16, 0xF0, 0xFF, 0x55} has length 4, with 4 < 5 in bounds, type
                // 0x16 and UUID bytes F0 FF, so it returns "85"; a byte of 0x9C would give "-100".
                return String.valueOf(scanRecord[pos + 4]);
            }
            pos += length + 1;
        }
        return "-1";
    }

    /////////////////////////	검색 방식 / 세션	/////////////////////////

    public enum ScanMode {
        /**
         * NORMAL uses classic discovery, BLE uses startLeScan, and NEW_BLE uses
         * BluetoothLeScanner, matching scanClassic, scanBle and scanNewBle.
         */
        NORMAL, BLE, NEW_BLE
    }

    /**
     * 한 번의 출석 검색에 쓰는 콜백 묶음. 클래식 브로드캐스트 리시버, 4.3+ BLE 콜백, 5.0+ ScanCallback 을
     * 모두 만들어 두며, 어느 것이든 발견한 기기를 BluetoothScanManager 로 넘긴다. 검색 방식(getScanMode)에
     * 맞는 것만 쓰면 된다.
     */
    public static class ScanSession {

        /**
         * All three callbacks are built once in the constructor and are final, so each getter
         * always returns the same object, which is what the matching stop methods need.
         */
        private final ScanMode scanMode;
        private final BroadcastReceiver receiver;
        private final BluetoothAdapter.LeScanCallback bleCallback;
        private final ScanCallback newBleCallback;

        @SuppressLint("NewApi")
        public ScanSession(ScanMode scanMode, BluetoothAdapter adapter, Context context) {
            // A null mode is treated as classic discovery.
            this.scanMode = scanMode == null ? ScanMode.NORMAL : scanMode;
            AppLog.logInfo("스캔 세션 생성 : " + this.scanMode);

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleClassicIntent(intent);
                }
            };

            bleCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (device == null) {
                        return;
                    }
                    // The BLE path has no advertised name to fall back on, so a device with no
                    // name reports null.
                    String name = readName(device, null);
                    AppLog.logInfo("블루투스 장비 발견(BLE) name : " + name);
                    // Reaches the manager through getInstance, so the session holds no manager
                    // reference; the raw record is parsed here for service data and Tx Power.
                    getInstance().onDeviceFound(name, device.getAddress(), rssi, scanRecord,
                            readServiceByte(scanRecord), readTxPower(scanRecord));
                }
            };

            newBleCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    handleScanResult(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // With a report delay of 0, batches are not expected, but any that arrive are
                    // handled like single results.
                    if (results != null) {
                        for (ScanResult result : results) {
                            handleScanResult(result);
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // Forwards the error code; the manager ends a waiting search with code 2.
                    getInstance().onSearchFailed(errorCode);
                }
            };
        }

        public ScanMode getScanMode() {
            return scanMode;
        }

        /**
         * 클래식 검색 결과를 받는 리시버. ACTION_FOUND 만 본다.
         */
        public BroadcastReceiver getReceiver() {
            return receiver;
        }

        public BluetoothAdapter.LeScanCallback getBleCallback() {
            return bleCallback;
        }

        public ScanCallback getNewBleCallback() {
            return newBleCallback;
        }

        private void handleClassicIntent(Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            AppLog.logInfo("normal bluetooth onReceive : " + action);
            // Every action other than ACTION_FOUND is logged and ignored.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                String name = readName(device, intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
                String mac = device.getAddress();
                // Classic discovery reports the signal strength as a short extra; -1 when absent.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                String bclass = bluetoothClass != null ? bluetoothClass.toString() : "";
                // 클래식 장비는 광고 데이터가 없으므로, 이름/종류/주소로 만든 iBeacon 모양 데이터를 쓴다.
                byte[] record = null;
                // A synthetic record is built only when both a name and a device class are known;
                // otherwise the record stays null, and the device keeps uuid "" with major and
                // minor -1.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(bclass)) {
                    record = AppUtils.generateScanRecord(name, bclass, mac);
                }
                AppLog.logInfo("블루투스 장비 발견(NORMAL), name : " + name + " mac : " + mac);
                // Classic discovery provides neither service data nor Tx Power, so "-1" and -1 are
                // passed.
                getInstance().onDeviceFound(name, mac, rssi == Short.MIN_VALUE ? -1 : rssi, record, "-1", -1);
            }
        }

        @SuppressLint("NewApi")
        private void handleScanResult(ScanResult result) {
            if (result == null || result.getDevice() == null) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            // When the device reports no name, the name from the advertisement is used instead.
            String name = readName(device, record != null ? record.getDeviceName() : null);
            byte[] bytes = record != null ? record.getBytes() : null;
            // Only the first byte of the 0xFFF0 service data is used; "-1" when it is absent.
            String service = "-1";
            int txPower = -1;
            if (record != null) {
                // Prefers the platform's parsed service data and falls back to reading the raw
                // bytes; with no record, service stays "-1".
                byte[] serviceData = record.getServiceData(BATTERY_SERVICE_UUID);
                if (serviceData != null && serviceData.length > 0) {
                    service = String.valueOf(serviceData[0]);
                } else {
                    service = readServiceByte(bytes);
                }
                // Integer.MIN_VALUE is how ScanRecord marks a missing Tx Power field.
                if (record.getTxPowerLevel() != Integer.MIN_VALUE) {
                    txPower = record.getTxPowerLevel();
                }
            }
            // On API 26 and later, the scan result's own Tx Power is used when the record had
            // none.
            if (txPower == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && result.getTxPower() != ScanResult.TX_POWER_NOT_PRESENT) {
                txPower = result.getTxPower();
            }
            AppLog.logInfo("블루투스 장비 발견(NEW_BLE) name : " + name);
            getInstance().onDeviceFound(name, device.getAddress(), result.getRssi(), bytes, service, txPower);
        }

        /**
         * 기기 이름을 읽는다. 비어 있으면 fallback 을 쓴다.
         */
        private String readName(BluetoothDevice device, String fallback) {
            // An empty name from the device counts as missing, so the fallback is used.
            String name = device.getName();
            return TextUtils.isEmpty(name) ? fallback : name;
        }
    }
}

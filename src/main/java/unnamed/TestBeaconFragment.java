/*
 * Runs a one-shot beacon detection test for a lecture and shows success or failure on screen. When
 * the view is created, the scan mode is chosen from BLE support and SDK level, a ScanSession
 * builds the receiver or callback for that mode, and message 0 on the handler starts scanning
 * through a ScanTask. Each discovery is stored in the shared deviceMap, and sendFoundDevices posts
 * one message 1 per map entry to the handler, which compares MACs with the lecture's address list.
 * A match, the timeout (message 2) or an error (message 3 or 4) ends the test through showResult,
 * which stops the scan; onDestroyView stops it as well.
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
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingList.AttendLectureViewingItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("ValidFragment")
public class TestBeaconFragment extends BaseAttendanceFragment {

    /**
     * Must be set through the two-argument constructor before the view is created, because
     * startScanning and the handler read its two lists without a null check on lecture itself.
     */
    private AttendLectureViewingItem lecture;

    /**
     * Created in onCreateView; stopScanning reads its mode, so it has to exist before any
     * showResult(true) or onDestroyView call.
     */
    private ScanSession scanSession;
    /**
     * Keyed by MAC and, in the two BLE modes, also by decoded local name; the value pairs the
     * device with its RSSI, which is -1 in NORMAL mode.
     */
    private Map<String, Pair<BluetoothDevice, Integer>> deviceMap;
    private LinearLayout readyLayout;
    private LinearLayout runningLayout;
    private TextView resultText;
    private TextView foundListText;
    private ImageView resultIcon;
    private ScanMode scanMode;
    /**
     * Twelve seconds between starting a scan and the timeout message 2 that reports nothing found.
     */
    private final long scanTimeoutMillis = 12000;
    private ArrayList<BeaconDevice> devices = new ArrayList<>();

    /**
     * Leaves lecture unset; only the other constructor prepares the address lists.
     */
    public TestBeaconFragment() {
    }

    /**
     * Extends the lecture's ";"-separated lists with every stored university's MAC address and local address, so
     * those entries also count as matches. For example, beaconAddresses "" and addresses "X" and "Y"
     * become ";X;Y", and splitting that yields "", "X" and "Y".
     */
    public TestBeaconFragment(AttendLectureViewingItem lecture, Context context) {
        // The item is held by reference, so the appended entries change the caller's object too;
        // building a second fragment for the same item appends the university entries again.
        this.lecture = lecture;
        // Null is replaced first because string concatenation onto null would start the list with
        // the text "null", and startScanning reads both lists.
        if (this.lecture.beaconAddresses == null) {
            this.lecture.beaconAddresses = "";
        }
        if (this.lecture.beaconCodes == null) {
            this.lecture.beaconCodes = "";
        }
        // Each university adds exactly one entry to each list, even when its address is empty,
        // which leaves an empty segment between separators.
        ArrayList<University> universities = UniversityStore.getInstance(context).getUniversityList();
        for (int i = 0; i < universities.size(); i++) {
            this.lecture.beaconAddresses += ";" + universities.get(i).macAddress;
            this.lecture.beaconCodes += ";" + universities.get(i).localAddress;
        }
    }

    // 0: start scan, 1: device found, 2: timeout, 3: bluetooth off, 4: unsupported device
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cases 2 to 4 and a successful match all end through showResult(true, ...) and remove
            // pending timeouts, so a later message 2 cannot replace the result already shown.
            switch (msg.what) {
                case 0:
                    startScanning();
                    break;
                case 1:
                    // Only the device's MAC (bd.macAddress) is compared, case-insensitively, with
                    // each whole list entry. The first match ends the test, and devices that match
                    // nothing are ignored until the timeout fires. Results still queued when the
                    // screen has gone are dropped.
                    if (msg.obj instanceof BeaconDevice && isAdded()) {
                        BeaconDevice bd = (BeaconDevice) msg.obj;
                        if (scanSession.getMode() == ScanMode.NORMAL) {
                            if (!TextUtils.isEmpty(lecture.beaconAddresses)) {
                                // split drops trailing empty strings, so a list made only of
                                // separators, such as ";", gives an empty array and reaches the
                                // else branch below.
                                String[] beaconArr = lecture.beaconAddresses.split(";");
                                if ((beaconArr != null && beaconArr.length > 0)) {

                                    for (int k = 0; k < beaconArr.length; k++) {
                                        // The empty entry produced by a leading separator can only
                                        // equal an empty MAC, so it never matches a real device.
                                        if (beaconArr[k].equalsIgnoreCase(bd.macAddress)) {
                                            StringBuilder resultMessage = new StringBuilder(getString(R.string.test_beacon_found_beacon_successfully));
                                            UniversityStore universityStore = UniversityStore.getInstance(getContext());
                                            // A second line is added when the matched address is a
                                            // university beacon rather than a lecture beacon.
                                            if (universityStore.getUniversityList() != null) {
                                                for (int i = 0; i < universityStore.getUniversityList().size(); i++) {
                                                    String address = universityStore.getUniversityList().get(i).macAddress;
                                                    if (!TextUtils.isEmpty(address) && address.equalsIgnoreCase(bd.macAddress)) {
                                                        resultMessage.append("\n" + getString(R.string.test_beacon_found_beacon_successfully_method));
                                                        break;
                                                    }
                                                }
                                            }

                                            // Without this, the timeout would fire later and
                                            // overwrite the success text with the not-found
                                            // message.
                                            handler.removeMessages(2);
                                            // Stopping the scan does not remove message 1s already
                                            // queued, so each later matching message shows the
                                            // success result again.
                                            showResult(true, resultMessage.toString(), R.drawable.check_green);
                                            // Leaves only the k loop; the outer switch case ends
                                            // at its own break.
                                            break;
                                        }
                                    }
                                } else {
                                    AppLog.logDebug("[오류] 파싱결과 설치된 비컨 맥 주소가 한 건도 발견되지 않았다.");
                                    // Runs once per found device while the list has no usable
                                    // entry, and ends the test as a failure.
                                    showResult(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                                }
                            } else {
                                AppLog.logDebug("[오류] 3.0 비컨 맥 주소가 한 건도 없다.");
                                // In NORMAL mode an empty address list is reported as an
                                // unsupported old device through message 4, whereas the BLE branch
                                // below shows test_beacon_not_exist directly. This is reachable
                                // when beaconCodes is non-empty, since startScanning only refuses
                                // when both lists are empty.
                                handler.sendEmptyMessage(4);
                            }
                        } else {
                            // Same matching as above. A decoded local name is also a map key, but
                            // bd.macAddress is always the MAC, so names never match directly.
                            if (!TextUtils.isEmpty(lecture.beaconAddresses)) {
                                String[] beaconArr = lecture.beaconAddresses.split(";");
                                if ((beaconArr != null && beaconArr.length > 0)) {

                                    for (int k = 0; k < beaconArr.length; k++) {
                                        if (beaconArr[k].equalsIgnoreCase(bd.macAddress)) {
                                            StringBuilder resultMessage = new StringBuilder(getString(R.string.test_beacon_found_beacon_successfully));
                                            UniversityStore universityStore = UniversityStore.getInstance(getContext());
                                            if (universityStore.getUniversityList() != null) {
                                                for (int i = 0; i < universityStore.getUniversityList().size(); i++) {
                                                    String address = universityStore.getUniversityList().get(i).macAddress;
                                                    if (!TextUtils.isEmpty(address) && address.equalsIgnoreCase(bd.macAddress)) {
                                                        resultMessage.append("\n" + getString(R.string.test_beacon_found_beacon_successfully_method));
                                                        break;
                                                    }
                                                }
                                            }

                                            handler.removeMessages(2);
                                            showResult(true, resultMessage.toString(), R.drawable.check_green);
                                            break;
                                        }
                                    }
                                } else {
                                    AppLog.logDebug("[오류] 파싱결과 설치된 비컨 로컬네임이 한 건도 발견되지 않았다.");
                                    showResult(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                                }
                            } else {
                                AppLog.logDebug("[오류] 4.3+ 비컨 로컬네임이 한 건도 없다.");
                                showResult(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                            }
                        }
                    }
                    break;
                // Posted by startScanning 12 seconds ahead; removing message 2 afterwards clears
                // any other timeout still queued.
                case 2:
                    if (isAdded()) {
                        showResult(true, getString(R.string.test_beacon_not_found), R.drawable.x_red);
                        handler.removeMessages(2);
                    }
                    break;
                // Sent by beginScan when there is no adapter or it is switched off.
                case 3:    //블루투스 꺼져있을때
                    if (isAdded()) {
                        showResult(true, getString(R.string.error_failed_to_search_bluetooth_offline), R.drawable.x_red);
                        handler.removeMessages(2);
                    }
                    break;
                // Only the NORMAL branch of case 1 sends this; as the last case it needs no break.
                case 4:
                    if (isAdded()) {
                        showResult(true, getString(R.string.attendance_check_not_support_with_old_devices), R.drawable.x_red);
                        handler.removeMessages(2);
                    }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root is not attached here; the returned view is
        // attached by the fragment framework.
        View view = inflater.inflate(R.layout.test_beacon_fragment, null);
        bindViews(view);
        // A fresh map per view; the session's callbacks write into this same object, so the clear
        // in startScanning empties what they fill.
        deviceMap = Collections.synchronizedMap(new HashMap<String, Pair<BluetoothDevice, Integer>>());

        // Decided once per view; the handler, ScanTask and stopScanning all branch on the
        // session's copy of this mode.
        scanMode = detectScanMode(getContext());
        scanSession = new ScanSession(scanMode, deviceMap);
        // The message is only queued, so startScanning runs on a later pass of the handler's loop,
        // after the views above are bound.
        handler.sendEmptyMessage(0);    //비콘검색 고고씽
        return view;
    }

    @Override
    public void onDestroyView() {
        // Ends any running scan with the view; in NORMAL mode the receiver may already be
        // unregistered by showResult, which stopScanning's catch absorbs.
        stopScanning();
        super.onDestroyView();
    }

    private void bindViews(View view) {
        readyLayout = (LinearLayout) view.findViewById(R.id.test_beacon_ready_ll);
        runningLayout = (LinearLayout) view.findViewById(R.id.test_beacon_running_ll);
        resultText = (TextView) view.findViewById(R.id.test_beacon_result_tv);
        foundListText = (TextView) view.findViewById(R.id.test_found_list_tv);
        resultIcon = (ImageView) view.findViewById(R.id.test_beacon_result_icon_iv);
    }

    private void startScanning() {
        // Drops a leftover timeout before posting a new one, so only one timer is pending per run.
        handler.removeMessages(2);
        devices.clear();
        // Nothing to match when both lists are empty or both hold the literal text "null"; the
        // test then ends before any scan starts, and showResult's stopScanning runs against a scan
        // that never began.
        if ((TextUtils.isEmpty(lecture.beaconCodes) && TextUtils.isEmpty(lecture.beaconAddresses)) ||
                (lecture.beaconCodes.equalsIgnoreCase("null") && lecture.beaconAddresses.equalsIgnoreCase("null"))) {
            showResult(true, getString(R.string.attendance_check_not_support), R.drawable.x_red);
        } else {
            // The timer is posted before the scan starts, so the 12 seconds include the time the
            // ScanTask takes to begin.
            handler.sendEmptyMessageDelayed(2, scanTimeoutMillis);
            foundListText.setText("");
            // With isEnd false only the layouts swap; the message and icon are ignored.
            showResult(false, null, R.drawable.x_red);
            // Emptied so entries from an earlier run are not reported again by sendFoundDevices.
            deviceMap.clear();
            // The scan is started from a background task. The three arguments reach doInBackground,
            // which does not read them.
            new ScanTask(scanSession).execute(0, 0, 0);
        }
    }

    /**
     * With isEnd true the scan stops and the ready layout shows the icon and, if non-empty, the
     * message both through showMessage and in resultText; a null or empty message leaves the
     * previous text in place.
     */
    private void showResult(boolean isEnd, String message, int resIcon) {
        if (isEnd) {
            stopScanning();
            readyLayout.setVisibility(View.VISIBLE);
            runningLayout.setVisibility(View.GONE);
            resultIcon.setImageResource(resIcon);
            if (!TextUtils.isEmpty(message)) {
                showMessage(message);
                resultText.setText(message);
            }
        } else {
            readyLayout.setVisibility(View.GONE);
            runningLayout.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("NewApi")
    private void sendFoundDevices(String service, byte[] scanRecord) {
        Set<String> keys = deviceMap.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            BeaconDevice bd = new BeaconDevice();
            String key = iter.next();
            Pair<BluetoothDevice, Integer> val = deviceMap.get(key);

            bd.localName = val.first.getName();
            // A NORMAL-mode entry has RSSI -1 and so reads "-1dB".
            bd.rssi = val.second + "dB";
            bd.distance = AppUtils.calculateDistance(val.second);
            // Taken from the device, not from the key, so a name key produces the same MAC as the
            // device's MAC key.
            bd.macAddress = val.first.getAddress();
            // A null scanRecord gives an empty uuid here and -1 for major and minor below.
            bd.uuid = scanRecord != null ? AppUtils.parseUuid(scanRecord) : "";
            bd.service = service;
            bd.major = scanRecord != null ? AppUtils.parseMajor(scanRecord) : -1;
            bd.minor = scanRecord != null ? AppUtils.parseMinor(scanRecord) : -1;

            // The handler accepts obj only as a BeaconDevice, checked with instanceof in case 1.
            handler.sendMessage(Message.obtain(handler, 1, bd));
        }
    }

    /**
     * NORMAL is classic discovery through a broadcast receiver, BLE uses
     * BluetoothAdapter.LeScanCallback and NEW_BLE uses BluetoothLeScanner with a ScanCallback;
     * detectScanMode picks one.
     */
    public enum ScanMode {
        NORMAL, BLE, NEW_BLE
    }

    /**
     * Holds only the listener for its mode; the other listener fields stay null, and the getters
     * return null for them.
     */
    public class ScanSession {

        private BroadcastReceiver receiver;
        private ScanMode mode;
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private ScanCallback scanCallback;

        @SuppressLint("NewApi")
        public ScanSession(ScanMode mode, final Map<String, Pair<BluetoothDevice, Integer>> deviceMap) {
            this.mode = mode;
            switch (mode) {
                case NORMAL:
                    AppLog.logInfo("normal, broadcast receiver 생성");
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            AppLog.logInfo("normal bluetooth onReceive : " + intent.toString());
                            String action = intent.getAction();
                            // The filter also admits UUID and discovery start and finish actions,
                            // but those are only logged here.
                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                                ParcelUuid uuid = intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);
                                if (device != null) {
                                    String name = "";
                                    if (!TextUtils.isEmpty(device.getName())) {
                                        name = device.getName();
                                    }
                                    String mac = device.getAddress();

                                    String bclass = "";
                                    if (bluetoothClass != null && !TextUtils.isEmpty(bluetoothClass.toString())) {
                                        bclass = bluetoothClass.toString();
                                    }

                                    // Devices without a MAC are neither stored nor reported;
                                    // stored ones get RSSI -1 because this path reads no RSSI.
                                    if (!TextUtils.isEmpty(mac)) {
                                        AppLog.logInfo("블루투스 장비 발견(NORMAL), name : " + name + " mac : " + mac);
                                        deviceMap.put(mac, new Pair<>(device, -1));
                                        if (uuid != null) {
                                            // If the conversion below throws, this 32-byte array
                                            // is passed on unchanged.
                                            byte[] bData = new byte[32];
                                            try {
                                                // A UUID's string form has 36 characters, so this
                                                // yields 36 ASCII bytes in place of a binary scan
                                                // record.
                                                bData = uuid.getUuid().toString().getBytes("UTF-8");
                                            } catch (Exception e) {
                                                AppLog.logDebug("[오류] convert uuid failed : " + e.getMessage());
                                            }
                                            sendFoundDevices("-1", bData);
                                        } else {
                                            // without a UUID, one is generated from name, class and address
                                            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(bclass)) {
                                                AppLog.logInfo("UUID가 존재하지 않아 Generate 한다.");
                                                byte[] bData = AppUtils.generateScanRecord(name, bclass, mac);
                                                sendFoundDevices("-1", bData);
                                            } else {
                                                sendFoundDevices("-1", null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    };
                    break;
                case BLE:
                    AppLog.logInfo("bluetooth ble");
                    // Devices without a name are only logged, neither stored nor reported.
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            if (device != null) {
                                String localName = device.getName();

                                if (!TextUtils.isEmpty(localName)) {
                                    String decodedLocalName = AppUtils.formatDeviceName(localName);
                                    AppLog.logInfo("블루투스 장비 발견(BLE) name : " + decodedLocalName);
                                    String mac = device.getAddress();
                                    if (!TextUtils.isEmpty(mac)) {
                                        // The same device and RSSI are stored under both the MAC
                                        // and the decoded name.
                                        deviceMap.put(mac, new Pair<>(device, rssi));
                                    }
                                    deviceMap.put(decodedLocalName, new Pair<>(device, rssi));
                                    sendFoundDevices("-1", scanRecord);
                                } else {
                                    AppLog.logInfo("이름없는 블루투스 장비 발견(BLE): " + device.toString());
                                }
                            }
                        }
                    };
                    break;
                case NEW_BLE:
                    AppLog.logInfo("bluetooth ble_new");
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            if (result == null) {
                                return;
                            }
                            BluetoothDevice device = result.getDevice();
                            if (device != null) {
                                // The raw advertisement bytes are what sendFoundDevices parses for
                                // uuid, major and minor.
                                byte[] bData = result.getScanRecord().getBytes();
                                String name = device.getName();
                                int rssi = result.getRssi();
                                if (!TextUtils.isEmpty(name)) {
                                    String decodedLocalName = AppUtils.formatDeviceName(name);
                                    AppLog.logInfo("블루투스 장비 발견(NEW_BLE) name : " + decodedLocalName);
                                    String mac = device.getAddress();
                                    if (!TextUtils.isEmpty(mac)) {
                                        deviceMap.put(mac, new Pair<>(device, rssi));
                                    }
                                    deviceMap.put(decodedLocalName, new Pair<>(device, rssi));
                                    // Reads the service data published under this fixed UUID; only
                                    // its first byte is used.
                                    byte[] service = result.getScanRecord().getServiceData(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                                    // A byte is signed, so a first byte of 0x80 becomes "-128" in
                                    // String.valueOf, and a real 0xFF reads "-1", the same as the
                                    // fallback when no service data exists.
                                    byte s = -1;
                                    if (service != null && service.length > 0) {
                                        s = service[0];
                                    } else {
                                        AppLog.logInfo("Service byte 가 없음. : " + result.getScanRecord().getServiceData().toString());
                                    }
                                    sendFoundDevices(String.valueOf(s), bData);
                                } else {
                                    AppLog.logInfo("이름없는 블루투스 장비 발견(NEW_BLE): " + device.toString());
                                }

                            }
                        }
                    };
                    break;

                default:
                    AppLog.logDebug("[오류] 알 수 없는 스캔 타입 검출.");

            }


        }

        /**
         * Read by the handler, ScanTask and stopScanning to choose their branch.
         */
        public ScanMode getMode() {
            return mode;
        }


        public BluetoothAdapter.LeScanCallback getLeScanCallback() {
            return leScanCallback;
        }

        public ScanCallback getScanCallback() {
            return scanCallback;
        }


    }

    /**
     * Starts the scan matching the session's mode off the calling thread; the returned 0 is not
     * read, and nothing runs after completion.
     */
    public class ScanTask extends AsyncTask<Integer, Integer, Integer> {

        private ScanSession scanSession;

        public ScanTask(ScanSession scanSession) {
            this.scanSession = scanSession;
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            switch (scanSession.getMode()) {
                case NORMAL:
                    AppLog.logInfo("노멀타입 블루투스 디바이스 검색 개시");
                    // The receiver is read through the fragment's session field, which is the same
                    // object startScanning passes in.
                    if (TestBeaconFragment.this.scanSession != null) {
                        AppLog.logInfo("클래식 블루투스 스캔 브로드캐스트 등록");
                        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        filter.addAction(BluetoothDevice.ACTION_UUID);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        // The receiver is registered before discovery starts, so no ACTION_FOUND
                        // sent right after start can be missed.
                        getActivity().registerReceiver(TestBeaconFragment.this.scanSession.receiver, filter);
                        // If the adapter is off this posts message 3, and the receiver stays
                        // registered until showResult's stopScanning removes it.
                        startScan();
                    }
                    break;
                case BLE: {
                    AppLog.logInfo("BLE 타입 블루투스 디바이스 검색 개시");
                    startLeScan(scanSession.getLeScanCallback());
                }
                break;
                case NEW_BLE: {
                    AppLog.logInfo("NEW_BLE 타입 블루투스 디바이스 검색 개시");
                    startBleScan(scanSession.getScanCallback());
                }
                break;
            }

            return 0;
        }
    }

    /**
     * Can run more than once per test, from showResult and again from onDestroyView.
     */
    private void stopScanning() {
        switch (scanSession.getMode()) {
            case NORMAL:
                cancelClassicDiscovery();
                try {
                    // Unregistering a receiver that is not registered throws
                    // IllegalArgumentException; the catch covers second calls and tests that never
                    // registered.
                    getActivity().unregisterReceiver(scanSession.receiver);
                    AppLog.logInfo("클래식 블루투스 스캔 브로드캐스트 등록해제");
                } catch (Exception e) {
                    AppLog.logInfo("[오류] 클래식 블루투스 스캔 브로드캐스트가 이미 등록해제되어있다.");
                }
                break;
            case BLE: {
                stopLeScan(scanSession.getLeScanCallback());
            }
            break;
            case NEW_BLE: {
                stopBleScan(scanSession.getScanCallback());

            }
            break;
        }

    }

    private void cancelClassicDiscovery() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Stopping is skipped without an adapter or while it is off.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    @TargetApi(18)
    private void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    @TargetApi(21)
    private void stopBleScan(ScanCallback callback) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(callback);
            }
        }
    }


    /**
     * Which argument is non-null is what selects the path in doStartScan: here the
     * BluetoothLeScanner path.
     */
    private ArrayList<BluetoothDevice> startBleScan(ScanCallback scanCallback) {
        return beginScan(null, scanCallback);
    }

    /**
     * Passes only the older callback, selecting the startLeScan path.
     */
    private ArrayList<BluetoothDevice> startLeScan(BluetoothAdapter.LeScanCallback leScanCallback) {
        return beginScan(leScanCallback, null);
    }

    /**
     * Both callbacks null selects classic discovery.
     */
    public ArrayList<BluetoothDevice> startScan() {
        return beginScan(null, null);
    }

    @SuppressLint("NewApi")
    private ArrayList<BluetoothDevice> beginScan(BluetoothAdapter.LeScanCallback leScanCallback, ScanCallback scanCallback) {
        AppLog.logInfo("블루투스 기기 검색 개시");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            AppLog.logInfo("블루투스 켜져 있음. 속행");
            doStartScan(mBluetoothAdapter, leScanCallback, scanCallback);
        } else {
            AppLog.logInfo("블루투스가 꺼져 있음.");
            handler.sendEmptyMessage(3);
        }
        return mDeviceList;
    }

    @SuppressLint("NewApi")
    private void doStartScan(BluetoothAdapter mBluetoothAdapter, BluetoothAdapter.LeScanCallback leScanCallback, ScanCallback scanCallback) {
        if (leScanCallback == null && scanCallback == null) {
            AppLog.logInfo("startScan for ALL");
            mBluetoothAdapter.startDiscovery();
        } else if (scanCallback != null) {
            BluetoothLeScanner bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (bleScanner != null) {
                AppLog.logInfo("startScan for 5.0+");
                // An empty filter list reports every advertisement; matching against the lecture
                // happens later in the handler.
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                // A report delay of 0 delivers each result as it comes instead of in batches.
                ScanSettings.Builder settingsBuilder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                settingsBuilder.setReportDelay(0);
                // These match settings exist only from API 23, so older devices keep the defaults.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }
                bleScanner.startScan(filters, settingsBuilder.build(), scanCallback);
            } else {
                // No scan starts and no message is sent here, so only the 12-second timeout ends
                // the test.
                AppLog.logInfo("ie scanner is null");
            }
        } else if (leScanCallback != null) {
            AppLog.logInfo("startLeScan for 4.3+");
            mBluetoothAdapter.startLeScan(leScanCallback);
        } else {
            AppLog.logInfo("unknown");
        }
    }

    /**
     * For example, a device with BLE on API 21 or later gets NEW_BLE, one with BLE on API 18 to 20
     * gets BLE, and one without the BLE feature, or a null context, gets NORMAL.
     */
    private ScanMode detectScanMode(Context context) {
        if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return ScanMode.NEW_BLE;
            } else {
                return ScanMode.BLE;
            }
        }
        return ScanMode.NORMAL;
    }

}

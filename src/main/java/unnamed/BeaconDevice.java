/*
 * A plain value holder filled by BluetoothScanManager.onDeviceFound, which sets batteryLife to the
 * same text as service.
 */
package unnamed;

/**
 * 검색된 블루투스 기기 / 비컨 한 건.
 */
public class BeaconDevice {

    /** 기기 이름 (local name) */
    public String localName;

    /** 신호 세기, 예 "-70dB" */
    public String rssi;

    /** 추정 거리 */
    public double distance;

    /** MAC 주소 */
    public String macAddress;

    public String uuid;

    /** service data 0000fff0 의 첫 바이트, 없으면 "-1" */
    public String service;

    /** 비컨 배터리 잔량 */
    public String batteryLife;

    /**
     * -1 when the advertisement carries no Tx Power value.
     */
    public int txPower;

    /** major / minor, 모르면 -1 */
    public int major;
    public int minor;

    public BeaconDevice() {
    }
}

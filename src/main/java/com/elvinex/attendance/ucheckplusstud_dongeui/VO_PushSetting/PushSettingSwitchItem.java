/*
 * One push setting switch row. It inherits viewType, which its constructor leaves at the default
 * 0.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.VO_PushSetting;

/**
 * 푸시 설정 스위치 한 건.
 */
public class PushSettingSwitchItem extends PushSettingItem {

    /** 서버 파라미터 이름 (push_*_yn) */
    public String key;

    /** "Y" / "N" */
    public String value;

    public String title;

    public String description;

    public PushSettingSwitchItem() {
    }
}

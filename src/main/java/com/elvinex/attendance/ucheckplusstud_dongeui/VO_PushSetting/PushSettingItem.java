/*
 * Base row type for the push settings list; rows are told apart by viewType.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.VO_PushSetting;

/**
 * 푸시 설정 목록의 행 기본형.
 */
public class PushSettingItem {

    /** view type, 0 = 스위치 행 */
    public int viewType;

    public PushSettingItem() {
    }
}

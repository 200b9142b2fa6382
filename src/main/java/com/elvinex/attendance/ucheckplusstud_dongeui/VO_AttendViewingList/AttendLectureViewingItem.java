/*
 * Carries one lecture between screens as a Parcelable. writeToParcel flattens the twelve fields
 * into a Parcel, and CREATOR rebuilds the object through the protected Parcel constructor. Because
 * a Parcel stores no field names, that constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingList;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 출결 조회 / 비컨 테스트 화면에 넘기는 강의 한 건 (extra "ATTEND_LEC_ITEM").
 */
public class AttendLectureViewingItem implements Parcelable {

    /** lecture_no */
    public int lectureNo;

    /** lecture_type (4 = 특강) */
    public int lectureType;

    /** 과목명 */
    public String unitName;

    /** 교수명 */
    public String profName;

    /** 강의실 */
    public String location;

    /** 시작 / 종료 시간 */
    public String startTime;
    public String endTime;

    /** 요일 "1".."7" */
    public String dayWeek;

    /** class_no */
    public int classNo;

    /** 비컨 MAC 목록 (';' 구분) */
    public String beaconAddresses;

    /** 기기 코드 목록 (';' 구분) */
    public String beaconCodes;

    /** 강의실 코드 */
    public String roomCode;

    public AttendLectureViewingItem() {
    }

    /**
     * Reads three ints and nine strings in the same sequence as writeToParcel. A new field must go
     * in at the same position in both methods; otherwise every later field is read from the wrong
     * slot.
     */
    protected AttendLectureViewingItem(Parcel in) {
        lectureNo = in.readInt();
        lectureType = in.readInt();
        unitName = in.readString();
        profName = in.readString();
        location = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        dayWeek = in.readString();
        classNo = in.readInt();
        beaconAddresses = in.readString();
        beaconCodes = in.readString();
        roomCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(lectureNo);
        dest.writeInt(lectureType);
        dest.writeString(unitName);
        dest.writeString(profName);
        dest.writeString(location);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(dayWeek);
        dest.writeInt(classNo);
        dest.writeString(beaconAddresses);
        dest.writeString(beaconCodes);
        dest.writeString(roomCode);
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by the name CREATOR when it unparcels the object, so the
     * field must stay public static and keep that name.
     */
    public static final Creator<AttendLectureViewingItem> CREATOR = new Creator<AttendLectureViewingItem>() {
        @Override
        public AttendLectureViewingItem createFromParcel(Parcel in) {
            return new AttendLectureViewingItem(in);
        }

        @Override
        public AttendLectureViewingItem[] newArray(int size) {
            return new AttendLectureViewingItem[size];
        }
    };
}

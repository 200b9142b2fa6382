/*
 * Carries one special lecture between screens as a Parcelable. It also serves as a row in the
 * special lecture list through its inherited viewType. CREATOR rebuilds the item through the
 * protected Parcel constructor.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.VO_SpecialLecture;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 특강 한 건 (extra "SPECIAL_LEC_ITEM").
 */
public class SpecialLectureViewingItem extends SpecialLectureItem implements Parcelable {

    /** lecture_no */
    public int lectureNo;

    /** 시작 / 종료 시간 "HH:mm" */
    public String startTime;
    public String endTime;

    /** 과목명 */
    public String unitName;

    /** 교수명 */
    public String profName;

    /** 강의실 */
    public String location;

    /** 특강일 yyyyMMdd */
    public String date;

    /** 특강 타입 (s_lecture_type) */
    public String statusCode;

    public SpecialLectureViewingItem() {
    }

    /**
     * Unlike AttendLectureViewingItem, the inherited viewType is written and read first, so a row
     * keeps its type across the trip. The order is two ints followed by seven strings, and it must
     * match writeToParcel exactly or every later field shifts.
     */
    protected SpecialLectureViewingItem(Parcel in) {
        viewType = in.readInt();
        lectureNo = in.readInt();
        startTime = in.readString();
        endTime = in.readString();
        unitName = in.readString();
        profName = in.readString();
        location = in.readString();
        date = in.readString();
        statusCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(viewType);
        dest.writeInt(lectureNo);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(unitName);
        dest.writeString(profName);
        dest.writeString(location);
        dest.writeString(date);
        dest.writeString(statusCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by the name CREATOR when unparceling, so it must stay public
     * static and keep that name.
     */
    public static final Creator<SpecialLectureViewingItem> CREATOR = new Creator<SpecialLectureViewingItem>() {
        @Override
        public SpecialLectureViewingItem createFromParcel(Parcel in) {
            return new SpecialLectureViewingItem(in);
        }

        @Override
        public SpecialLectureViewingItem[] newArray(int size) {
            return new SpecialLectureViewingItem[size];
        }
    };
}

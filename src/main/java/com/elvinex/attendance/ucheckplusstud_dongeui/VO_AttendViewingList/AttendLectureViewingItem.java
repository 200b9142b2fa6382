package com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingList;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 출결 조회 / 비컨 테스트 화면에 넘기는 강의 한 건 (extra "ATTEND_LEC_ITEM").
 */
public class AttendLectureViewingItem implements Parcelable {

    /** lecture_no */
    public int a;

    /** lecture_type (4 = 특강) */
    public int b;

    /** 과목명 */
    public String c;

    /** 교수명 */
    public String d;

    /** 강의실 */
    public String e;

    /** 시작 / 종료 시간 */
    public String f;
    public String g;

    /** 요일 "1".."7" */
    public String h;

    /** class_no */
    public int i;

    /** 비컨 MAC 목록 (';' 구분) */
    public String k;

    /** 기기 코드 목록 (';' 구분) */
    public String l;

    /** 강의실 코드 */
    public String m;

    public AttendLectureViewingItem() {
    }

    protected AttendLectureViewingItem(Parcel in) {
        a = in.readInt();
        b = in.readInt();
        c = in.readString();
        d = in.readString();
        e = in.readString();
        f = in.readString();
        g = in.readString();
        h = in.readString();
        i = in.readInt();
        k = in.readString();
        l = in.readString();
        m = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(a);
        dest.writeInt(b);
        dest.writeString(c);
        dest.writeString(d);
        dest.writeString(e);
        dest.writeString(f);
        dest.writeString(g);
        dest.writeString(h);
        dest.writeInt(i);
        dest.writeString(k);
        dest.writeString(l);
        dest.writeString(m);
    }

    @Override
    public int describeContents() {
        return 0;
    }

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

package com.elvinex.attendance.ucheckplusstud_dongeui.VO_SpecialLecture;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 특강 한 건 (extra "SPECIAL_LEC_ITEM").
 */
public class SpecialLectureViewingItem extends SpecialLectureItem implements Parcelable {

    /** lecture_no */
    public int b;

    /** 시작 / 종료 시간 "HH:mm" */
    public String c;
    public String d;

    /** 과목명 */
    public String e;

    /** 교수명 */
    public String f;

    /** 강의실 */
    public String g;

    /** 특강일 yyyyMMdd */
    public String h;

    /** 특강 타입 (s_lecture_type) */
    public String i;

    public SpecialLectureViewingItem() {
    }

    protected SpecialLectureViewingItem(Parcel in) {
        a = in.readInt();
        b = in.readInt();
        c = in.readString();
        d = in.readString();
        e = in.readString();
        f = in.readString();
        g = in.readString();
        h = in.readString();
        i = in.readString();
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
        dest.writeString(i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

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

/*
 * Carries one Q&A list row between screens as a Parcelable. writeToParcel flattens the six fields,
 * and CREATOR rebuilds the row through the protected Parcel constructor.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.VO_QnaBoard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Q&A 게시글 목록 한 건 (extra "QNA_ARTICLE_ROW_ITEM").
 */
public class QnaArticleRowItem implements Parcelable {

    /** bbs_no */
    public int bbsNo;

    /** bbs_title */
    public String bbsTitle;

    /** write_user_nm */
    public String writeUserName;

    /** write_date yyyyMMddHHmmss */
    public String writeDate;

    /** notice_yn */
    public String noticeYn;

    /** reply_cnt */
    public int replyCount;

    public QnaArticleRowItem() {
    }

    /**
     * The order must match writeToParcel exactly: one int, four strings, then one int. Any
     * mismatch shifts every following field.
     */
    protected QnaArticleRowItem(Parcel in) {
        bbsNo = in.readInt();
        bbsTitle = in.readString();
        writeUserName = in.readString();
        writeDate = in.readString();
        noticeYn = in.readString();
        replyCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bbsNo);
        dest.writeString(bbsTitle);
        dest.writeString(writeUserName);
        dest.writeString(writeDate);
        dest.writeString(noticeYn);
        dest.writeInt(replyCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The runtime finds this field by the name CREATOR during unparceling, so it must stay public
     * static with that name.
     */
    public static final Creator<QnaArticleRowItem> CREATOR = new Creator<QnaArticleRowItem>() {
        @Override
        public QnaArticleRowItem createFromParcel(Parcel in) {
            return new QnaArticleRowItem(in);
        }

        @Override
        public QnaArticleRowItem[] newArray(int size) {
            return new QnaArticleRowItem[size];
        }
    };
}

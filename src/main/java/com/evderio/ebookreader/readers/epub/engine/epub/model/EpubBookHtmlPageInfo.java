package com.evderio.ebookreader.readers.epub.engine.epub.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class EpubBookHtmlPageInfo implements Serializable, Parcelable {

    /**
     * Index of the OPF item associated with this model
     */
    public int index;

    /**
     * Page number at which the html content is starting
     */
    public int startPage;

    /**
     * Page number at which the html content is ending
     */
    public int endPage;

    /**
     * Label assigned to the page
     */
    public String label;

    public EpubBookHtmlPageInfo() {}

    /**
     * Both ends are counted: pages 5 to 7 give 3.
     */
    public int getPageCount() {
        return endPage - startPage + 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, or values land in
        // the wrong fields.
        dest.writeInt(this.index);
        dest.writeInt(this.startPage);
        dest.writeInt(this.endPage);
        dest.writeString(this.label);
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    private EpubBookHtmlPageInfo(Parcel in) {
        this.index = in.readInt();
        this.startPage = in.readInt();
        this.endPage = in.readInt();
        this.label = in.readString();
    }

    public static final Creator<EpubBookHtmlPageInfo> CREATOR = new Creator<EpubBookHtmlPageInfo>() {
        @Override
        public EpubBookHtmlPageInfo createFromParcel(Parcel source) {
            return new EpubBookHtmlPageInfo(source);
        }

        @Override
        public EpubBookHtmlPageInfo[] newArray(int size) {
            return new EpubBookHtmlPageInfo[size];
        }
    };
}

/*
 * Layout of one HTML spine document: an inclusive range of absolute pages plus size, offset,
 * current page and url. It can be stored through Java serialization or an Android Parcel.
 */
package biz.valnonix.epub3reader.epub.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class EpubBookHtmlPageInfo implements Serializable, Parcelable {

    private static final long serialVersionUID = -3668008910912052453L;
    public int start;
    public int end;
    public int htmlPageIndex;
    public int width;
    public int height;
    public int curentPage;
    public int offset;
    public String url;

    /**
     * Both ends are inclusive, so start 40 and end 49 give 10 pages.
     */
    public int getPageCount() {
        return end - start + 1;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    public EpubBookHtmlPageInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    private EpubBookHtmlPageInfo(Parcel in) {
        htmlPageIndex = in.readInt();
        start = in.readInt();
        end = in.readInt();
        width = in.readInt();
        height = in.readInt();
        offset = in.readInt();
        curentPage = in.readInt();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(htmlPageIndex);
        out.writeInt(start);
        out.writeInt(end);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(offset);
        out.writeInt(curentPage);
        out.writeString(url);
    }

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<EpubBookHtmlPageInfo> CREATOR = new Parcelable.Creator<EpubBookHtmlPageInfo>() {
        @Override
        public EpubBookHtmlPageInfo createFromParcel(Parcel in) {
            return new EpubBookHtmlPageInfo(in);
        }

        @Override
        public EpubBookHtmlPageInfo[] newArray(int size) {
            return new EpubBookHtmlPageInfo[size];
        }
    };
}

/*
 * Position of one screen page: left and top offsets, its page index and the HTML page index it
 * belongs to, carried through an Android Parcel.
 */
package biz.valnonix.epub3reader.epub.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EpubScreenPageInfo implements Parcelable {

    public int left;
    public int top;
    public int pageIndex;
    public int htmlPageIndex;

    @Override
    public int describeContents() {
        return 0;
    }

    public EpubScreenPageInfo() {}

    /**
     * Reads the four ints in the same order writeToParcel writes them, so both must change
     * together.
     */
    private EpubScreenPageInfo(Parcel in){
        left = in.readInt();
        top = in.readInt();
        pageIndex = in.readInt();
        htmlPageIndex = in.readInt();

    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(left);
        out.writeInt(top);
        out.writeInt(pageIndex);
        out.writeInt(htmlPageIndex);
    }


    /**
     * Creator that Android calls to rebuild an instance or an array from a Parcel.
     */
    public static final Parcelable.Creator<EpubScreenPageInfo> CREATOR = new Parcelable.Creator<EpubScreenPageInfo>() {
        @Override
        public EpubScreenPageInfo createFromParcel(Parcel in) {
            return new EpubScreenPageInfo(in);
        }

        @Override
        public EpubScreenPageInfo[] newArray(int size) {
            return new EpubScreenPageInfo[size];
        }
    };
}

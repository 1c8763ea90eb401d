package it.selretra.app.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A suggested group of photos taken close together (a row of the "moment" table). Passed between
 * screens as the Parcelable extra "moment".
 */
public class Moment implements Parcelable {
    public long id;
    public String title;
    /**
     * Cover photo paths joined by "####" (column cover).
     */
    public String coverPath;
    public String address;
    /**
     * Date-taken span in ms (columns ts_start, ts_end).
     */
    public long startTime;
    public long endTime;
    /**
     * 1 once shown (column viewed).
     */
    public int viewStatus;
    /**
     * 1 once saved as a deck (column saved).
     */
    public int hideStatus;
    /**
     * Photos in the span; not stored.
     */
    public int photoCount;

    public Moment() {
    }

    private Moment(Parcel in) {
        id = in.readLong();
        title = in.readString();
        coverPath = in.readString();
        address = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        viewStatus = in.readInt();
        hideStatus = in.readInt();
        photoCount = in.readInt();
    }

    public static final Parcelable.Creator<Moment> CREATOR = new Parcelable.Creator<Moment>() {
        public Moment createFromParcel(Parcel in) {
            return new Moment(in);
        }

        public Moment[] newArray(int size) {
            return new Moment[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(title);
        out.writeString(coverPath);
        out.writeString(address);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeInt(viewStatus);
        out.writeInt(hideStatus);
        out.writeInt(photoCount);
    }

    @Override
    public String toString() {
        return String.format("Moment(%s, %s, %s-%s)", id, title, startTime, endTime);
    }
}

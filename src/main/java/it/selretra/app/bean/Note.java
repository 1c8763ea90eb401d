package it.selretra.app.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import it.selretra.app.loader.DataLoader;

public class Note implements Parcelable, DataLoader.Source {

    public String noteId;
    public String modelId;
    public String front;
    public  String back;
    public  String tags;
    public String sortField;

    public long createdTime=0;
    public long modifiedTime=0;
    public long dueTime;
    public long lastReviewTime;
    public long interval;
    public long flags=0;
    public int reviewCount;
    public String checksum;
    public int ease=0;
    public int lapses=0;
    public String bucketId;
    public String bucketName;
    public int orientation;

    /**
     * A note counts as studied once it has a due time or a last review time. When both are zero it
     * is new.
     */
    public boolean isStudied(){
        return dueTime != 0 || lastReviewTime != 0;
    }

    public Note(){

    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A new field must go in at
     * the same position in both methods.
     */
    private Note(Parcel in){
        noteId = in.readString();
        modelId = in.readString();
        front = in.readString();
        back = in.readString();
        tags = in.readString();
        sortField=in.readString();
        createdTime= in.readLong();
        modifiedTime=in.readLong();
        dueTime=in.readLong();
        lastReviewTime=in.readLong();
        interval=in.readLong();
        flags=in.readLong();
        reviewCount=in.readInt();
        checksum=in.readString();
        ease=in.readInt();
        lapses=in.readInt();
        bucketId=in.readString();
        bucketName=in.readString();
        orientation=in.readInt();
    }

    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator() {
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Notes compare by noteId only. When the other note's id is null or empty the result is
        // false.
        if (o instanceof Note) {
            Note note = (Note) o;
            if (note == null || TextUtils.isEmpty(note.noteId))
                return false;
            return note.noteId.equals(noteId);
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("Note(%s)", noteId);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(noteId);
        out.writeString(modelId);
        out.writeString(front);
        out.writeString(back);
        out.writeString(tags);
        out.writeString(sortField);
        out.writeLong(createdTime);
        out.writeLong(modifiedTime);
        out.writeLong(dueTime);
        out.writeLong(lastReviewTime);
        out.writeLong(interval);
        // this.flags is the note field; the flags parameter holds the Parcelable write flags.
        out.writeLong(this.flags);
        out.writeInt(reviewCount);
        out.writeString(checksum);
        out.writeInt(ease);
        out.writeInt(lapses);
        out.writeString(bucketId);
        out.writeString(bucketName);
        out.writeInt(orientation);
    }
}

/*
 * Parcelable note attached to an image. It holds text, tags, address, coordinates, timestamps,
 * review and deck counts, palette color, bucket and orientation, and can serve as a DataLoader
 * source. writeToParcel and the private Parcel constructor must list the fields in the same order.
 * Equality depends only on noteId.
 */
package it.selretra.app.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import it.selretra.app.loader.DataLoader;

public class Note implements Parcelable, DataLoader.Source {

    public String noteId;
    public String text;
    public String imagePath;
    public  String address;
    public  String tags;
    public String sortField;

    public long createdTime=0;
    public long modifiedTime=0;
    /**
     * Coordinates are stored as long values, so hasLocation only tests whether each one is
     * nonzero.
     */
    public long latitude;
    public long longitude;
    public long mediaId;
    public long dateTaken=0;
    public int reviewCount;
    public String paletteColor;
    public int deckCount=0;
    public int hideDecksCount=0;
    public String bucketId;
    public String bucketName;
    public int orientation;

    /**
     * A note has a location once its latitude or longitude is set. When both are zero it has
     * none.
     */
    public boolean hasLocation(){
        return latitude != 0 || longitude != 0;
    }

    public Note(){

    }

    /**
     * Reads the fields in the order writeToParcel writes them. Strings and numbers are read in
     * turn, so a mismatch would shift every later field.
     */
    private Note(Parcel in){
        noteId = in.readString();
        text = in.readString();
        imagePath = in.readString();
        address = in.readString();
        tags = in.readString();
        sortField=in.readString();
        createdTime= in.readLong();
        modifiedTime=in.readLong();
        latitude=in.readLong();
        longitude=in.readLong();
        mediaId=in.readLong();
        dateTaken=in.readLong();
        reviewCount=in.readInt();
        paletteColor=in.readString();
        deckCount=in.readInt();
        hideDecksCount=in.readInt();
        bucketId=in.readString();
        bucketName=in.readString();
        orientation=in.readInt();
    }

    /**
     * Used by Android to rebuild notes from a Parcel through the private constructor.
     */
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
        if (o instanceof Note) {
            Note note = (Note) o;
            // A note with a null or empty noteId never counts as equal to anything.
            if (note == null || TextUtils.isEmpty(note.noteId))
                return false;
            return note.noteId.equals(noteId);
        }
        return false;
    }

    @Override
    public String toString() {
        // Only the id is printed, for example "Note(abc)".
        return String.format("Note(%s)", noteId);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Each field added here must also be read at the same position in the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(noteId);
        out.writeString(text);
        out.writeString(imagePath);
        out.writeString(address);
        out.writeString(tags);
        out.writeString(sortField);
        out.writeLong(createdTime);
        out.writeLong(modifiedTime);
        out.writeLong(latitude);
        out.writeLong(longitude);
        out.writeLong(mediaId);
        out.writeLong(dateTaken);
        out.writeInt(reviewCount);
        out.writeString(paletteColor);
        out.writeInt(deckCount);
        out.writeInt(hideDecksCount);
        out.writeString(bucketId);
        out.writeString(bucketName);
        out.writeInt(orientation);
    }
}

/*
 * Parcelable deck holding an id, name, color, hide status and a list of notes, usable as a
 * DataLoader source. writeToParcel and the private Parcel constructor must handle the fields in
 * the same order. Equality and hash depend only on deckId.
 */
package it.selretra.app.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import it.selretra.app.loader.DataLoader;

import java.util.List;

public class Deck implements Parcelable,DataLoader.Source {
    public String deckId;
    public String deckName;
    public String color;
    public int hideStatus;
    public List<Note> notes;

    /**
     * Used by Android to rebuild decks from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<Deck> CREATOR = new Parcelable.Creator() {
        public Deck createFromParcel(Parcel in) {
            return new Deck(in);
        }

        public Deck[] newArray(int size) {
            return new Deck[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Deck))
            return false;
        // A deck whose deckId is null or empty never counts as equal to anything, including
        // itself.
        return TextUtils.isEmpty(((Deck) o).deckId) ? false
                : ((Deck) o).deckId.equals(deckId);
    }//END boolean equals(Object o)

    @Override
    public int hashCode() {
        return deckId == null ? 0 : deckId.hashCode();
    }

    /**
     * Save the data to the parcel
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deckId);
        out.writeString(deckName);
        out.writeString(color);
        out.writeInt(hideStatus);
        // Each Note is written through its own Parcelable methods. They are read back with Note's
        // class loader in the constructor below.
        out.writeList(notes);
    }

    /**
     * Builds a text such as "deck : id = 7, name = Trips, hide_status = 0". Color and notes are
     * left out.
     */
    public String describe(){
        StringBuilder stringBuilder=new StringBuilder();
        stringBuilder.append("deck");
        stringBuilder.append(" : ");
        stringBuilder.append("id");
        stringBuilder.append(" = ");
        stringBuilder.append(deckId);
        stringBuilder.append(", ");
        stringBuilder.append("name");
        stringBuilder.append(" = ");
        stringBuilder.append(deckName);
        stringBuilder.append(", ");
        stringBuilder.append("hide_status");
        stringBuilder.append(" = ");
        stringBuilder.append(hideStatus);
        return stringBuilder.toString();
    }

    /**
     * The read order must match writeToParcel exactly. A field added to one must be added to the
     * other at the same position.
     */
    private Deck(Parcel in) {
        deckId = in.readString();
        deckName = in.readString();
        color = in.readString();
        hideStatus = in.readInt();
        notes = in.readArrayList(Note.class.getClassLoader());
    }

    /**
     * Leaves every field at its default, so notes starts out null.
     */
    public Deck(){

    }
}

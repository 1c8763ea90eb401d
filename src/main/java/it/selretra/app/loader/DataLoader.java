/*
 * Abstract contract for a note loader: load and reload fill a note list from a Source in a
 * Direction, getNotes reads that list, and applyChange and applyBatchChange patch it from typed
 * change events.
 */
package it.selretra.app.loader;

import android.content.Context;
import android.os.Parcelable;

import it.selretra.app.bean.Note;
import it.selretra.app.model.Direction;

import java.util.ArrayList;

public abstract class DataLoader {

    /**
     * Loader source
     */
    public interface Source {

    }

    /**
     * In DefaultDataLoader the result is the number of rows fetched, not the number of notes kept.
     */
    public abstract int load(Context context, Source source, Direction direction, boolean newestFirst);

    public abstract void reload(Context context, Source source, Direction direction, boolean newestFirst);

    public abstract ArrayList<Note> getNotes();

    public abstract boolean applyChange(Context context, String type, String action, Parcelable parcelable);

    public abstract boolean applyBatchChange(Context context, String type, String action, ArrayList<? extends Parcelable> list);

    public abstract void clear();
}

/*
 * Serializable group of tags with a name, note count, cover and the time range of its notes.
 */
package it.selretra.app.bean;

import java.io.Serializable;
import java.util.List;

public class TagGroup implements Serializable {

    public String name;
    public int noteCount;
    public String coverPath;
    public List<Tag> tags;
    public long firstNoteTakenTime;
    public long lastNoteTakenTime;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TagGroup))
            return false;
        TagGroup tagGroup = (TagGroup) o;
        // Two groups are equal only when the other group has a non-empty tag list equal, element
        // by element, to this one's. Name, counts and times are ignored.
        return (tagGroup.tags != null && !tagGroup.tags.isEmpty()
                ? tagGroup.tags.equals(tags) : false);
    }//END boolean equals(Object o)

}

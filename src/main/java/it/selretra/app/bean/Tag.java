/*
 * Serializable tag made of a term, type, subtype and language, plus an occurrence count, cover and
 * show status. The create overloads fill only the fields they receive, and the field defaults
 * cover the rest.
 */
package it.selretra.app.bean;

import java.io.Serializable;
import java.util.Locale;

public class Tag implements Serializable {

    private static final long serialVersionUID = 6999828792440291363L;

    public long id;

    public String term;
    public String coverPath = "";
    public String type;
    public String subtype;

    public long occurrences;
    public int showStatus = 0;
    /**
     * Defaults to the US locale string "en_US" when no language is given.
     */
    public String language = Locale.US.toString();

    public String toString() {
        return new StringBuilder().append("Tag(").append(term).append(", ").append(type).append(", ").append(subtype)
                .append(", ").append(occurrences).append(", ").append(coverPath).append(", ").append(language) //
                .append(")")
                .toString();
    }

    /**
     * type stays null and language stays "en_US".
     */
    public static Tag create(String subtype, String term) {
        Tag tag = new Tag();
        tag.term = term;
        tag.subtype = subtype;
        return tag;
    }

    /**
     * language stays "en_US".
     */
    public static Tag create(String subtype, String term, String type) {
        Tag tag = new Tag();
        tag.term = term;
        tag.subtype = subtype;
        tag.type = type;
        return tag;
    }

    public static Tag create(String subtype, String term, String type, String language) {
        Tag tag = new Tag();
        tag.term = term;
        tag.subtype = subtype;
        tag.type = type;
        tag.language = language;
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && (o instanceof Tag)) {
            Tag tag = (Tag)o;

            // Equality requires the other tag's id to be nonzero. It then compares term, subtype
            // and language with equals and compares type in a null-safe way. The ids themselves
            // are not compared.
            return tag.id != 0 && tag.term.equals(term) && (tag.type == null ? type == null : tag.type.equals(type)) && tag.subtype.equals(subtype) && tag.language.equals(language);
        }
        return false;
    }
}

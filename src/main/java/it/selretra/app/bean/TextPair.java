/*
 * Holds a label and a text. Its string form is the text alone.
 */
package it.selretra.app.bean;

public final class TextPair {

    public CharSequence label;
    public CharSequence text;

    public TextPair(CharSequence label, CharSequence text) {
        this.label = label;
        this.text = text;
    }

    @Override
    public final String toString() {
        // The label is left out, so lists that show items with toString display only the text.
        return text.toString();
    }
}

/*
 * Holds a single line of tip text.
 */
package it.selretra.app.bean;

public final class Tip {

    public String text;
}

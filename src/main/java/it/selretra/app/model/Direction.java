/*
 * Two sort directions, ascending and descending, as plain enum constants.
 */
package it.selretra.app.model;

public enum Direction {
    ASC, DESC;
}

/*
 * Projection of two columns, full_address and language, for cursor queries.
 */
package it.selretra.app.model;

public final class AddressProjection {
    public static final String[] addressProjection = new String[] {"full_address", "language"};
}

/*
 * Declares no methods, so implementing it only marks a type.
 */
package it.selretra.app.widgets;

public interface Marker {
}

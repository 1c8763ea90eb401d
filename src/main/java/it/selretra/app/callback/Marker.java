/*
 * Empty marker interface that declares no methods, only a type.
 */
package it.selretra.app.callback;

public interface Marker {
}

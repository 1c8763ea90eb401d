package it.selretra.app.widgets;

/**
 * Describes the scroll state of a viewport.
 */
public enum ScrollState {
	/**
	 * The viewport is stationary.
	 */
	STOP,
	/**
	 * The viewport is being scrolled upwards.
	 */
	UP,
	/**
	 * The viewport is being scrolled downwards.
	 */
	DOWN
}

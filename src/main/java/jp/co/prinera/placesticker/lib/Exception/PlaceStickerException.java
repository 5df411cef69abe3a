/*
 * Checked exception that keeps both a message and the underlying cause, so callers must catch or
 * declare it.
 */
package jp.co.prinera.placesticker.lib.Exception;

/**
 * Raised by PlaceStickerReceiver when a setting file cannot be loaded or scanning cannot start.
 */
public class PlaceStickerException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlaceStickerException(String message, Throwable cause){
		super(message, cause);
	}
}

/*
 * Has a single method, so apps and tests can pass it as a lambda that receives the position and
 * the style.
 */
package jp.co.prinera.placesticker.lib;

/**
 * Implemented by the app; PlaceStickerReceiver calls it with each new position and the measure
 * style in use.
 */
public interface PlaceStickerListener {

	void onPositionChanged(DevicePosition position, int style);
}

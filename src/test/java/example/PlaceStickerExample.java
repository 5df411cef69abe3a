/*
 * Runs the library once, end to end, from system properties. It loads a setting file, picks a
 * measure style, prints each reported position, then replays the scan list one scan at a time.
 * Each scan becomes Wi-Fi results followed by a results-available broadcast.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.co.prinera.placesticker.lib.PlaceStickerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: an app's use of the library, through its public API. Robolectric is the Android host,
 * and its Wi-Fi shadow plays the device's scans. The README gives the command and its -D options.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceStickerExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlaceStickerReceiver receiver = new PlaceStickerReceiver(app);
		receiver.loadSettingFile(System.getProperty("setting", "example/placesticker.xml"));
		String style = System.getProperty("style", "MEASURE_SPOT_PRECISE");
		// The style may be a number or the name of a public static field. For example,
		// "MEASURE_SPOT_PRECISE" is read with getInt(null), which works because the field is
		// static.
		receiver.setMeasureStyle(style.matches("\\d+") ? Integer.parseInt(style)
				: PlaceStickerReceiver.class.getField(style).getInt(null));
		receiver.setPlaceStcikerListener((position, s) -> System.out.println("position: " + position));
		receiver.scanStart();

		// Scans are separated by ';', pairs within a scan by ',', and each pair is SSID:level.
		String scans = System.getProperty("scans", "PS_ENTRANCE:-45,PS_LOBBY:-68;PS_ENTRANCE:-50,PS_LOBBY:-65;"
				+ "PS_ENTRANCE:-62,PS_LOBBY:-50;PS_ENTRANCE:-68,PS_LOBBY:-45");
		for (String scan : scans.split(";")) {
			List<ScanResult> results = new ArrayList<ScanResult>();
			for (String pair : scan.split(",")) {
				ScanResult result = new ScanResult();
				// Splitting at the last colon keeps colons inside the SSID: "a:b:-45" gives SSID
				// "a:b" and level -45.
				result.SSID = pair.substring(0, pair.lastIndexOf(':')).trim();
				result.level = Integer.parseInt(pair.substring(pair.lastIndexOf(':') + 1).trim());
				results.add(result);
			}
			// The device's part: the scan finds these levels and announces its results.
			shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
			app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			// Idling the main looper delivers the broadcast before the next scan replaces the
			// results.
			shadowOf(Looper.getMainLooper()).idle();
		}
		receiver.scanStop();
	}
}

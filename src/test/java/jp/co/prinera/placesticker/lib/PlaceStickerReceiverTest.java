/*
 * Configures PlaceStickerReceiver, starts it, and feeds it Wi-Fi results or location fixes through
 * shadows and broadcasts. Each test then checks the text the listener recorded in reports, while
 * last holds the most recent position. Setting results (found) and announcing them (send) are
 * separate steps, so polling tests can change results without any broadcast. tearDown always stops
 * scanning.
 */
package jp.co.prinera.placesticker.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.prinera.placesticker.lib.Exception.PlaceStickerException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives PlaceStickerReceiver as an app would; Robolectric's shadows play the device's Wi-Fi and
 * location parts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceStickerReceiverTest {

	/**
	 * The five stickers cover the edge cases: p3 has a value attribute, p4 has a floor but no
	 * coordinates, and the last has no id.
	 */
	private static final String SETTING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<placestickers>\n"
			+ "<placesticker id=\"p1\" name=\"ssidA\" x=\"1.5\" y=\"2.0\" floor=\"1F\"/>\n"
			+ "<placesticker id=\"p2\" name=\"ssidB\" x=\"10.0\" y=\"4.0\" floor=\"2F\"/>\n"
			+ "<placesticker id=\"p3\" name=\"ssidC\" x=\"3.0\" y=\"8.0\" floor=\"2F\" value=\"3\"/>\n"
			+ "<placesticker id=\"p4\" name=\"ssidD\" floor=\"3F\"/>\n<placesticker name=\"ssidE\"/>\n"
			+ "</placestickers>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private WifiManager wifi;
	private File setting;
	private PlaceStickerReceiver receiver;
	/** What the listener saw, read at the call: the library changes the same position in place. */
	private final List<String> reports = new ArrayList<String>();
	private DevicePosition last;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		wifi = app.getSystemService(WifiManager.class);
		setting = tmp.newFile("placesticker.xml");
		Files.write(setting.toPath(), SETTING.getBytes(StandardCharsets.UTF_8));
		receiver = new PlaceStickerReceiver(app);
	}

	@After
	public void tearDown() {
		// Stopping after every test keeps one test's receiver and polling from reporting into the
		// next.
		receiver.scanStop();
	}

	/**
	 * The order matters: scanStart refuses to run without a listener and a loaded setting.
	 */
	private void start(int style) throws PlaceStickerException {
		receiver.setPlaceStcikerListener((position, s) -> {
			last = position;
			PlaceSticker nearest = position.getNearestPlaceSticker();
			StringBuilder list = new StringBuilder();
			// The list is built with the style passed to the listener, so it matches what the
			// receiver measured.
			for (PlaceSticker ps : position.getPlaceStickerList(s))
				list.append(" ").append(ps.getId()).append(":").append(ps.getDistance());
			reports.add("type " + position.getChangeType() + ", nearest " + (nearest == null ? null : nearest.getId())
					+ ", distance " + position.getDistance() + ", credibility " + position.getCredibility()
					+ ", list" + list);
		});
		receiver.loadSettingFile(setting);
		receiver.setMeasureStyle(style);
		receiver.scanStart();
	}

	/** Sets what the device's scans find, as "SSID:level" pairs. */
	private void found(String... pairs) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String pair : pairs) {
			ScanResult result = new ScanResult();
			// A pair must hold exactly one colon: element 0 is the SSID and element 1 the level.
			result.SSID = pair.split(":")[0];
			result.level = Integer.parseInt(pair.split(":")[1]);
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
	}

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling makes delivery synchronous, so assertions after send see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void scan(String... pairs) {
		found(pairs);
		send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	}

	/** Lets the library's once-a-second polling run until the listener has heard count reports. */
	private void awaitReports(int count) throws InterruptedException {
		// Waits at most 100 rounds of 50 ms, about five seconds of real time, for the polling to
		// report. The test then fails if it heard too few or too many reports.
		for (int i = 0; i < 100 && reports.size() < count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, reports.size());
	}

	/**
	 * Only the provider and the accuracy vary between fixes; the coordinates are fixed.
	 */
	private static Location fix(String provider, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(35.0);
		location.setLongitude(139.0);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void loadsStickersInFileOrderAndRefusesMissingFiles() throws Exception {
		// A sticker without both x and y has a null point even when it names a floor, as with p4.
		String expected = "[p1 ssidA x:1.5,y:2.0,floor:1F, p2 ssidB x:10.0,y:4.0,floor:2F, p3 ssidC x:3.0,y:8.0,floor:2F, p4 ssidD null, null ssidE null]";
		receiver.loadSettingFile(setting.getPath());
		assertEquals(expected, describe(receiver.getDefinedPlaceStickerList()));
		// The String-path and File overloads give the same list.
		receiver.loadSettingFile(setting);
		assertEquals(expected, describe(receiver.getDefinedPlaceStickerList()));

		File missing = new File(tmp.getRoot(), "missing.xml");
		assertThrows(PlaceStickerException.class, () -> receiver.loadSettingFile(missing.getPath()));
		assertThrows(PlaceStickerException.class, () -> receiver.loadSettingFile(missing));
		assertThrows(PlaceStickerException.class, () -> receiver.loadSettingFile(0x7f0b0001));
	}

	private static String describe(List<PlaceSticker> list) {
		List<String> res = new ArrayList<String>();
		for (PlaceSticker ps : list)
			res.add(ps.getId() + " " + ps.getName() + " " + ps.getPoint());
		return res.toString();
	}

	@Test
	public void scanStartRefusesWithoutListenerSettingOrKnownStyle() throws Exception {
		// The first call has no listener, the second has no setting, and the third uses style 3,
		// which is not accepted.
		assertThrows(PlaceStickerException.class, receiver::scanStart);
		receiver.setPlaceStcikerListener((position, style) -> reports.add("called"));
		assertThrows(PlaceStickerException.class, receiver::scanStart);
		receiver.loadSettingFile(setting);
		receiver.setMeasureStyle(3);
		assertThrows(PlaceStickerException.class, receiver::scanStart);
	}

	@Test
	public void measureSpotPollsWhileWifiIsOnAndReportsTheCurrentScansNearest() throws Exception {
		// Here reports come from polling while Wi-Fi is on, not from results broadcasts. Across
		// these expectations distance reads as -level minus 30: the second report's p2 at -52
		// gives 22, and p1 at -58 gives 28. "other" is absent because it is not in the setting
		// file.
		start(PlaceStickerReceiver.MEASURE_SPOT);
		found("ssidA:-50", "ssidB:-60", "other:-40");
		send(WifiManager.WIFI_STATE_CHANGED_ACTION);
		awaitReports(1);
		found("ssidA:-58", "ssidB:-52");
		awaitReports(2);

		// The first report after starting carries no nearest sticker and zeros.
		assertEquals(Arrays.asList(
				"type 1, nearest null, distance 0, credibility 0, list",
				"type 1, nearest p2, distance 22, credibility 4, list p2:22 p1:28"), reports);
	}

	@Test
	public void measureSpotPreciseRanksByDistanceAveragedOverTheLastThreeScans() throws Exception {
		// Each scan call yields one report. The averaging shows in p1: the third report averages
		// -50, -68 and -68 to -62, giving 32. The fourth averages three scans of -68, giving 38.
		start(PlaceStickerReceiver.MEASURE_SPOT_PRECISE);
		scan("ssidA:-50", "ssidB:-60", "ssidD:-69");
		scan("ssidA:-68", "ssidB:-60", "ssidD:-69");
		scan("ssidA:-68", "ssidB:-60", "ssidD:-69");
		scan("ssidA:-68", "ssidB:-60", "ssidD:-69");

		assertEquals(Arrays.asList(
				"type 1, nearest null, distance 0, credibility 0, list",
				"type 1, nearest p1, distance 29, credibility 3, list p1:29 p2:30 p4:39",
				"type 1, nearest p2, distance 30, credibility 3, list p2:30 p1:32 p4:39",
				"type 1, nearest p2, distance 30, credibility 3, list p2:30 p1:38 p4:39"), reports);
		// p4 has no coordinates in the file, so its averaged sticker carries no point either.
		assertEquals("id:p4,distance:39,point:null", last.getPlaceStickerList(PlaceStickerReceiver.MEASURE_SPOT_PRECISE).get(2).toString());
	}

	@Test
	public void rangeLeavesOutWeakLevelsAfterSpotValueAndCalibration() throws Exception {
		// Range and calibration are set before start, and measurement uses them. ssidB's -50 plus
		// 2 gives -48, which is distance 18.
		receiver.setTargetRange(PlaceStickerReceiver.SELECT_RANGE_SHORT);
		receiver.setCailbrationValue(2);
		start(PlaceStickerReceiver.MEASURE_SPOT);
		// -63 + 2 = -61 is below -60; ssidC's value 3 lifts -65 + 3 + 2 to -60.
		scan("ssidA:-63", "ssidB:-50", "ssidC:-65");
		scan("ssidA:-63", "ssidB:-50", "ssidC:-65");

		// The second report is checked because the first after starting is always the empty one.
		assertEquals("type 1, nearest p2, distance 18, credibility 4, list p2:18 p3:30", reports.get(1));
	}

	@Test
	public void gpsAndNetworkFixesReachTheListenerAndTheMoreAccurateIsBest() throws Exception {
		// No style is set here, yet scanStart accepts the default.
		receiver.setPlaceStcikerListener((position, style) -> reports.add(
				position.getChangeType() + " " + position.getBestLocation().getProvider()));
		receiver.loadSettingFile(setting);
		receiver.setUseGpsLocation(true);
		receiver.setUseNetworkLocation(true);
		receiver.scanStart();

		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(LocationManager.GPS_PROVIDER, 30f));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 5f));
		shadowOf(Looper.getMainLooper()).idle();

		// The GPS fix reports change type 2 and the network fix type 3. Best location moves to the
		// network fix, whose accuracy of 5 beats 30.
		assertEquals(Arrays.asList("2 gps", "3 network"), reports);
	}

	@Test
	public void autoRestartSwitchesWifiOffOnAnEmptyScanAndBackOnWithPolling() throws Exception {
		// An empty scan switches Wi-Fi off without reporting. A later Wi-Fi state broadcast
		// switches it back on, and polling then reports.
		receiver.setAutoRestart(true);
		start(PlaceStickerReceiver.MEASURE_SPOT_PRECISE);
		scan();
		assertFalse(wifi.isWifiEnabled());
		assertTrue(reports.isEmpty());

		// Results are set before the broadcast so that polling finds ssidA.
		found("ssidA:-50");
		send(WifiManager.WIFI_STATE_CHANGED_ACTION);
		assertTrue(wifi.isWifiEnabled());
		awaitReports(1);
	}

	@Test
	public void scanStopEndsWifiAndLocationReports() throws Exception {
		receiver.setUseGpsLocation(true);
		start(PlaceStickerReceiver.MEASURE_SPOT_PRECISE);
		scan("ssidA:-50");
		assertEquals(1, reports.size());

		// After stopping, neither the scan broadcast nor the GPS fix adds a report, so the count
		// stays at 1.
		receiver.scanStop();
		scan("ssidA:-50");
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10f));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, reports.size());
	}
}

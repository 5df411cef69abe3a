package jp.co.prinera.placesticker.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.prinera.placesticker.lib.Exception.PlaceStickerException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wi-Fi scanning front end. It loads spot definitions, polls scans once a second while Wi-Fi is
 * on, and reports each measured position, plus GPS and network location updates, to the listener.
 */
public class PlaceStickerReceiver {

	/**
	 * scanStart handles both styles with SpotPreciseProcess; any other value makes scanStart
	 * throw.
	 */
	public static final int MEASURE_SPOT = 1;
	public static final int MEASURE_SPOT_PRECISE = 2;
	
	/**
	 * SpotProcess maps these range codes to a minimum adjusted signal level: ALL -100, WIDE -80,
	 * MIDDLE -70, SHORT -60 dBm.
	 */
	public static final int SELECT_RANGE_ALL = 14;
	public static final int SELECT_RANGE_WIDE = 11;
	public static final int SELECT_RANGE_MIDDLE = 12;
	public static final int SELECT_RANGE_SHORT = 13;
	
	/**
	 * True while a scan request is outstanding; the timer starts no new scan until results arrive
	 * and clear it.
	 */
	private boolean resultFlg = false;
	private WifiManager wifi_mng;
	private WifiReceiver wifi_rec;
	private Timer ScanTimer;
	/**
	 * Set while Wi-Fi is being turned back on, so an empty scan in that window does not switch it
	 * off again.
	 */
	private boolean resetFlg;
	/**
	 * Guards unregisterReceiver in scanStop against a receiver that was never registered.
	 */
	private boolean runFlg = false;
	private Context mContext;
	private PlaceStickerListener myListener = null;
	private int style = MEASURE_SPOT;
	/**
	 * Defaults to SELECT_RANGE_MIDDLE; an unknown code also ends up with the -70 limit.
	 */
	private int targetRange = SELECT_RANGE_MIDDLE;	
	/**
	 * Added to every raw scan level, on top of each spot's own value.
	 */
	private int calibrationValue = 0;
	private boolean autorestartFlg = false;
	private DevicePosition currentPosition;
	
	private Location currentGpsLocation;
	private Location currentNetworkLocation;
	
	private List<ConfigData> configDataList;
	private ProcessBase proc;

	private NetworkReceiver networkReceiver;
	private GpsReceiver gpsReceiver;

	private boolean useGpsLocation;
	private boolean useNetworkLocation;

	public void setPlaceStcikerListener(PlaceStickerListener listener) {
		this.myListener = listener;
	}
	
	public void setMeasureStyle(int styleid){
		this.style = styleid;
	}
	
	public int getTargetRange() {
		return targetRange;
	}

	public void setTargetRange(int targetRange) {
		this.targetRange = targetRange;
	}
	
	public void setCailbrationValue(int value){
		this.calibrationValue = value;
	}
	
	public void setAutoRestart(boolean value){
		this.autorestartFlg = value;
	}

	public boolean isUseGpsLocation() {
		return useGpsLocation;
	}

	public void setUseGpsLocation(boolean useGpsLocation) {
		this.useGpsLocation = useGpsLocation;
	}

	public boolean isUseNetworkLocation() {
		return useNetworkLocation;
	}

	public void setUseNetworkLocation(boolean useNetworkLocation) {
		this.useNetworkLocation = useNetworkLocation;
	}

	/**
	 * A missing or malformed file becomes PlaceStickerException; other I/O errors are only
	 * printed. A NumberFormatException from a bad numeric attribute is not caught and reaches the
	 * caller.
	 */
	public void loadSettingFile(String path) throws PlaceStickerException{
		
		InputStream is;
		try {
			is = new FileInputStream(path);
			try {
				loadSettingFileData(is);
			} finally {
				is.close();
			}
		}
		catch (FileNotFoundException e) {
			throw new PlaceStickerException("定義ファイルが存在しません", e);
		}
		catch (IOException e) {
			 e.printStackTrace();
		}		
	}
	
	public void loadSettingFile(File file) throws PlaceStickerException{
	
		InputStream is;
		try {
			is = new FileInputStream(file);
			try {
				loadSettingFileData(is);
			} finally {
				is.close();
			}
		}
		catch (FileNotFoundException e) {
			throw new PlaceStickerException("定義ファイルが存在しません", e);
		}
		catch (IOException e) {
			 e.printStackTrace();
		}		
	}
	
	/**
	 * Needs the Context given to the constructor. Raises PlaceStickerException when the resource
	 * id does not exist.
	 */
	public void loadSettingFile(int resid) throws PlaceStickerException{
		
		try {
			InputStream input = mContext.getResources().openRawResource(resid);
			try {
				loadSettingFileData(input);
			} finally {
				input.close();
			}
			
		} 
		catch (Resources.NotFoundException e) {
	        throw new PlaceStickerException("対応するリソースファイルが存在しません", e);
		}
		catch (IOException e) {
			 e.printStackTrace();
		}		
	}
	
	/**
	 * Replaces configDataList before parsing, so after a parse error, which is thrown as
	 * PlaceStickerException, it holds only the entries read so far, possibly none, and scanStart
	 * still accepts it. Each placesticker element becomes one ConfigData; unknown attributes are
	 * ignored.
	 */
	private void loadSettingFileData(InputStream is) throws PlaceStickerException {
		ConfigData setData = null;
		configDataList = new ArrayList<ConfigData>();
		try {
			
			XmlPullParser parser = Xml.newPullParser();
			
			try {
				parser.setInput(is, "UTF-8");
				
			} catch (Resources.NotFoundException e) {
			        Log.e("XML_ERROR",e.getMessage());
					
			} catch (XmlPullParserException e) {
			        Log.e("XML_ERROR",e.getMessage());
			        throw new PlaceStickerException("定義ファイルの形式が正しくありません", e);
			}
			
		    for (int eventType = parser.getEventType();
		            eventType != XmlPullParser.END_DOCUMENT;
		            eventType = parser.next()) {
					
		            switch (eventType) {
		                case XmlPullParser.START_DOCUMENT:
		                    break;
		                case XmlPullParser.START_TAG:
		                	if(parser.getName().equals("placesticker")){
		                		
		                		setData = new ConfigData();
		                		
		            			for(int idx = 0;idx < parser.getAttributeCount(); idx++){
		        					//Spotの場合id
		        					if(parser.getAttributeName(idx).equals("id")){
		        						setData.setId(parser.getAttributeValue(idx));
		        					}
		        					//Spotの場合SSID
		        					if(parser.getAttributeName(idx).equals("name")){
		        						setData.setSsid(parser.getAttributeValue(idx));
		        					}
		        					//Spotの場合ｘ座標情報
		        					if(parser.getAttributeName(idx).equals("x")){
		        						setData.setX(Double.parseDouble(parser.getAttributeValue(idx)));
		        					}
		        					//Spotの場合ｙ座標情報
		        					if(parser.getAttributeName(idx).equals("y")){
		        						setData.setY(Double.parseDouble(parser.getAttributeValue(idx)));
		        					}
		        					//Spotの場合フロア情報
		        					if(parser.getAttributeName(idx).equals("floor")){
		        						setData.setFloor(parser.getAttributeValue(idx));
		        					}
		        					//Spotの場合電波強度の補正値
		        					if(parser.getAttributeName(idx).equals("value")){
		            					setData.setValue(Integer.parseInt(parser.getAttributeValue(idx)));
		        					}
		        					
		        				}
		            		}
		                    break;
		                case XmlPullParser.END_TAG:
		                	if(parser.getName().equals("placesticker")){
		                		// Only a closing placesticker tag adds an entry; absent attributes
		                		// keep their ConfigData defaults.
		                		this.configDataList.add(setData);
		                		setData = null;
		                	}
		                	break;
		                case XmlPullParser.TEXT:
		                    break;
		            }
			        
		        }
		    } catch (Resources.NotFoundException e) {
		        Log.e("XML", e.getClass().getName() + ": " + e.getMessage());
		        
		    } catch (XmlPullParserException e) {
		        Log.d("XML", e.getClass().getName() + ": " + e.getMessage());
		        for (StackTraceElement element : e.getStackTrace()) {
		            Log.d("TRACE", element.toString());
		        }
		        throw new PlaceStickerException("定義ファイルの形式が正しくありません", e);
		    } catch (IOException e) {
		        Log.d("XML", e.getClass().getName() + ": " + e.getMessage());
		    }
	}
	
	/**
	 * Requires a loaded setting file, because configDataList is null until then. Entries are
	 * returned in file order; one without coordinates has no point.
	 */
	public List<PlaceSticker> getDefinedPlaceStickerList(){
		
		List<PlaceSticker> res = new ArrayList<PlaceSticker>();
		
		for(ConfigData cdata : this.configDataList){
			
			PlaceSticker addData = new PlaceSticker();
			addData.setId(cdata.getId());
			addData.setName(cdata.getSsid());
			if(cdata.getX() != Double.MIN_VALUE && cdata.getY() != Double.MIN_VALUE)
				addData.setPoint(new PositionPoint(cdata));
			
			res.add(addData);
		
		}
		
		return res;
	}
	
	public PlaceStickerReceiver(Context parent){
		this.mContext = parent;
		// Created here but started only by scanStart when the matching use flag is set.
		this.gpsReceiver = new GpsReceiver(this.mContext, this);
		this.networkReceiver = new NetworkReceiver(this.mContext, this);
	}

	class WifiReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// This action is a sticky broadcast, so registering in scanStart delivers the current
			// state at once and starts the timer if Wi-Fi is already on.
			if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())){
				
				// Polling stops and Wi-Fi is switched back on, which leads here again with
				// WIFI_STATE_ENABLED.
				if(wifi_mng.getWifiState() == WifiManager.WIFI_STATE_DISABLED || wifi_mng.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN){
					
					resetFlg = true;
					
					if(ScanTimer != null)
						ScanTimer.cancel();
					
					wifi_mng.setWifiEnabled(true);
				}
				
				// Poll every 1000 ms, starting immediately.
				if(wifi_mng.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
					
					resetFlg = false;
					
					ScanTimer = new Timer();
		            ScanTimer.schedule(new TimerTask(){
		            	
						@Override
						public void run() {
							if(resultFlg == false){
				            	
				            	resultFlg = true;
				            	wifi_mng.startScan();
							}
						}
		                
		            }, 0, 1000);					
					
				}
			}
			if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())){

				// Results have arrived, so the next timer tick may request another scan.
				resultFlg = false;
				
				List<ScanResult> result_list = wifi_mng.getScanResults();
                // With auto-restart, an empty scan turns Wi-Fi off; the state handler above then
                // turns it on again and restarts polling. This is skipped while a restart is
                // already under way.
                if(autorestartFlg && result_list.size() == 0){

                	if(resetFlg == false && wifi_mng.isWifiEnabled())
                		wifi_mng.setWifiEnabled(false);
                }
                else{
                	// MeasurePoint returns null until enough scans are collected or when nothing
                	// matched; the listener still receives an empty DevicePosition.
                	currentPosition = proc.MeasurePoint(result_list);
                	
                	if(currentPosition == null)
                		currentPosition = new DevicePosition();
                	
                	currentPosition.setChangeType(DevicePosition.CHANGE_PLACESTICKER);
                	currentPosition.setGpsLocation(currentGpsLocation);
                	currentPosition.setNetworkLocation(currentNetworkLocation);
                	currentPosition.setTargetStyle(style);
        			
            		myListener.onPositionChanged(currentPosition, style);
                }		
			}		
		}
	}
	
	/**
	 * Requires a listener and a loaded setting file. Style, range and calibration are read here,
	 * so later setter calls take effect only on the next start. A running scan is stopped first.
	 */
	public void scanStart() throws PlaceStickerException{
		
		if(myListener == null)
			throw new PlaceStickerException("Listenerが登録されていません",null);
		
		if(configDataList == null)
			throw new PlaceStickerException("設定ファイルが読み込まれていません",null);
		
		switch (style) {
		case MEASURE_SPOT:
			proc = new SpotPreciseProcess(this.configDataList);
			proc.setCalibration(calibrationValue);
			proc.setRange(targetRange);
			break;
		case MEASURE_SPOT_PRECISE:
			proc = new SpotPreciseProcess(this.configDataList);
			proc.setCalibration(calibrationValue);
			proc.setRange(targetRange);
			break;
		default:
			throw new PlaceStickerException("指定された測定方法は対応していません",null);
		}
		proc.setStyle(style);
		
		if(runFlg)
			scanStop();
		runFlg = true;
		wifi_mng = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		wifi_rec = new WifiReceiver();
		
		// The same receiver handles both actions; the one unregisterReceiver call in scanStop
		// removes both.
		mContext.registerReceiver(wifi_rec, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		mContext.registerReceiver(wifi_rec, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		
		if (this.useGpsLocation) {
			gpsReceiver.scanStart();
		}
		if (this.useNetworkLocation) {
			networkReceiver.scanStart();
		}
	}
	
	/**
	 * Can be called without a prior scanStart; the receiver is unregistered only if it was
	 * registered. Location receivers that were started are stopped, even if their use flag has
	 * since been turned off. Clearing resultFlg lets the first tick after a restart request a scan.
	 */
	public void scanStop(){
		
		if(ScanTimer != null)
			ScanTimer.cancel();
		
		gpsReceiver.scanStop();
		networkReceiver.scanStop();

		if(runFlg){
	    	runFlg=false;
			mContext.unregisterReceiver(wifi_rec);
		}
		
		resultFlg = false;
	}
	
	/**
	 * Called by GpsReceiver. Merges the fix into the last position, keeping its Wi-Fi data, and
	 * notifies with CHANGE_GPS. Needs a listener, so it should only run after scanStart.
	 */
	void setGpsLocation(Location location) {
		this.currentGpsLocation = location;

    	if(currentPosition == null)
    		currentPosition = new DevicePosition();
    	
    	currentPosition.setGpsLocation(currentGpsLocation);
    	currentPosition.setNetworkLocation(currentNetworkLocation);
    	currentPosition.setChangeType(DevicePosition.CHANGE_GPS);
		myListener.onPositionChanged(currentPosition, style);
	}

	/**
	 * Same as setGpsLocation for the network provider, with CHANGE_NETWORK.
	 */
	void setNetworkLocation(Location location) {		
		this.currentNetworkLocation = location;
		
    	if(currentPosition == null)
    		currentPosition = new DevicePosition();
    	
    	currentPosition.setGpsLocation(currentGpsLocation);
    	currentPosition.setNetworkLocation(currentNetworkLocation);
    	currentPosition.setChangeType(DevicePosition.CHANGE_NETWORK);
		myListener.onPositionChanged(currentPosition, style);
	}

}

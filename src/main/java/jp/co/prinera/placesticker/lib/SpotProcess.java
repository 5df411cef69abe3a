/*
 * Turns one Wi-Fi scan into the configured spots it hears. Each scan result whose SSID matches a
 * spot entry gets that entry's value and the calibration added, is kept if at or above the range's
 * threshold, and gets a distance; null means nothing passed. Range, calibration and style must be
 * set first; SpotPreciseProcess reads measureStyle.
 */
package jp.co.prinera.placesticker.lib;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SpotProcess extends ProcessBase {

	List<ConfigData> configList;
	List<PlaceSticker> positionList;
	int targetRange ;
	int calibrationValue;
	int measureStyle;
		
	SpotProcess(List<ConfigData> useConfigList){
		this.configList = useConfigList;
	}
	
	@Override
	void setRange(int range) {
		this.targetRange = range;
	}
	
	@Override
	void setCalibration(int value) {
		this.calibrationValue = value;
	}
	
	@Override
	void setStyle(int style) {
		this.measureStyle = style;
	}
	
	@Override	
	DevicePosition MeasurePoint(List<ScanResult> wifiList)
	{
		List<PlaceSticker> tmpList = new ArrayList<PlaceSticker>();
		
		// Threshold in dBm; an unrecognized range keeps -70, the middle value.
		int levellimit = -70;
		
		switch (targetRange) {
		case PlaceStickerReceiver.SELECT_RANGE_WIDE:
			levellimit = -80;
			break;
		case PlaceStickerReceiver.SELECT_RANGE_MIDDLE:
			levellimit = -70;
			break;
		case PlaceStickerReceiver.SELECT_RANGE_SHORT:
			levellimit = -60;
			break;
		case PlaceStickerReceiver.SELECT_RANGE_ALL:
			levellimit = -100;
			break;
		default:
			break;
		}
		
		// Sorts the caller's list in place by raw level, so hits come out ordered by raw signal,
		// not by adjusted level.
		Collections.sort(wifiList, new Comparator<ScanResult>()
		{
			@Override
			public int compare(ScanResult object1, ScanResult object2) {
				return object2.level - object1.level;
			}
		});
		
		
		for(ScanResult item: wifiList){
			
			for(ConfigData data: this.configList){
				
				if(data.isSpot() && data.getSsid().equals(item.SSID))
				{
					// For example raw -65, value 5 and calibration -3 give -63, which passes
					// MIDDLE (-70) but not SHORT (-60).
					int level = item.level + data.getValue() + this.calibrationValue;
					
					if(level >= levellimit)
					{
						PlaceSticker add = new PlaceSticker();
						add.setId(data.getId());
						add.setLevel(level);
						add.setName(data.getSsid());
						
						if(data.getX() != Double.MIN_VALUE && data.getY() != Double.MIN_VALUE)
						{
							PositionPoint point = new PositionPoint();
							point.setX(data.getX());
							point.setY(data.getY());
							point.setFloor(data.getFloor());
							
							add.setPoint(point);
						}
	
						// A level of -63 maps to distance 33; a level above -30 gives a negative
						// distance.
						add.setDistance((-30)-level);
						tmpList.add(add);
					}
				}
			}
		}
		
		DevicePosition res = null;
		
		if(tmpList.size() > 0)
		{
			res = new DevicePosition();
			res.setPlaceStickerList(tmpList);
			res.setCredibility(6  - tmpList.size());
			res.setDistance(tmpList.get(0).getDistance());
		}
		
		this.positionList = tmpList;
		
		return res;
	}
}

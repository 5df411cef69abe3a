/*
 * Smooths SpotProcess results over recent scans. Each call runs SpotProcess on the scan, reduces
 * its hits to one average distance per spot id, and keeps the last three such maps. From the
 * second kept map on, it averages those per-scan values into a precise list sorted nearest first.
 * The setters only forward to the inner SpotProcess, whose measureStyle then decides which list
 * sets the result's distance and credibility.
 */
package jp.co.prinera.placesticker.lib;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SpotPreciseProcess extends ProcessBase {

	List<ConfigData> configList;
	SpotProcess spotproc;
	List<HashMap<String,PointSumData>> prePsList;
	List<PlaceSticker> positionList;
	
	SpotPreciseProcess(List<ConfigData> useConfigList){
		this.configList = useConfigList;
		this.spotproc = new SpotProcess(useConfigList);
		prePsList = new ArrayList<HashMap<String,PointSumData>>();
		positionList = new ArrayList<PlaceSticker>();
	}
	
	@Override
	void setRange(int range) {
		this.spotproc.setRange(range);
	}

	@Override
	void setCalibration(int value) {
		this.spotproc.setCalibration(value);
	}

	@Override
	void setStyle(int style) {
		this.spotproc.setStyle(style);
	}
	
	@Override
	DevicePosition MeasurePoint(List<ScanResult> wifiList) {

		DevicePosition spotPosition = this.spotproc.MeasurePoint(wifiList);
	
		if(spotPosition != null){
			
			// Only scans that SpotProcess accepted enter the history, which holds at most three:
			// the oldest is dropped before adding.
			if(prePsList.size() == 3)
				prePsList.remove(0);
			
			HashMap<String,PointSumData> tmpmap = new HashMap<String,PointSumData>();
			
			for(PlaceSticker ps : spotPosition.getPlaceStickerList(PlaceStickerReceiver.MEASURE_SPOT))
			{
				// Several hits can share an id in one scan, for example two access points with the
				// same SSID; they are averaged here, so distances 20 and 30 give 25.
				if(!tmpmap.containsKey(ps.getId())){
					tmpmap.put(ps.getId(), new PointSumData(ps.getId(), ps.getDistance(),ps.getName()));
				}
				else
					tmpmap.get(ps.getId()).addData(ps.getId(), ps.getDistance());
			}
			
			prePsList.add(tmpmap);
			
			// The first accepted scan only primes the history and yields null.
			if(prePsList.size() < 2)
				return null;
		
			HashMap<String,PointSumData> preSumList = new HashMap<String,PointSumData>();
			for(HashMap<String,PointSumData> values : prePsList){
				
				// Each scan contributes its per-id average once, so a spot seen in only two of
				// three scans is averaged over those two: 25 and 35 give 30.
				for (Map.Entry<String, PointSumData> kvp : values.entrySet()) {
					
					if(!preSumList.containsKey(kvp.getKey()))
						preSumList.put(kvp.getKey(), new PointSumData(kvp.getKey(),kvp.getValue().getAverage(),kvp.getValue().getName()));
					else
						preSumList.get(kvp.getKey()).addData(kvp.getKey(), kvp.getValue().getAverage());
				}
			}
			
			if(preSumList.size() > 0)
			{
				this.positionList.clear();
				
				for (Map.Entry<String, PointSumData> kvp : preSumList.entrySet()) {
					
					PlaceSticker setPs = new PlaceSticker();
					// Inverts SpotProcess's distance = -30 - level after truncating the average,
					// so 25.5 becomes 25 and a level of -55.
					setPs.setLevel(-30 - (int)kvp.getValue().getAverage());
					setPs.setDistance((int)kvp.getValue().getAverage());
					setPs.setId(kvp.getValue().getId());
					setPs.setName(kvp.getValue().getName());
					
					// If several entries share this id, the last one with coordinates sets the
					// point.
					for(ConfigData cdata : configList)
					{
						// As in SpotProcess, a spot without coordinates gets no point.
						if(setPs.getId().equals(cdata.getId()) && cdata.getX() != Double.MIN_VALUE && cdata.getY() != Double.MIN_VALUE)
							setPs.setPoint(new PositionPoint(cdata));
					}
					
					this.positionList.add(setPs);
				}
				
				// Highest level, that is smallest averaged distance, comes first, so index 0 is
				// the nearest spot; equal levels keep the HashMap's unspecified order.
				Collections.sort(this.positionList, new Comparator<PlaceSticker>()
				{
					@Override
					public int compare(PlaceSticker object1, PlaceSticker object2) {
						return object2.getLevel() - object1.getLevel();
					}
				});

				
				DevicePosition position = new DevicePosition();
				position.setPlaceStickerList(spotPosition.getPlaceStickerList(PlaceStickerReceiver.MEASURE_SPOT));
				position.setPrecisePlaceStickerList(this.positionList);
				
				PlaceSticker topPosition;
				
				switch (this.spotproc.measureStyle) {
				case PlaceStickerReceiver.MEASURE_SPOT:
					topPosition = position.getNearestPlaceSticker(this.spotproc.measureStyle);
					position.setDistance(topPosition.getDistance());
					// Credibility falls as more spots are heard: two spots give 4, seven give -1.
					position.setCredibility(6  - position.getPlaceStickerList(this.spotproc.measureStyle).size());
					break;
				case PlaceStickerReceiver.MEASURE_SPOT_PRECISE:
					topPosition = this.positionList.get(0);
					position.setDistance(topPosition.getDistance());
					position.setCredibility(6  - this.positionList.size());
					break;
				default:
					topPosition = this.positionList.get(0);
					position.setDistance(topPosition.getDistance());
					position.setCredibility(6  - this.positionList.size());
					break;
				}
				
				return position;
			}
			else
				return null;
		}
		else
			
			return null;
	}
	
	/**
	 * Running distance sum and count for one id; count starts at 1, so getAverage never divides by
	 * zero, and addData ignores a null id.
	 */
	class PointSumData{
		
		private double distancesum;
		private int count;
		private String id;
		private String name;
		
		PointSumData(String id,double distance,String name){
			distancesum = distance;
			count = 1;
			this.id = id;
			this.name = name;
		}
		
		public int getCount(){
			return count;
		}
		
		public String getId(){
			return this.id;
		}
		
		public String getName(){
			return this.name;
		}
		
		public void addData(String id,double distance){
			
			if(id != null){
				count++;
				distancesum = distancesum + distance;
			}
		}
		
		public double getAverage(){			
			return distancesum / count;
		}
	}
}

/*
 * Carries the outcome of one position check: credibility, distance, a point, a normal and a
 * precise sticker list, which source triggered the change, and the latest GPS and network fixes.
 * Package-private setters fill it in and public getters read it. targetStyle picks the list that
 * the no-argument sticker getters use. getBestLocation picks between the two stored fixes by their
 * reported accuracy.
 */
package jp.co.prinera.placesticker.lib;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** 位置情報 */
public class DevicePosition{

    // 位置情報タイプ定義
    public static final int CHANGE_PLACESTICKER = 1;
    public static final int CHANGE_GPS = 2;
    public static final int CHANGE_NETWORK = 3;

    // 判定結果
    private int credibility;
    private int distance;
    private PositionPoint point;
    /**
     * Both lists start empty rather than null, so the size checks in getNearestPlaceSticker work
     * before any setter runs. Passing null to the list setters would make those checks throw.
     */
    private List<PlaceSticker> placeStickerList = new ArrayList<PlaceSticker>();
    private List<PlaceSticker> precisePlaceStickerList = new ArrayList<PlaceSticker>();

    private int changeType;
    private Location gpsLocation;
    private Location networkLocation;

    /**
     * Compared against PlaceStickerReceiver.MEASURE_SPOT and MEASURE_SPOT_PRECISE. If it matches
     * neither, the no-argument getters return null.
     */
    private int targetStyle;

    DevicePosition(){

    }

    void setCredibility(int credibility) {
        this.credibility = credibility;
    }

    void setDistance(int value){
        this.distance = value;
    }

    void setPoint(PositionPoint point) {
        this.point = point;
    }

    void setTargetStyle(int style){
        targetStyle = style;
    }

    public int getCredibility() {
        return credibility;
    }

    public int getDistance(){
        return distance;
    }

    public PositionPoint getPoint() {
        return point;
    }

    /**
     * Returns whichever fix exists, or null when neither has been set.
     */
    public Location getBestLocation(){
        Location res = null;

        if (gpsLocation != null && networkLocation == null){
            res = gpsLocation;
        }

        if (gpsLocation == null && networkLocation != null){
            res = networkLocation;
        }

        // Location.getAccuracy is a radius in meters, so the smaller value wins and a tie goes to
        // GPS. For example, GPS at 12.0 and network at 30.0 returns the GPS fix.
        if (gpsLocation != null && networkLocation != null){
            if (gpsLocation.getAccuracy() <= networkLocation.getAccuracy()){
                res = gpsLocation;
            }else{
                res = networkLocation;
            }
        }

        return res;
    }

    void setGpsLocation(Location location){
        this.gpsLocation = location;
    }

    public Location getGpsLocation(){
        return this.gpsLocation;
    }

    void setNetworkLocation(Location location){
        this.networkLocation = location;
    }

    public Location getNetworkLocation(){
        return this.networkLocation;
    }

    void setChangeType(int type){
        changeType = type;
    }

    public int getChangeType(){
        return changeType;
    }

    public PlaceSticker getNearestPlaceSticker() {
        return getNearestPlaceSticker(targetStyle);
    }

    // style: 1 = 通常リスト, 2 = 高精度リスト
    public PlaceSticker getNearestPlaceSticker(int style) {
        // Element 0 of the chosen list is returned and no distances are compared here, so the
        // order the list was filled in decides the result. An empty list or an unknown style gives
        // null.
        PlaceSticker sticker = null;
        switch(style) {
            case PlaceStickerReceiver.MEASURE_SPOT:
                if (placeStickerList.size() > 0){
                    sticker = placeStickerList.get(0);
                }
                break;
            case PlaceStickerReceiver.MEASURE_SPOT_PRECISE:
                if (precisePlaceStickerList.size() > 0){
                    sticker = precisePlaceStickerList.get(0);
                }
                break;
        }
        return sticker;
    }

    public List<PlaceSticker> getPlaceStickerList() {
        return getPlaceStickerList(targetStyle);
    }

    /**
     * Returns the stored list itself, not a copy, so changes through it affect this position. Any
     * style other than MEASURE_SPOT or MEASURE_SPOT_PRECISE gives null.
     */
    public List<PlaceSticker> getPlaceStickerList(int style) {
        switch(style) {
            case PlaceStickerReceiver.MEASURE_SPOT:
                return placeStickerList;
            case PlaceStickerReceiver.MEASURE_SPOT_PRECISE:
                return precisePlaceStickerList;
        }
        return null;
    }

    /**
     * Stores the caller's list reference without copying, so later changes the caller makes to
     * that list show through the getters.
     */
    void setPlaceStickerList(List<PlaceSticker> sl){
        placeStickerList = sl;
    }

    void setPrecisePlaceStickerList(List<PlaceSticker> sl){
        precisePlaceStickerList = sl;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append("credibility:" + Integer.toString(credibility) + ",");
        sb.append("distance:" + Integer.toString(distance) + ",");

        if (point != null){
            sb.append("point:{" + point.toString() + "},");
        }else{
            sb.append("point:null,");
        }

        if (getNearestPlaceSticker() != null){
            sb.append("nearestPlaceSticker:{" + getNearestPlaceSticker().toString() + "},");
        }else{
            sb.append("nearestPlaceSticker:null,");
        }

        sb.append("changeType:" + Integer.toString(changeType) + ",");


        if (gpsLocation != null){
            sb.append("gpsLocation:{");
            sb.append("latitude:" + Double.toString(gpsLocation.getLatitude()) + ",");
            sb.append("longitude:" + Double.toString(gpsLocation.getLongitude()) + ",");
            sb.append("accuracy:" + Float.toString(gpsLocation.getAccuracy()) + "},");
        }

        if (networkLocation != null){
            sb.append("networkLocation:{");
            sb.append("latitude:" + Double.toString(networkLocation.getLatitude()) + ",");
            sb.append("longitude:" + Double.toString(networkLocation.getLongitude()) + ",");
            sb.append("accuracy:" + Float.toString(networkLocation.getAccuracy()) + "},");
        }

        return sb.toString();
    }
}

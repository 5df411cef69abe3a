package jp.co.prinera.placesticker.lib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

class GpsReceiver implements LocationListener{

    private Context parent;
    private PlaceStickerReceiver receiver;
    private LocationManager lm;


    GpsReceiver(Context parent, PlaceStickerReceiver reciver){
        this.parent = parent;
        this.receiver = reciver;
    }

    /**
     * scanStop uses the manager stored here, and does nothing before this has run. Asks for GPS
     * fixes at most every 1000 ms, with no minimum distance. Location permission is required or
     * the request throws SecurityException.
     */
    void scanStart() {
        lm = (LocationManager)parent.getSystemService(Context.LOCATION_SERVICE);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    void scanStop() {
        if (lm != null)
            lm.removeUpdates(this);
    }

    /**
     * Each fix goes straight to the receiver, and provider state callbacks are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.receiver.setGpsLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

}

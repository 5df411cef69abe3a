/*
 * Mutable holder for one configuration entry: an id, an SSID string, x/y coordinates, a floor and
 * an int value. The type checks depend only on whether an id is present.
 */
package jp.co.prinera.placesticker.lib;

class ConfigData {
    private String id;
    private String ssid;
    /**
     * Unset coordinates read as Double.MIN_VALUE, which is the smallest positive double, not zero
     * and not a negative number.
     */
    private double x = Double.MIN_VALUE;
    private double y = Double.MIN_VALUE;
    private String floor;
    private int value = 0;


    public ConfigData(){
    }

    String getId(){
        return this.id;
    }
    String getSsid(){
        return this.ssid;
    }
    double getX(){
        return this.x;
    }
    double getY(){
        return this.y;
    }
    String getFloor(){
        return this.floor;
    }

    void setId(String id){
        this.id = id;
    }
    void setSsid(String ssid){
        this.ssid = ssid;
    }
    void setX(double value){
        this.x = value;
    }
    void setY(double value){
        this.y = value;
    }
    void setFloor(String floor){
        this.floor = floor;
    }
    int getValue(){
        return this.value;
    }
    void setValue(int value){
        this.value = value;
    }

    /**
     * True exactly when a non-null id has been set. isMatrix and isSignature always return false
     * whatever the fields hold.
     */
    boolean isSpot(){
        if (id != null){
            return true;
        }
        return false;
    }
    boolean isMatrix(){
        return false;
    }
    boolean isSignature(){
        return false;
    }
}

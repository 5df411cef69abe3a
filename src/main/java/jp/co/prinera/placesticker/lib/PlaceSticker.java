/*
 * Describes one sticker found near the device: id, distance, point, level and name. Values are set
 * only through package-private setters, so outside the package the object is read-only. Level has
 * no public getter.
 */
package jp.co.prinera.placesticker.lib;

/** プレイスステッカー情報 */
public class PlaceSticker {


    private String id;
    private int distance;
    private PositionPoint point;
    private int level;
    private String name;


    PlaceSticker(){
    }

    void setId(String id) {
        this.id = id;
    }


    void setDistance(int value) {
        this.distance = value;
    }

    void setPoint(PositionPoint point) {
        this.point = point;
    }

    void setName(String name){
        this.name = name;
    }


    public String getId() {
        return id;
    }


    public int getDistance() {
        return distance;
    }

    public PositionPoint getPoint() {
        return point;
    }

    public String getName(){
        return name;
    }

    int getLevel(){
        return level;
    }

    void setLevel(int level){
        this.level = level;
    }


    @Override
    public String toString(){
        String data = "";
        data += "id:" + this.id + ",";
        data += "distance:" + Integer.toString(this.distance) + ",";
        data += "point:" + (this.point == null ? "null" : "{" + this.point.toString() + "}");
        return data;
    }
}

/*
 * Holds a spot's x and y coordinates and floor, copied from a ConfigData entry or set through
 * package-private setters; toString prints them as x, y and floor pairs.
 */
package jp.co.prinera.placesticker.lib;

public class PositionPoint {

	private double x;
	private double y;
	private String floor;
	
	PositionPoint(){
	}
	
	PositionPoint(ConfigData cdata){		
		this.x = cdata.getX();
		this.y = cdata.getY();
		this.floor = cdata.getFloor();
	}
	
	void setX(double x){
		this.x = x;
	}
	
	void setY(double y){
		this.y = y;
	}
	
	void setFloor(String floor){
		this.floor = floor;
	}
	
	public double getX(){
		return this.x;
	}
	
	public double getY(){
		return this.y;
	}
	
	public String getFloor(){
		return this.floor;
	}
	
	@Override
	public String toString(){
		String res = "";
		res += "x:" + Double.toString(x) + ",";
		res += "y:" + Double.toString(y) + ",";
		// A null floor prints as the text null.
		res += "floor:" + this.floor;
		
		return res;
	}
}

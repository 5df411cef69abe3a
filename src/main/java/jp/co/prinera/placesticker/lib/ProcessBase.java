/*
 * Declares a measuring step: range, calibration and style are set first, then each Wi-Fi scan
 * becomes a DevicePosition.
 */
package jp.co.prinera.placesticker.lib;

import android.net.wifi.ScanResult;

import java.util.List;

abstract class ProcessBase {
	
	public ProcessBase(){
	}
	
	abstract void setRange(int range);
	abstract void setCalibration(int value);
	abstract void setStyle(int style);
	abstract DevicePosition MeasurePoint(List<ScanResult> wifiList) ;

}

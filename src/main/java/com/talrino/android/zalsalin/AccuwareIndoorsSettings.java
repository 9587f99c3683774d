package com.talrino.android.zalsalin;

import java.util.EnumSet;

/**
 * What a calling app sets before init. A new object holds the values init fills in for nulls.
 */
public class AccuwareIndoorsSettings
{
	public enum AccuwareIndoorsBeaconMode
	{
		BEACONS_WIFI, BEACONS_IBEACON, BEACONS_CAMERA_REAR, BEACONS_CAMERA_FRONT
	}

	public enum AccuwareIndoorsImageStorageOptions
	{
	}

	public String  indoorsUsername                 = null;
	public String  indoorsPassword                 = null;
	public String  indoorsSiteID                   = null;
	// Level ids separated by single spaces, e.g. "1 2"
	public String  indoorsLevelID                  = null;
	public String  indoorsServerURL                = "https://its.zalsalin.com";
	public String  indoorsVPSServerURL             = "https://cvnav.accuware.com";
	public Boolean indoorsDisassociateWifi         = false;
	public Boolean indoorsDebugLogEnabled          = false;
	public Boolean indoorsMovementDetectionEnabled = false;
	public EnumSet<AccuwareIndoorsBeaconMode> indoorsBeaconMode = EnumSet.of(AccuwareIndoorsBeaconMode.BEACONS_WIFI);
	public EnumSet<AccuwareIndoorsImageStorageOptions> indoorsImageStorageOptions = EnumSet.noneOf(AccuwareIndoorsImageStorageOptions.class);
	// Seconds between scans
	public Double  indoorsLocationUpdatePeriod     = 5.0;
}

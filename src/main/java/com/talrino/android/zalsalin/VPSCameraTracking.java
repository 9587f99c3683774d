package com.talrino.android.zalsalin;

/**
 * JSON of the camera tracking server, read and written with Gson:
 * {"position": {"siteID": "42", "levelID": 1, "lat": 47.3769, "lng": 8.5417, "roc": 1.5}}
 */
public class VPSCameraTracking
{
	public static class DTO
	{
		public Position position;
	}

	public static class Position
	{
		public String  siteID;
		public Integer levelID;
		public Double  lat;
		public Double  lng;
		// Radius of confidence in meters
		public Double  roc;
	}
}

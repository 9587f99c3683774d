package com.talrino.android.zalsalin;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.util.EnumSet;
import java.util.List;

import com.zalsalin.indoors.IndoorsEngine;

/**
 * Takes one picture and asks the camera tracking server where it was taken.
 */
@SuppressWarnings("deprecation")
public class TrackingRequester
{
	private final ZalsalinApiClient apiClient;
	private Camera                  camera = null;

	public static class TrackingResult
	{
		public final boolean success;
		public final IndoorsEngine.IndoorsLocation position;

		public TrackingResult(boolean success, IndoorsEngine.IndoorsLocation position)
		{
			this.success = success;
			this.position = position;
		}
	}

	public TrackingRequester(Context context, ZalsalinApiClient apiClient)
	{
		this.apiClient = apiClient;
	}

	/**
	 * Always answers through callback.onSuccess: success with the recognised position, or not
	 * with the seed (no camera, a camera error, a failed upload or an unknown picture). The rear
	 * camera is used unless the beacon mode asks for the front one.
	 */
	public void startTracking(final IndoorsEngine.IndoorsLocation seed, final String user, final String password, final String vpsServerUrl, String deviceId, EnumSet<AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode> beaconMode, EnumSet<AccuwareIndoorsSettings.AccuwareIndoorsImageStorageOptions> imageStorageOptions, List<Integer> levelIds, int movementStatus, final ResultCallback<TrackingResult, Void> callback)
	{
		int facing = beaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_CAMERA_FRONT) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		int cameraId = -1;
		for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				cameraId = i;
		}
		if (cameraId < 0)
		{
			callback.onSuccess(new TrackingResult(false, seed));
			return;
		}
		try
		{
			camera = Camera.open(cameraId);
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			camera.takePicture(null, null, new Camera.PictureCallback()
			{
				@Override
				public void onPictureTaken(byte[] jpeg, Camera unused)
				{
					camera.release();
					camera = null;
					sendPicture(seed, user, password, vpsServerUrl, jpeg, callback);
				}
			});
		}
		catch (Exception e)
		{
			if (camera != null)
				camera.release();
			camera = null;
			callback.onSuccess(new TrackingResult(false, seed));
		}
	}

	private void sendPicture(final IndoorsEngine.IndoorsLocation seed, String user, String password, String vpsServerUrl, byte[] jpeg, final ResultCallback<TrackingResult, Void> callback)
	{
		// The position sent along is the seed; its siteID picks the server's site.
		VPSCameraTracking.DTO dto = new VPSCameraTracking.DTO();
		dto.position = new VPSCameraTracking.Position();
		dto.position.siteID = seed.levelName;
		dto.position.levelID = seed.floor;
		dto.position.lat = seed.xCoord;
		dto.position.lng = seed.yCoord;
		dto.position.roc = seed.accuracy;
		// vpsServerUrl is the server's base URL; trackPosition appends the tracking path.
		apiClient.trackPosition(dto, user, password, vpsServerUrl, jpeg, new ResultCallback<IndoorsEngine.IndoorsLocation, String>()
		{
			@Override
			public void onSuccess(IndoorsEngine.IndoorsLocation location)
			{
				// null: the picture was not recognised.
				if (location == null)
					callback.onSuccess(new TrackingResult(false, seed));
				else
					callback.onSuccess(new TrackingResult(true, location));
			}
			@Override
			public void onFailure(String error)
			{
				callback.onSuccess(new TrackingResult(false, seed));
			}
		});
	}
}

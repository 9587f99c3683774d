package com.zalsalin.indoors.candidates;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Parameters of the positioning engine, its filters and its radio maps. Built with
 * {@link PositioningConfigBuilder}; unset values keep the defaults below.
 */
public class PositioningConfig
{
	private static final String		TAG						= "nvz_indoors/" + PositioningConfig.class.getSimpleName();

	/** RSS offsets (dB) a particle may carry, 5 apart; 0 is the offset without autoRssBias. */
	public static final int[]		RSSI_OFFSETS			= { -10, -5, 0, 5, 10 };

	public enum FilterType
	{
		PARTICLE(0), GRID_BAYES(1);

		private final int	code;

		FilterType(int code)
		{
			this.code = code;
		}

		/** The value of the posFilterType tweak. */
		public int getCode()
		{
			return this.code;
		}
	}

	public enum HeadingSource
	{
		COMPASS, GYRO, AUTO, NONE
	}

	public enum SignalSource
	{
		WIFI_ONLY, IBEACON_ONLY, WIFI_AND_IBEACON
	}

	public enum LocalizationMethod
	{
		FINGERPRINTS
	}

	// Engine
	public FilterType				filterType					= FilterType.PARTICLE;
	public SignalSource				signalSource				= SignalSource.WIFI_ONLY;
	public HeadingSource			headingMode					= HeadingSource.COMPASS;
	public LocalizationMethod		positionMethod				= LocalizationMethod.FINGERPRINTS;
	/** Leave the Wi-Fi network while scanning. */
	public boolean					disassociateWifi			= false;
	/** Wait between Wi-Fi scans, in ms. */
	public long						updateIntervalMs			= 2000;
	/** Steps that trigger a particle filter update. */
	public int						stepsPerUpdate				= 1;
	/** Updates without steps allowed on fresh scans. */
	public int						maxIdleUpdates				= 5;
	/** Keys kept in a scan vector before the RSSI threshold applies. */
	public int						minScanKeys					= 20;
	/** RSSI below which keys past minScanKeys are cut. */
	public int						rssiThreshold				= -85;
	/** Scan filter exponent (decay, s) of the scan trackers. */
	public double					scanFilterExp				= 0;
	/** Scan filter length (max age, s) of the scan trackers. */
	public double					scanFilterLength			= 0;
	/** Level selection: keys a level lacks count against it. */
	public boolean					penalizeMissingApsInScans	= false;

	// Particle filters
	/** Particles of the main filter. */
	public int						numParticles				= 200;
	/** Particles of the recovery filter, at most 100; 0 disables recovery. */
	public int						recoveryParticles			= 50;
	/** Stride length in meters. */
	public double					strideLength				= 0.7;
	/** Stride length noise in meters. */
	public double					strideLengthSigma			= 0.1;
	/** Compass heading noise in degrees. */
	public double					compassSigma				= 15;
	/** Gyro heading noise in degrees. */
	public double					gyroSigma					= 5;
	/** Warm-up steps for systematic resampling and compass-led gyro particles. */
	public int						warmUpSteps					= 10;
	/** Share of compass-led particles during warm-up. */
	public double					compassLedShare				= 0.2;
	/** Seed scatter radius in meters. */
	public double					seedRadius					= 2;
	/** Largest distance in cells from a particle to a trained cell. */
	public double					searchRadius				= 5;
	/** Exponent of the off-map distance penalty. */
	public double					offMapPenaltyExponent		= 2;
	/** Likelihood tempering exponent; below 1e-5 it is 1 / known keys. */
	public double					temperingExponent			= 0;
	/** Particles carry an RSS offset (automatic RSS bias), scored per offset. */
	public boolean					autoRssBias					= true;
	/** Rate of the long-term residual average. */
	public double					longTermResidualRate		= 0.05;
	/** Rate of the short-term residual average. */
	public double					shortTermResidualRate		= 0.3;
	/** Divergence threshold of the residual averages. */
	public double					divergenceThreshold			= Math.log(2);
	/** Steps before the recovery filter is merged. */
	public int						recoveryTimeoutSteps		= 20;

	// Radio maps
	/** Interpolation radius (sigma) in cells. */
	public double					fingerprintSmootherRadius	= 2;
	/** Spread of an expected RSS in dB. */
	public double					defaultRssStd				= 6;
	/** Smallest RSS range of a Wi-Fi key kept in a map built from samples. */
	public double					minRssRange					= 0;
	/** Keys without nearby data count as -100 dBm. */
	public boolean					penalizeMissingApsInFps		= false;
	/** Fixed RSS shift of the grid filter without autoRssBias. */
	public double					gridRssShift				= 0;

	public boolean usesWifi()
	{
		return this.signalSource != SignalSource.IBEACON_ONLY;
	}

	public boolean usesIBeacon()
	{
		return this.signalSource != SignalSource.WIFI_ONLY;
	}

	/** Logs each field's name and value. */
	public void logFieldNames()
	{
		for(Field field : PositioningConfig.class.getFields()) {
			if(Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				Log.d(TAG, field.getName() + " = " + field.get(this));
			}
			catch(IllegalAccessException e) {
				Log.d(TAG, field.getName() + " unreadable");
			}
		}
	}

	public static class PositioningConfigBuilder
	{
		private final PositioningConfig	config	= new PositioningConfig();

		public PositioningConfigBuilder setDisassociateWifi(boolean value)
		{
			this.config.disassociateWifi = value;
			return this;
		}

		public PositioningConfigBuilder setSignalSource(SignalSource value)
		{
			this.config.signalSource = value;
			return this;
		}

		public PositioningConfigBuilder setNumParticles(int value)
		{
			this.config.numParticles = value;
			return this;
		}

		public PositioningConfigBuilder setPenalizeMissingApsInFps(boolean value)
		{
			this.config.penalizeMissingApsInFps = value;
			return this;
		}

		public PositioningConfigBuilder setPenalizeMissingApsInScans(boolean value)
		{
			this.config.penalizeMissingApsInScans = value;
			return this;
		}

		public PositioningConfigBuilder setScanFilterExp(double value)
		{
			this.config.scanFilterExp = value;
			return this;
		}

		public PositioningConfigBuilder setScanFilterLength(double value)
		{
			this.config.scanFilterLength = value;
			return this;
		}

		public PositioningConfigBuilder setFilterType(FilterType value)
		{
			this.config.filterType = value;
			return this;
		}

		public PositioningConfigBuilder setAutoRssBias(boolean value)
		{
			this.config.autoRssBias = value;
			return this;
		}

		public PositioningConfigBuilder setFingerprintSmootherRadius(double value)
		{
			this.config.fingerprintSmootherRadius = value;
			return this;
		}

		public PositioningConfigBuilder setStrideLength(double value)
		{
			this.config.strideLength = value;
			return this;
		}

		public PositioningConfig build()
		{
			return this.config;
		}
	}
}

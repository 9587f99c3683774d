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

	/** RSS offsets (dB) a particle may carry, 5 apart; 0 is the offset without outlier rejection. */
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
	public FilterType				filterType				= FilterType.PARTICLE;
	public SignalSource				signalSource			= SignalSource.WIFI_ONLY;
	public HeadingSource			headingMode				= HeadingSource.COMPASS;
	public LocalizationMethod		positionMethod			= LocalizationMethod.FINGERPRINTS;
	/** Leave the Wi-Fi network while scanning. */
	public boolean					enableSmoothing			= false;
	/** Wait between Wi-Fi scans, in ms. */
	public long						updateIntervalMs		= 2000;
	/** Steps that trigger a particle filter update. */
	public int						gridStep				= 1;
	/** Updates without steps allowed on fresh scans. */
	public int						particleCount			= 5;
	/** Keys kept in a scan vector before the RSSI threshold applies. */
	public int						minSamples				= 20;
	/** RSSI below which keys past minSamples are cut. */
	public int						rssiThreshold			= -85;
	/** Scan filter exponent (decay, s) of the scan trackers. */
	public double					gyroWeight				= 0;
	/** Scan filter length (max age, s) of the scan trackers. */
	public double					headingSigma			= 0;
	/** Level selection: keys a level lacks count against it. */
	public boolean					forceHeadingOnly		= false;

	// Particle filters
	/** Particles of the main filter. */
	public int						maxCandidates			= 200;
	/** Particles of the recovery filter, at most 100; 0 disables recovery. */
	public int						fingerprintLimit		= 50;
	/** Stride length in meters. */
	public double					weightDecay				= 0.7;
	/** Stride length noise in meters. */
	public double					noiseRatio				= 0.1;
	/** Compass heading noise in degrees. */
	public double					stepSigma				= 15;
	/** Gyro heading noise in degrees. */
	public double					measurementSigma		= 5;
	/** Warm-up steps for systematic resampling and compass-led gyro particles. */
	public int						minFingerprints			= 10;
	/** Share of compass-led particles during warm-up. */
	public double					outlierRatio			= 0.2;
	/** Seed scatter radius in meters. */
	public double					minScale				= 2;
	/** Largest distance in cells from a particle to a trained cell. */
	public double					searchRadius			= 5;
	/** Exponent of the off-map distance penalty. */
	public double					stepLimit				= 2;
	/** Likelihood tempering exponent; below 1e-5 it is 1 / known keys. */
	public double					biasOffset				= 0;
	/** Per-RSSI-offset likelihoods (outlier rejection). */
	public boolean					enableOutlierRejection	= true;
	/** Rate of the long-term residual average. */
	public double					stopThreshold			= 0.05;
	/** Rate of the short-term residual average. */
	public double					gridSpacing				= 0.3;
	/** Divergence threshold of the residual averages. */
	public double					logTwo					= Math.log(2);
	/** Steps before the recovery filter is merged. */
	public int						scanWindow				= 20;

	// Radio maps
	/** Interpolation radius (sigma) in cells. */
	public double					sigmaFloor				= 2;
	/** Spread of an expected RSS in dB. */
	public double					defaultRssStd			= 6;
	/** Smallest RSS range of a Wi-Fi key kept in a map built from samples. */
	public double					maxStepMeters			= 0;
	/** Keys without nearby data count as -100 dBm. */
	public boolean					adaptiveUpdate			= false;
	/** Fixed RSS shift of the grid filter without outlier rejection. */
	public double					floorHint				= 0;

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

		public PositioningConfigBuilder setEnableSmoothing(boolean value)
		{
			this.config.enableSmoothing = value;
			return this;
		}

		public PositioningConfigBuilder setSignalSource(SignalSource value)
		{
			this.config.signalSource = value;
			return this;
		}

		public PositioningConfigBuilder setMaxCandidates(int value)
		{
			this.config.maxCandidates = value;
			return this;
		}

		public PositioningConfigBuilder setAdaptiveUpdate(boolean value)
		{
			this.config.adaptiveUpdate = value;
			return this;
		}

		public PositioningConfigBuilder setForceHeadingOnly(boolean value)
		{
			this.config.forceHeadingOnly = value;
			return this;
		}

		public PositioningConfigBuilder setGyroWeight(double value)
		{
			this.config.gyroWeight = value;
			return this;
		}

		public PositioningConfigBuilder setHeadingSigma(double value)
		{
			this.config.headingSigma = value;
			return this;
		}

		public PositioningConfigBuilder setFilterType(FilterType value)
		{
			this.config.filterType = value;
			return this;
		}

		public PositioningConfigBuilder setEnableOutlierRejection(boolean value)
		{
			this.config.enableOutlierRejection = value;
			return this;
		}

		public PositioningConfigBuilder setSigmaFloor(double value)
		{
			this.config.sigmaFloor = value;
			return this;
		}

		public PositioningConfigBuilder setWeightDecay(double value)
		{
			this.config.weightDecay = value;
			return this;
		}

		public PositioningConfig build()
		{
			return this.config;
		}
	}
}

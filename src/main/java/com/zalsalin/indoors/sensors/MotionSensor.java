package com.zalsalin.indoors.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The engine's motion sensor: steps from the accelerometer, the compass azimuth from the rotation
 * vector (or magnetometer) and the heading turned from the gyroscope.
 */
public class MotionSensor implements SensorEventListener {

    /** Told of detected steps, on the main thread. */
    public interface SensorListener {
        void onSensorDelta(int steps);
    }

    /** Acceleration magnitudes (m/s²) a step rises above after falling below the lower one. */
    private static final float STEP_HIGH = 11.5f;
    private static final float STEP_LOW = 9.0f;

    private SensorManager sensorManager;
    private SensorListener listener;
    private volatile double azimuthDeg;
    private volatile double gyroHeadingDeg;
    private long lastGyroNanos;
    private boolean stepArmed = true;
    private final float[] gravity = new float[3];
    private boolean hasGravity;
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];

    public void setSensorListener(SensorListener listener) {
        this.listener = listener;
    }

    /** Registers for the sensors the device has; events arrive on the main thread. */
    public void start(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        lastGyroNanos = 0L;
        register(Sensor.TYPE_ACCELEROMETER);
        if (!register(Sensor.TYPE_ROTATION_VECTOR)) register(Sensor.TYPE_MAGNETIC_FIELD);
        register(Sensor.TYPE_GYROSCOPE);
    }

    public void stop() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    /** The compass azimuth in degrees. */
    public double getAzimuth() {
        return azimuthDeg;
    }

    /** The gyroscope's integrated heading in degrees. */
    public double getGyroHeading() {
        return gyroHeadingDeg;
    }

    private boolean register(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        return sensor != null
                && sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
                float magnitude = (float) Math.sqrt(event.values[0] * event.values[0]
                        + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
                if (stepArmed && magnitude > STEP_HIGH) {
                    stepArmed = false;
                    if (listener != null) listener.onSensorDelta(1);
                } else if (magnitude < STEP_LOW) {
                    stepArmed = true;
                }
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(rotation, event.values);
                setAzimuth();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                if (hasGravity && SensorManager.getRotationMatrix(rotation, null, gravity, event.values))
                    setAzimuth();
                break;
            case Sensor.TYPE_GYROSCOPE:
                // A turn to the right is a negative rotation about z and a growing heading.
                if (lastGyroNanos != 0L) {
                    double seconds = (event.timestamp - lastGyroNanos) / 1e9;
                    gyroHeadingDeg = (gyroHeadingDeg - Math.toDegrees(event.values[2] * seconds) + 360.0) % 360.0;
                }
                lastGyroNanos = event.timestamp;
                break;
            default:
                break;
        }
    }

    private void setAzimuth() {
        SensorManager.getOrientation(rotation, orientation);
        azimuthDeg = (Math.toDegrees(orientation[0]) + 360.0) % 360.0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

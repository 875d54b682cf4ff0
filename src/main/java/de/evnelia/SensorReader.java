/*
 * Takes a one-off reading from up to five environment sensors for each tracking sample. stPrepare
 * resets the values and registers the listener for each sensor the device has. The listener keeps
 * only the first value from each sensor, releases one semaphore permit and unregisters that
 * sensor. stAddSample then waits up to one second for a permit per sensor, builds a SensorSample
 * from the current values, hands it to the monitor and unregisters the listener.
 */
package de.evnelia;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class SensorReader extends AbstractSampleListener
		implements TrackingEvents
	{
	public final SensorManager sensorManager   = AppContext.getSensorManager();
	public final Sensor lightSensor            = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
	public final Sensor magneticSensor         = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	public final Sensor proximitySensor        = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	public final Sensor pressureSensor         = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
	public final Sensor humiditySensor         = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
	/**
	 * Number of sensors present, which is also the number of permits buildSample waits for.
	 */
	public final int sensorCount               = (lightSensor == null ? 0 : 1) + (magneticSensor == null ? 0 : 1) + (proximitySensor == null ? 0 : 1) + (pressureSensor == null ? 0 : 1) + (humiditySensor == null ? 0 : 1);
	/**
	 * Divisor for the proximity percentage; 0 when there is no proximity sensor.
	 */
	public final float proximityMaxRange       = proximitySensor == null ? 0f : proximitySensor.getMaximumRange();
	public final SensorListener listener       = new SensorListener();
	/**
	 * Starts with no permits; each sensor's first reading adds one.
	 */
	public final Semaphore readySignal         = new Semaphore(0);
	// Values start out as "not yet reported" markers
	public float magX = Float.NaN;
	public float magY = Float.NaN;
	public float magZ = Float.NaN;
	public short lightValue = Short.MIN_VALUE;
	public byte proximityValue = Byte.MIN_VALUE;
	public short pressureValue = Short.MIN_VALUE;
	public byte humidityValue = Byte.MIN_VALUE;

	/**
	 * Values at or beyond the short limits become Short.MIN_VALUE, the same marker as "not
	 * reported". Other values are truncated toward zero, so 123.9 gives 123.
	 */
	public static short toShortSafe( final float a_value )
		{
		if( (a_value >= Short.MAX_VALUE) || (a_value <= Short.MIN_VALUE) )
			return Short.MIN_VALUE;

		return (short)a_value;
		}

	/**
	 * Negative input is clamped to 0 only when the maximum is positive. Example: 2.5 of max 5
	 * gives 50. 8 of max 5 gives 160, which is above 100 and so becomes Byte.MIN_VALUE.
	 */
	public static byte toPercentSafe( float a_value, final float a_valueMax, final String a_sensorType )
		{
		if( a_value < 0 && a_valueMax > 0 )
			a_value = 0;

		float val = a_value / a_valueMax * 100;

		if( val < 0 || val > 100 )
			{
			Logger.debug("NCsysStateDevSensors", a_sensorType + " value: %d max: %d", a_value, a_valueMax);
			val = Byte.MIN_VALUE;
			}

		return (byte)val;
		}

	public static void registerSensor( final SensorManager a_sensorManager, final SensorListener a_listener, final Sensor a_sensor )
		{
		if( a_sensor != null )
			a_sensorManager.registerListener(a_listener,a_sensor,SensorManager.SENSOR_DELAY_UI);
		}

	@Override
	public void start()
		{
		}

	@Override
	public void stop()
		{
		}

	@Override
	public void stPrepare()
		{
		// With no sensors present, nothing is registered and the values are not reset.
		if( sensorCount > 0 )
			reset();
		}

	@Override
	public void stAddSample( final SystemStateMonitor a_monitor, final TrackingState a_state )
		{
		SensorSample sensorState = buildSample(a_state);
		a_monitor.addEntry(a_state,sensorState);
		// Unregistering the whole listener also stops any sensor that has not reported in time.
		sensorManager.unregisterListener(listener);
		}

	public final SensorSample buildSample( TrackingState a_state )
		{
		try
			{
			// tryAcquire takes all permits at once or none. After a timeout the sample is still
			// built if any sensor reported, with the missing fields left at their markers.
			// Example: three sensors, two report within 1 s, so tryAcquire fails, two permits
			// remain and a sample is built. With sensorCount 0 it succeeds at once.
			if( !readySignal.tryAcquire(sensorCount,1000,TimeUnit.MILLISECONDS) && readySignal.availablePermits() == 0 )
				return null;
			}
		catch( InterruptedException ex )
			{
			return null;
			}

		// Locks the same monitor as the synchronized onSensorChanged, so a sample is never built
		// in the middle of an update.
		synchronized( listener )
			{
			return new SensorSample(lightValue,magX,magY,magZ,proximityValue,pressureValue,humidityValue);
			}
		}

	public final void reset()
		{
		// Markers are restored before permits are drained and listeners registered, so each
		// sensor's next event counts as its first. Draining removes permits left over from the
		// previous round.
		magX = magY = magZ = Float.NaN;
		lightValue = pressureValue = Short.MIN_VALUE;
		proximityValue = humidityValue = Byte.MIN_VALUE;

		readySignal.drainPermits();

		registerSensor(sensorManager,listener,lightSensor);
		registerSensor(sensorManager,listener,magneticSensor);
		registerSensor(sensorManager,listener,proximitySensor);
		registerSensor(sensorManager,listener,pressureSensor);
		registerSensor(sensorManager,listener,humiditySensor);
		}

	public final class SensorListener implements SensorEventListener
		{
		@Override
		public void onAccuracyChanged( Sensor a_sensor, int a_accuracy )
			{
			}

		@Override
		public synchronized void onSensorChanged( SensorEvent a_e )
			{
			SensorReader sr = SensorReader.this;
			switch( a_e.sensor.getType() )
				{
				case Sensor.TYPE_LIGHT:
					// Only the first event per sensor in each round is stored; later events are
					// ignored until reset.
					if( sr.lightValue == Short.MIN_VALUE )
						{
						sr.lightValue = toShortSafe(a_e.values[0]);
						sr.readySignal.release();
						sr.sensorManager.unregisterListener(this,sr.lightSensor);
						}
					break;

				case Sensor.TYPE_MAGNETIC_FIELD:
					if( Float.isNaN(sr.magX) )
						{
						sr.magX = a_e.values[0];
						sr.magY = a_e.values[1];
						sr.magZ = a_e.values[2];
						sr.readySignal.release();
						sr.sensorManager.unregisterListener(this,sr.magneticSensor);
						}
					break;

				case Sensor.TYPE_PROXIMITY:
					if( sr.proximityValue == Byte.MIN_VALUE )
						{
						// Stored as a percentage of the maximum range. For example, 2.5 with a
						// maximum of 5 gives 50.
						sr.proximityValue = toPercentSafe(a_e.values[0],sr.proximityMaxRange,sr.proximitySensor.getName());
						sr.readySignal.release();
						sr.sensorManager.unregisterListener(this,sr.proximitySensor);
						}
					break;

				case Sensor.TYPE_RELATIVE_HUMIDITY:
					if( sr.humidityValue == Byte.MIN_VALUE )
						{
						// Negative values become 0, and the cast truncates, so 45.7 gives 45.
						sr.humidityValue = (byte)Math.max(0,a_e.values[0]);
						sr.readySignal.release();
						sr.sensorManager.unregisterListener(this,sr.humiditySensor);
						}
					break;

				case Sensor.TYPE_PRESSURE:
					if( sr.pressureValue == Short.MIN_VALUE )
						{
						// Negative values become 0, and the cast truncates, so 1013.25 gives 1013.
						sr.pressureValue = (short)Math.max(0,a_e.values[0]);
						sr.readySignal.release();
						sr.sensorManager.unregisterListener(this,sr.pressureSensor);
						}
					break;

				default:
					assert false;
				}
			}
		}
	}

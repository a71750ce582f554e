package com.obrera.library.widget.editor.editor3dcardboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.google.vr.sdk.base.GvrActivity;

import java.util.ArrayList;

/**
 * Handles detection of the magnetometer-based trigger button on Cardboard devices.
 */
public class CardboardMagnetSensor {
	/**
	 * Guarded by lock. At most one detector is held at a time.
	 */
	private TriggerDetector mDetector = null;
	private final Object lock = new Object();
	private final Handler handler = new Handler();

	/**
	 * Starts trigger detection, replacing any running detector. {@code activity}'s
	 * onCardboardTrigger() method will be called when a trigger event is detected.
	 */
	public void start(GvrActivity activity) {
		TriggerDetector mDetector;

		// The swap happens under the lock, but the old detector is stopped outside it, so the lock
		// is not held while a looper is quit and the listener is unregistered.
		synchronized (lock) {
			mDetector = this.mDetector;
			this.mDetector = new TriggerDetector(activity, handler);
		}

		if (mDetector != null) {
			mDetector.stop();
		}
	}

	/**
	 * Stops sensor monitoring.
	 */
	public void stop() {
		TriggerDetector mDetector;

		synchronized (lock) {
			mDetector = this.mDetector;
			this.mDetector = null;
		}

		if (mDetector != null) {
			mDetector.stop();
		}
	}

	/**
	 * The TriggerDetector encapsulates the logic needed to detect the trigger presses
	 * based on magnetometer readings.
	 */
	private static class TriggerDetector implements Runnable, SensorEventListener {
		// Two different cutoff thresholds are used for detecting the change in magnetic field:
		// a lower one for the first segment and a higher one for the second segment.
		private static final float T1 = 30;
		/**
		 * T2 is higher than T1. T1 bounds the minimum distance in the older segment, and T2 bounds
		 * the maximum distance in the newer segment.
		 */
		private static final float T2 = 130;
		private static final int SEGMENT_SIZE = 20;
		/**
		 * The detector needs two full segments of readings, so 40 samples.
		 */
		private static final int WINDOW_SIZE = 2 * SEGMENT_SIZE;
		private final ArrayList<float[]> mSensorData = new ArrayList<>();
		// Used in computeOffsets().
		private float[] mOffsets = new float[SEGMENT_SIZE];
		private SensorManager mSensorManager;
		private Handler handlerStop = null;
		private Sensor mMagnetometer;
		private Thread mDetectorThread;
		private final GvrActivity mListener;
		private final Handler mHandler;
		private final Object lock = new Object();
		private boolean stopped = false;

		private TriggerDetector(final GvrActivity listener, final Handler handler) {
			mSensorManager = (SensorManager)listener.getSystemService(Context.SENSOR_SERVICE);
			mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			mListener = listener;
			mHandler = handler;
			// Sensor processing runs on a background thread with its own looper.
			mDetectorThread = new Thread(this, "MagnetTriggerDetector");
			mDetectorThread.start();
		}

		/**
		 * Appends a reading to the sliding window of samples and evaluates it.
		 */
		private void addData(float[] values) {
			// Trims only when the size is above WINDOW_SIZE, so after an add the list holds up to
			// WINDOW_SIZE + 1 readings.
			if (mSensorData.size() > WINDOW_SIZE) {
				mSensorData.remove(0);
			}
			mSensorData.add(values);
			evaluateModel();
		}

		/**
		 * Computes the distances of both segments to the latest reading. A trigger is detected
		 * when the first segment comes closer than T1 and the second goes farther than T2.
		 */
		private void evaluateModel() {
			// Store max values for each segment.
			if (mSensorData.size() < WINDOW_SIZE) {
				return;
			}
			float[] maxOffsets = new float[2];
			float[] minOffsets = new float[maxOffsets.length];
			// Distances are measured from the newest reading. Segment 0 holds the oldest samples
			// (indices 0 to 19), and segment 1 holds indices 20 to 39.
			float[] base = mSensorData.get(mSensorData.size() - 1);
			for (int i = 0; i < maxOffsets.length; ++i) {
				float[] offsets = computeOffsets(i * SEGMENT_SIZE, base);
				maxOffsets[i] = computeMaximum(offsets);
				minOffsets[i] = computeMinimum(offsets);
			}

			// This fires when some older sample lay near the current field and some newer sample
			// was far from it.
			if (minOffsets[0] < T1 && maxOffsets[1] > T2) {
				// Trigger :)
				handleButtonPressed();
			}
		}

		private void handleButtonPressed() {
			// Button event detected! Alert the user!
			mSensorData.clear();
			// Alert the UI.
			synchronized (this) {
				if (mListener != null) {
					// The callback is posted to the Handler passed in at construction, not run on
					// the sensor thread.
					mHandler.post(mListener::onCardboardTrigger);

				}
			}
		}

		private float[] computeOffsets(int start, float[] base) {
			for (int j = 0; j < SEGMENT_SIZE; ++j) {
				float[] datum = mSensorData.get(start + j);
				float[] subtracted = new float[]{
					datum[0] - base[0],
					datum[1] - base[1],
					datum[2] - base[2],
				};
				mOffsets[j] = (float)Math.sqrt(
					subtracted[0] * subtracted[0]
						+ subtracted[1] * subtracted[1]
						+ subtracted[2] * subtracted[2]);
			}
			return mOffsets;
		}

		private float computeMaximum(float[] data) {
			float max = 0;
			for (int i = 0; i < data.length; ++i) {
				max = Math.max(data[i], max);
			}
			return max;
		}

		private float computeMinimum(float[] data) {
			// An empty array gives 0, not Float.MAX_VALUE.
			float min = data.length > 0 ? Float.MAX_VALUE : 0;
			for (int i = 0; i < data.length; ++i) {
				min = Math.min(data[i], min);
			}

			return min;
		}

		@Override
		public void run() {
			// Urgent priority keeps magnetometer samples arriving without delay at
			// SENSOR_DELAY_FASTEST.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			Looper.prepare();

			// If stop() runs before this thread reaches this point, the thread exits without
			// registering a listener. Otherwise, handlerStop lets stop() quit this looper.
			synchronized (lock) {
				if (stopped) {
					return;
				}

				handlerStop = new Handler(Looper.myLooper());
				// Registered under the lock, so a stop() that sees handlerStop also unregisters it.
				// No Handler is passed to registerListener here.
				mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_FASTEST);
			}

			Looper.loop();
		}

		public void stop() {
			synchronized (lock) {
				stopped = true;
				if (handlerStop == null) {
					return;
				}
			}

			// Quitting ends Looper.loop() in run(), which lets the detector thread finish.
			handlerStop.getLooper().quit();
			mSensorManager.unregisterListener(this);
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.equals(mMagnetometer)) {
				float[] values = event.values;
				// All-zero readings are dropped. The values are cloned because the sensor
				// framework may reuse the event arrays.
				if (values[0] != 0.0f || values[1] != 0.0f || values[2] != 0.0f) {
					// Samples are added only for the magnetometer this detector registered.
					addData(event.values.clone());
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Not used.
		}
	}
}

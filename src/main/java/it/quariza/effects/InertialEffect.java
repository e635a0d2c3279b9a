package it.quariza.effects;

import android.os.Handler;
import android.os.Message;

import it.quariza.effects.physics.Motions;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives a simulated inertial motion on a Timer. Each time the covered distance passes another
 * multiple of the deviation, the delegate action for the current direction is fired. The motion
 * ends when the speed is no longer positive.
 */
public class InertialEffect {

	public static interface ActionDelegate {
		void moveToNext();
		void moveToPrev();
		void otherAction();
	}

	/**
	 * effect direction
	 * */
	private int mDirection;
	
	/**
	 * acceleration of dynamic effect
	 */
	private float mAcceleration;

	/**
	 * initial speed of dynamic effect
	 */
	private float mInitSpeed;

	/**
	 * deviation of a single effect
	 */
	private int mDeviation;

	/**
	 * Time passed from the time effect started
	 */
	private long mMillis;

	/**
	 * Tick frequency of task
	 */
	private long mTimerFreq;

	/**
	 * Timer which make position checks
	 */
	private Timer checkingPosition;

	/**
	 * Delegate
	 */
	private ActionDelegate mDelegate;

	/**
	 * changed position counter
	 */
	private int mChanges;

	private Handler mHandler;

	public long getTimerFreq() {
		return this.mTimerFreq;
	}

	public void setTimerFreq(long new_timer_freq) {
		this.mTimerFreq = new_timer_freq;
	}
	
	public int getDeviation() {
		return this.mDeviation;
	}

	public void setDeviation(int new_deviation) {
		this.mDeviation = new_deviation;
	}
	
	public int getDirection() {
		return mDirection;
	}

	public void setDirection(int mDirection) {
		this.mDirection = mDirection;
	}

	public float getAcceleration() {
		return this.mAcceleration;
	}

	public void setAcceleration(float new_acceleration) {
		this.mAcceleration = new_acceleration;
	}

	public float getInitSpeed() {
		return this.mInitSpeed;
	}

	public void setInitSpeed(float new_speed) {
		this.mInitSpeed = new_speed;
	}
	
	/**
	 * Constructor for non-accelerated motion effects
	 * 
	 * @param init_speed
	 *            Initial speed of the effected object
	 * @param deviation
	 *            Deviation after image position changes
	 * @param direction
	 *            Direction of the effect
	 * */
	public InertialEffect(ActionDelegate delegate, float init_speed,
			int deviation, int direction) {
		this.mInitSpeed = init_speed;
		this.mDeviation = deviation;
		this.mDirection = direction;
		this.mDelegate = delegate;
		this.mMillis = 0;
		this.mTimerFreq = 0;
		this.mChanges = 1;
	}
	
	/**
	 * Constructor for accelerated effects
	 * 
	 * @param init_speed
	 *            Initial speed of the effected object
	 * @param acceleration
	 *            Acceleration of the effected object
	 * @param deviation
	 *            Deviation after image position changes
	 * @param direction
	 *            Direction of the effect
	 * */
	public InertialEffect(ActionDelegate delegate, float init_speed,
			int deviation, int direction, float acceleration) {
		this.mAcceleration = acceleration;
		this.mInitSpeed = init_speed;
		this.mDeviation = deviation;
		this.mDirection = direction;
		this.mDelegate = delegate;
		this.mMillis = 0;
		this.mTimerFreq = 0;
		this.mChanges = 1;
	}

	/**
	 * Stores the frequency, then schedules the first check with no delay. The task cancels its own
	 * timer once changing() returns false.
	 */
	public void start(long timer_freq_mils) {
		this.mTimerFreq = timer_freq_mils;

		// Handler(Callback) binds to the Looper of the calling thread. Call this from a thread
		// that has a Looper, such as the UI thread. The delegate then runs on that thread rather
		// than on the Timer thread.
		this.mHandler = new Handler(new ActionPerformer());

		this.checkingPosition = new Timer();

		this.checkingPosition.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (!changing()) {
					checkingPosition.cancel();
				}
			}
		}, 0, mTimerFreq);
	}

	/**
	 * Start checking if the position has changed deviation * changes,
	 * using the current timer frequency
	 * */
	public void start() {
		// Timer rejects a period that is not positive. Without a frequency set beforehand, nothing
		// is scheduled.
		if( this.mTimerFreq > 0 ) {
			this.mHandler = new Handler(new ActionPerformer());

			this.checkingPosition = new Timer();

			this.checkingPosition.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (!changing()) {
						stop();
					}
				}
			}, 0, this.mTimerFreq);
		}
	}

	/**
	 * Checks if the distance has changed given deviation * changed times
	 * */
	private boolean changing() {
		// Speed is read before time advances. With negative acceleration the effect ends once
		// speed reaches zero. With zero acceleration and a positive speed this stays true, so only
		// stop() ends it.
		if (getCurrentSpeed(mMillis) > 0) {
			mMillis += mTimerFreq;

			// Raw distance is scaled down by 10000. For example, speed 2, acceleration 0 and 5000
			// ms give a distance of 10000, which scales to 1.0.
			final float cur_distance = getCurrentDistance(mMillis)/(100.0f * 100.0f);

			// mChanges starts at 1, so actions fire at deviation, 2*deviation and so on. At most
			// one action fires per tick, even if several thresholds were crossed.
			if (cur_distance >= (mDeviation * mChanges)) {
				mHandler.sendEmptyMessage(0);
				mChanges++;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stops the timer
	 */
	public void stop() {
		this.checkingPosition.cancel();
	}

	/**
	 * Gets the current speed in the moment (millis)
	 * 
	 * @param millis
	 *            Time passed from the beginning of the effect
	 * */
	private float getCurrentSpeed(float millis) {
		return Motions.AcceleratedMotion.getSpeed(mInitSpeed, millis,
				mAcceleration);
	}

	/**
	 * Gets the current distance covered from the beginning of the effect in the
	 * moment (millis)
	 * 
	 * @param millis
	 *            Time passed from the beginning of the effect
	 * */
	private float getCurrentDistance(float millis) {
		return Motions.AcceleratedMotion.getDistance(0, mInitSpeed, millis,
				mAcceleration);
	}

	/**
	 * Action Performer Handler Class
	 */
	private class ActionPerformer implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			// -1 moves back, 0 runs otherAction, 1 moves forward. Any other direction does
			// nothing.
			switch (mDirection) {
			case -1:
				mDelegate.moveToPrev();
				break;
			case 0:
				mDelegate.otherAction();
				break;
			case 1:
				mDelegate.moveToNext();
				break;
			}
			return false;
		}

	}
}

package it.quariza.effects.physics;

/**
 * Some simple static physic formula
 * */
public class Motions {


	private Motions() {}

	/**
	 * Accelerated motion formula class
	 * */
	public static class AcceleratedMotion {

		/**
		 * Gets speed of an object in a moment
		 *
		 * @param init_speed
		 *            Initial speed
		 * @param time_passed
		 *            Time passed from the beginning of the effect
		 * @param acceleration
		 *            Acceleration of the object
		 * */
		public static float getSpeed(float init_speed, float time_passed,
									 float acceleration) {
			// v = a*t + v0. Units follow whatever the caller passes for time and acceleration.
			return acceleration * time_passed + init_speed;
		}

		/**
		 * Gets distance covered by an object from the beginning of the effect
		 *
		 * @param init_distance
		 *            Initial distance passed
		 * @param init_speed
		 *            Initial speed passed
		 * @param time_passed
		 *            Time passed from the beginning of the effect
		 * @param acceleration
		 *            Acceleration of the object
		 * */
		public static float getDistance(float init_distance, float init_speed,
										float time_passed, float acceleration) {
			// s = s0 + v0*t + a*t²/2. For example, s0 0, v0 2, a 0 and t 5000 give 10000.
			return init_distance + init_speed * time_passed + acceleration
					* time_passed * time_passed / 2;
		}

	}

}

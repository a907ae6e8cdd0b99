package com.ixderio;

/**
 * Derives millisecond time from a native tick counter and its frequency, re-anchored to
 * System.currentTimeMillis. The system clock is the reference and the counter fills in between
 * re-anchors.
 */
abstract class ClockFrequencyBased extends ClockBase {
	private static final boolean DEBUG_MODE = Boolean
			.getBoolean("com.ixderio.Clock.debug");

	private static final String itsOwnerName;

	static {
		String ownerName = "(SDK)";

		// The owner tag is "(WEBAPP)" only when com.ixderio.Log can be loaded. Any Throwable,
		// including a linkage error, leaves "(SDK)".
		try {
			Class.forName("com.ixderio.Log");
			ownerName = "(WEBAPP)";
		} catch (Throwable t) {
		}

		itsOwnerName = ownerName;
	}

	private static final long GAP_BETWEEN_UPDATES;
	private static final double GAP_BETWEEN_UPDATES_DOUBLE;
	private static final long IDLE_TIMEOUT;

	static {
		long gap = Long.getLong(
				"com.ixderio.ClockFrequencyBased.gapBetweenUpdates", 2000L);
		// The gap has a floor of 50 ms, so a property value of 10 becomes 50.
		if (gap < 50L) {
			gap = 50L;
		}

		// The idle timeout can never be shorter than the gap between updates
		long idleTimeout = Long.getLong(
				"com.ixderio.ClockFrequencyBased.idleTimeout", gap + 1000L);
		// An idle timeout shorter than the gap is replaced by gap + 1000. With the default gap of
		// 2000 that gives 3000.
		if (idleTimeout < gap) {
			idleTimeout = gap + 1000L;
		}

		IDLE_TIMEOUT = idleTimeout;
		GAP_BETWEEN_UPDATES = gap;
		GAP_BETWEEN_UPDATES_DOUBLE = gap;
	}

	private long itsFrequencyUnit;
	private long itsBaseTime;
	private long itsBaseCounter;
	private long itsLastReportedTime;
	private long itsFrequency;
	private long itsFixedFrequency;

	private boolean itHasFixedFrequency;
	private boolean itHasMillisPrecision;

	protected void init(long theFrequencyUnit) {
		// Long.MAX_VALUE makes the first _currentTimeMillis call take the reset branch, since any
		// system time is smaller.
		this.itsBaseTime = Long.MAX_VALUE;
		this.itsFrequencyUnit = theFrequencyUnit;
		this.itsFixedFrequency = _getFrequency();
		this.itHasFixedFrequency = true;
		this.itHasMillisPrecision = Clock.hasMillisPrecision();

		if (DEBUG_MODE)
			System.out
					.println(itsOwnerName + " Frequency unit "
							+ this.itsFrequencyUnit);
	}

	/**
	 * The idea here is that the current time is computed from the frequency and
	 * reference point build from system calls
	 */
	protected long _currentTimeMillis() {
		// When the system clock already has millisecond precision, the counter is not used at all.
		if (itHasMillisPrecision)
			return System.currentTimeMillis();

		synchronized (this) {
			final long counter = _getCounter();
			final long systemTime = System.currentTimeMillis();
			long time;

			// Common cases, we always reset...
			if (systemTime < itsBaseTime) {
				time = systemTime;
				itsLastReportedTime = time;
				itsBaseTime = time;
				itsBaseCounter = counter;
				itsFrequency = _getFrequency();

				return time;
			}
			// The counter went backwards, so the base is re-anchored to system time.
			if (counter < itsBaseCounter) {
				time = systemTime;
				itsLastReportedTime = time;
				itsBaseTime = time;
				itsBaseCounter = counter;
				itsFrequency = _getFrequency();

				return time;
			}
			// After an idle period longer than IDLE_TIMEOUT, the base is re-anchored instead of
			// extrapolated.
			if (systemTime - itsLastReportedTime > IDLE_TIMEOUT) {
				time = systemTime;
				itsLastReportedTime = time;
				itsBaseTime = time;
				itsBaseCounter = counter;
				itsFrequency = _getFrequency();

				return time;
			}

			boolean recompute = (systemTime - itsBaseTime) > GAP_BETWEEN_UPDATES;
			long diffBaseCounter = _convert(counter - itsBaseCounter, Clock.MILLIS);
			time = itsBaseTime + diffBaseCounter;

			if (recompute) {
				final long getFrequency = _getFrequency();

				// The base moves to the computed time, not the system time, so the reported time
				// stays continuous.
				itsBaseTime = time;
				itsBaseCounter = counter;

				// We need to find out if the frequency value changed...
				if (itHasFixedFrequency) {
					if (getFrequency == itsFixedFrequency) {
						// We have much more precise long values, but the
						// computed `time` is in mili. We must massage our base
						// to fit the system value if it is outside of some
						// interval.
						long diff = systemTime - time;
						if (diff < 0) {
							diff = -diff;
						}

						// Drift over 5000 ms is treated as a clock reset: the base snaps to system
						// time and the frequency is kept. Drift of 21 to 5000 ms retunes the
						// frequency, and 20 ms or less keeps it.
						if (diff > 5000) {
							System.out.println(itsOwnerName
									+ " Clock was reset from " + itsBaseTime
									+ " to " + systemTime + " (diff of "
									+ (itsBaseTime - systemTime) + ").");
							recompute = false;
							itsBaseTime = systemTime;
						} else if (diff > 20) {
							recompute = true;
						} else {
							recompute = false;
						}
					} else {
						// Once the reported frequency differs from the one read in init, every
						// later update retunes whenever the times differ.
						recompute = true;
						itHasFixedFrequency = false;
					}
				} else {
					recompute = (systemTime != time);
				}

				double newFreq;
				if (recompute) {
					double currentTime = systemTime;
					double ticks = time;

					// With a gap of 2000 and the system 100 ms ahead, newFreq = f / (2100 / 2000),
					// about 0.952 f. If the system is 100 ms behind, newFreq = f * 1.05.
					if (systemTime > time) {
						// The system time is ahead of the computed time, so
						// the frequency must have changed:
						// newFreq = oldFreq/((systemTime-time+gap)/gap)
						newFreq = getFrequency
								/ ((currentTime - ticks + GAP_BETWEEN_UPDATES_DOUBLE) / GAP_BETWEEN_UPDATES_DOUBLE);

					} else {
						// let's say we get time 4.001 and we expected the time
						// to be 8.005
						newFreq = getFrequency
								* ((ticks - currentTime + GAP_BETWEEN_UPDATES_DOUBLE) / GAP_BETWEEN_UPDATES_DOUBLE);
					}

					if (DEBUG_MODE && itsFrequency != newFreq)
						System.out.println("\n" + itsOwnerName
								+ " Switching from " + itsFrequency + " to "
								+ newFreq);
					// The fractional part of the retuned frequency is dropped.
					itsFrequency = (long) newFreq;
				} else {
					if (DEBUG_MODE && itsFrequency != getFrequency)
						System.out.println("\n" + itsOwnerName
								+ " Switching from " + itsFrequency + " to "
								+ getFrequency);
					itsFrequency = getFrequency;

				}
			}

			itsLastReportedTime = time;

			return time;
		}
	}

	protected long _convertToMicro(long delta) {
		// A zero frequency is refilled here before the division.
		if (itsFrequency == 0)
			itsFrequency = _getFrequency();

		return delta * itsFrequencyUnit / itsFrequency;
	}

	protected abstract long _getFrequency();

}

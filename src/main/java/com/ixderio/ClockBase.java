package com.ixderio;

/**
 * A tick counter and the conversion of its ticks to time. Clock holds one for the JVM.
 */
abstract class ClockBase
{
	/**
	 * @return the current value of the tick counter.
	 */
	protected abstract long _getCounter();

	/**
	 * @return the ticks of delta in microseconds.
	 */
	protected abstract long _convertToMicro(long delta);

	/**
	 * Converts ticks to the unit: Clock.MICROS (1), Clock.MILLIS (2) or Clock.SECONDS (3).
	 * For example, 1500000 microseconds of ticks give 1500 in unit 2 and 1 in unit 3.
	 */
	protected long _convert(long delta, int theUnit)
	{
		long aTime = _convertToMicro(delta);
		for (int i = Clock.MICROS; i < theUnit; i++)
			aTime /= 1000;
		return aTime;
	}
}

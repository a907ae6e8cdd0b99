package com.ixderio;

import java.math.BigDecimal;

/**
 * Measures elapsed time with a tick counter. The counter is the native one of Clockx86 on a 32
 * bits JVM on Windows when its library loads, else System.nanoTime.
 */
public final class Clock
{
	/** Units of elapsed. */
	public static final int MICROS = 1;
	public static final int MILLIS = 2;
	public static final int SECONDS = 3;

	/**
	 * Set before the clock is built: ClockFrequencyBased reads it in its init.
	 */
	private static final boolean itHasMillisPrecision = measureMillisPrecision();

	private static final ClockBase itsClock = createClock();

	private Clock()
	{
	}

	private static ClockBase createClock()
	{
		if (GeneralUtil.runningIn32bitsJVMOnWindows())
		{
			// As OS does with OSx86: any failure to load the native library gives the default.
			try
			{
				return new Clockx86();
			}
			catch (Throwable t)
			{
			}
		}
		return new NanoClock();
	}

	/**
	 * The smallest step between successive values of System.currentTimeMillis, over five steps,
	 * is one millisecond. Coarse system clocks step by 10 to 16 ms.
	 */
	private static boolean measureMillisPrecision()
	{
		long aStep = Long.MAX_VALUE;
		long aLast = System.currentTimeMillis();
		for (int i = 0; i < 5;)
		{
			long aNow = System.currentTimeMillis();
			if (aNow != aLast)
			{
				aStep = Math.min(aStep, aNow - aLast);
				aLast = aNow;
				i++;
			}
		}
		return aStep <= 1;
	}

	/**
	 * @return true if System.currentTimeMillis moves by single milliseconds.
	 */
	public static boolean hasMillisPrecision()
	{
		return itHasMillisPrecision;
	}

	/**
	 * @return the current tick count, to give to elapsed or to subtract from a later one.
	 */
	public static long getCounter()
	{
		return itsClock._getCounter();
	}

	/**
	 * @param theStart a value of getCounter.
	 * @param theUnit MICROS, MILLIS or SECONDS.
	 * @return the time since theStart in the unit.
	 */
	public static long elapsed(long theStart, int theUnit)
	{
		return itsClock._convert(getCounter() - theStart, theUnit);
	}

	/**
	 * @param theTicks a difference of two getCounter values.
	 * @return the ticks in milliseconds with three decimals, "12.345".
	 */
	public static String toStringMs(long theTicks)
	{
		return toStringFromMicro(itsClock._convertToMicro(theTicks));
	}

	/**
	 * @return the microseconds in milliseconds with three decimals: 12345 gives "12.345".
	 */
	public static String toStringFromMicro(long theMicros)
	{
		return BigDecimal.valueOf(theMicros, 3).toPlainString();
	}

	/**
	 * @return the duration in days, hours, minutes and seconds, leading zero parts left out:
	 *         90500 gives "1m 30.500s", 3600000 gives "1h 0m 0.000s".
	 */
	public static String millisToString(long theMillis)
	{
		StringBuilder aBuf = new StringBuilder();
		if (theMillis < 0)
		{
			aBuf.append('-');
			theMillis = -theMillis;
		}
		long aDays = theMillis / 86400000L;
		long aHours = theMillis / 3600000L % 24;
		long aMinutes = theMillis / 60000L % 60;
		if (aDays > 0)
			aBuf.append(aDays).append("d ");
		if (aDays > 0 || aHours > 0)
			aBuf.append(aHours).append("h ");
		if (aDays > 0 || aHours > 0 || aMinutes > 0)
			aBuf.append(aMinutes).append("m ");
		aBuf.append(BigDecimal.valueOf(theMillis % 60000L, 3).toPlainString()).append('s');
		return aBuf.toString();
	}

	/**
	 * Ticks of System.nanoTime.
	 */
	private static final class NanoClock extends ClockBase
	{
		protected long _getCounter()
		{
			return System.nanoTime();
		}

		protected long _convertToMicro(long delta)
		{
			return delta / 1000;
		}
	}
}

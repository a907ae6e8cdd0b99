package com.ixderio;

/**
 * Times one run: it starts when built and stops at stop.
 */
public class ClockCounter
{
	private final long itsStart = Clock.getCounter();
	private long itsMicros;

	public void stop()
	{
		itsMicros = Clock.elapsed(itsStart, Clock.MICROS);
	}

	/**
	 * @return the microseconds from the construction to stop; 0 before stop.
	 */
	public long toMicro()
	{
		return itsMicros;
	}

	/**
	 * @return the time measured, "12.345 ms".
	 */
	public String toString()
	{
		return Clock.toStringFromMicro(itsMicros) + " ms";
	}
}

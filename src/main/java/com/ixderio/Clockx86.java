/*
 * Clock whose counter and frequency come from native x86 calls.
 */
package com.ixderio;

import java.io.IOException;

final class Clockx86 extends ClockFrequencyBased {

	protected Clockx86() throws IOException {
		// The library must load before init, because init calls the native _getFrequency.
		Nativex86DLL.load();
		init(1000000L);
	}

	protected native long _getFrequency();
	
	protected native long _getCounter();
}

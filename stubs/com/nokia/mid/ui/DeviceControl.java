// Device stand-in for the Nokia UI API, which no registry serves: the phone has no vibration
// motor here, so a buzz is reported on the console.
package com.nokia.mid.ui;

public class DeviceControl {

	/**
	 * No range check here; Nokia's throws for frequency outside 0 to 100.
	 */
	public static void startVibra(int frequency, long duration) {
		System.out.println("vibra " + frequency + "% " + duration + " ms");
	}
}

// Device stand-in for the Nokia UI API, which no registry serves: the phone has no tone player
// here, so a tune that is played is reported on the console.
package com.nokia.mid.sound;

public class Sound {

	private byte[] data;
	private int gain;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	/**
	 * Ignores loop and only prints; Nokia's Sound plays the tune.
	 */
	public void play(int loop) {
		System.out.println("tune " + data.length + " bytes, gain " + gain);
	}

	public void stop() {
	}

	public void release() {
		data = null;
	}
}

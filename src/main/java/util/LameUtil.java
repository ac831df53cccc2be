/*
 * Native WAV-to-MP3 conversion, backed by a library loaded at class load.
 */
package util;

public class LameUtil {
	static {
		System.loadLibrary("mp3lame");
	}

	public static native void convert(String wav, String mp3, int channels, int sampleRate, int bitRate);
}

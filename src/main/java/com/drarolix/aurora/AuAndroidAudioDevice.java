/*
 * Opens a streaming AudioTrack for 16-bit stereo PCM at 22050 Hz on the music stream, and starts
 * playback from the constructor.
 */
package com.drarolix.aurora;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The app's audio output stream, opened for the engine's sound.
 */
public class AuAndroidAudioDevice {

	private static final int SAMPLE_RATE = 22050;

	private final AudioTrack track;

	public AuAndroidAudioDevice() {
		// MODE_STREAM needs a buffer of at least this many bytes, so the platform minimum is used
		// as it is.
		int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		track.play();
	}
}

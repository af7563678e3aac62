/*
 * Plays raw sound resources on the music stream through a SoundPool of two streams, raising that
 * stream to full volume while playing. play saves the current volume, loads the sound and starts
 * it after a delay on the main thread. stop pauses the last started stream and restores the saved
 * volume, so calls should come in play-then-stop pairs.
 */
package com.evsarix.common.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class SoundEffectPlayer {

	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundIds;
	private AudioManager audioManager;
	private Context context;
	private int previousVolume;
	private int streamId;
	private Handler handler = new Handler(Looper.getMainLooper());

	public SoundEffectPlayer(Context context) {
		this.context = context;
		this.soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		this.soundIds = new HashMap<Integer, Integer>();
		this.audioManager = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Loads the sample again on every call and replaces its map entry. The 500 ms delay gives
	 * SoundPool's asynchronous load time to finish before play, and the returned stream id is kept
	 * for stop. loop is passed to SoundPool, where 0 plays once and -1 repeats until stopped.
	 */
	public synchronized void play(final int soundResId, final int loop) {
		if (soundResId > 0) {
			int streamVolume = this.audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Read before the volume is raised, so a second play before stop would save the
			// already-raised volume.
			previousVolume = this.audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			final float volume = streamVolume;
			this.audioManager.setStreamVolume(
					AudioManager.STREAM_MUSIC, streamVolume,
					AudioManager.FLAG_PLAY_SOUND);
			this.soundIds.put(soundResId,
					this.soundPool.load(this.context, soundResId, 1));

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					streamId = SoundEffectPlayer.this.soundPool.play(
							soundIds.get(soundResId), volume, volume,
							1, loop, 1.0f);
				}
			}, 500);
		}
	}

	/**
	 * Pauses the stream that the most recent play started and restores the volume saved by it.
	 */
	public synchronized void stop(final int soundResId) {
		// Any positive soundResId passes this check; the id does not choose which stream is
		// paused.
		if (soundResId > 0) {
			this.soundPool.pause(streamId);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					previousVolume, AudioManager.FLAG_PLAY_SOUND);
		}
	}
}

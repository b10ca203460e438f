/*
 * Closes dialog 3 on the Audio525647 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.brabevio.Hi4MusicStudio;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable
{
	final Audio525647 audio;
	
	AudioTrackInfoErrorRunnable(Audio525647 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Forwards Shoutcast lookup results for one AudioItem to the Audio525647 screen, and on failure
 * keeps the returned page only for result codes -3 and -1.
 */
package com.brabevio.Hi4MusicStudio;

final class AudioPlaylistListener implements Callbacks.Listener
{
	final Audio525647 audio;
	final AudioItem item;
	
	AudioPlaylistListener(Audio525647 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onFailed(String html, int code)
	{
		// keep the page only for result codes -3 and -1
		if (code == -3 || code == -1)
		{
			audio.lastBadHtml = html;
			return;
		}
	}
}

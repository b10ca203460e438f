/*
 * Shows the track info dialog for an item with only its title and description, blanking the
 * artist, album, year and Shoutcast fields. Unlike AudioTrackInfoCallback, it prepares the dialog
 * before the fields are set.
 */
package com.brabevio.Hi4MusicStudio;

final class AudioTrackInfoRunnable implements Runnable
{
	final Audio525647 audio;
	final AudioItem item;
	
	AudioTrackInfoRunnable(Audio525647 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// remove progress indicator
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
		
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
      	audio.showingTrackInfo = true;

    	audio.showDialog(2);
	}
}

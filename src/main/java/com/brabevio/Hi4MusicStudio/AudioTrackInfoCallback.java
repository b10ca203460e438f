/*
 * Fills the Audio525647 track info fields from the item and the fetched tags, blanking artist,
 * album and year when no tags arrive, then refreshes the views and shows dialog 2 after removing
 * dialog 3.
 */
package com.brabevio.Hi4MusicStudio;

final class AudioTrackInfoCallback implements TrackInfoCallback
{
	final Audio525647 audio;
	final AudioItem item;
	
	AudioTrackInfoCallback(Audio525647 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackTags result)
	{
		// remove progress indicator
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
		
		audio.trackInfoTitle = item.title;
		if (result != null)
		{
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
      	audio.showingTrackInfo = true;

    	// The dialog is prepared only after every field is set and the views are updated.
    	audio.prepareTrackInfoDialog();
    	audio.showDialog(2);
	}
}

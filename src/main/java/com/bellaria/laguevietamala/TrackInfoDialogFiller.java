/*
 * On a lookup result, closes the progress dialog and ends the lookup. It then copies the item's
 * title and description and the result's three texts into the activity's track fields, updates
 * them and shows the info dialog; trackShoutcast is always emptied.
 */
package com.bellaria.laguevietamala;

/**
 * Fills the track info fields from a lookup result and then shows the track info dialog.
 */
final class TrackInfoDialogFiller implements InfoCallback
{
	final Audio600804 audio;
	final AudioItem item;
	TrackInfoDialogFiller(final Audio600804 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(Audio600804.DIALOG_GETTING_TRACK_INFO);
		audio.finishTrackInfoLookup();
		audio.trackTitle = item.title;
	    // A null result clears the three text fields, so values from an earlier track are not
	    // shown.
	    if (trackInfo != null)
	    {
	    	audio.trackArtist = trackInfo.primaryText;
		    audio.trackAlbum = trackInfo.secondaryText;	
		    audio.trackYear = trackInfo.extraText;
	    }
	    else
	    {
	    	audio.trackArtist = "";
		    audio.trackAlbum = "";	
		    audio.trackYear = "";
	    }
	    audio.trackShoutcast = "";
	    
	    audio.trackDescription = item.description;
	    
	    // All fields are assigned before this update and before showDialog, so the dialog shows
	    // the current track.
	    audio.updateTrackInfoFields();
	    audio.showingTrackInfo = true;
	    // Prepared after the fields are set, unlike TitleOnlyTrackInfoDialog, which prepares the
	    // dialog before filling them.
	    audio.prepareTrackInfoDialog();
	    audio.showDialog(Audio600804.DIALOG_TRACK_INFO);		
	}
}

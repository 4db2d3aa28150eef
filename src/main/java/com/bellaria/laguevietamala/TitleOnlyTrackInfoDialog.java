/*
 * Closes the progress dialog, ends the lookup and prepares the info dialog. It then fills the
 * activity's track fields from the item alone and shows the dialog.
 */
package com.bellaria.laguevietamala;

/**
 * Shows the info dialog with only the title and details, all other text fields empty.
 */
final class TitleOnlyTrackInfoDialog implements Runnable
{
	final Audio600804 audio;
	final AudioItem item;
	
	TitleOnlyTrackInfoDialog(Audio600804 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio600804.DIALOG_GETTING_TRACK_INFO);
		audio.finishTrackInfoLookup();
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
	    // Fields are cleared explicitly so text from a previous lookup does not carry over.
	    audio.trackArtist = "";
	    audio.trackAlbum = "";	
	    audio.trackYear = "";
	    audio.trackShoutcast = "";
	    audio.trackDescription = item.description;
	    audio.updateTrackInfoFields();
	    // Set before showDialog, to mark the info dialog as shown.
	    audio.showingTrackInfo = true;
	    audio.showDialog(Audio600804.DIALOG_TRACK_INFO);
	}
}

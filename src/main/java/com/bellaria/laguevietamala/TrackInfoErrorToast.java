/*
 * Closes the track info progress dialog and shows a long toast saying the info could not be read,
 * with the activity as the toast's context.
 */
package com.bellaria.laguevietamala;

import android.widget.Toast;

final class TrackInfoErrorToast
	implements Runnable
{
	final Audio600804 audio;	
	
	TrackInfoErrorToast(Audio600804 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio600804.DIALOG_GETTING_TRACK_INFO);	            
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

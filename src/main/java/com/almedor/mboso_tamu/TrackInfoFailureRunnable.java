/*
 * Runnable that removes the fetching progress dialog and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.almedor.mboso_tamu;

import android.widget.Toast;

final class TrackInfoFailureRunnable
implements Runnable
{
	final Audio481761 audio;
	
	TrackInfoFailureRunnable(Audio481761 audioActivity)
	{
		audio = audioActivity;
	}

	@Override
	public final void run() {
		// Remove the fetching progress dialog (id 3)
		audio.removeDialog(3);
   	  
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

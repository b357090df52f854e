/*
 * Runnable that removes the progress dialog, ends the fetch and shows the track-info dialog using
 * only the item's title and description, with the other track fields set to empty strings.
 */
package com.almedor.mboso_tamu;

final class ShowTrackInfoFallback 
implements Runnable {

	final Audio481761 audio;
	final AudioItem item;
	    
	ShowTrackInfoFallback(Audio481761 audioActivity, AudioItem audioItem) {
	    audio = audioActivity;
	    item = audioItem;
	}
	    
	@Override
	public final void run() {
		// Remove the fetching progress dialog (id 3)
		audio.removeDialog(3);
	  
		audio.closeTrackInfoWebView();
		audio.finishTrackInfoFetch();
	  
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.setClearTrackInfoMenuText();
		  
		audio.showingTrackInfo = true;
		// Show the track info dialog (id 2)
		audio.showDialog(2);
	}
	    
}

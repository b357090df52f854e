package com.almedor.mboso_tamu;

/**
 * Fills the activity's track info fields from a fetched TrackInfo and shows dialog 2.
 */
final class ShowTrackInfoCallback 
implements TrackInfoCallback {

	final Audio481761 audio;
	final AudioItem item;
	
	ShowTrackInfoCallback(Audio481761 audioActivity, AudioItem audioItem)
	{
		audio = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the fetching progress dialog (id 3)
    	audio.removeDialog(3);
    	  
    	audio.closeTrackInfoWebView();
    	  
    	audio.trackInfoTitle = item.title;
    	// A null TrackInfo still shows the dialog. Artist, album and year are blanked so values
    	// from an earlier track do not appear.
    	if (trackInfo != null)
    	{
    		audio.trackInfoArtist = trackInfo.artist;
    		audio.trackInfoAlbum = trackInfo.album;
    		audio.trackInfoYear = trackInfo.year;
    	}
    	else
    	{
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	// Always cleared, whatever was fetched.
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	  
    	// Make sure menu text is correctly set. This may have changed since last
    	// time and the menu is redisplayed.
    	audio.setClearTrackInfoMenuText();
    	
    	audio.showingTrackInfo = true;
    	audio.finishTrackInfoFetch();
    	// Show the track info dialog (id 2)
        audio.showDialog(2);
	}		
}

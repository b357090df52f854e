/*
 * Passes a loaded result to the activity's showTrackInfo for this item. On error it stores the url
 * in lastBadHtml for two codes and ignores every other code.
 */
package com.almedor.mboso_tamu;

final class ShowTrackInfoLoadCallback 
implements HtmlFetchTask.LoadCallback {

	final AudioItem item;
	final Audio481761 audio;
	
	ShowTrackInfoLoadCallback(Audio481761 audioActivity, AudioItem audioItem) {
		audio = audioActivity;
		item = audioItem;
	}
	    
	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}
	    
	@Override
	public final void onError(String url, int code) {
		// Only these error codes keep the url
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
	
}

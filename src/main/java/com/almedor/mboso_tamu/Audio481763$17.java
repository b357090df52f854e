package com.almedor.mboso_tamu;

final class Audio481763$17
  implements TrackInfoListener
{
  final Audio481763 this$0;
  final AudioItem val$a;

  Audio481763$17(Audio481763 paramAudio481763, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio481763;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio481763.access$5300(this.this$0);
    this.this$0.itemTitle = this.val$a.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackComment = "";
    this.this$0.itemPath = this.val$a.path;
    Audio481763.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    Audio481763.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}

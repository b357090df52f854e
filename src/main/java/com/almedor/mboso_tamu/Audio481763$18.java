package com.almedor.mboso_tamu;

final class Audio481763$18
  implements Runnable
{
  final Audio481763 this$0;
  final AudioItem val$a;

  Audio481763$18(Audio481763 paramAudio481763, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio481763;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio481763.access$5300(this.this$0);
    Audio481763.access$5500(this.this$0);
    this.this$0.itemTitle = this.val$a.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.itemPath = this.val$a.path;
    Audio481763.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}

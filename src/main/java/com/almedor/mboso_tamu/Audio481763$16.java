package com.almedor.mboso_tamu;

final class Audio481763$16
  implements ItemLoader.LoadCallback
{
  final Audio481763 this$0;
  final AudioItem val$a;

  Audio481763$16(Audio481763 paramAudio481763, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio481763;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onResult(ItemLoadResult paramItemLoadResult)
  {
    Audio481763.access$3300(this.this$0, this.val$a, paramItemLoadResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 carry a message worth keeping.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.this$0.loadStatusMessage = paramString;
  }
}

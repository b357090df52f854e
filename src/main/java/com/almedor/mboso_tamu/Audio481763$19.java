package com.almedor.mboso_tamu;

import android.widget.Toast;

final class Audio481763$19
  implements Runnable
{
  final Audio481763 this$0;

  Audio481763$19(Audio481763 paramAudio481763)
  {
    this.this$0 = paramAudio481763;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

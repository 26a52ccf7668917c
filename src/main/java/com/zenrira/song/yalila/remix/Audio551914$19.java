package com.zenrira.song.yalila.remix;

import android.widget.Toast;

final class Audio551914$19
  implements Runnable
{
  final Audio551914 this$0;
  
  Audio551914$19(Audio551914 paramAudio551914)
  {
    this$0 = paramAudio551914;
  }
  
  @Override
  public final void run()
  {
    Audio551914 localAudio551914 = this$0;
    // Dialog 3 is removed before the error is shown.
    localAudio551914.removeDialog(3);
    // The duration argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(localAudio551914, R.string.unable_to_get_track_info, 1).show();
  }
}

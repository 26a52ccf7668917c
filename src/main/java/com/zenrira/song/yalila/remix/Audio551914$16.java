package com.zenrira.song.yalila.remix;

final class Audio551914$16
  implements AudioCallbacks.Listener
{
  final Audio551914 this$0;
  final AudioItem val$a;
  
  Audio551914$16(Audio551914 paramAudio551914, AudioItem paramAudioItem)
  {
    this$0 = paramAudio551914;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackRef paramTrackRef)
  {
    // Passes the resolved track together with the item captured when the request was made.
    Audio551914.access$3100(this$0, val$a, paramTrackRef);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the message in lastBadHtml; other errors are dropped
    // silently.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastBadHtml = paramString;
    }
  }
}

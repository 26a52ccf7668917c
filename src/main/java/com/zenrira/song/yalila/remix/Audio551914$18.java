package com.zenrira.song.yalila.remix;

final class Audio551914$18
  implements Runnable
{
  final Audio551914 this$0;
  final AudioItem val$a;
  
  Audio551914$18(Audio551914 paramAudio551914, AudioItem paramAudioItem)
  {
    this$0 = paramAudio551914;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    Audio551914 localAudio551914 = this$0;
    localAudio551914.removeDialog(3);
    Audio551914.access$4900(this$0);
    // access$5200 runs before the fields are filled here, whereas the listener runs it after; keep
    // this order if it depends on state.
    Audio551914.access$5200(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio551914.access$4700(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}

package com.zenrira.song.yalila.remix;

final class Audio551914$17
  implements TrackInfoListener
{
  final Audio551914 this$0;
  final AudioItem val$a;
  
  Audio551914$17(Audio551914 paramAudio551914, AudioItem paramAudioItem)
  {
    this$0 = paramAudio551914;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    Audio551914 localAudio551914 = this$0;
    // Dialog 3 is dismissed before dialog 2 is shown with the new track details.
    localAudio551914.removeDialog(3);
    Audio551914.access$4900(this$0);
    this$0.trackInfoTitle = val$a.title;
    // A null result still opens the dialog, using the item title and description with empty
    // artist, album and year.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared because this path fills details from the item.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio551914.access$4700(this$0);
    // The flag is set before dialog 2 opens.
    this$0.showingTrackInfo = true;
    Audio551914.access$5200(this$0);
    this$0.showDialog(2);
  }
}

package com.brabevik.lagujudika;

/**
 * Fills the activity's info fields for one item and then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1580015772_5efa24332f$17 implements InfoCallback {
	final Audioplayer_1580015772_5efa24332f owner;
	final AudioItem item;
	
	Audioplayer_1580015772_5efa24332f$17(Audioplayer_1580015772_5efa24332f activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audioplayer_1580015772_5efa24332f.access$5300(owner);
		owner.infoTitle = item.title;
		
		// Without track info, album, artist and genre are cleared, so no values from an earlier
		// item remain.
		if (trackInfo != null)
		{
			owner.infoAlbum = trackInfo.album;
			owner.infoArtist = trackInfo.artist;
			owner.infoGenre = trackInfo.genre;
		}
		else
		{
			owner.infoAlbum = "";
			owner.infoArtist = "";
			owner.infoGenre = "";
		}
		
		owner.infoDetails = "";
		owner.infoPath = item.path;
		Audioplayer_1580015772_5efa24332f.access$5100(owner);
		// The flag is set before dialog 2 is shown.
		owner.infoDialogShown = true;
		Audioplayer_1580015772_5efa24332f.access$5500(owner);
		owner.showDialog(2);
	}
}

package com.brabevik.lagujudika;

/**
 * Shows the info dialog with only the title and path. Every other field is cleared, so no values
 * from an earlier item remain.
 */
final class Audioplayer_1580015772_5efa24332f$18 implements Runnable {
	final Audioplayer_1580015772_5efa24332f owner;
	final AudioItem item;
	
	Audioplayer_1580015772_5efa24332f$18(Audioplayer_1580015772_5efa24332f activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1580015772_5efa24332f.access$5300(owner);
		Audioplayer_1580015772_5efa24332f.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoAlbum = "";
		owner.infoArtist = "";
		owner.infoGenre = "";
		owner.infoDetails = "";
		owner.infoPath = item.path;
		Audioplayer_1580015772_5efa24332f.access$5100(owner);
		owner.infoDialogShown = true;
		owner.showDialog(2);
	}
}

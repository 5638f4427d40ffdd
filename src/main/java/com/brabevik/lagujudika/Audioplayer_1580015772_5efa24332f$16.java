package com.brabevik.lagujudika;

/**
 * Callback bound to one activity and one item, created per request.
 */
final class Audioplayer_1580015772_5efa24332f$16 implements TrackLoader.ResultListener {
	final Audioplayer_1580015772_5efa24332f owner;
	final AudioItem item;
	
	Audioplayer_1580015772_5efa24332f$16(Audioplayer_1580015772_5efa24332f activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1580015772_5efa24332f.access$3300(owner, item, result);
	}
	
	@Override
	public final void onStatus(String sessId, int extra)
	{
		// Only these two status values store the session id; all others are ignored.
		if (extra == TrackLoader.DOWNLOADED || extra == TrackLoader.FROM_CACHE) {
			owner.sessionId = sessId;
		}
	}
}

package com.brabevik.lagujudika;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1580015772_5efa24332f$19 implements Runnable {
	final Audioplayer_1580015772_5efa24332f owner;
	
	Audioplayer_1580015772_5efa24332f$19(Audioplayer_1580015772_5efa24332f activity)
	{
		owner = activity;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.sollania.animemusicostnightcore;

import android.widget.Toast;

/**
 * Error path: closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1596186850_a74b8b5224$19 implements Runnable {
	final Audioplayer_1596186850_a74b8b5224 activity;

	Audioplayer_1596186850_a74b8b5224$19(final Audioplayer_1596186850_a74b8b5224 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

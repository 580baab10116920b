package com.sollania.animemusicostnightcore;

/**
 * Passes a playlist result for one item back to the activity; errors only record their message.
 */
final class Audioplayer_1596186850_a74b8b5224$16 implements PlaylistRequest.PlaylistCallback {
	final Audioplayer_1596186850_a74b8b5224 activity;
	final AudioItem item;

	Audioplayer_1596186850_a74b8b5224$16(final Audioplayer_1596186850_a74b8b5224 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onPlaylistResult(final PlaylistResult result) {
		Audioplayer_1596186850_a74b8b5224.access$3200(this.activity, this.item, result);
	}

	@Override
	public final void onError(final String message, final int errorCode) {

		// Only codes -3 and -1 store the message; every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this.activity.playlistErrorMessage = message;
				break;
		}
	}
}

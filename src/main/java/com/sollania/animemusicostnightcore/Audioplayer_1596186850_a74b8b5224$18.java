package com.sollania.animemusicostnightcore;

/**
 * Same result as the listener with null track info, but access$5100 runs before the fields are set
 * instead of after.
 */
final class Audioplayer_1596186850_a74b8b5224$18 implements Runnable {
	final Audioplayer_1596186850_a74b8b5224 activity;
	final AudioItem item;

	Audioplayer_1596186850_a74b8b5224$18(final Audioplayer_1596186850_a74b8b5224 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1596186850_a74b8b5224.access$4900(this.activity);
		Audioplayer_1596186850_a74b8b5224.access$5100(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audioplayer_1596186850_a74b8b5224.access$4700(this.activity);
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}
}

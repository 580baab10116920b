package com.sollania.animemusicostnightcore;

/**
 * Fills the activity's info fields for an item and shows the info dialog.
 */
final class Audioplayer_1596186850_a74b8b5224$17 implements TrackInfoListener {
	final Audioplayer_1596186850_a74b8b5224 activity;
	final AudioItem item;

	Audioplayer_1596186850_a74b8b5224$17(final Audioplayer_1596186850_a74b8b5224 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear at the same time.
		this.activity.removeDialog(3);
		Audioplayer_1596186850_a74b8b5224.access$4900(this.activity);
		this.activity.infoTitle = this.item.title;

		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}

		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audioplayer_1596186850_a74b8b5224.access$4700(this.activity);
		this.activity.trackInfoReady = true;
		Audioplayer_1596186850_a74b8b5224.access$5100(this.activity);
		this.activity.showDialog(2);
	}
}

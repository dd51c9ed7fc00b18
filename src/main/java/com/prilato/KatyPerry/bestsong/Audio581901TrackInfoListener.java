package com.prilato.KatyPerry.bestsong;

final class Audio581901TrackInfoListener implements TrackInfoListener {

	/**
	 * The activity that requested the track info.
	 */
	final Audio581901 activity;

	/**
	 * The track the info is requested for.
	 */
	final AudioItem item;

	Audio581901TrackInfoListener(
		Audio581901 audio581901,
		AudioItem audioitem
	) {
		activity = audio581901;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		// Dialog 3 is removed and the request cleared before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		// The dialog is prepared after the fields are applied.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}

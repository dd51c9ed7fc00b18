/*
 * Handles the result of a track info lookup. It dismisses the activity's please-wait dialog and
 * clears the pending request. It then copies the title and description from the track, and artist,
 * album and year from the result, into the activity's fields, and applies them and shows the track
 * info dialog.
 */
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
		Audio581901 activity,
		AudioItem item
	) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(Audio581901.DIALOG_PROGRESS_PLEASE_WAIT);
		activity.clearTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked rather than
		// left over from an earlier track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio581901.DIALOG_TRACK_INFO);
	}
}

package com.prilato.KatyPerry.bestsong;

final class Audio581901TrackInfoRunnable implements Runnable {

	/**
	 * The activity that requested the track info.
	 */
	final Audio581901 activity;

	/**
	 * The track the info is requested for.
	 */
	final AudioItem item;

	Audio581901TrackInfoRunnable(
		Audio581901 activity,
		AudioItem item
	) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the item's own title and description. Unlike the
		// listener, it prepares the dialog before the fields are set.
		activity.removeDialog(Audio581901.DIALOG_PROGRESS_PLEASE_WAIT);
		activity.clearTrackInfoRequest();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio581901.DIALOG_TRACK_INFO);
	}
}

package net.mivorio.dev413647.app938445;

/**
 * Passes track info results for one item to its owner.
 */
final class Audio500671ItemCallback implements Callback.Listener {

	final Audio500671 owner;
	final AudioItem item;

	// Track info listener for a specific item
	Audio500671ItemCallback(Audio500671 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult r) {
		owner.showTrackInfoAsync(item, r);
	}

	// Track info error callback
	@Override
	public final void onError(String uri, int error) {
		// Only codes -3 and -1 record the uri in owner.lastBadHtml. Other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				owner.lastBadHtml = uri;
				break;
			default:
				break;
		}
	}
}

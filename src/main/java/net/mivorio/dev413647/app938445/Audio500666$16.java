package net.mivorio.dev413647.app938445;

final class Audio500666$16 implements ItemDialog.ItemCallback {
	final Audio500666 this$0;
	final AudioItem val$item;

	Audio500666$16(Audio500666 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo2 info) {
		Audio500666.access$3300(this.this$0, this.val$item, info);
	}

	/**
	 * Only codes -3 and -1 keep the html in lastBadHtml. Other codes are dropped.
	 */
	@Override
	public void onError(String html, int code) {
		if (code == -3 || code == -1) {
			this.this$0.lastBadHtml = html;
		}

	}
}

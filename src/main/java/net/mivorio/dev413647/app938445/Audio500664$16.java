package net.mivorio.dev413647.app938445;

import android.content.DialogInterface;

/**
 * Dialog callback bound to one owner and item.
 */
final class Audio500664$16 implements ItemDialog.ItemCallback {

	final Audio500664 	owner;
	final AudioItem 	item;
	
	
	
	Audio500664$16(Audio500664 s, AudioItem audioitem) {
		super();
		owner 	= s;
		item 	= audioitem;
	}
	
	
	@Override
	public final void onPasswordResult(String result, int dialogclickevent) {
		// Neutral and positive both store the result. Any other button leaves lastBadHtml
		// unchanged.
		switch (dialogclickevent) {
		case DialogInterface.BUTTON_NEUTRAL:
		case DialogInterface.BUTTON_POSITIVE:
			owner.lastBadHtml = result;
			return;
			
		}
	}



	@Override
	public final void onTrackResult(TrackInfo2 trackInfo) {
		Audio500664.showTrackInfo(owner, item, trackInfo);
	}
}

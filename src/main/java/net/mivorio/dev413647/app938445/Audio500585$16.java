package net.mivorio.dev413647.app938445;

final class Audio500585$16 implements ItemDialog.ItemCallback {
    final Audio500585 audio;
    final AudioItem item;

    Audio500585$16(Audio500585 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 keep the text, in lastBadHtml. Every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                return;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        audio.showTrackInfo(item, trackinfo2);
    }
}

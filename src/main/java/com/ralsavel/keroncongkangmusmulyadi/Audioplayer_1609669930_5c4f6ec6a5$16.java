package com.ralsavel.keroncongkangmusmulyadi;

/**
 * Passes track info on to the activity and keeps only selected status messages.
 */
final class Audioplayer_1609669930_5c4f6ec6a5$16 implements TrackInfoLoader.Listener
{
    final Audioplayer_1609669930_5c4f6ec6a5 outer;
    final AudioItem item;
    
    Audioplayer_1609669930_5c4f6ec6a5$16(Audioplayer_1609669930_5c4f6ec6a5 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo result) {
        Audioplayer_1609669930_5c4f6ec6a5.access$3300(this.outer, this.item,
                result);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 replace the activity's status message; every other code is ignored.
        if (code == -3 || code == -1) {
            this.outer.statusMessage = message;
        }
    }
}

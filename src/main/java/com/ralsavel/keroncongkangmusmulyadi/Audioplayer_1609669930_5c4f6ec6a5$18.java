package com.ralsavel.keroncongkangmusmulyadi;

/**
 * Fallback when no metadata is fetched: shows dialog 2 with only title and location, other fields
 * blank.
 */
final class Audioplayer_1609669930_5c4f6ec6a5$18 implements Runnable
{
    final Audioplayer_1609669930_5c4f6ec6a5 outer;
    final AudioItem item;
    
    Audioplayer_1609669930_5c4f6ec6a5$18(Audioplayer_1609669930_5c4f6ec6a5 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1609669930_5c4f6ec6a5.access$5300(this.outer);
        Audioplayer_1609669930_5c4f6ec6a5.access$5500(this.outer);
        // Every field is reset so nothing from a previous track remains.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        Audioplayer_1609669930_5c4f6ec6a5.access$5100(this.outer);
        this.outer.infoLoaded = true;
        this.outer.showDialog(2);
    }
}

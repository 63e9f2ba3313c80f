package com.ralsavel.keroncongkangmusmulyadi;

/**
 * Fills the activity's info fields from the metadata and swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1609669930_5c4f6ec6a5$17 implements MetadataCallback
{
    final Audioplayer_1609669930_5c4f6ec6a5 outer;
    final AudioItem item;
    
    Audioplayer_1609669930_5c4f6ec6a5$17(Audioplayer_1609669930_5c4f6ec6a5 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final Metadata metadata) {
        this.outer.removeDialog(3);
        Audioplayer_1609669930_5c4f6ec6a5.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // Without metadata the fields are blanked, so the dialog never shows values left from an
        // earlier track.
        if (metadata != null) {
            this.outer.infoArtist = metadata.artist;
            this.outer.infoAlbum = metadata.album;
            this.outer.infoYear = metadata.year;
        }
        else {
            final Audioplayer_1609669930_5c4f6ec6a5 activity = this.outer;
            final String empty = "";
            activity.infoArtist = empty;
            this.outer.infoAlbum = empty;
            this.outer.infoYear = empty;
        }
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        Audioplayer_1609669930_5c4f6ec6a5.access$5100(this.outer);
        // infoLoaded is set before showDialog, so the dialog is built from the fields just filled.
        this.outer.infoLoaded = true;
        Audioplayer_1609669930_5c4f6ec6a5.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}

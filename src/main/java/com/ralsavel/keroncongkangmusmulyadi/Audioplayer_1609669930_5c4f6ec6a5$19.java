package com.ralsavel.keroncongkangmusmulyadi;

import android.widget.Toast;

/**
 * Failure path: dialog 3 is dismissed and a toast is shown instead of the info dialog.
 */
final class Audioplayer_1609669930_5c4f6ec6a5$19 implements Runnable
{
    final Audioplayer_1609669930_5c4f6ec6a5 outer;
    
    Audioplayer_1609669930_5c4f6ec6a5$19(Audioplayer_1609669930_5c4f6ec6a5 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

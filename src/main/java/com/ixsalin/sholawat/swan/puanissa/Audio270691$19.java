package com.ixsalin.sholawat.swan.puanissa;

import android.widget.Toast;

final class Audio270691$19 implements Runnable {
  final /* synthetic */ Audio270691 this$0;

  Audio270691$19(Audio270691 this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    // Only dialog 3 is closed and a toast is shown. No info dialog opens on this path.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Shows a track's info from its list entry alone: removes dialog 3, calls the activity's clear and
 * scroll-reset helpers, fills the info fields with the title, description and empty tags, then
 * shows dialog 2.
 */
package com.ixsalin.sholawat.swan.puanissa;

final class Audio270691_ShowItemInfo implements Runnable {
  final Audio270691 activity;
  final AudioItem item;

  Audio270691_ShowItemInfo(Audio270691 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoTask();
    this.activity.clearPendingTrackInfoItem();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

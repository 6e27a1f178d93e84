/*
 * Base class for interstitial ad helpers that uses the subclass's getState value to decide when a
 * caller's action runs. show stores the action and runs it before the ad, after the ad, or at once
 * if showAd returns false. The hideOnStop and hideOnDestroy hooks, called by subclasses, can run
 * it at those lifecycle points instead, and AdManager is notified along these paths. A static
 * receiver, registered once until it is unregistered, saves the current item from the first Paused
 * state broadcast after awaitingItem is set.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	static Context appContext;
	boolean enabled = true;
	private Runnable pendingAction;

	static boolean sessionActive;
	static boolean awaitingItem;
	static AudioItem currentItem;

	protected abstract boolean isReady(Activity activity);

	protected abstract int getState();

	protected abstract boolean isLoaded();

	protected abstract boolean showAd(Activity activity);

	protected abstract void load();

	protected void onDismissed() {
	}

	/**
	 * Registers at most one receiver, so repeated calls do nothing until unregisterReceiver clears
	 * the field.
	 */
	static void registerReceiver(Context context) {
		if(receiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, intentFilter);
		}
	}

	private static AudioServiceReceiver receiver;

	/**
	 * An IllegalArgumentException, such as one for a receiver this context does not know, is
	 * logged. The field is still cleared so a later register starts fresh.
	 */
	static void unregisterReceiver(Context context) {
		if(receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			}
			catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			receiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && "com.ixsalin.sholawat.swan.puanissa.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String state = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.STATE");
				// The state extra holds the name of a PlaybackState constant, and only Paused is
				// handled.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						// Only the first Paused broadcast after the flag is set stores the item,
						// because the flag is reset here.
						if(awaitingItem) {
							currentItem = intent.getParcelableExtra("com.ixsalin.sholawat.swan.puanissa.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
				}
			}
		}
	}

	/**
	 * Clearing the field after running makes the action run at most once per show call.
	 */
	private void runPendingAction() {
		if(pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Returns whether the ad is shown. Example: with RUN_BEFORE_SHOW the action runs first and
	 * AdManager is notified. If showAd then returns false, the second run does nothing, but
	 * AdManager is notified again.
	 */
	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;

		if(getState() == InterstitialState.RUN_BEFORE_SHOW) {
			runPendingAction();
			AdManager.onInterstitialHandled();
		}

		boolean willShow = showAd(activity);

		if(!willShow || getState() == InterstitialState.RUN_AFTER_SHOW) {
			runPendingAction();
			AdManager.onInterstitialHandled();
		}

		return willShow;
	}

	// The pending action runs at most once, so a state matching both hooks fires on whichever comes first
	protected final void hideOnStop() {
		if(getState() == InterstitialState.RUN_ON_STOP || getState() == InterstitialState.RUN_ON_STOP_OR_DESTROY) {
			runPendingAction();
		}
		AdManager.onInterstitialHandled();
	}

	/**
	 * Unlike hideOnStop, only RUN_ON_STOP_OR_DESTROY runs the action here.
	 */
	protected final void hideOnDestroy() {
		if(getState() == InterstitialState.RUN_ON_STOP_OR_DESTROY) {
			runPendingAction();
		}
		AdManager.onInterstitialHandled();
	}
}

package com.privotec.publishingsdk.core;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each app lifecycle event to every registered delegate, in the order they registered.
 */
public class AppLifeCycleMgr {
	/**
	 * A copy-on-write list: each dispatch walks a snapshot, so a delegate that registers during a
	 * dispatch does not disturb the loop and first hears the next event.
	 */
	private final List<AppLifeCycleDelegate> mDelegates = new CopyOnWriteArrayList<AppLifeCycleDelegate>();

	public void register(AppLifeCycleDelegate delegate) {
		// Null and an already registered delegate (matched by equals) are ignored, so no delegate
		// hears an event twice.
		if (delegate != null && !mDelegates.contains(delegate)) {
			mDelegates.add(delegate);
		}
	}

	public void onResume(AppLifeCycleResumeState state, Object data) {
		for (AppLifeCycleDelegate delegate : mDelegates) {
			delegate.onResume(state, data);
		}
	}

	public void onPaused() {
		for (AppLifeCycleDelegate delegate : mDelegates) {
			delegate.onPaused();
		}
	}

	public void onStart() {
		for (AppLifeCycleDelegate delegate : mDelegates) {
			delegate.onStart();
		}
	}

	public void onStop() {
		for (AppLifeCycleDelegate delegate : mDelegates) {
			delegate.onStop();
		}
	}

	public void onDestroy() {
		for (AppLifeCycleDelegate delegate : mDelegates) {
			delegate.onDestroy();
		}
	}

	/**
	 * The first delegate that consumes the back press ends the dispatch.
	 */
	public boolean onBackPressed() {
		for (AppLifeCycleDelegate delegate : mDelegates) {
			if (delegate.onBackPressed()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first delegate that consumes the result ends the dispatch.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		for (AppLifeCycleDelegate delegate : mDelegates) {
			if (delegate.onActivityResult(requestCode, resultCode, data)) {
				return true;
			}
		}
		return false;
	}
}

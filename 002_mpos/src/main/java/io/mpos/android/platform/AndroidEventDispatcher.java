package io.mpos.android.platform;

import android.os.Handler;

import io.mpos.platform.EventDispatcher;

/**
 * Posts each event to the given handler, so listeners run on that handler's looper (the main
 * looper, as the toolkit builds it) and never on the caller's thread.
 */
public class AndroidEventDispatcher implements EventDispatcher {
	private final Handler handler;

	public AndroidEventDispatcher(final Handler handler) {
		this.handler = handler;
	}

	@Override
	public void fire(final Runnable eventAction) {
		this.handler.post(eventAction);
	}
}

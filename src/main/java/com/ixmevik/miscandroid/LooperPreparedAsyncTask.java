/*
 * Subclasses put their work in doInBackgroundLooperPrepared, and the final doInBackground checks
 * the thread's Looper first, because Looper.prepare throws when the thread already has one.
 */
package com.ixmevik.miscandroid;

import android.os.AsyncTask;
import android.os.Looper;

/**
 * AsyncTask whose background work runs on a thread with a prepared Looper, so it may build views
 * and Handlers there. Pool threads are reused, so the Looper is prepared only once per thread.
 */
public abstract class LooperPreparedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected abstract Result doInBackgroundLooperPrepared(Params... params);

	@Override
	protected final Result doInBackground(Params... params) {

		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		return doInBackgroundLooperPrepared(params);
	}
}

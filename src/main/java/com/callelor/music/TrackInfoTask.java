package com.callelor.music;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. A screen keeps the running lookup in a field of this type and
 * cancels it with cancel(true); a cancelled lookup sends no callback.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

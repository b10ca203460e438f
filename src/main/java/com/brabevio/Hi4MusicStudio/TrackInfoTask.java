package com.brabevio.Hi4MusicStudio;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info; the screen keeps the running one to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

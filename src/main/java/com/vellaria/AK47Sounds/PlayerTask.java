package com.vellaria.AK47Sounds;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info for the track info dialog; the activity keeps the
 * running one so that it can cancel it
 * @param <P> What the task works on: an asset's descriptor or a url
 * @param <R> What the task hands its callback
 */
public abstract class PlayerTask<P, R> extends AsyncTask<P, Void, R> {
}

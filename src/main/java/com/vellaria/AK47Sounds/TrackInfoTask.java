package com.vellaria.AK47Sounds;

/**
 * A task that gets a track's info; the activity only ever cancels one
 */
public abstract class TrackInfoTask extends PlayerTask<String, TrackMetadata> {
}

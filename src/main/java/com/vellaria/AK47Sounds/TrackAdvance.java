package com.vellaria.AK47Sounds;

/**
 * Whether a move to the next track was asked for by the user or by the end of a track
 */
public enum TrackAdvance {
	MANUAL, AUTOMATIC
}

package com.vellaria.AK47Sounds;

/**
 * What is played again when a track or the playlist ends
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}

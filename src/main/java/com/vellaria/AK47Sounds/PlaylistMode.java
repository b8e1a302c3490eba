package com.vellaria.AK47Sounds;

/**
 * The order in which a playlist is played
 */
public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}

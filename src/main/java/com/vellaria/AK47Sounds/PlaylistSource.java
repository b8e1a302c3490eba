package com.vellaria.AK47Sounds;

/**
 * Where the items of a playlist come from
 */
public enum PlaylistSource {
	AUTOMATIC
}

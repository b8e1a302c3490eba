package com.vellaria.AK47Sounds;

/**
 * The states of the playlist manager
 */
public enum PlaylistStatus {
	NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED, ERROR_EXPANDING, ERROR_SAVING
}

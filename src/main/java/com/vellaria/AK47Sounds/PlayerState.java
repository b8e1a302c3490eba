package com.vellaria.AK47Sounds;

/**
 * The states of the audio player
 */
public enum PlayerState {
	Stopped, Preparing, Playing, Paused
}

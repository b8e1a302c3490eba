package com.vellaria.AK47Sounds;

/**
 * How remote tracks are played
 */
public enum StreamType {
	STREAM
}

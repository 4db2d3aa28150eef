/*
 * Names the play mode; STREAM is the only value declared.
 */
package com.bellaria.laguevietamala;

/**
 * How tracks are played: straight from their source, or from the cache.
 */
public enum CacheMode
{
	STREAM
}

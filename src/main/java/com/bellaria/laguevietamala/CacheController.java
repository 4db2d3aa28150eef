package com.bellaria.laguevietamala;

/**
 * Marks a service that keeps the audio cache.
 */
public interface CacheController
{
}

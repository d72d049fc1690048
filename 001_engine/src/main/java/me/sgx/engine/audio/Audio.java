package me.sgx.engine.audio;

import java.nio.ShortBuffer;

/**
 * This object is returned by the AudioSystem when loading an audio file. Use this object to clean it using
 * AudioSystem#clear(Audio)
 * AudioSystem#clearAll() functions.
 * See also AudioSystem#loadAudio(String)
 */
public record Audio(int id, ShortBuffer data) {
}

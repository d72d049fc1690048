/*
 * Records each held key with the frame count at its press; callbacks fill and empty the map, and
 * update advances the count once per frame.
 */
package me.sgx.engine.io;

import java.util.HashMap;

public class Keyboard {
    private static final HashMap<Integer, Long> KEYS = new HashMap<>();
    private static long currentFrame = 0;

    public static void initialize() {
        clear();
        Keyboard.currentFrame = 0;
    }

    public static void update() {
        Keyboard.currentFrame++;
    }

    public static void clear() {
        KEYS.clear();
    }

    public static void onKeyPress(int key) {
        KEYS.put(key, Keyboard.currentFrame);
    }

    public static void onKeyRelease(int key) {
        KEYS.remove(key);
    }

    public static boolean isKeyPressed(int key) {
        return KEYS.getOrDefault(key, -1L) != -1;
    }

    public static boolean isKeyJustPressed(int key) {
        // True for one frame only: a key stored at count 5 becomes current after update makes the
        // count 6, since 5 == 6 - 1.
        return isKeyPressed(key) && KEYS.get(key) == Keyboard.currentFrame - 1;
    }
}

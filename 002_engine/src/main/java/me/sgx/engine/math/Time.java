/*
 * Measures frame time from the GLFW clock: each update takes the real seconds since the previous
 * call, scales them, and adds the result to a running time.
 */
package me.sgx.engine.math;

import org.lwjgl.glfw.GLFW;

public class Time {

    private float lastTime, delta, actualDelta, time;
    public float scale;

    public Time () {
        scale = 1;
        lastTime = (float) GLFW.glfwGetTime();
        delta = 0;
        time = lastTime;
    }

    public void update () {
        // A negative scale is clamped to 0, which freezes time rather than running it backward.
        scale = Math.max(scale, 0);
        float currentTime = (float) GLFW.glfwGetTime();
        // unscaled elapsed time, kept so it stays valid while scale is 0
        actualDelta = currentTime - lastTime;
        delta = actualDelta * scale;
        lastTime = currentTime;
        time += delta;
    }

    public float getDelta() {
        return delta;
    }

    public float getActualDelta() {
        return actualDelta;
    }

    public float getTime() {
        return time;
    }
}

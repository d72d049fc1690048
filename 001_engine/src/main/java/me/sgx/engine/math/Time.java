/*
 * A per-instance clock on the GLFW timer: each update measures the real seconds since the previous
 * one, multiplies them by scale to get delta, and adds delta to time; 0.02 s at scale 0.5 gives a
 * delta of 0.01.
 */
package me.sgx.engine.math;

import org.lwjgl.glfw.GLFW;

public class Time {
    private float lastTime = (float) GLFW.glfwGetTime();
    private float delta = 0;
    private float realDelta = 0;
    private float time;

    public float scale = 1;

    public Time() {
        this.time = this.lastTime;
    }

    public void update() {
        // A negative scale is clamped to 0, which pauses time instead of reversing it.
        this.scale = Math.max(this.scale, 0);

        float currentTime = (float) GLFW.glfwGetTime();
        this.realDelta = currentTime - this.lastTime;
        this.delta = this.realDelta * this.scale;
        this.lastTime = currentTime;

        this.time += this.delta;
    }

    public float getDelta() {
        return this.delta;
    }

    public float getRealDelta() {
        return this.realDelta;
    }

    public float getTime() {
        return this.time;
    }
}

/*
 * Checks Time against GLFW's clock, which the test sets directly with glfwSetTime so that each
 * delta is known. GLFW is initialised without a window and terminated in finally.
 */
package me.sgx.engine.math;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class TimeTest {

    @Test
    void deltaIsRealDeltaTimesAClampedScale() {
        assertTrue(glfwInit());
        try {
            // Time flows on between glfwSetTime and Time's own reading, hence the tolerance.
            glfwSetTime(10);
            Time time = new Time();
            assertEquals(10f, time.getTime(), 0.05f);

            glfwSetTime(10.5);
            time.update();
            assertEquals(0.5f, time.getRealDelta(), 0.05f);
            assertEquals(0.5f, time.getDelta(), 0.05f);
            assertEquals(10.5f, time.getTime(), 0.05f);

            // With scale 2, half a real second advances game time by one second, from 10.5 to
            // 11.5.
            time.scale = 2;
            glfwSetTime(11);
            time.update();
            assertEquals(0.5f, time.getRealDelta(), 0.05f);
            assertEquals(time.getRealDelta() * 2, time.getDelta());
            assertEquals(11.5f, time.getTime(), 0.05f);

            // Scale 0 pauses; a negative scale counts as 0.
            float paused = time.getTime();
            for (float scale : new float[]{0, -1}) {
                time.scale = scale;
                glfwSetTime(glfwGetTime() + 1);
                time.update();
                // update stores the clamped scale back, so a scale of -1 reads 0 afterwards. The
                // real delta is still 1 s while game time stands still.
                assertEquals(0f, time.scale);
                assertEquals(1f, time.getRealDelta(), 0.05f);
                assertEquals(0f, time.getDelta());
                assertEquals(paused, time.getTime());
            }
        } finally {
            glfwTerminate();
        }
    }
}

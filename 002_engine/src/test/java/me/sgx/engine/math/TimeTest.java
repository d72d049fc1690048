/*
 * Initialises GLFW only for its clock and sets that clock to known values. It then checks that
 * Time scales delta and game time but not actual delta, and that a zero or negative scale pauses
 * game time.
 */
package me.sgx.engine.math;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class TimeTest {

    @Test
    void actualDeltaKeepsCountingWhileDeltaFollowsTheScale() {
        assertTrue(glfwInit());
        try {
            // Time flows on between glfwSetTime and Time's own reading, hence the tolerance.
            glfwSetTime(10);
            Time time = new Time();
            // Time starts at a clock of 10. Half a second later with scale 2, delta is 1 and
            // getTime is 10 plus 1, which is 11.
            time.scale = 2;
            glfwSetTime(10.5);
            time.update();
            assertEquals(0.5f, time.getActualDelta(), 0.05f);
            assertEquals(time.getActualDelta() * 2, time.getDelta());
            assertEquals(11f, time.getTime(), 0.05f);

            float paused = time.getTime();
            for (float scale : new float[]{0, -1}) {
                time.scale = scale;
                glfwSetTime(glfwGetTime() + 1);
                time.update();
                // Setting -1 reads back as 0, so update clamps a negative scale and pauses game
                // time just as 0 does.
                assertEquals(0f, time.scale);
                assertEquals(1f, time.getActualDelta(), 0.05f);
                assertEquals(0f, time.getDelta());
                assertEquals(paused, time.getTime());
            }
        } finally {
            // Terminating in finally keeps GLFW from staying initialised after a failed assertion.
            glfwTerminate();
        }
    }
}

/*
 * Opens one 300x200 window and drives Mouse through real GLFW cursor moves and Window's own scroll
 * and button callbacks. Each Window.update latches the position, the per-frame velocity, the
 * summed scroll and button edges. A later update with no new input resets velocity and scroll to
 * zero and demotes just-pressed to held. Grabbing is checked against GLFW's cursor input mode.
 */
package me.sgx.engine.io;

import me.sgx.engine.graphics.Window;

import org.joml.Vector2f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFWMouseButtonCallback;
import org.lwjgl.glfw.GLFWScrollCallback;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class MouseTest {

    @BeforeAll
    static void open() {
        Window.create(300, 200, "mouse", false, false, false);
    }

    @AfterAll
    static void close() {
        Window.close();
    }

    @Test
    void cursorScrollButtonsAndGrabThroughGetCore() {
        long core = Window.getCore();
        // The callbacks are fetched by swapping in null and restoring them, so the test can invoke
        // them as if GLFW had delivered the events.
        GLFWScrollCallback scroll = glfwSetScrollCallback(core, null);
        glfwSetScrollCallback(core, scroll);
        GLFWMouseButtonCallback buttons = glfwSetMouseButtonCallback(core, null);
        glfwSetMouseButtonCallback(core, buttons);

        glfwSetCursorPos(core, 100, 50);
        // The position only shows in Mouse after an update has read it.
        Window.update();
        assertEquals(new Vector2f(100, 50), Mouse.getPosition());
        glfwSetCursorPos(core, 103, 48);
        scroll.invoke(core, 0, 1);
        scroll.invoke(core, 0, 1);
        buttons.invoke(core, GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS, 0);
        Window.update();
        assertEquals(new Vector2f(103, 48), Mouse.getPosition());
        // Velocity is the change since the last update: 103 minus 100 gives 3, and 48 minus 50
        // gives -2.
        assertEquals(new Vector2f(3, -2), Mouse.getVelocity());
        assertArrayEquals(new float[]{103, 48, 3, -2}, new float[]{Mouse.getX(), Mouse.getY(), Mouse.getDx(), Mouse.getDy()});
        // Two scroll events of 1 in the same frame add up to 2.
        assertEquals(new Vector2f(0, 2), Mouse.getScrollVelocity());
        assertTrue(Mouse.isButtonJustPressed(GLFW_MOUSE_BUTTON_LEFT));

        Window.update();
        assertEquals(new Vector2f(0, 0), Mouse.getVelocity());
        assertEquals(new Vector2f(0, 0), Mouse.getScrollVelocity());
        assertTrue(Mouse.isButtonPressed(GLFW_MOUSE_BUTTON_LEFT));
        assertFalse(Mouse.isButtonJustPressed(GLFW_MOUSE_BUTTON_LEFT));
        buttons.invoke(core, GLFW_MOUSE_BUTTON_LEFT, GLFW_RELEASE, 0);
        // isButtonPressed changes at once on release, without waiting for an update.
        assertFalse(Mouse.isButtonPressed(GLFW_MOUSE_BUTTON_LEFT));

        Mouse.setGrabbed(true);
        assertEquals(GLFW_CURSOR_DISABLED, glfwGetInputMode(core, GLFW_CURSOR));
        assertTrue(Mouse.isGrabbed());
        Mouse.setGrabbed(false);
        assertEquals(GLFW_CURSOR_NORMAL, glfwGetInputMode(core, GLFW_CURSOR));
        assertFalse(Mouse.isGrabbed());
    }
}

/*
 * Tests Mouse against a real window. The mouse-button and scroll callbacks that Window.create
 * installed are fetched by setting null and then put straight back, so the tests can feed input as
 * GLFW would. Window.pollEvents marks the frame boundary: after it, position, velocity, scroll
 * sums and just-pressed states reflect the events since the previous poll. Mouse state is static
 * and carries over between tests, so each test polls first to start from a settled frame.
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

    private static GLFWMouseButtonCallback buttons;
    private static GLFWScrollCallback scroll;

    @BeforeAll
    static void open() {
        Window.create(300, 200, "mouse", false, false, false);
        long handle = Window.getHandle();
        // The setter returns the previous callback, so setting null and then restoring it keeps
        // Window's handler in place while keeping a reference that the tests can invoke.
        buttons = glfwSetMouseButtonCallback(handle, null);
        glfwSetMouseButtonCallback(handle, buttons);
        scroll = glfwSetScrollCallback(handle, null);
        glfwSetScrollCallback(handle, scroll);
        // Before the first frame, a button that was never pressed is not just pressed either.
        assertFalse(Mouse.isButtonJustPressed(GLFW_MOUSE_BUTTON_LEFT));
    }

    @AfterAll
    static void close() {
        Window.close();
    }

    @Test
    void cursorPositionAndVelocityBetweenUpdates() {
        // After one poll, the position reads back as set; it also becomes the baseline for the
        // velocity check.
        glfwSetCursorPos(Window.getHandle(), 100, 50);
        Window.pollEvents();
        assertEquals(new Vector2f(100, 50), Mouse.getPosition());
        glfwSetCursorPos(Window.getHandle(), 103, 48);
        Window.pollEvents();
        assertEquals(new Vector2f(103, 48), Mouse.getPosition());
        // Velocity is the change between the last two polls: moving from (100, 50) to (103, 48)
        // gives (3, -2).
        assertEquals(new Vector2f(3, -2), Mouse.getVelocity());
        assertEquals(3, Mouse.getDx());
        assertEquals(-2, Mouse.getDy());
        // With no movement before this poll, velocity drops back to zero instead of keeping the
        // last value.
        Window.pollEvents();
        assertEquals(new Vector2f(0, 0), Mouse.getVelocity());
    }

    @Test
    void scrollVelocityIsTheSumSinceTheLastUpdate() {
        // This poll clears any scroll total left over from earlier tests.
        Window.pollEvents();
        scroll.invoke(Window.getHandle(), 0, 1);
        scroll.invoke(Window.getHandle(), 0.5, 1);
        Window.pollEvents();
        // Scroll offsets add component-wise: (0, 1) plus (0.5, 1) gives (0.5, 2).
        assertEquals(new Vector2f(0.5f, 2), Mouse.getScrollVelocity());
        Window.pollEvents();
        assertEquals(new Vector2f(0, 0), Mouse.getScrollVelocity());
    }

    @Test
    void buttonIsJustPressedForOneFrameAndReleaseClears() {
        Window.pollEvents();
        buttons.invoke(Window.getHandle(), GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS, 0);
        Window.pollEvents();
        assertTrue(Mouse.isButtonJustPressed(GLFW_MOUSE_BUTTON_LEFT));
        // A second press while the button is held, in a later frame, does not make it just pressed
        // again.
        buttons.invoke(Window.getHandle(), GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS, 0);
        Window.pollEvents();
        assertTrue(Mouse.isButtonPressed(GLFW_MOUSE_BUTTON_LEFT));
        assertFalse(Mouse.isButtonJustPressed(GLFW_MOUSE_BUTTON_LEFT));
        buttons.invoke(Window.getHandle(), GLFW_MOUSE_BUTTON_LEFT, GLFW_RELEASE, 0);
        // A release takes effect at once, without waiting for a poll.
        assertFalse(Mouse.isButtonPressed(GLFW_MOUSE_BUTTON_LEFT));
    }

    @Test
    void grabDisablesTheCursorAndReleasesIt() {
        // Grabbing maps to GLFW's disabled cursor mode and releasing maps to normal, and isGrabbed
        // reports the same state.
        Mouse.setGrabbed(true);
        assertEquals(GLFW_CURSOR_DISABLED, glfwGetInputMode(Window.getHandle(), GLFW_CURSOR));
        assertTrue(Mouse.isGrabbed());
        Mouse.setGrabbed(false);
        assertEquals(GLFW_CURSOR_NORMAL, glfwGetInputMode(Window.getHandle(), GLFW_CURSOR));
        assertFalse(Mouse.isGrabbed());
    }
}

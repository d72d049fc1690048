package me.sgx.engine.io;

import me.sgx.engine.graphics.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFWKeyCallback;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class KeyboardTest {

    private static GLFWKeyCallback keys;

    @BeforeAll
    static void open() {
        Window.create(200, 200, "keyboard", false, false, false);
        // The callback that Window.create set, fetched and put back, then invoked as GLFW would.
        keys = glfwSetKeyCallback(Window.getHandle(), null);
        glfwSetKeyCallback(Window.getHandle(), keys);
    }

    @AfterAll
    static void close() {
        Window.close();
    }

    private static void key(int action) {
        keys.invoke(Window.getHandle(), GLFW_KEY_A, 0, action, 0);
    }

    @Test
    void pressIsJustPressedForOneFrameRepeatIsIgnoredAndReleaseClears() {
        // Before the first frame, a key that was never pressed is not just pressed either.
        assertFalse(Keyboard.isKeyJustPressed(GLFW_KEY_A));
        Window.pollEvents();
        key(GLFW_PRESS);
        Window.pollEvents();
        assertTrue(Keyboard.isKeyPressed(GLFW_KEY_A));
        assertTrue(Keyboard.isKeyJustPressed(GLFW_KEY_A));
        assertFalse(Keyboard.isKeyJustPressed(GLFW_KEY_B));

        // Held across frames, with GLFW's repeats and a second press: still pressed, not just pressed.
        key(GLFW_REPEAT);
        key(GLFW_PRESS);
        Window.pollEvents();
        assertTrue(Keyboard.isKeyPressed(GLFW_KEY_A));
        assertFalse(Keyboard.isKeyJustPressed(GLFW_KEY_A));

        key(GLFW_RELEASE);
        assertFalse(Keyboard.isKeyPressed(GLFW_KEY_A));
        // A repeat without a press registers nothing.
        key(GLFW_REPEAT);
        Window.pollEvents();
        assertFalse(Keyboard.isKeyPressed(GLFW_KEY_A));
        assertFalse(Keyboard.isKeyJustPressed(GLFW_KEY_A));
    }
}

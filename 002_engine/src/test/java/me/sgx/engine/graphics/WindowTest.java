/*
 * Each test creates a fresh 320x240 window and closes it afterwards. The tests check Window's
 * behaviour against GLFW's own readings of size, position, callbacks and the screen. Helpers read
 * size and position straight from GLFW, and settle pumps a few frames so the window system can
 * apply moves, resizes and mode changes. pixel samples the centre of the frame buffer. Window's
 * installed key and mouse callbacks are fetched and invoked directly to fake input.
 */
package me.sgx.engine.graphics;

import imgui.ImGui;

import java.awt.Color;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import me.sgx.engine.io.Keyboard;
import me.sgx.engine.io.Mouse;

import org.joml.Vector2i;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWMouseButtonCallback;
import org.lwjgl.glfw.GLFWVidMode;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

class WindowTest {

    @BeforeEach
    void open() {
        Window.create(320, 240, "test", true, false, false);
    }

    @AfterEach
    void close() {
        // After Window.close, GLFW reports 0 for the primary monitor, as the first test asserts.
        // This skips closing a window that a test has already closed.
        if (glfwGetPrimaryMonitor() != 0) Window.close();
    }

    private static int[] size() {
        int[] width = new int[1], height = new int[1];
        glfwGetWindowSize(Window.getCore(), width, height);
        return new int[]{width[0], height[0]};
    }

    private static int[] position() {
        int[] x = new int[1], y = new int[1];
        glfwGetWindowPos(Window.getCore(), x, y);
        return new int[]{x[0], y[0]};
    }

    /**
     * Five rounds of waiting up to 20 ms for events, then updating: about 100 ms at most for
     * changes the window system applies asynchronously.
     */
    private static void settle() {
        for (int i = 0; i < 5; i++) {
            glfwWaitEventsTimeout(0.02);
            Window.update();
        }
    }

    private static int pixel() {
        int[] pixel = new int[1];
        // (160, 120) is the centre of the 320x240 window.
        glReadPixels(160, 120, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
        return pixel[0];
    }

    @Test
    void updatePollsSwapsAndAdvancesInputOneFrame() throws Exception {
        long core = Window.getCore();
        // A game reads input before its first update: nothing is just pressed yet.
        assertFalse(Keyboard.isKeyJustPressed(GLFW_KEY_SPACE));
        assertFalse(Mouse.isButtonJustPressed(GLFW_MOUSE_BUTTON_RIGHT));
        assertEquals(core, glfwGetCurrentContext());
        assertArrayEquals(new int[]{320, 240}, size());
        assertEquals(GLFW_TRUE, glfwGetWindowAttrib(core, GLFW_RESIZABLE));
        // Swapping in null returns the callback Window installed, and it is put straight back so
        // the test can invoke it as if GLFW had delivered the event.
        GLFWKeyCallback keys = glfwSetKeyCallback(core, null);
        glfwSetKeyCallback(core, keys);
        GLFWMouseButtonCallback buttons = glfwSetMouseButtonCallback(core, null);
        glfwSetMouseButtonCallback(core, buttons);

        settle();
        glClearColor(1, 0, 0, 1);
        glClear(GL_COLOR_BUFFER_BIT);
        // The press lands between updates, so the next update makes it just-pressed; the following
        // update turns it into a held key only.
        keys.invoke(core, GLFW_KEY_SPACE, 0, GLFW_PRESS, 0);
        buttons.invoke(core, GLFW_MOUSE_BUTTON_RIGHT, GLFW_PRESS, 0);
        Window.update();
        // The red frame is swapped to the screen.
        assertEquals(Color.RED, new Robot().getPixelColor(Window.getX() + 160, Window.getY() + 120));
        assertTrue(Keyboard.isKeyJustPressed(GLFW_KEY_SPACE));
        assertTrue(Mouse.isButtonJustPressed(GLFW_MOUSE_BUTTON_RIGHT));
        Window.update();
        assertTrue(Keyboard.isKeyPressed(GLFW_KEY_SPACE));
        assertFalse(Keyboard.isKeyJustPressed(GLFW_KEY_SPACE));
        assertFalse(Mouse.isButtonJustPressed(GLFW_MOUSE_BUTTON_RIGHT));

        assertTrue(Window.isRunning());
        glfwSetWindowShouldClose(core, true);
        assertFalse(Window.isRunning());
        Window.close();
        assertEquals(0, glfwGetPrimaryMonitor());
    }

    @Test
    void geometryReadsBackFromGlfw() {
        Window.setSize(new Vector2i(300, 200));
        Window.setPosition(new Vector2i(40, 30));
        Window.setTitle("renamed");
        Window.setVsyncEnabled(true);
        settle();
        assertArrayEquals(new int[]{300, 200}, size());
        assertArrayEquals(new int[]{40, 30}, position());
        assertEquals(new Vector2i(300, 200), Window.getSize());
        assertEquals(new Vector2i(40, 30), Window.getPosition());
        assertArrayEquals(new int[]{300, 200, 40, 30}, new int[]{Window.getWidth(), Window.getHeight(), Window.getX(), Window.getY()});
    }

    @Test
    void fullscreenRoundTrip() {
        Window.setPosition(new Vector2i(50, 60));
        settle();
        // The monitor's mode is read before switching, because fullscreen is expected to match
        // that resolution.
        GLFWVidMode mode = glfwGetVideoMode(glfwGetPrimaryMonitor());
        Window.setFullscreen(true);
        settle();
        assertTrue(Window.isFullscreen());
        assertArrayEquals(new int[]{mode.width(), mode.height()}, size());
        Window.setFullscreen(false);
        settle();
        assertFalse(Window.isFullscreen());
        // Leaving fullscreen restores both the windowed size from create and the position set
        // before the switch.
        assertArrayEquals(new int[]{320, 240}, size());
        assertArrayEquals(new int[]{50, 60}, position());

        // The mode's values are copied before close, because GLFW's video mode data is only valid
        // until the library terminates.
        int[] full = {0, 0, mode.width(), mode.height()}, viewport = new int[4];
        Window.close();
        Window.create(320, 240, "test", false, true, false);
        // The first frame of a window made fullscreen already covers the whole monitor.
        glGetIntegerv(GL_VIEWPORT, viewport);
        assertArrayEquals(full, viewport);
    }

    @Test
    void iconTakesAPng() throws Exception {
        File png = File.createTempFile("icon", ".png");
        png.deleteOnExit();
        // A blank 16x16 ARGB image is enough here; the test only checks that setIcon leaves the
        // window running.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        Window.setIcon(png.getPath());
        settle();
        assertTrue(Window.isRunning());
    }

    @Test
    @EnabledOnOs(architectures = "amd64")
    void imGuiOverlayDrawsPixels() {
        Window.initImGui(true);
        // The first two frames are swapped so ImGui runs several frames. The third is not swapped,
        // so glReadPixels reads the back buffer ImGui has just drawn into.
        for (int frame = 0; frame < 3; frame++) {
            glClearColor(0, 0, 0, 1);
            glClear(GL_COLOR_BUFFER_BIT);
            Window.imGuiBegin();
            // Offsets are added to the main viewport's origin, so the panel spans 100 to 250 by 80
            // to 180 inside the window, which covers the centre pixel (160, 120).
            ImGui.setNextWindowPos(ImGui.getMainViewport().getPosX() + 100, ImGui.getMainViewport().getPosY() + 80);
            ImGui.setNextWindowSize(150, 100);
            ImGui.begin("overlay");
            ImGui.end();
            Window.imGuiEnd();
            if (frame < 2) Window.update();
        }
        // ImGui's window covers the centre of the window.
        assertNotEquals(0xFF000000, pixel());
        Window.closeImGui();
    }
}

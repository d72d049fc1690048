/*
 * Tests the Window wrapper against a real GLFW window and GL context. Each test gets a fresh 320
 * by 240 window, which is closed afterwards unless the test already terminated GLFW. The size and
 * position helpers read straight from GLFW, so the wrapper's getters can be compared with them.
 * settle pumps events so that asynchronous geometry requests reach the window before anything is
 * checked. The tests cover the lifecycle, geometry and viewport, fullscreen round trips, icon
 * loading and the ImGui overlay, whose pixels are read back from the framebuffer.
 */
package me.sgx.engine.graphics;

import imgui.ImGui;

import java.awt.Color;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.joml.Vector2i;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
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
        // A terminated GLFW reports no primary monitor. This is how a window already closed by the
        // lifecycle test is detected, so it is not closed a second time.
        if (glfwGetPrimaryMonitor() != 0) Window.close();
    }

    private static int[] size() {
        int[] width = new int[1], height = new int[1];
        glfwGetWindowSize(Window.getHandle(), width, height);
        return new int[]{width[0], height[0]};
    }

    private static int[] position() {
        int[] x = new int[1], y = new int[1];
        glfwGetWindowPos(Window.getHandle(), x, y);
        return new int[]{x[0], y[0]};
    }

    /** Lets the X server and GLFW settle after a geometry request. */
    private static void settle() {
        // Five rounds of up to 20 ms each give the window system about 100 ms to apply a request,
        // and give GLFW time to deliver the resulting callbacks.
        for (int i = 0; i < 5; i++) {
            glfwWaitEventsTimeout(0.02);
            Window.pollEvents();
        }
    }

    @Test
    void lifecycleOpensResizableWindowOfAskedSizeAndTerminatesOnClose() throws Exception {
        long handle = Window.getHandle();
        assertArrayEquals(new int[]{320, 240}, size());
        assertEquals(GLFW_TRUE, glfwGetWindowAttrib(handle, GLFW_RESIZABLE));
        // create leaves the window's context current on this thread, which the GL calls below
        // depend on.
        assertEquals(handle, glfwGetCurrentContext());
        assertTrue(Window.isRunning());
        // Events are pumped so the window is mapped on screen before its pixels are sampled from
        // the screen.
        settle();
        glClearColor(1, 0, 0, 1);
        glClear(GL_COLOR_BUFFER_BIT);
        Window.swapBuffers();
        // Robot reads the screen itself, not the framebuffer, at the client-area centre (160, 120
        // in a 320 by 240 window). A red pixel there proves swapBuffers presented the clear.
        assertEquals(Color.RED, new Robot().getPixelColor(Window.getX() + 160, Window.getY() + 120));
        glfwSetWindowShouldClose(handle, true);
        // isRunning follows GLFW's should-close flag directly, without needing an event poll.
        assertFalse(Window.isRunning());
        Window.close();
        // A terminated GLFW knows no monitor.
        assertEquals(0, glfwGetPrimaryMonitor());
    }

    @Test
    void geometryReadsBackFromGlfw() {
        Window.setSize(new Vector2i(300, 200));
        Window.setPosition(new Vector2i(40, 30));
        settle();
        assertArrayEquals(new int[]{300, 200}, size());
        assertArrayEquals(new int[]{40, 30}, position());
        assertEquals(new Vector2i(300, 200), Window.getSize());
        assertEquals(new Vector2i(40, 30), Window.getPosition());
        assertEquals(300, Window.getWidth());
        assertEquals(200, Window.getHeight());
        assertEquals(40, Window.getX());
        assertEquals(30, Window.getY());
        // The size callback keeps the viewport on the client area.
        int[] viewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, viewport);
        // The viewport starts at the origin and has the new 300 by 200 size.
        assertArrayEquals(new int[]{0, 0, 300, 200}, viewport);

        // Iconified and maximized states need a window manager, which Xvfb runs without.
        Window.setTitle("renamed");
        Window.setVSyncEnabled(true);
        Window.minimize();
        Window.normalize();
        Window.maximize();
        settle();
        assertTrue(Window.isRunning());
    }

    @Test
    void fullscreenTakesTheVideoModeAndGivesTheWindowedGeometryBack() {
        // A known windowed position is set first, so the return from fullscreen can be checked to
        // restore it.
        Window.setPosition(new Vector2i(50, 60));
        settle();
        GLFWVidMode mode = glfwGetVideoMode(glfwGetPrimaryMonitor());

        // Going fullscreen attaches the window to the primary monitor at that monitor's current
        // video-mode size.
        Window.setFullscreen(true);
        settle();
        assertTrue(Window.isFullscreen());
        assertEquals(glfwGetPrimaryMonitor(), glfwGetWindowMonitor(Window.getHandle()));
        assertArrayEquals(new int[]{mode.width(), mode.height()}, size());

        // Leaving fullscreen restores both the 320 by 240 size and the 50, 60 position saved
        // before it. The window-monitor handle reads 0 again for a windowed window.
        Window.setFullscreen(false);
        settle();
        assertFalse(Window.isFullscreen());
        assertEquals(0, glfwGetWindowMonitor(Window.getHandle()));
        assertArrayEquals(new int[]{320, 240}, size());
        assertArrayEquals(new int[]{50, 60}, position());
    }

    @Test
    void fullscreenAtCreateComesBackToTheAskedSize() {
        Window.close();
        // These flags start the window fullscreen, as the viewport and size checks confirm, yet
        // the asked-for 320 by 240 is remembered as the windowed size.
        Window.create(320, 240, "test", false, true, false);
        GLFWVidMode mode = glfwGetVideoMode(glfwGetPrimaryMonitor());
        // The first frame already covers the whole monitor.
        int[] viewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, viewport);
        assertArrayEquals(new int[]{0, 0, mode.width(), mode.height()}, viewport);
        settle();
        assertArrayEquals(new int[]{mode.width(), mode.height()}, size());
        Window.setFullscreen(false);
        settle();
        assertArrayEquals(new int[]{320, 240}, size());
    }

    @Test
    void iconTakesAPng() throws Exception {
        // A 16 by 16 ARGB image with one opaque red pixel is written as a real PNG file, because
        // setIcon takes a path.
        File png = File.createTempFile("icon", ".png");
        png.deleteOnExit();
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(3, 3, 0xFFFF0000);
        ImageIO.write(image, "png", png);
        Window.setIcon(png.getPath());
        settle();
        assertTrue(Window.isRunning());
    }

    @Test
    @EnabledOnOs(architectures = "amd64")
    void imGuiOverlayDrawsPixels() {
        // Both values of the initImGui flag run in turn. Each one is initialised and closed inside
        // the loop, so the second run starts without the first one's context.
        for (boolean popup : new boolean[]{false, true}) {
            Window.initImGui(popup);
            // Several frames are rendered so the ImGui window has been laid out and drawn before
            // it is read.
            for (int frame = 0; frame < 3; frame++) {
                Window.pollEvents();
                glClearColor(0, 0, 0, 1);
                glClear(GL_COLOR_BUFFER_BIT);
                Window.imGuiBegin();
                // With viewports on, positions are on the screen, not in the window.
                ImGui.setNextWindowPos(ImGui.getMainViewport().getPosX() + 10, ImGui.getMainViewport().getPosY() + 10);
                ImGui.setNextWindowSize(150, 100);
                ImGui.begin("overlay");
                ImGui.text("hello");
                ImGui.end();
                Window.imGuiEnd();
            }
            // ImGui's window covers (10,10)-(160,110) from the top; the rest stays black.
            int inside = rgb(80, 240 - 60), outside = rgb(300, 20);
            Window.swapBuffers();
            Window.closeImGui();
            assertNotEquals(0, inside, "popup " + popup);
            assertEquals(0, outside, "popup " + popup);
        }
    }

    private static int rgb(int x, int y) {
        int[] pixel = new int[1];
        // One RGBA pixel is four bytes, packed here into a single int.
        glReadPixels(x, y, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
        // Little-endian RGBA: the low three bytes are red, green and blue.
        return pixel[0] & 0xFFFFFF;
    }
}

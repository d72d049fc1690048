/*
 * Tests FrameBuffer on a 200 by 100 window. load binds an offscreen framebuffer and sets the
 * viewport to its size, and drawing then fills its colour texture. unload rebinds the window and
 * sets a viewport matching the window's size at that moment. The results are checked through the
 * GL binding, the viewport and a read-back of the texture's pixels, and clearAll is checked to
 * delete every framebuffer's texture.
 */
package me.sgx.engine.graphics.texture;

import java.nio.ByteBuffer;

import me.sgx.engine.graphics.Window;

import org.joml.Vector2i;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.glfwWaitEventsTimeout;
import static org.lwjgl.opengl.GL30.*;

class FrameBufferTest {

    @BeforeAll
    static void open() {
        Window.create(200, 100, "frame buffer", false, false, false);
    }

    @AfterAll
    static void close() {
        Window.close();
    }

    private static int[] viewport() {
        int[] viewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, viewport);
        return viewport;
    }

    @Test
    void drawingAfterLoadLandsInItsTextureAndUnloadGivesTheWindowBack() {
        FrameBuffer frameBuffer = new FrameBuffer(new Vector2i(64, 32), GL_NEAREST);
        // Constructing the framebuffer leaves the window's framebuffer bound.
        assertEquals(0, glGetInteger(GL_FRAMEBUFFER_BINDING));

        // The clear colour is set before load, and the pixels outside the green quarter come out
        // red, so load clears with the current colour.
        glClearColor(1, 0, 0, 1);
        frameBuffer.load();
        assertNotEquals(0, glGetInteger(GL_FRAMEBUFFER_BINDING));
        assertEquals(GL_FRAMEBUFFER_COMPLETE, glCheckFramebufferStatus(GL_FRAMEBUFFER));
        assertArrayEquals(new int[]{0, 0, 64, 32}, viewport());
        // A green quarter, drawn after load.
        glEnable(GL_SCISSOR_TEST);
        // The scissor limits the green clear to the lower-left 32 by 16 quarter of the 64 by 32
        // texture.
        glScissor(0, 0, 32, 16);
        glClearColor(0, 1, 0, 1);
        glClear(GL_COLOR_BUFFER_BIT);
        glDisable(GL_SCISSOR_TEST);
        frameBuffer.unload();

        assertEquals(0, glGetInteger(GL_FRAMEBUFFER_BINDING));
        assertArrayEquals(new int[]{0, 0, 200, 100}, viewport());

        glBindTexture(GL_TEXTURE_2D, frameBuffer.getTexture());
        assertEquals(64, glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH));
        assertEquals(32, glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT));
        assertEquals(GL_NEAREST, glGetTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER));
        ByteBuffer pixels = BufferUtils.createByteBuffer(64 * 32 * 4);
        glGetTexImage(GL_TEXTURE_2D, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        // BufferUtils buffers use native byte order, so on a little-endian machine the RGBA bytes
        // read as ABGR. Green, with bytes 00, FF, 00, FF, becomes 0xFF00FF00.
        assertEquals(0xFF00FF00, pixels.getInt(0));
        // Pixel (63, 31) is the last one of the top row, outside the green quarter, so it keeps
        // load's red.
        assertEquals(0xFF0000FF, pixels.getInt((31 * 64 + 63) * 4));
        assertEquals(new Vector2i(64, 32), frameBuffer.getSize());
        frameBuffer.clear();
    }

    @Test
    void unloadTakesTheWindowSizeAtCallTimeAndClearAllDeletes() {
        FrameBuffer first = new FrameBuffer(new Vector2i(16, 16), GL_LINEAR);
        FrameBuffer second = new FrameBuffer(new Vector2i(8, 8), GL_LINEAR);
        // The wait loop polls up to five times so the new size reaches Window before unload reads
        // it.
        Window.setSize(new Vector2i(120, 90));
        for (int i = 0; i < 5 && Window.getWidth() != 120; i++) {
            glfwWaitEventsTimeout(0.02);
        }
        first.load();
        // unload reads the window size when it is called, so the viewport is 120 by 90 rather than
        // the 200 by 100 from creation.
        first.unload();
        assertArrayEquals(new int[]{0, 0, 120, 90}, viewport());

        // clearAll covers both framebuffers, including second, which was never loaded.
        FrameBuffer.clearAll();
        assertFalse(glIsTexture(first.getTexture()));
        assertFalse(glIsTexture(second.getTexture()));
    }
}

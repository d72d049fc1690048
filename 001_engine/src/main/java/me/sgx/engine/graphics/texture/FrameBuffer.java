/*
 * Builds an offscreen render target: a framebuffer whose only color attachment is one RGBA
 * texture, sized once at construction. load sends drawing into it, sets the viewport to its size
 * and clears its color; unload returns to the window's framebuffer and viewport, after which the
 * texture from getTexture can be sampled. A static list lets clearAll delete every target still
 * alive.
 */
package me.sgx.engine.graphics.texture;

import java.util.ArrayList;

import me.sgx.engine.graphics.Window;

import org.joml.Vector2i;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

public class FrameBuffer {
    private static final ArrayList<FrameBuffer> frameBuffers = new ArrayList<>();
    private final int fboId;
    private final int textureId;
    private final Vector2i size = new Vector2i();

    public FrameBuffer(Vector2i size, int filter) {
        this.size.set(size);
        this.fboId = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.fboId);

        this.textureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.textureId);
        // The 0L data pointer allocates storage for the texture without uploading any pixels.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, size.x(), size.y(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);

        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        // Clamping keeps samples at the edges from wrapping to the opposite side.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, this.textureId, 0);

        // Leaves the default framebuffer bound, so building a target does not redirect later
        // drawing.
        unload();
        frameBuffers.add(this);
    }

    public void load() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.fboId);
        GL11.glViewport(0, 0, this.size.x(), this.size.y());
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
    }

    public void unload() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GL11.glViewport(0, 0, Window.getWidth(), Window.getHeight());
    }

    public void clear() {
        GL30.glDeleteFramebuffers(this.fboId);
        GL30.glDeleteTextures(this.textureId);
        frameBuffers.remove(this);
    }

    public int getTexture() {
        return this.textureId;
    }

    public int getWidth() {
        return this.size.x();
    }

    public int getHeight() {
        return this.size.y();
    }

    public Vector2i getSize() {
        return this.size;
    }

    public static void clearAll() {
        // Walks a copy since clear removes each entry from the static list.
        for (FrameBuffer frameBuffer : new ArrayList<>(frameBuffers)) {
            frameBuffer.clear();
        }
    }
}

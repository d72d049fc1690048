package me.sgx.engine.graphics;

import imgui.ImFontAtlas;
import imgui.ImFontConfig;
import imgui.ImGui;
import imgui.flag.ImGuiConfigFlags;
import imgui.gl3.ImGuiImplGl3;
import imgui.glfw.ImGuiImplGlfw;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import me.sgx.engine.io.Keyboard;
import me.sgx.engine.io.Mouse;

import org.joml.Vector2f;
import org.joml.Vector2i;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryUtil;

/**
 * Process-wide wrapper around one GLFW window. All state is static, so there is only one window at
 * a time, and create must run before any other method uses the handle.
 */
public class Window {

    private static long window;
    private static boolean fullscreen = false;
    private static Vector2i lastPosition;
    private static Vector2i lastSize;

    private static final ImGuiImplGlfw imGuiGlfw = new ImGuiImplGlfw();
    private static final ImGuiImplGl3 imGuiGl = new ImGuiImplGl3();

    // ----- GLFW Window -----

    public static void create(int width, int height, String title, boolean resizable, boolean fullscreen, boolean vSyncEnabled) {
        GLFWErrorCallback.createPrint(System.err).set();

        // Initialize GLFW. Most GLFW functions will not work before doing this.
        if (!GLFW.glfwInit()) {
            System.err.println("Unable to initialize GLFW.");
            System.exit(1);
        }

        // Configure GLFW
        GLFW.glfwDefaultWindowHints(); // optional, the current window hints are already the default
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE); // the window will stay hidden after creation
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, resizable ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE); // the window will be resizable if requested

        // Create the window
        window = GLFW.glfwCreateWindow(width, height, title, MemoryUtil.NULL, MemoryUtil.NULL);
        if (window == MemoryUtil.NULL) {
            System.err.println("Failed to create the GLFW window.");
            System.exit(1);
        }

        // Records the windowed rectangle before setFullscreen runs, because leaving fullscreen
        // restores from these fields. They would be null if never set.
        lastPosition = getPosition();
        lastSize = getSize();

        setFullscreen(fullscreen);

        // Setup callbacks
        GLFW.glfwSetWindowSizeCallback(window, (final long window, final int newWidth, final int newHeight) -> {
            GL11.glViewport(0, 0, newWidth, newHeight);
        });
        GLFW.glfwSetKeyCallback(window, (final long window, final int key, final int scancode, final int action, final int mods) -> {
            // Only GLFW_PRESS is forwarded, so GLFW_REPEAT events from held keys are ignored. The
            // isKeyPressed check keeps an existing press record from being overwritten.
            if (action == GLFW.GLFW_PRESS && !Keyboard.isKeyPressed(key)) {
                Keyboard.onKeyPress(key);
            }
            if (action == GLFW.GLFW_RELEASE) {
                Keyboard.onKeyRelease(key);
            }
        });
        GLFW.glfwSetMouseButtonCallback(window, (final long window, final int button, final int action, final int mods) -> {
            if (action == GLFW.GLFW_PRESS && !Mouse.isButtonPressed(button)) {
                Mouse.onButtonPress(button);
            }
            if (action == GLFW.GLFW_RELEASE) {
                Mouse.onButtonRelease(button);
            }
        });
        GLFW.glfwSetScrollCallback(window, (final long window, final double dx, final double dy) -> {
            Mouse.onScroll(new Vector2f((float) dx, (float) dy));
        });

        // Center the window on the screen
        final GLFWVidMode videoMode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        if (videoMode != null) {
            // Centers using the requested width and height, not the current size. Example: a
            // 1920-wide monitor and an 800-wide window give x = (1920 - 800) / 2 = 560. A window
            // wider than the monitor gets a negative x.
            GLFW.glfwSetWindowPos(window, (int) ((videoMode.width() - width) / 2.0f), (int) ((videoMode.height() - height) / 2.0f));
        }

        // Make the OpenGL context current
        GLFW.glfwMakeContextCurrent(window);

        // Enable or disable v-sync
        GLFW.glfwSwapInterval(vSyncEnabled ? 1 : 0);

        // Set the window visible
        GLFW.glfwShowWindow(window);

        // Must come after glfwMakeContextCurrent. LWJGL binds OpenGL functions to the current
        // context, so GL11 calls before this point fail.
        GL.createCapabilities();

        // Sets the initial viewport from the current size, which setFullscreen may have changed.
        // The size callback only fires on later resizes.
        GL11.glViewport(0, 0, getWidth(), getHeight());

        // Allow for transparency
        GL11.glEnable(GL11.GL_BLEND);
        // Standard alpha blending: result = source * sourceAlpha + destination * (1 -
        // sourceAlpha).
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        // Initialize default values
        Keyboard.initialize();
        Mouse.initialize();
    }

    /**
     * Call once per frame. Events are polled before Keyboard.update and Mouse.update advance their
     * frame counters, so presses recorded during polling count as "just pressed" on the following
     * frame.
     */
    public static void update() {
        // Update the window
        GLFW.glfwPollEvents();
        GLFW.glfwSwapBuffers(window);

        // Update default values
        Keyboard.update();
        Mouse.update();
    }

    public static void close() {
        // Clear default values
        Keyboard.clear();
        Mouse.clear();

        // End running process
        GLFW.glfwTerminate();
    }

    /**
     * Entering fullscreen snapshots the windowed position and size, and leaving restores them. If
     * the monitor reports no video mode, the window is left unchanged.
     */
    public static void setFullscreen(final boolean fullscreen) {
        Window.fullscreen = fullscreen;

        if (fullscreen) {
            lastPosition = getPosition();
            lastSize = getSize();

            final long monitor = GLFW.glfwGetPrimaryMonitor();
            final GLFWVidMode videoMode = GLFW.glfwGetVideoMode(monitor);
            if (videoMode == null) {
                return;
            }

            // Uses the monitor's current resolution. GLFW_DONT_CARE leaves the refresh rate
            // unspecified.
            GLFW.glfwSetWindowMonitor(window, monitor, 0, 0, videoMode.width(), videoMode.height(), GLFW.GLFW_DONT_CARE);
        } else {
            // A NULL monitor puts the window back into windowed mode at the stored rectangle.
            GLFW.glfwSetWindowMonitor(window, MemoryUtil.NULL, lastPosition.x(), lastPosition.y(), lastSize.x(), lastSize.y(), GLFW.GLFW_DONT_CARE);
        }
    }

    // ImGui

    public static void initImGui(final boolean enablePopup) {
        ImGui.createContext();
        if (enablePopup) {
            ImGui.getIO().addConfigFlags(ImGuiConfigFlags.ViewportsEnable);
        }
        // Needs the window handle, so create must run first. The second argument installs ImGui's
        // GLFW input callbacks.
        imGuiGlfw.init(window, true);
        final ImFontAtlas fontAtlas = ImGui.getIO().getFonts();
        final ImFontConfig fontConfig = new ImFontConfig();
        fontConfig.setGlyphRanges(fontAtlas.getGlyphRangesDefault());
        fontConfig.setPixelSnapH(true);
        fontConfig.destroy();
        // GLSL version string given to the GL3 backend for its shaders.
        imGuiGl.init("#version 120");
    }

    /**
     * Starts an ImGui frame. Pair each call with imGuiEnd within the same frame.
     */
    public static void imGuiBegin() {
        imGuiGlfw.newFrame();
        ImGui.newFrame();
    }

    public static void imGuiEnd() {
        ImGui.render();
        imGuiGl.renderDrawData(ImGui.getDrawData());
        if (ImGui.getIO().hasConfigFlags(ImGuiConfigFlags.ViewportsEnable)) {
            // Rendering platform windows makes each viewport's context current. The main context
            // is saved here and restored afterwards so later GL calls target the main window.
            final long backup = GLFW.glfwGetCurrentContext();
            ImGui.updatePlatformWindows();
            ImGui.renderPlatformWindowsDefault();
            GLFW.glfwMakeContextCurrent(backup);
        }
    }

    public static void closeImGui() {
        imGuiGl.dispose();
        imGuiGlfw.dispose();
        ImGui.destroyContext();
    }

    // ----- Getters / Setters -----

    /**
     * Sets the icon of the window.
     *
     * @param location The location of the file.
     */
    public static void setIcon(final String location) {
        final IntBuffer comp = BufferUtils.createIntBuffer(1);
        final IntBuffer imageWidth = BufferUtils.createIntBuffer(1);
        final IntBuffer imageHeight = BufferUtils.createIntBuffer(1);

        // Forces 4 channels (RGBA), which is the pixel layout GLFW icons use. comp receives the
        // file's original channel count.
        final ByteBuffer image = STBImage.stbi_load(location, imageWidth, imageHeight, comp, 4);
        if (image == null) {
            System.err.println(location + " not found");
            System.exit(1);
        } else {
            final GLFWImage icon = GLFWImage.malloc();
            final GLFWImage.Buffer buffer = GLFWImage.malloc(1);
            // The relative get() reads the only value in each one-element buffer. A second read
            // would throw BufferUnderflowException.
            icon.set(imageWidth.get(), imageHeight.get(), image);
            buffer.put(0, icon);

            GLFW.glfwSetWindowIcon(window, buffer);
            // GLFW copies the pixels, so everything allocated here is freed.
            STBImage.stbi_image_free(image);
            icon.free();
            buffer.free();
        }
    }

    /**
     * Changes the position of the window.
     *
     * @param position The new position.
     */
    public static void setPosition(final Vector2i position) {
        GLFW.glfwSetWindowPos(window, position.x(), position.y());
    }

    /**
     * Changes the size of the window.
     *
     * @param size The new size.
     */
    public static void setSize(final Vector2i size) {
        GLFW.glfwSetWindowSize(window, size.x(), size.y());
    }

    /**
     * Maximize the window.
     */
    public static void maximize() {
        GLFW.glfwMaximizeWindow(window);
    }

    /**
     * Minimize the window.
     */
    public static void minimize() {
        GLFW.glfwIconifyWindow(window);
    }

    /**
     * Normalize the window.
     */
    public static void normalize() {
        GLFW.glfwRestoreWindow(window);
    }

    /**
     * Returns whether the window is in fullscreen.
     *
     * @return Window is in fullscreen.
     */
    public static boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Changes the title of the window.
     *
     * @param title The title.
     */
    public static void setTitle(final String title) {
        GLFW.glfwSetWindowTitle(window, title);
    }

    /**
     * Enable / Disable v-sync.
     *
     * @param enabled Is v-sync enabled.
     */
    public static void setVsyncEnabled(final boolean enabled) {
        GLFW.glfwSwapInterval(enabled ? 1 : 0);
    }

    /**
     * Returns the position of the window.
     *
     * @return The window position.
     */
    public static Vector2i getPosition() {
        // Single-element arrays act as LWJGL out-parameters.
        final int[] x = new int[1];
        final int[] y = new int[1];
        GLFW.glfwGetWindowPos(window, x, y);
        return new Vector2i(x[0], y[0]);
    }

    /**
     * Returns the size of the window.
     *
     * @return The window size.
     */
    public static Vector2i getSize() {
        final int[] width = new int[1];
        final int[] height = new int[1];
        GLFW.glfwGetWindowSize(window, width, height);
        return new Vector2i(width[0], height[0]);
    }

    /**
     * Returns the width of the window.
     *
     * @return The window width.
     */
    public static int getWidth() {
        final int[] width = new int[1];
        // Passing null skips retrieving the other dimension.
        GLFW.glfwGetWindowSize(window, width, null);
        return width[0];
    }

    /**
     * Returns the height of the window.
     *
     * @return The window height.
     */
    public static int getHeight() {
        final int[] height = new int[1];
        GLFW.glfwGetWindowSize(window, null, height);
        return height[0];
    }

    /**
     * Returns the x of the window.
     *
     * @return The window x.
     */
    public static int getX() {
        final int[] x = new int[1];
        GLFW.glfwGetWindowPos(window, x, null);
        return x[0];
    }

    /**
     * Returns the y of the window.
     *
     * @return The window y.
     */
    public static int getY() {
        final int[] y = new int[1];
        GLFW.glfwGetWindowPos(window, null, y);
        return y[0];
    }

    /**
     * Returns whether or not the program should still be running.
     *
     * @return The program should still be running.
     */
    public static boolean isRunning() {
        return !GLFW.glfwWindowShouldClose(window);
    }

    /**
     * Returns the window handle.
     *
     * @return The GLFW window handle.
     */
    public static long getCore() {
        return window;
    }
}

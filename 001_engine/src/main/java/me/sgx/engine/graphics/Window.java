/*
 * Holds one GLFW window whose handle sits in a static field used by every other method, so create
 * must run before any of them. create starts GLFW, builds the window hidden, applies fullscreen,
 * sends key, button and scroll events to Keyboard and Mouse, makes the OpenGL context current and
 * turns on alpha blending. Each frame then runs pollEvents, optional imGuiBegin and imGuiEnd after
 * initImGui, and swapBuffers. close clears the input classes and terminates GLFW.
 */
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
import org.lwjgl.stb.STBImage;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.system.MemoryUtil.NULL;

/**
 *  Wrapper class for the GLFW window.
 */
public class Window {

    /**
     * Zero until create sets it, so calls made earlier pass no window to GLFW.
     */
    private static long handle;
    /**
     * Holds the last value given to setFullscreen, and isFullscreen returns it.
     */
    private static boolean fullscreen = false;
    /**
     * Windowed position and size that setFullscreen(false) restores; create fills them so that a
     * restore before any switch to fullscreen still has values.
     */
    private static Vector2i lastPosition, lastSize;
    /**
     * Connects ImGui input to the GLFW window, while imGuiGl draws ImGui output with OpenGL.
     */
    private static final ImGuiImplGlfw imGuiGlfw = new ImGuiImplGlfw();
    private static final ImGuiImplGl3 imGuiGl = new ImGuiImplGl3();

    /**
     * Creates a window and initializes the capabilities of GLFW.
     * A keyboard set up and mouse set up are performed as well, which means that callbacks for button press/release
     * are set. The Keyboard and Mouse classes are initialized.
     * @param width The width of the client area
     * @param height The height of the client area
     * @param title The window title
     * @param resizable Specifies whether the window should be resizable
     * @param fullscreen Specifies whether the window should be fullscreen
     * @param vSyncEnabled Specifies whether vertical synchronization should be enabled
     */
    public static void create(int width, int height, String title, boolean resizable, boolean fullscreen, boolean vSyncEnabled){

        GLFWErrorCallback.createPrint(System.err).set();

        if ( !glfwInit() ) {
            System.err.println("Unable to initialize GLFW.");
            System.exit(1);
        }

        glfwDefaultWindowHints();
        // The window stays hidden until it is placed and its context is set up, and glfwShowWindow
        // reveals it.
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_RESIZABLE, resizable ? GLFW_TRUE : GLFW_FALSE);

        handle = glfwCreateWindow(width, height, title, NULL, NULL);
        if (handle == NULL) {
            System.err.println("Failed to create the GLFW window.");
            System.exit(1);
        }

        // Read before setFullscreen, so that create with fullscreen false puts the window back at
        // its current place and size.
        lastPosition = getPosition();
        lastSize = getSize();

        setFullscreen(fullscreen);

        // Keeps the OpenGL viewport the same size as the client area after each resize.
        glfwSetWindowSizeCallback(handle, (window, newWidth, newHeight) -> glViewport(0, 0, newWidth, newHeight));

        glfwSetKeyCallback(handle, (window, key, scancode, action, mods) -> {
            // ensures any key press is registered only once
            if(action == GLFW_PRESS && !Keyboard.isKeyPressed(key)) Keyboard.onKeyPress(key);
            // A release always reaches Keyboard, so the next press counts again.
            if(action == GLFW_RELEASE) Keyboard.onKeyRelease(key);
        });

        // Mouse buttons follow the same rule as keys: a press counts once until its release.
        glfwSetMouseButtonCallback(handle, (window, button, action, mods) -> {
            if(action == GLFW_PRESS && !Mouse.isButtonPressed(button)) Mouse.onButtonPress(button);
            if(action == GLFW_RELEASE) Mouse.onButtonRelease(button);
        });

        // GLFW gives scroll offsets as doubles, and Mouse receives them as floats.
        glfwSetScrollCallback(handle, (window, dx, dy) -> Mouse.onScroll(new Vector2f((float) dx, (float) dy)));

        GLFWVidMode videoMode = glfwGetVideoMode(glfwGetPrimaryMonitor());
        // Centers the window on the primary monitor: an 800-wide window on a 1920-wide mode gets x
        // = (1920 - 800) / 2 = 560.
        if(videoMode != null) glfwSetWindowPos(handle, (int) ((videoMode.width() - width)/2f), (int) ((videoMode.height() - height)/2f));

        // Make the OpenGL context current
        glfwMakeContextCurrent(handle);
        // An interval of 1 waits for one vertical refresh per buffer swap, and 0 swaps at once.
        glfwSwapInterval(vSyncEnabled ? 1 : 0);

        // Make the window visible
        glfwShowWindow(handle);

        // OpenGL functions load only for a current context, so this follows
        // glfwMakeContextCurrent.
        GL.createCapabilities();
        // The current size, which setFullscreen may have changed before the size callback was set.
        glViewport(0, 0, getWidth(), getHeight());

        glEnable(GL_BLEND);
        // The output is source times alpha plus destination times one minus alpha; alpha 0.25
        // keeps 75 percent of what was drawn behind.
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        Keyboard.initialize();
        Mouse.initialize();

    }

    /**
     * Polls the window events and updates the keyboard and mouse state.
     */
    public static void pollEvents(){
        // Callbacks fired while polling reach Keyboard and Mouse before their update calls in the
        // same frame.
        glfwPollEvents();
        Keyboard.update();
        Mouse.update();
    }

    public static void swapBuffers(){
        glfwSwapBuffers(handle);
    }

    /**
     * The input classes are cleared before glfwTerminate destroys the window and its callbacks.
     */
    public static void close(){
        Keyboard.clear();
        Mouse.clear();
        glfwTerminate();
    }

    public static void setFullscreen(boolean fullscreen){
        Window.fullscreen = fullscreen;
        if(fullscreen){
            // The windowed geometry is saved before the switch, so the else branch can return to
            // it.
            lastPosition = Window.getPosition();
            lastSize = Window.getSize();
            long monitor = glfwGetPrimaryMonitor();
            GLFWVidMode videoMode = glfwGetVideoMode(monitor);
            // With no video mode the method returns and the window stays windowed.
            if(videoMode == null) return;
            glfwSetWindowMonitor(handle, monitor, 0, 0, videoMode.width(), videoMode.height(), GLFW_DONT_CARE);
        }else {
            // A NULL monitor puts the window back in windowed mode at the saved place and size.
            glfwSetWindowMonitor(handle, NULL, lastPosition.x(), lastPosition.y(), lastSize.x(), lastSize.y(), GLFW_DONT_CARE);
        }
    }

    public static void initImGui(boolean enablePopup){
        ImGui.createContext();
        // Viewports let ImGui windows move outside the main window as their own windows, and
        // imGuiEnd then draws them.
        if(enablePopup) ImGui.getIO().addConfigFlags(ImGuiConfigFlags.ViewportsEnable);
        // Passing true installs ImGui's own GLFW callbacks next to the ones create set.
        imGuiGlfw.init(handle, true);
        final ImFontAtlas fontAtlas = ImGui.getIO().getFonts();
        final ImFontConfig fontConfig = new ImFontConfig();
        fontConfig.setGlyphRanges(fontAtlas.getGlyphRangesDefault());
        fontConfig.setPixelSnapH(true);
        fontConfig.destroy();
        // The GLSL version string the ImGui OpenGL renderer uses for its shaders.
        imGuiGl.init("#version 120");
    }

    /**
     * Must be paired with imGuiEnd in the same frame, after initImGui.
     */
    public static void imGuiBegin() {
        imGuiGlfw.newFrame();
        ImGui.newFrame();
    }

    public static void imGuiEnd(){
        ImGui.render();
        imGuiGl.renderDrawData(ImGui.getDrawData());
        if (ImGui.getIO().hasConfigFlags(ImGuiConfigFlags.ViewportsEnable)) {
            // Drawing the extra viewport windows changes the current context, so the main window's
            // context is made current again afterwards.
            final long backup = GLFW.glfwGetCurrentContext();
            ImGui.updatePlatformWindows();
            ImGui.renderPlatformWindowsDefault();
            GLFW.glfwMakeContextCurrent(backup);
        }
    }

    public static void closeImGui(){
        imGuiGl.dispose();
        imGuiGlfw.dispose();
        ImGui.destroyContext();
    }

    public static void setIcon(String location){
        IntBuffer comp = BufferUtils.createIntBuffer(1);
        IntBuffer imageWidth = BufferUtils.createIntBuffer(1);
        IntBuffer imageHeight = BufferUtils.createIntBuffer(1);
        // Asking for 4 channels always yields RGBA pixels, the layout a GLFWImage holds.
        ByteBuffer image = STBImage.stbi_load(location, imageWidth, imageHeight, comp, 4);
        if(image != null){
            GLFWImage icon = GLFWImage.malloc();
            GLFWImage.Buffer buffer = GLFWImage.malloc(1);
            // Relative gets read index 0 of the new buffers, where stbi_load wrote the size.
            icon.set(imageWidth.get(), imageHeight.get(), image);
            buffer.put(0, icon);
            glfwSetWindowIcon(handle, buffer);
            // GLFW copies the pixels, so everything allocated here is freed.
            STBImage.stbi_image_free(image);
            icon.free();
            buffer.free();
        }else {
            // A missing or unreadable icon image ends the program.
            System.err.println(location + " not found");
            System.exit(1);
        }
    }

    public static void setPosition(Vector2i position){
        glfwSetWindowPos(handle, position.x(), position.y());
    }

    public static void setSize(Vector2i size){
        glfwSetWindowSize(handle, size.x(), size.y());
    }

    public static void maximize(){
        glfwMaximizeWindow(handle);
    }

    public static void minimize(){
        glfwIconifyWindow(handle);
    }

    public static void normalize(){
        // Brings the window back from minimized or maximized to its normal size.
        glfwRestoreWindow(handle);
    }

    public static boolean isFullscreen(){
        return fullscreen;
    }

    public static void setTitle(String title) {
        glfwSetWindowTitle(handle, title);
    }

    public static void setVSyncEnabled(boolean enabled) {
        glfwSwapInterval(enabled ? 1 : 0);
    }

    public static Vector2i getPosition(){
        int[] x = new int[1], y = new int[1];
        glfwGetWindowPos(handle, x, y);
        return new Vector2i(x[0], y[0]);
    }

    public static Vector2i getSize(){
        int[] width = new int[1], height = new int[1];
        glfwGetWindowSize(handle, width, height);
        return new Vector2i(width[0], height[0]);
    }

    public static int getWidth(){
        int[] width = new int[1];
        // A null array leaves out the dimension that is not needed.
        glfwGetWindowSize(handle, width, null);
        return width[0];
    }

    public static int getHeight(){
        int[] height = new int[1];
        glfwGetWindowSize(handle, null, height);
        return height[0];
    }

    public static int getX(){
        int[] x = new int[1];
        glfwGetWindowPos(handle, x, null);
        return x[0];
    }

    public static int getY(){
        int[] y = new int[1];
        glfwGetWindowPos(handle, null, y);
        return y[0];
    }

    public static boolean isRunning(){
        // Turns false once closing is asked for, for example with the title bar close button.
        return !glfwWindowShouldClose(handle);
    }

    public static long getHandle(){
        return handle;
    }
}

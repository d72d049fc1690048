/*
 * Keeps button state in the same frame-stamped map as the keyboard, and on each update polls the
 * cursor through GLFW to derive per-frame motion. Scroll callbacks add into a running total, and
 * update turns the change in that total since the previous update into a scroll velocity. The
 * vector getters return copies.
 */
package me.sgx.engine.io;

import java.util.HashMap;

import me.sgx.engine.graphics.Window;

import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;

public class Mouse {
    private static final HashMap<Integer, Long> BUTTONS = new HashMap<>();
    private static long currentFrame = 0;
    private static Vector2f position = new Vector2f();
    private static Vector2f velocity = new Vector2f();
    private static Vector2f scroll = new Vector2f();
    private static Vector2f scrollVelocity = new Vector2f();
    private static final Vector2f lastPosition = new Vector2f();
    private static final Vector2f lastScroll = new Vector2f();

    public static void initialize() {
        clear();
        Mouse.currentFrame = 0;
    }

    public static void update() {
        Mouse.currentFrame++;

        double[] x = new double[1];
        double[] y = new double[1];

        GLFW.glfwGetCursorPos(Window.getHandle(), x, y);
        Mouse.position = new Vector2f((float) x[0], (float) y[0]);
        // lastPosition starts at zero and initialize does not reset it, so the first update
        // reports the whole cursor position as motion; a cursor at (400, 300) gives a velocity of
        // (400, 300).
        Mouse.velocity = new Vector2f(Mouse.position).sub(lastPosition);
        lastPosition.set(Mouse.position);
        // The running total is never reset; two onScroll calls of (0, 1) between updates give a
        // scroll velocity of (0, 2).
        Mouse.scrollVelocity = new Vector2f(Mouse.scroll).sub(lastScroll);
        lastScroll.set(Mouse.scroll);
    }

    public static void clear() {
        BUTTONS.clear();
    }

    public static void onButtonPress(int button) {
        BUTTONS.put(button, Mouse.currentFrame);
    }

    public static void onButtonRelease(int button) {
        BUTTONS.remove(button);
    }

    public static void onScroll(Vector2f velocity) {
        Mouse.scroll.add(velocity);
    }

    public static void setGrabbed(boolean grabbed) {
        // GLFW's disabled mode hides the cursor and keeps reporting unbounded motion, which feeds
        // the velocity.
        GLFW.glfwSetInputMode(Window.getHandle(), GLFW.GLFW_CURSOR, grabbed ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_NORMAL);
    }

    public static boolean isGrabbed() {
        return GLFW.glfwGetInputMode(Window.getHandle(), GLFW.GLFW_CURSOR) == GLFW.GLFW_CURSOR_DISABLED;
    }

    public static float getX() {
        return Mouse.position.x();
    }

    public static float getY() {
        return Mouse.position.y();
    }

    public static float getDx() {
        return Mouse.velocity.x();
    }

    public static float getDy() {
        return Mouse.velocity.y();
    }

    public static Vector2f getVelocity() {
        return new Vector2f(Mouse.velocity);
    }

    public static Vector2f getPosition() {
        return new Vector2f(Mouse.position);
    }

    public static Vector2f getScrollVelocity() {
        return new Vector2f(Mouse.scrollVelocity);
    }

    public static boolean isButtonPressed(int button) {
        return BUTTONS.getOrDefault(button, -1L) != -1;
    }

    public static boolean isButtonJustPressed(int button) {
        return isButtonPressed(button) && BUTTONS.get(button) == Mouse.currentFrame - 1;
    }

}

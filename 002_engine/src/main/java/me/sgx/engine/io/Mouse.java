/*
 * Tracks mouse state frame by frame: GLFW callbacks record button presses and scroll amounts, and
 * update, called once per frame after events are polled, reads the cursor and derives per-frame
 * movement and scroll deltas. Buttons are stored with the frame number of their press, which lets
 * isButtonJustPressed report a press for one frame only.
 */
package me.sgx.engine.io;

import java.util.HashMap;

import me.sgx.engine.graphics.Window;

import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;

public class Mouse {

    /**
     * Maps a button code to the frame counter value at press time; a button counts as held exactly
     * while it is a key here.
     */
    private final static HashMap<Integer, Long> BUTTONS = new HashMap<>();

    private static long currentFrame = 0;

    private static Vector2f position = new Vector2f();
    private static Vector2f velocity = new Vector2f();

    private static Vector2f scroll = new Vector2f();
    private static Vector2f scrollVelocity = new Vector2f();

    private static final Vector2f lastPosition = new Vector2f();
    private static final Vector2f lastScroll = new Vector2f();

    public static void initialize() {
        clear();
        currentFrame = 0;
    }

    public static void update() {
        currentFrame++;

        final double[] x = new double[1], y = new double[1];
        GLFW.glfwGetCursorPos(Window.getCore(), x, y);

        position = new Vector2f((float) x[0], (float) y[0]);
        // Before the first update lastPosition is (0, 0), so that first update reports the whole
        // cursor position as velocity.
        velocity = new Vector2f(position).sub(lastPosition);
        lastPosition.set(position);

        // scroll only ever accumulates, so the difference from the last update is the scroll
        // received during this frame's events.
        scrollVelocity = new Vector2f(scroll).sub(lastScroll);
        lastScroll.set(scroll);
    }

    public static void clear() {
        BUTTONS.clear();
    }

    public static void onButtonPress(final int button) {
        BUTTONS.put(button, currentFrame);
    }

    public static void onButtonRelease(final int button) {
        BUTTONS.remove(button);
    }

    public static void onScroll(final Vector2f velocity) {
        scroll.add(velocity);
    }

    public static void setGrabbed(final boolean grabbed) {
        GLFW.glfwSetInputMode(Window.getCore(), GLFW.GLFW_CURSOR, (grabbed ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_NORMAL));
    }

    public static boolean isGrabbed() {
        return GLFW.glfwGetInputMode(Window.getCore(), GLFW.GLFW_CURSOR) == GLFW.GLFW_CURSOR_DISABLED;
    }

    public static float getX() {
        return position.x();
    }

    public static float getY() {
        return position.y();
    }

    public static float getDx() {
        return velocity.x();
    }

    public static float getDy() {
        return velocity.y();
    }

    public static Vector2f getVelocity() {
        return new Vector2f(velocity.x(), velocity.y());
    }

    public static Vector2f getPosition() {
        return new Vector2f(position.x(), position.y());
    }

    public static Vector2f getScrollVelocity() {
        return new Vector2f(scrollVelocity);
    }

    public static boolean isButtonPressed(final int button) {
        return BUTTONS.getOrDefault(button, -1L) != -1;
    }

    public static boolean isButtonJustPressed(final int button) {
        // Presses arrive during event polling, before update increments the frame: a press stored
        // at frame 5 is followed by update making it 6, and 5 == 6 - 1 holds; after the next
        // update the counter is 7 and the check fails.
        return isButtonPressed(button) && BUTTONS.get(button) == currentFrame - 1;
    }
}

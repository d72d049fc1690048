/*
 * Static helpers that build JOML matrices from angles in degrees, plus a clamped lerp and a
 * conversion from angles to a unit direction. JOML multiplies each new operation on the right, so
 * the last call in a chain is the first applied to a vertex.
 */
package me.sgx.engine.math;

import me.sgx.engine.graphics.Window;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class MathUtil {
    public static Matrix4f perspective(float fov, float near, float far) {
        // The aspect comes from the window size at call time, 1280 by 720 giving about 1.778, so
        // the matrix must be rebuilt after a resize.
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) Window.getWidth() / Window.getHeight(), near, far).m33(0);
    }

    public static Matrix4f orthographic(float aspect, float width, float height) {
        // width and height are half-extents: aspect 2, width 1 and height 1 span x from -2 to 2
        // and y from -1 to 1.
        return new Matrix4f().ortho2D(-width * aspect, width * aspect, -height, height);
    }

    public static Matrix4f view(Vector3f position, Vector3f rotation) {
        // A point is first moved by the negated camera position, then rotated about Z, Y and X in
        // that order.
        return new Matrix4f().identity()
                .rotate((float) Math.toRadians(rotation.x()), new Vector3f(1, 0, 0))
                .rotate((float) Math.toRadians(rotation.y()), new Vector3f(0, 1, 0))
                .rotate((float) Math.toRadians(rotation.z()), new Vector3f(0, 0, 1))
                .translate(new Vector3f(-position.x(), -position.y(), -position.z()));
    }

    public static Matrix4f transform(Vector3f position, Vector3f scale, Vector3f rotation) {
        return new Matrix4f().identity()
                .translate(position)
                .rotate((float) Math.toRadians(rotation.x()), new Vector3f(1, 0, 0))
                .rotate((float) Math.toRadians(rotation.y()), new Vector3f(0, 1, 0))
                .rotate((float) Math.toRadians(rotation.z()), new Vector3f(0, 0, 1))
                .scale(scale);
    }

    public static Matrix4f transform(Vector3f position, Vector3f scale, Vector3f rotation, Vector3f anchor) {
        // The rotation pivots about position plus anchor: the scaled point is shifted by -anchor,
        // rotated, then moved by position + anchor.
        return new Matrix4f().identity()
                .translate(new Vector3f(position).add(anchor))
                .rotate((float) Math.toRadians(rotation.x()), new Vector3f(1, 0, 0))
                .rotate((float) Math.toRadians(rotation.y()), new Vector3f(0, 1, 0))
                .rotate((float) Math.toRadians(rotation.z()), new Vector3f(0, 0, 1))
                .translate(new Vector3f(anchor).negate())
                .scale(scale);
    }

    public static float lerp(float a, float b, float delta) {
        // delta is clamped to [0, 1], so lerp(10, 20, 0.25) is 12.5 and lerp(10, 20, 1.5) stays
        // 20.
        return a + (b - a) * Math.max(Math.min(delta, 1), 0);
    }

    public static Vector3f angleToVector(Vector3f angle) {
        float radiansX = (float) Math.toRadians(angle.x());
        float radiansY = (float) Math.toRadians(angle.y());
        float radiansZ = (float) Math.toRadians(angle.z());

        float x = (float) (Math.cos(radiansY) * Math.cos(radiansX));
        float y = (float) Math.sin(radiansX);
        float z = (float) (Math.sin(radiansY) * Math.cos(radiansX));

        // The Z angle rolls the y and z parts; at angle (0, 0, 0), x is 1 and the result is (0, 0,
        // -1).
        return new Vector3f(
                (float) (y * Math.sin(radiansZ) + z * Math.cos(radiansZ)),
                (float) -(y * Math.cos(radiansZ) - z * Math.sin(radiansZ)),
                -x
        ).normalize();
    }
}

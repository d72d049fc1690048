/*
 * Checks MathUtil's matrix builders and lerp by transforming known points and comparing with a
 * 1e-5 tolerance, because rotations leave small float errors. Only perspective needs a window,
 * since it reads the aspect ratio from it, so that test creates and closes its own window.
 */
package me.sgx.engine.math;

import me.sgx.engine.graphics.Window;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MathUtilTest {

    private static void assertVector(Vector3f expected, Vector3f actual) {
        assertTrue(expected.equals(actual, 1e-5f), "expected " + expected + " but was " + actual);
    }

    @Test
    void perspectiveTakesTheAspectFromTheWindow() {
        Window.create(400, 200, "maths", false, false, false);
        try {
            // A 90-degree field of view gives 1 / tan(45°) = 1 for m11, and the 400 by 200
            // window's aspect of 2 halves that to 0.5 for m00. m23 = -1 and m33 = 0 are the
            // perspective-divide terms.
            Matrix4f projection = MathUtil.perspective(90, 0.1f, 100);
            assertEquals(0.5f, projection.m00(), 1e-5f);
            assertEquals(1f, projection.m11(), 1e-5f);
            assertEquals(-1f, projection.m23(), 1e-5f);
            assertEquals(0f, projection.m33());
        } finally {
            Window.close();
        }
    }

    @Test
    void orthographicUsesHalfExtentsTimesAspect() {
        // Half extents of 10 with aspect 1.5 give a visible x range of ±15, so (15, 10) maps to
        // (1, 1) and (-15, -10) maps to (-1, -1).
        Matrix4f projection = MathUtil.orthographic(1.5f, 10, 10);
        assertVector(new Vector3f(1, 1, 0), projection.transformPosition(new Vector3f(15, 10, 0)));
        assertVector(new Vector3f(-1, -1, 0), projection.transformPosition(new Vector3f(-15, -10, 0)));
    }

    @Test
    void viewTranslatesByTheNegatedPositionThenRotates() {
        // The camera at (1, 2, 3) maps itself to the origin. After the 90-degree turn about y, the
        // point one unit along -z from the camera, (1, 2, 2), lands at (-1, 0, 0).
        Matrix4f view = MathUtil.view(new Vector3f(1, 2, 3), new Vector3f(0, 90, 0));
        assertVector(new Vector3f(0, 0, 0), view.transformPosition(new Vector3f(1, 2, 3)));
        assertVector(new Vector3f(-1, 0, 0), view.transformPosition(new Vector3f(1, 2, 2)));
    }

    @Test
    void transformScalesThenRotatesThenMoves() {
        // The point (1, 0, 0) is scaled by 2 to (2, 0, 0), rotated 90 degrees about z to (0, 2,
        // 0), then moved by (1, 2, 3) to (1, 4, 3).
        Matrix4f transform = MathUtil.transform(new Vector3f(1, 2, 3), new Vector3f(2, 2, 2), new Vector3f(0, 0, 90));
        assertVector(new Vector3f(1, 4, 3), transform.transformPosition(new Vector3f(1, 0, 0)));
    }

    @Test
    void transformWithAnchorPivotsAboutTheAnchor() {
        Vector3f anchor = new Vector3f(5, 0, 0);
        // The anchor only moves by the position, from (5, 0, 0) to (6, 2, 3). A point one unit
        // along x from the anchor rotates to one unit along y and ends at (6, 3, 3).
        Matrix4f transform = MathUtil.transform(new Vector3f(1, 2, 3), new Vector3f(1, 1, 1), new Vector3f(0, 0, 90), anchor);
        assertVector(new Vector3f(6, 2, 3), transform.transformPosition(new Vector3f(anchor)));
        assertVector(new Vector3f(6, 3, 3), transform.transformPosition(new Vector3f(6, 0, 0)));
    }

    @Test
    void lerpClampsDelta() {
        // Delta is clamped to 0..1, so 1.5 acts as 1 and -0.5 acts as 0.
        assertEquals(3f, MathUtil.lerp(2, 4, 0.5f));
        assertEquals(10f, MathUtil.lerp(0, 10, 1.5f));
        assertEquals(0f, MathUtil.lerp(0, 10, -0.5f));
    }

    @Test
    void angleToVectorGivesAUnitDirection() {
        // Zero angles point down -z, and the result has length 1 for any angles.
        assertVector(new Vector3f(0, 0, -1), MathUtil.angleToVector(new Vector3f()));
        assertEquals(1f, MathUtil.angleToVector(new Vector3f(30, 60, 10)).length(), 1e-5f);
    }
}

/*
 * Opens one 64x64 window and builds a shader program that reads positions from attribute slot 0
 * and colours from slot 1, then checks meshes by drawing and reading back pixels. The draw helper
 * clears the screen, loads the program before the mesh, renders, and unloads in reverse order. One
 * test compares the default mode with a triangle strip over the same four corners. The other
 * checks that unload keeps the vertex array alive, and that clear deletes it and can be called a
 * second time without a GL error.
 */
package me.sgx.engine.mesh;

import me.sgx.engine.graphics.Window;
import me.sgx.engine.graphics.shader.ShaderProgram;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static me.sgx.engine.graphics.shader.ShaderProgramTest.shader;
import static org.lwjgl.opengl.GL30.*;

class MeshTest {

    private static ShaderProgram program;

    @BeforeAll
    static void open() throws Exception {
        Window.create(64, 64, "mesh", false, false, false);
        program = new ShaderProgram();
        program.addShader(shader("#version 330 core\nlayout(location = 0) in vec2 position;\nlayout(location = 1) in vec3 colour;\n"
                + "out vec3 tint;\nvoid main() { tint = colour; gl_Position = vec4(position, 0.0, 1.0); }\n", GL_VERTEX_SHADER));
        program.addShader(shader("#version 330 core\nin vec3 tint;\nout vec4 result;\nvoid main() { result = vec4(tint, 1.0); }\n", GL_FRAGMENT_SHADER));
        program.compile();
    }

    @AfterAll
    static void close() {
        ShaderProgram.clearAll();
        Window.close();
    }

    /** Draws the quad's four corners with green from slot 1, and returns the bottom-left and top-right pixels. */
    private static int[] draw(Mesh mesh) {
        // Clearing to opaque black means any pixel the mesh misses reads back as BLACK_PIXEL.
        glClearColor(0, 0, 0, 1);
        glClear(GL_COLOR_BUFFER_BIT);
        program.load();
        mesh.load();
        mesh.render();
        mesh.unload();
        program.unload();
        // glReadPixels counts from the bottom-left, so (8, 8) lies in the lower-left corner of the
        // 64x64 window and (56, 56) in the upper-right.
        return new int[]{pixel(8, 8), pixel(56, 56)};
    }

    private static int pixel(int x, int y) {
        int[] pixel = new int[1];
        glReadPixels(x, y, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
        return pixel[0];
    }

    /**
     * Two components per vertex, in the order bottom-left, bottom-right, top-left, top-right.
     */
    private static final MeshBuffer CORNERS = new MeshBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}, 2);
    /**
     * Twelve floats at three components give one green colour for each of the four corners.
     */
    private static final MeshBuffer[] GREEN = {new MeshBuffer(new float[]{0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0}, 3)};
    // Little-endian RGBA as one int: green with full alpha, and black.
    private static final int GREEN_PIXEL = 0xFF00FF00, BLACK_PIXEL = 0xFF000000;

    @Test
    void drawnMeshTakesItsColourFromSlotOneAndItsMode() {
        // Triangles: four vertices make one triangle, the bottom-left half.
        Mesh triangles = new Mesh(CORNERS, GREEN);
        // In the default mode only the first three corners, (-1,-1), (1,-1) and (-1,1), form a
        // triangle, and it covers (8, 8) but not (56, 56); the fourth corner starts an incomplete
        // triangle that draws nothing.
        assertArrayEquals(new int[]{GREEN_PIXEL, BLACK_PIXEL}, draw(triangles));

        // A strip builds triangles from corners 0-1-2 and 1-2-3, which together cover the whole
        // quad.
        Mesh strip = new Mesh(CORNERS, GREEN, GL_TRIANGLE_STRIP);
        assertArrayEquals(new int[]{GREEN_PIXEL, GREEN_PIXEL}, draw(strip));
        assertEquals(GL_NO_ERROR, glGetError());

        triangles.clear();
        strip.clear();
    }

    @Test
    void clearDeletesTheVertexArrayOnce() {
        Mesh mesh = new Mesh(CORNERS, null);
        mesh.load();
        // The vertex array's name is read while load has it bound, so it can be queried after
        // unload and clear.
        int vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        mesh.unload();
        assertTrue(glIsVertexArray(vao));
        mesh.clear();
        // A second clear on the same mesh must not raise a GL error, which is checked below.
        mesh.clear();
        assertFalse(glIsVertexArray(vao));
        assertEquals(GL_NO_ERROR, glGetError());
    }
}

/*
 * Opens a 64x64 window only to get a GL context, then compiles a program from shader sources
 * written to temporary files. The test sets each uniform type through setUniform and reads every
 * value back with glGetUniform calls on the program's id. It also checks that setting an unknown
 * name raises no GL error, and that clear deletes the program. The context stays open for the
 * whole class, and clearAll runs before the window closes.
 */
package me.sgx.engine.graphics.shader;

import java.nio.file.Files;
import java.nio.file.Path;

import me.sgx.engine.graphics.Window;

import org.joml.Matrix2f;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL20.*;

class ShaderProgramTest {

    @BeforeAll
    static void open() {
        Window.create(64, 64, "shaders", false, false, false);
    }

    @AfterAll
    static void close() {
        ShaderProgram.clearAll();
        Window.close();
    }

    /**
     * Shader takes a file path, so the source is written to a temporary file that is removed when
     * the JVM exits.
     */
    private static Shader shader(String source, int type) throws Exception {
        Path file = Files.createTempFile("shader", ".glsl");
        Files.writeString(file, source);
        file.toFile().deleteOnExit();
        return new Shader(file.toString(), type);
    }

    private static float[] floats(int program, String name, int count) {
        float[] values = new float[count];
        // count must equal the uniform's total float count, for example 9 for a mat3, because the
        // array receives the whole value.
        glGetUniformfv(program, glGetUniformLocation(program, name), values);
        return values;
    }

    @Test
    void everySetUniformOverloadReadsBackFromGl() throws Exception {
        ShaderProgram program = new ShaderProgram();
        program.addShader(shader("#version 120\nvoid main() { gl_Position = vec4(0.0); }\n", GL_VERTEX_SHADER));
        program.addShader(shader("""
                #version 120
                uniform int i; uniform float f;
                uniform vec2 v2; uniform vec3 v3; uniform vec4 v4;
                uniform mat2 m2; uniform mat3 m3; uniform mat4 m4;
                void main() {
                    float s = float(i) + f + v2.x + v3.x + m2[1][0] + m3[2][1];
                    gl_FragColor = m4 * (v4 * vec4(s, v2.y, v3.y, v3.z));
                }
                """, GL_FRAGMENT_SHADER));
        program.compile();
        program.load();
        program.setUniform("i", 7);
        program.setUniform("f", 1.5f);
        program.setUniform("v2", new Vector2f(1, 2));
        program.setUniform("v3", new Vector3f(3, 4, 5));
        program.setUniform("v4", new Vector4f(6, 7, 8, 9));
        // JOML's constructor takes values column by column, and GL returns them in the same
        // column-major order, so 1, 2, 3, 4 reads back unchanged.
        program.setUniform("m2", new Matrix2f(1, 2, 3, 4));
        program.setUniform("m3", new Matrix3f(1, 2, 3, 4, 5, 6, 7, 8, 9));
        // A translation keeps the identity and puts (1, 2, 3) in the last column, which is
        // elements 12 to 14 of the column-major read-back.
        program.setUniform("m4", new Matrix4f().translation(1, 2, 3));
        // This uniform does not exist in the program; the glGetError check below requires that
        // setting it raises no error.
        program.setUniform("missing", 1f);
        assertEquals(GL_NO_ERROR, glGetError());

        int id = program.getId();
        assertEquals(7, glGetUniformi(id, glGetUniformLocation(id, "i")));
        assertArrayEquals(new float[]{1.5f}, floats(id, "f", 1));
        assertArrayEquals(new float[]{1, 2}, floats(id, "v2", 2));
        assertArrayEquals(new float[]{3, 4, 5}, floats(id, "v3", 3));
        assertArrayEquals(new float[]{6, 7, 8, 9}, floats(id, "v4", 4));
        assertArrayEquals(new float[]{1, 2, 3, 4}, floats(id, "m2", 4));
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, floats(id, "m3", 9));
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 2, 3, 1}, floats(id, "m4", 16));

        program.unload();
        program.clear();
        // glIsProgram turning false shows that clear deleted the GL program and did not only
        // detach it.
        assertFalse(glIsProgram(id));
    }
}

/*
 * Tests ShaderProgram and Shader on a small GL context. A shared vertex shader is linked with
 * fragment sources written to temporary files, then uniforms are set through the typed setters and
 * read back with glGetUniform. The fragment shader feeds every uniform into its output so that
 * GLSL keeps each one active, because an unused uniform may be dropped and lose its location.
 * Other tests capture System.err to check that a failed compile prints the driver's log, and check
 * that clearAll deletes programs together with their attached shaders.
 */
package me.sgx.engine.graphics.shader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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

public class ShaderProgramTest {

    /**
     * The vertex stage only passes the position through; only the fragment uniforms matter to
     * these tests.
     */
    static final String VERTEX = "#version 120\nattribute vec3 position;\nvoid main() { gl_Position = vec4(position, 1.0); }\n";
    static final String FRAGMENT = """
            #version 120
            uniform bool b; uniform int i; uniform float f;
            uniform vec2 v2; uniform vec3 v3; uniform vec4 v4;
            uniform mat2 m2; uniform mat3 m3; uniform mat4 m4;
            void main() {
                float s = float(b) + float(i) + f + v2.x + v3.x + m2[1][0] + m3[2][1];
                gl_FragColor = m4 * (v4 * vec4(s, v2.y, v3.y, v3.z));
            }
            """;

    @BeforeAll
    static void open() {
        Window.create(64, 64, "shaders", false, false, false);
    }

    @AfterAll
    static void close() {
        // clearAll deletes the programs still in use by the tests, including any a failing test
        // left behind.
        ShaderProgram.clearAll();
        Window.close();
    }

    /** Writes GLSL to a temporary file and compiles it as the engine does; MeshTest uses it too. */
    public static Shader shader(String source, int type) throws Exception {
        // The file is marked for deletion only at JVM exit, so it still exists while Shader reads
        // it.
        Path file = Files.createTempFile("shader", ".glsl");
        Files.writeString(file, source);
        file.toFile().deleteOnExit();
        return new Shader(file.toString(), type);
    }

    /**
     * Builds a linked program from the shared vertex stage and the given fragment stage, running
     * compile after both stages are added.
     */
    static ShaderProgram program(String fragment) throws Exception {
        ShaderProgram program = new ShaderProgram();
        program.addShader(shader(VERTEX, GL_VERTEX_SHADER));
        program.addShader(shader(fragment, GL_FRAGMENT_SHADER));
        program.compile();
        return program;
    }

    private static float[] floats(ShaderProgram program, String name, int count) {
        float[] values = new float[count];
        // glGetUniformfv reads the uniform's value stored in the given program, whichever program
        // is currently bound.
        glGetUniformfv(program.getId(), glGetUniformLocation(program.getId(), name), values);
        return values;
    }

    @Test
    void uniformsReadBackFromGl() throws Exception {
        ShaderProgram program = program(FRAGMENT);
        assertEquals(GL_TRUE, glGetProgrami(program.getId(), GL_LINK_STATUS));
        // The uniform setters act on the bound program, so load comes first. The next check
        // confirms that load makes it GL_CURRENT_PROGRAM.
        program.load();
        assertEquals(program.getId(), glGetInteger(GL_CURRENT_PROGRAM));
        program.setBoolean("b", true);
        program.setInteger("i", 7);
        program.setFloat("f", 1.5f);
        program.setVector2("v2", new Vector2f(1, 2));
        program.setVector3("v3", new Vector3f(3, 4, 5));
        program.setVector4("v4", new Vector4f(6, 7, 8, 9));
        // JOML constructors take values column by column, and GL reads matrices back column-major
        // too, so Matrix2f(1, 2, 3, 4) reads back as 1, 2, 3, 4.
        program.setMatrix2("m2", new Matrix2f(1, 2, 3, 4));
        program.setMatrix3("m3", new Matrix3f(1, 2, 3, 4, 5, 6, 7, 8, 9));
        // A translation by (1, 2, 3) puts those values in the last column, which is elements 12 to
        // 14 of the column-major read-back.
        program.setMatrix4("m4", new Matrix4f().translation(1, 2, 3));

        int id = program.getId();
        assertEquals(1, glGetUniformi(id, glGetUniformLocation(id, "b")));
        assertEquals(7, glGetUniformi(id, glGetUniformLocation(id, "i")));
        assertArrayEquals(new float[]{1.5f}, floats(program, "f", 1));
        assertArrayEquals(new float[]{1, 2}, floats(program, "v2", 2));
        assertArrayEquals(new float[]{3, 4, 5}, floats(program, "v3", 3));
        assertArrayEquals(new float[]{6, 7, 8, 9}, floats(program, "v4", 4));
        assertArrayEquals(new float[]{1, 2, 3, 4}, floats(program, "m2", 4));
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, floats(program, "m3", 9));
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 2, 3, 1}, floats(program, "m4", 16));

        // A cached location is used again; a name the program lacks is -1, which GL ignores.
        program.setBoolean("b", false);
        program.setFloat("f", 2.5f);
        program.setFloat("missing", 1f);
        program.setMatrix4("missing", new Matrix4f());
        assertEquals(GL_NO_ERROR, glGetError());
        assertEquals(0, glGetUniformi(id, glGetUniformLocation(id, "b")));
        assertArrayEquals(new float[]{2.5f}, floats(program, "f", 1));

        program.unload();
        // unload leaves program 0 bound.
        assertEquals(0, glGetInteger(GL_CURRENT_PROGRAM));
        program.clear();
        assertFalse(glIsProgram(id));
    }

    @Test
    void glslErrorPrintsTheCompilerLog() throws Exception {
        // System.err is swapped for a capturing stream only around the Shader construction. It is
        // restored in finally, so an exception cannot leave the redirect in place.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        Shader broken;
        try {
            broken = shader("#version 120\nvoid main() { gl_FragColor = undefinedName; }\n", GL_FRAGMENT_SHADER);
        } finally {
            System.setErr(err);
        }
        // The Shader object is built even when compilation fails, so its id can still be queried
        // and then deleted.
        assertEquals(GL_FALSE, glGetShaderi(broken.getId(), GL_COMPILE_STATUS));
        // The captured output must contain " Error:", a newline, and then exactly the driver's
        // info log for this shader.
        assertTrue(printed.toString().contains(" Error:\n" + glGetShaderInfoLog(broken.getId())), printed.toString());
        broken.clear();
        assertFalse(glIsShader(broken.getId()));
    }

    @Test
    void clearAllDeletesEveryProgramAndItsShaders() throws Exception {
        // Each program attaches a vertex and a fragment shader. The first program's two shader
        // names are saved before clearAll, so their deletion can be checked afterwards.
        ShaderProgram first = program(FRAGMENT), second = program(FRAGMENT);
        int[] attached = new int[2];
        glGetAttachedShaders(first.getId(), null, attached);
        ShaderProgram.clearAll();
        assertFalse(glIsProgram(first.getId()));
        assertFalse(glIsProgram(second.getId()));
        assertFalse(glIsShader(attached[0]));
        assertFalse(glIsShader(attached[1]));
    }
}

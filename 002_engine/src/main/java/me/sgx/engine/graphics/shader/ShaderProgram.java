/*
 * Wraps one OpenGL shader program: shaders are attached with addShader, linked and validated by
 * compile, made current with load, and fed values through the setUniform overloads. Uniform
 * locations are looked up once per name and then cached. Each instance registers itself in a
 * static list, so clearAll can delete every live program at shutdown.
 */
package me.sgx.engine.graphics.shader;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.joml.Matrix2f;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;

public class ShaderProgram {

    private final int id;

    /**
     * Registry of live programs; the constructor adds to it and clear removes from it.
     */
    private static final ArrayList<ShaderProgram> programs = new ArrayList<>();

    private final ArrayList<Shader> shaders = new ArrayList<>();
    private final HashMap<String, Integer> uniforms = new HashMap<>();

    /**
     * Reused per instance so matrix uploads do not allocate a buffer on each call; each capacity
     * matches the float count of its matrix size.
     */
    private final FloatBuffer bufferMatrix2x2 = BufferUtils.createFloatBuffer(4);
    private final FloatBuffer bufferMatrix3x3 = BufferUtils.createFloatBuffer(9);
    private final FloatBuffer bufferMatrix4x4 = BufferUtils.createFloatBuffer(16);

    public ShaderProgram() {
        this.id = GL20.glCreateProgram();

        programs.add(this);
    }

    public void addShader(final Shader shader) {
        GL20.glAttachShader(id, shader.getId());
        shaders.add(shader);
    }

    /**
     * Link and validate failures are only printed with the program info log and nothing is thrown,
     * so a program that failed to link can still be loaded and used.
     */
    public void compile() {
        // Link all shaders
        GL20.glLinkProgram(id);
        if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == 0) {
            System.err.println("Shader Program Link Error:\n" + GL20.glGetProgramInfoLog(id));
        }

        // Validate the program
        GL20.glValidateProgram(id);
        if (GL20.glGetProgrami(id, GL20.GL_VALIDATE_STATUS) == 0) {
            System.err.println("Shader Program Validate Error:\n" + GL20.glGetProgramInfoLog(id));
        }
    }

    /**
     * glUniform calls act on the program currently in use, so load must run before any setUniform
     * on this instance.
     */
    public void setUniform(final String name, final int value) {
        GL20.glUniform1i(getUniformLocation(name), value);
    }

    public void setUniform(final String name, final float value) {
        GL20.glUniform1f(getUniformLocation(name), value);
    }

    public void setUniform(final String name, final Vector2f value) {
        GL20.glUniform2f(getUniformLocation(name), value.x(), value.y());
    }

    public void setUniform(final String name, final Vector3f value) {
        GL20.glUniform3f(getUniformLocation(name), value.x(), value.y(), value.z());
    }

    public void setUniform(final String name, final Vector4f value) {
        GL20.glUniform4f(getUniformLocation(name), value.x(), value.y(), value.z(), value.w());
    }

    public void setUniform(final String name, final Matrix2f value) {
        // JOML writes the matrix in column-major order at the buffer's current position without
        // moving it, which is why transpose is false and the buffer can be passed straight on.
        GL20.glUniformMatrix2fv(getUniformLocation(name), false, value.get(bufferMatrix2x2));
    }

    public void setUniform(final String name, final Matrix3f value) {
        GL20.glUniformMatrix3fv(getUniformLocation(name), false, value.get(bufferMatrix3x3));
    }

    public void setUniform(final String name, final Matrix4f value) {
        value.get(bufferMatrix4x4);
        GL20.glUniformMatrix4fv(getUniformLocation(name), false, bufferMatrix4x4);
    }

    /**
     * Names that are unknown or not active come back from OpenGL as -1 and are cached like any
     * other location; OpenGL ignores uploads to -1, so a misspelled uniform fails silently.
     */
    private int getUniformLocation(final String name) {
        if (uniforms.containsKey(name)) {
            return uniforms.get(name);
        }
        final int location = GL20.glGetUniformLocation(id, name);
        uniforms.put(name, location);
        return location;
    }

    public void load() {
        GL20.glUseProgram(id);
    }

    public void unload() {
        GL20.glUseProgram(0);
    }

    public void clear() {
        for (final Shader shader : shaders) {
            shader.clear();
        }
        shaders.clear();
        uniforms.clear();

        bufferMatrix2x2.clear();
        bufferMatrix3x3.clear();
        bufferMatrix4x4.clear();
        GL20.glDeleteProgram(id);
        programs.remove(this);
    }

    public static void clearAll() {
        // Iterates over a copy because each clear removes that program from the list being walked.
        for (final ShaderProgram program : new ArrayList<>(programs)) {
            program.clear();
        }
        programs.clear();
    }

    public int getId() {
        return id;
    }
}

/*
 * Wraps one GL program object, from the constructor that creates it and adds it to a static
 * registry to clear, which deletes it with its attached shaders. Shaders are attached with
 * addShader before compile links and validates them; failures print to stderr rather than
 * throwing. The uniform setters act on whichever program GL has in use, so load must come first,
 * and each setter resolves its name through a per-program location cache.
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
     * Every program not yet cleared, so that clearAll can delete them together.
     */
    private static final ArrayList<ShaderProgram> programs = new ArrayList<>();
    private final ArrayList<Shader> shaders = new ArrayList<>();
    private final HashMap<String, Integer> uniforms = new HashMap<>();
    /**
     * One direct buffer per matrix size is reused by every call instead of allocating one per
     * upload; JOML writes matrices in column-major order, which is why the setters pass transpose
     * false.
     */
    private final FloatBuffer bufferMatrix2x2 = BufferUtils.createFloatBuffer(4);
    private final FloatBuffer bufferMatrix3x3 = BufferUtils.createFloatBuffer(9);
    private final FloatBuffer bufferMatrix4x4 = BufferUtils.createFloatBuffer(16);

    public ShaderProgram() {
        this.id = GL20.glCreateProgram();
        programs.add(this);
    }

    public void addShader(Shader shader) {
        GL20.glAttachShader(this.id, shader.getId());
        this.shaders.add(shader);
    }

    public void compile() {
        GL20.glLinkProgram(this.id);

        if (GL20.glGetProgrami(this.id, GL20.GL_LINK_STATUS) == 0) {
            System.err.println("Shader Program Link Error:\n" + GL20.glGetProgramInfoLog(this.id));
        }

        // Validation checks the linked program against the current GL state, and it runs even when
        // linking failed, so both messages may print.
        GL20.glValidateProgram(this.id);

        if (GL20.glGetProgrami(this.id, GL20.GL_VALIDATE_STATUS) == 0) {
            System.err.println("Shader Program Validate Error:\n" + GL20.glGetProgramInfoLog(this.id));
        }
    }

    public void setBoolean(String name, boolean value) {
        // GLSL bool uniforms are set through the integer call, so true becomes 1 and false 0.
        GL20.glUniform1i(this.getUniformLocation(name), value ? 1 : 0);
    }

    public void setInteger(String name, int value) {
        GL20.glUniform1i(this.getUniformLocation(name), value);
    }

    public void setFloat(String name, float value) {
        GL20.glUniform1f(this.getUniformLocation(name), value);
    }

    public void setVector2(String name, Vector2f value) {
        GL20.glUniform2f(this.getUniformLocation(name), value.x(), value.y());
    }

    public void setVector3(String name, Vector3f value) {
        GL20.glUniform3f(this.getUniformLocation(name), value.x(), value.y(), value.z());
    }

    public void setVector4(String name, Vector4f value) {
        GL20.glUniform4f(this.getUniformLocation(name), value.x(), value.y(), value.z(), value.w());
    }

    public void setMatrix2(String name, Matrix2f value) {
        GL20.glUniformMatrix2fv(this.getUniformLocation(name), false, value.get(this.bufferMatrix2x2));
    }

    public void setMatrix3(String name, Matrix3f value) {
        GL20.glUniformMatrix3fv(this.getUniformLocation(name), false, value.get(this.bufferMatrix3x3));
    }

    public void setMatrix4(String name, Matrix4f value) {
        GL20.glUniformMatrix4fv(this.getUniformLocation(name), false, value.get(this.bufferMatrix4x4));
    }

    private int getUniformLocation(String name) {
        // Each name is asked of GL only once; the -1 returned for a missing or unused uniform is
        // cached too, and GL ignores uploads to -1, so such a name sets nothing.
        if (this.uniforms.containsKey(name)) return this.uniforms.get(name);

        int location = GL20.glGetUniformLocation(this.id, name);
        this.uniforms.put(name, location);
        return location;
    }

    public void load() {
        GL20.glUseProgram(this.id);
    }

    public void unload() {
        GL20.glUseProgram(0);
    }

    public void clear() {
        for (Shader shader : this.shaders) {
            shader.clear();
        }

        this.shaders.clear();
        // The cached locations belong to the deleted program id, so they go with it.
        this.uniforms.clear();
        this.bufferMatrix2x2.clear();
        this.bufferMatrix3x3.clear();
        this.bufferMatrix4x4.clear();
        GL20.glDeleteProgram(this.id);
        programs.remove(this);
    }

    public static void clearAll() {
        // Walks a copy because each clear removes its program from the list being iterated.
        for (ShaderProgram program : new ArrayList<>(programs)) {
            program.clear();
        }

        programs.clear();
    }

    public int getId() {
        return this.id;
    }
}

package me.sgx.engine.graphics.shader;

import java.io.BufferedReader;
import java.io.FileReader;

import org.lwjgl.opengl.GL20;

public class Shader {
    private final int id;

    /**
     * Creates the GL shader before reading the file, so getId always returns a created object.
     * Read or compile failures are not thrown; they are printed to stderr.
     */
    public Shader(String location, int type) {
        this.id = GL20.glCreateShader(type);

        try {
            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = new BufferedReader(new FileReader(location));

            String line;

            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so one is re-added to keep directives such as
                // #version on their own line and keep error line numbers right.
                buffer.append(line).append('\n');
            }

            reader.close();

            GL20.glShaderSource(this.id, buffer);
            GL20.glCompileShader(this.id);

            if (GL20.glGetShaderi(this.id, GL20.GL_COMPILE_STATUS) == 0) {
                System.err.println("\"" + location + "\" Error:\n" + GL20.glGetShaderInfoLog(this.id));
            }
        } catch (Exception e) {
            System.err.println("\"" + location + "\" Error:\n" + e);
        }
    }

    public void clear() {
        GL20.glDeleteShader(this.id);
    }

    public int getId() {
        return this.id;
    }
}

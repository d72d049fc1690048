/*
 * Uploads a flat float vertex array, plus optional extra per-vertex float buffers, into an OpenGL
 * vertex array object and draws it with a chosen primitive mode. Callers bind the VAO with load,
 * draw with render, unbind with unload, and free the GPU objects with clear.
 */
package me.sgx.engine.mesh;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

public class Mesh {
    private int vaoId;
    private int vboId;
    private int vertexCount;
    private int[] additionalIds = new int[0];
    private int renderMode;
    private boolean cleared = false;

    private void create(MeshBuffer vertices, MeshBuffer[] additional, int renderMode) {
        this.renderMode = renderMode;
        // Integer division gives whole vertices, e.g. 9 floats with 3 dimensions is 3 vertices,
        // and any leftover floats are ignored.
        this.vertexCount = vertices.data().length / vertices.dimensions();

        vaoId = glGenVertexArrays();
        glBindVertexArray(vaoId);

        vboId = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, vboId);
        glBufferData(GL_ARRAY_BUFFER, vertices.data(), GL_STATIC_DRAW);

        // Positions use attribute 0 as tightly packed floats, and the currently bound buffer is
        // recorded into the VAO here.
        glVertexAttribPointer(0, vertices.dimensions(), GL_FLOAT, false, 0, 0L);

        if(additional != null) {
            additionalIds = new int[additional.length];
            for(int i = 0; i < additional.length; ++i) {
                additionalIds[i] = glGenBuffers();
                glBindBuffer(GL_ARRAY_BUFFER, additionalIds[i]);
                glBufferData(GL_ARRAY_BUFFER, additional[i].data(), GL_STATIC_DRAW);

                // Extra buffers go to attribute slots after the vertex positions
                glVertexAttribPointer(i + 1, additional[i].dimensions(), GL_FLOAT, false, 0, 0L);
            }
        }

        // The attribute pointers already hold their buffers, so unbinding leaves the VAO's setup
        // intact.
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
    }

    public Mesh(MeshBuffer vertices, MeshBuffer[] additional, int renderMode) {
        create(vertices, additional, renderMode);
    }

    public Mesh(MeshBuffer vertices, MeshBuffer[] additional) {
        create(vertices, additional, GL_TRIANGLES);
    }

    public void load() {
        glBindVertexArray(vaoId);
    }

    public void render() {
        // Enables attributes 0 to additionalIds.length, the same slots set up in create; this
        // expects load to have been called first.
        for(int i = 0; i < additionalIds.length + 1; ++i) {
            glEnableVertexAttribArray(i);
        }

        glDrawArrays(renderMode, 0, vertexCount);
        for(int i = 0; i < additionalIds.length + 1; ++i) {
            glDisableVertexAttribArray(i);
        }
    }

    public void unload() {
        glBindVertexArray(0);
    }

    public void clear() {
        // The flag turns any later call into a no-op, so buffers are deleted only once.
        if(!cleared) {
            for (int additionalId : additionalIds) {
                glDeleteBuffers(additionalId);
            }

            glDeleteBuffers(vboId);
            glDeleteVertexArrays(vaoId);

            cleared = true;
        }
    }
}

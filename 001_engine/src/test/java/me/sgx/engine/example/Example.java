/*
 * Runs a demo loop on the engine. Setup opens a window with ImGui and audio, loads a tone,
 * compiles a two-stage shader program and builds a triangle mesh with one colour per vertex. Each
 * frame polls input, advances time, reacts to keys, draws the rotating triangle, draws an ImGui
 * panel and swaps buffers. Asset paths are joined onto ASSETS, which is relative to the working
 * directory, so starting elsewhere fails to find them. On exit the mesh, shader programs, audio,
 * ImGui and window are released, with ImGui closed before the window.
 */
package me.sgx.engine.example;

import imgui.ImGui;

import me.sgx.engine.audio.AudioSystem;
import me.sgx.engine.audio.SoundSource;
import me.sgx.engine.graphics.Window;
import me.sgx.engine.graphics.shader.Shader;
import me.sgx.engine.graphics.shader.ShaderProgram;
import me.sgx.engine.io.Keyboard;
import me.sgx.engine.io.Mouse;
import me.sgx.engine.math.MathUtil;
import me.sgx.engine.math.Time;
import me.sgx.engine.mesh.Mesh;
import me.sgx.engine.mesh.MeshBuffer;

import org.joml.Vector3f;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL20.*;

/**
 * A small game on 001_engine: a spinning coloured triangle, an ImGui window, a sound on Space,
 * fullscreen on F11 and Escape to quit. Run from the project's root (see README).
 */
public class Example {
    static final String ASSETS = "001_engine/src/test/resources/example/";

    public static void main(String[] args) {
        Window.create(800, 600, "001 example", true, false, true);
        Window.setIcon(ASSETS + "icon.png");
        Window.initImGui(false);
        AudioSystem.initialize();
        SoundSource sound = new SoundSource();
        sound.setAudio(AudioSystem.loadAudio(ASSETS + "tone.ogg"));

        ShaderProgram program = new ShaderProgram();
        program.addShader(new Shader(ASSETS + "example.vert", GL_VERTEX_SHADER));
        program.addShader(new Shader(ASSETS + "example.frag", GL_FRAGMENT_SHADER));
        program.compile();
        // Each array holds nine floats: three corner positions as x, y, z, and one red, green or
        // blue colour per corner in the same order.
        Mesh mesh = new Mesh(new MeshBuffer(new float[]{-0.5f, -0.4f, 0, 0.5f, -0.4f, 0, 0, 0.6f, 0}, 3),
                new MeshBuffer[]{new MeshBuffer(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, 3)});
        Time time = new Time();

        while (Window.isRunning()) {
            // Polling first brings keyboard and mouse state up to this frame, which the
            // just-pressed checks below read.
            Window.pollEvents();
            time.update();
            // isKeyJustPressed holds only on the frame a key goes down, so holding Space plays the
            // sound once instead of restarting it every frame.
            if (Keyboard.isKeyJustPressed(GLFW_KEY_SPACE)) sound.play(false);
            if (Keyboard.isKeyJustPressed(GLFW_KEY_F11)) Window.setFullscreen(!Window.isFullscreen());
            // Escape only flags the window to close. The loop ends at the next isRunning check, so
            // this frame is still drawn.
            if (Keyboard.isKeyJustPressed(GLFW_KEY_ESCAPE)) glfwSetWindowShouldClose(Window.getHandle(), true);

            glClearColor(0.1f, 0.1f, 0.15f, 1);
            glClear(GL_COLOR_BUFFER_BIT);
            program.load();
            // The projection uses the window's aspect ratio, so the triangle keeps its shape when
            // the window is resized. The z rotation is time times 45 degrees, so after 2 s it has
            // turned 90 degrees.
            program.setMatrix4("transform", MathUtil.orthographic((float) Window.getWidth() / Window.getHeight(), 1, 1)
                    .mul(MathUtil.transform(new Vector3f(), new Vector3f(1), new Vector3f(0, 0, time.getTime() * 45))));
            // Load, render and unload bracket the draw, and the program is unloaded after it,
            // leaving no engine binding active when ImGui draws.
            mesh.load();
            mesh.render();
            mesh.unload();
            program.unload();

            Window.imGuiBegin();
            ImGui.begin("001 example");
            ImGui.text("Mouse: " + Mouse.getX() + ", " + Mouse.getY());
            // getRealDelta is in seconds, so multiplying by 1000 gives milliseconds.
            ImGui.text("Frame time: " + time.getRealDelta() * 1000 + " ms");
            ImGui.text("Space: sound, F11: fullscreen, Escape: quit");
            ImGui.end();
            Window.imGuiEnd();
            Window.swapBuffers();
        }

        mesh.clear();
        ShaderProgram.clearAll();
        AudioSystem.clearAll();
        Window.closeImGui();
        Window.close();
    }
}

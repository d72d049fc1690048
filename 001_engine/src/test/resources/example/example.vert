#version 330 core
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 colour;
uniform mat4 transform;
out vec3 tint;

void main() {
    tint = colour;
    gl_Position = transform * vec4(position, 1.0);
}

#version 150

in vec3 in_pos;
in vec2 in_uv;

uniform mat4 u_vp;

out vec2 v_uv;

void main() {
    v_uv = in_uv;
    gl_Position = u_vp * vec4(in_pos, 1.0);
}

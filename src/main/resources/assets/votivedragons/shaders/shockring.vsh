#version 150

in vec3 in_pos;
in vec2 in_uv;

uniform mat4 u_vp;
uniform vec3 u_center;
uniform float u_scale;

out vec2 v_uv;

void main() {
    v_uv = in_uv;
    gl_Position = u_vp * vec4(u_center + in_pos * u_scale, 1.0);
}

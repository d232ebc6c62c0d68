#version 150

in vec3 in_pos;
in vec3 in_normal;
in vec3 in_offset;
in vec3 in_halfscale;
in vec4 in_color;
in float in_edge;
in float in_spin;
in float in_seed;
in float in_shape;

uniform mat4 u_vp;
uniform float u_time;

out vec4 v_color;
out vec3 v_normal;
out vec3 v_local;
out float v_edge;

void main() {
    vec3 local = in_pos * 2.0 * in_halfscale;
    // Shapes 3..7 are spikes: the face toward the tip (+Y, +X, -X, +Z, -Z) closes to a point.
    if (in_shape > 2.5) {
        vec3 axis = in_shape < 3.5 ? vec3(0.0, 1.0, 0.0)
                  : in_shape < 4.5 ? vec3(1.0, 0.0, 0.0)
                  : in_shape < 5.5 ? vec3(-1.0, 0.0, 0.0)
                  : in_shape < 6.5 ? vec3(0.0, 0.0, 1.0) : vec3(0.0, 0.0, -1.0);
        if (dot(in_pos, axis) > 0.0) local = axis * dot(local, axis);
    }
    // Spin about Y from the seed phase.
    float a = in_seed + u_time * in_spin;
    float c = cos(a), s = sin(a);
    mat3 rot = mat3(c, 0.0, -s, 0.0, 1.0, 0.0, s, 0.0, c);
    v_color = in_color;
    v_normal = rot * in_normal;
    v_local = in_pos;
    v_edge = in_edge;
    gl_Position = u_vp * vec4(in_offset + rot * local, 1.0);
}

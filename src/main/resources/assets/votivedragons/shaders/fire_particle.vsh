#version 150

// Camera-facing quad per fire/frost particle. Instance layout (13 floats, see SkyFirePool.fillLayer
// and FrostFX.fill): pos, vel, age01, size, rot, frame|type, seed, ground|alphaK, arcane|aspect.
in vec3 in_vertex;
in vec3 in_pos;
in vec3 in_vel;
in float in_age;
in float in_size;
in float in_rot;
in float in_frame;
in float in_seed;
in float in_k;
in float in_style;

uniform mat4 u_vp;
uniform vec3 u_cam;
uniform vec3 u_right;
uniform vec3 u_up;
uniform vec2 u_grid;
uniform float u_stretch;
uniform float u_tall;
uniform float u_frost;

out vec2 v_uv;
out vec2 v_cell_uv;
out float v_age;
out float v_seed;
out float v_k;
out float v_arcane;

void main() {
    vec2 q = in_vertex.xy * vec2(u_frost > 0.5 ? in_style : 1.0, max(u_tall, 1.0));
    vec3 ax = u_right, ay = u_up;
    float sp = length(in_vel);
    if (u_stretch > 0.0 && sp > 0.001) {
        // along the velocity, widened across the view
        ay = in_vel / sp;
        vec3 side = cross(ay, in_pos - u_cam);
        ax = dot(side, side) > 1e-8 ? normalize(side) : u_right;
        q.y *= 1.0 + u_stretch * sp * 0.05;
    } else {
        float c = cos(in_rot), s = sin(in_rot);
        q = vec2(q.x * c - q.y * s, q.x * s + q.y * c);
    }
    gl_Position = u_vp * vec4(in_pos - u_cam + (ax * q.x + ay * q.y) * in_size, 1.0);

    float cell = mod(floor(in_frame), u_grid.x * u_grid.y);
    v_uv = in_vertex.xy + 0.5;
    v_cell_uv = (vec2(mod(cell, u_grid.x), floor(cell / u_grid.x)) + v_uv) / u_grid;
    v_age = in_age;
    v_seed = in_seed;
    v_k = in_k;
    v_arcane = u_frost > 0.5 ? 0.0 : in_style;
}

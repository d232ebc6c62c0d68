#version 150

in vec3 in_vertex;
in vec3 in_pos;
in float in_ageNorm;
in float in_length;
in float in_alpha;
in float in_dirX;
in float in_dirZ;

uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform vec3 u_camera_up;

out float v_alpha;
out vec2 v_quad;

void main() {
    // A thin quad along the flow direction, in_pos is absolute world, u_mvp takes camera-relative.
    vec3 rel = in_pos - u_camera_pos
             + vec3(in_dirX, 0.0, in_dirZ) * in_vertex.x * in_length
             + u_camera_up * in_vertex.y * 0.06;
    v_alpha = in_alpha * sin(3.14159265 * in_ageNorm);
    v_quad = in_vertex.xy;
    gl_Position = u_mvp * vec4(rel, 1.0);
}

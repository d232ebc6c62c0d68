#version 150

in vec3 in_pos;
in vec4 in_color;

uniform mat4 u_vp;
uniform float u_size_px;
uniform float u_max_px;

out vec4 v_color;

void main() {
    gl_Position = u_vp * vec4(in_pos, 1.0);
    // Row 1 of projection x rotation has the length of the projection's y scale.
    float py = length(vec3(u_vp[0][1], u_vp[1][1], u_vp[2][1]));
    float size = u_size_px * py / max(gl_Position.w, 0.05);
    // u_max_px 0 (not set) means no cap.
    gl_PointSize = clamp(size, 1.0, u_max_px > 0.0 ? u_max_px : 1024.0);
    v_color = in_color;
}

#version 150

// Burning ground cells (BurnMap.buildCarpetMesh): 10 floats per vertex.
in vec3 in_pos;
in vec2 in_uv;
in vec4 in_corner;
in float in_wall;

uniform mat4 u_vp;
uniform vec3 u_cam;

out vec2 v_uv;
out vec4 v_corner;
out vec2 v_tile;

void main() {
    gl_Position = u_vp * vec4(in_pos - u_cam, 1.0);
    v_uv = in_uv;
    v_corner = in_corner;
    v_tile = in_wall > 0.5 ? vec2(in_pos.x + in_pos.z, in_pos.y) : in_pos.xz;
}

#version 150

in vec2 v_uv;
in vec4 v_corner;
in vec2 v_tile;

uniform sampler2D u_tex;   // unit 0: fuego_tile
uniform sampler2D u_lut;   // unit 1: firewall ramp, blended in by its alpha
uniform float u_time;

out vec4 fragColor;

void main() {
    // corners c00, c10, c01, c11 interpolated across the cell
    float i = mix(mix(v_corner.x, v_corner.y, v_uv.x), mix(v_corner.z, v_corner.w, v_uv.x), v_uv.y);
    vec3 rgb = mix(vec3(0.35, 0.04, 0.0), vec3(1.0, 0.55, 0.12), i);
    vec4 l = texture(u_lut, vec2(i, 0.5));
    rgb = mix(rgb, l.rgb, l.a);
    fragColor = vec4(rgb, i * 0.8 * texture(u_tex, v_tile * 0.25 + vec2(0.0, -u_time * 0.2)).a);
}

#version 150

in vec2 v_uv;
in vec2 v_cell_uv;
in float v_age;
in float v_seed;
in float v_k;
in float v_arcane;

uniform sampler2D u_tex;      // unit 0: layer sprite, its alpha is the shape
uniform sampler2D u_lut;      // unit 1: colour ramp by heat (1 - age), blended in by its alpha
uniform sampler2D u_noise;    // unit 2: fuego2, scrolled over tiled flame layers
uniform sampler2D u_depth;    // unit 3: scene depth for the half-resolution pass
uniform float u_use_lut;
uniform float u_tile;
uniform float u_time;
uniform vec3 u_col0;
uniform vec3 u_col1;
uniform vec3 u_col2;
uniform vec3 u_alpha;
uniform vec2 u_pts;
uniform vec2 u_fade;
uniform vec3 u_emis;
uniform float u_premul;
uniform float u_manual_depth;
uniform vec2 u_resolution;

out vec4 fragColor;

void main() {
    if (u_manual_depth > 0.5 && gl_FragCoord.z > texture(u_depth, gl_FragCoord.xy / u_resolution).r) discard;
    float a = v_age;
    float m1 = smoothstep(0.0, u_pts.x, a), m2 = smoothstep(u_pts.x, u_pts.y, a);
    vec3 rgb = mix(mix(u_col0, u_col1, m1), u_col2, m2);
    float alpha = mix(mix(u_alpha.x, u_alpha.y, m1), u_alpha.z, m2);
    if (u_use_lut > 0.5) {
        vec4 l = texture(u_lut, vec2(1.0 - a, 0.5));
        rgb = mix(rgb, l.rgb, l.a);
    }
    if (v_arcane > 0.5) rgb = vec3(rgb.r * 0.7, rgb.g * 0.3, max(rgb.r, rgb.b));
    vec2 uv = v_cell_uv;
    float shape = 1.0;
    if (u_tile > 0.5) {
        uv = uv * 0.5 + vec2(v_seed * 0.137, -u_time * 0.9);
        shape = texture(u_noise, v_uv * 0.7 + vec2(-v_seed * 0.071, -u_time * 1.3)).a;
    }
    shape *= texture(u_tex, uv).a * (1.0 - smoothstep(0.25, 0.5, length(v_uv - 0.5)));
    alpha *= shape * v_k * smoothstep(0.0, u_fade.x, a) * (1.0 - smoothstep(u_fade.y, 1.0, a));
    rgb *= u_emis;
    fragColor = u_premul > 0.5 ? vec4(rgb * alpha, alpha) : vec4(rgb, alpha);
}

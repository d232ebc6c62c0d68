#version 150

in vec4 v_color;
in vec3 v_normal;
in vec3 v_local;
in float v_edge;

uniform vec3 u_core;
uniform vec3 u_arc;
uniform vec3 u_light_dir;
uniform float u_frost;
uniform float u_edge_gain;
uniform float u_manual_depth;
uniform sampler2D u_scene_depth;
uniform vec2 u_resolution;

out vec4 fragColor;

void main() {
    if (u_manual_depth > 0.5
            && gl_FragCoord.z > texture(u_scene_depth, gl_FragCoord.xy / u_resolution).r + 1e-5) discard;
    float light = 0.45 + 0.55 * max(dot(normalize(v_normal), u_light_dir), 0.0);
    // Near a cube edge two coordinates sit at +-0.5; the second largest one measures that.
    vec3 a = abs(v_local);
    float rim = smoothstep(0.38, 0.5, max(max(min(a.x, a.y), min(a.y, a.z)), min(a.x, a.z)));
    vec3 col = mix(v_color.rgb * light, u_core, u_frost * 0.3);
    col += mix(u_arc, u_core, rim) * v_edge * u_edge_gain * (0.5 + rim);
    fragColor = vec4(col, v_color.a);
}

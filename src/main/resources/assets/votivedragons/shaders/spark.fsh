#version 150

in vec4 v_color;

uniform float u_manual_depth;
uniform sampler2D u_scene_depth;
uniform vec2 u_resolution;

out vec4 fragColor;

void main() {
    if (u_manual_depth > 0.5
            && gl_FragCoord.z > texture(u_scene_depth, gl_FragCoord.xy / u_resolution).r + 1e-5) discard;
    vec2 d = gl_PointCoord * 2.0 - 1.0;
    float r2 = dot(d, d);
    if (r2 > 1.0) discard;
    // Soft round point; the 4th channel scales it, as the pass is additive (ONE, ONE).
    float f = (1.0 - r2) * (1.0 - r2) * v_color.a;
    fragColor = vec4(v_color.rgb * f, f);
}

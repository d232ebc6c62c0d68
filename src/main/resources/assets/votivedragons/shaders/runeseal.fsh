#version 150

in vec2 v_uv;

uniform sampler2D u_seal;
uniform vec3 u_arcane;
uniform vec3 u_core;
uniform float u_draw;
uniform float u_seen;
uniform float u_spin;

out vec4 fragColor;

void main() {
    vec2 p = v_uv - 0.5;
    float c = cos(u_spin), s = sin(u_spin);
    vec4 seal = texture(u_seal, vec2(c * p.x - s * p.y, s * p.x + c * p.y) + 0.5);
    // R is the stroke, G the order in which strokes are drawn on as u_draw rises.
    float vis = seal.r * seal.a * smoothstep(seal.g - 0.02, seal.g + 0.02, u_draw) * u_seen;
    fragColor = vec4(mix(u_arcane, u_core, seal.r) * vis, vis);
}

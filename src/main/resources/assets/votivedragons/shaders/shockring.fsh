#version 150

in vec2 v_uv;

uniform vec3 u_arcane;
uniform vec3 u_core;
uniform float u_alpha;

out vec4 fragColor;

void main() {
    // Brightest midway between the inner and outer edge.
    float g = sin(3.14159265 * v_uv.x);
    fragColor = vec4(mix(u_arcane, u_core, g) * g * u_alpha, g * u_alpha);
}

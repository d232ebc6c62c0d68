#version 150

in float v_alpha;
in vec2 v_quad;

uniform float u_sky_brightness;

out vec4 fragColor;

void main() {
    // Fades toward both ends and both long edges.
    float a = v_alpha * (1.0 - abs(2.0 * v_quad.x)) * (1.0 - abs(2.0 * v_quad.y));
    fragColor = vec4(vec3(u_sky_brightness), a);
}

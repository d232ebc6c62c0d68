#version 150

in vec2 v_uv;

uniform sampler2D u_depth;

out vec4 fragColor;

void main() {
    // Colour for the snapshot, depth for restoring it into a bound framebuffer.
    float d = texture(u_depth, v_uv).r;
    fragColor = vec4(d);
    gl_FragDepth = d;
}

#version 150

// Half-resolution fire layer (premultiplied) laid over the full-resolution target.
in vec2 v_uv;

uniform sampler2D u_tex;

out vec4 fragColor;

void main() {
    fragColor = texture(u_tex, v_uv);
}

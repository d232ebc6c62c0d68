#version 150

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;

out vec4 vertexColor;
out vec4 overlayColor;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    // Ambient plus the two world lights, then the lightmap texel for this vertex's block/sky light.
    float shade = min(1.0, 0.4 + 0.6 * (max(dot(Light0_Direction, Normal), 0.0)
                                      + max(dot(Light1_Direction, Normal), 0.0)));
    vertexColor = vec4(Color.rgb * shade, Color.a) * texelFetch(Sampler2, UV2 / 16, 0);
    overlayColor = texelFetch(Sampler1, UV1, 0);
    texCoord0 = UV0;
}

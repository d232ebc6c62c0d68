#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

// DissolveMode 0: the model breaks up as DissolveAmount rises (ScaleAmt widens the glowing rim).
// DissolveMode 1: it appears as RevealAmount rises, breaks up again as DragonDissolve rises,
// tints toward VariantColor by DragonTint, and glows with FinalSweep, Ignite and Charge.
uniform float DissolveMode;
uniform float DissolveAmount;
uniform float ScaleAmt;
uniform float RevealAmount;
uniform float DragonDissolve;
uniform float DragonTint;
uniform float FinalSweep;
uniform float Ignite;
uniform float Charge;
uniform float ChargeTime;
uniform vec3 CoreColor;
uniform vec3 ArcaneColor;
uniform vec3 VariantColor;

in vec4 vertexColor;
in vec4 overlayColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (color.a < 0.1) discard;
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);

    // One random value per 2x2 block of texels, so the model comes and goes in small cells.
    vec2 cell = floor(texCoord0 * vec2(textureSize(Sampler0, 0)) / 2.0);
    float n = fract(sin(dot(cell, vec2(12.9898, 78.233))) * 43758.5453);
    float width = 0.08 * (1.0 + ScaleAmt);
    float rim = 0.0;
    if (DissolveMode < 0.5) {
        if (n < DissolveAmount) discard;
        if (DissolveAmount > 0.0) rim = 1.0 - smoothstep(0.0, width, n - DissolveAmount);
    } else {
        if (n > RevealAmount || n < DragonDissolve) discard;
        if (RevealAmount < 1.0) rim = 1.0 - smoothstep(0.0, width, RevealAmount - n);
        if (DragonDissolve > 0.0) rim = max(rim, 1.0 - smoothstep(0.0, width, n - DragonDissolve));
    }

    color.rgb = mix(color.rgb, VariantColor, DragonTint);
    color.rgb += mix(ArcaneColor, CoreColor, rim) * rim;
    // The sweep is a bright band crossing the texture as FinalSweep goes 0 -> 1.
    color.rgb += CoreColor * FinalSweep * (1.0 - smoothstep(0.0, 0.1, abs(texCoord0.y - FinalSweep)));
    color.rgb += CoreColor * Ignite * 0.35;
    color.rgb += ArcaneColor * Charge * (0.3 + 0.2 * sin(ChargeTime * 6.0));
    fragColor = color;
}

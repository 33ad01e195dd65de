#version 150

// Depth only: cut-out texels (leaves, glass panes) cast no shadow.
uniform sampler2D Sampler0;

in float vertexAlpha;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0);
    if (color.a * vertexAlpha < 0.1) discard;
    fragColor = color;
}

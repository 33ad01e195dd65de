#version 150

// Covered in Boomer bile: a murky green tint, thicker towards the edges.
uniform sampler2D DiffuseSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 color = texture(DiffuseSampler, texCoord).rgb;
    float edge = smoothstep(0.2, 0.7, length(texCoord - 0.5));
    vec3 bile = vec3(0.35, 0.5, 0.1) * dot(color, vec3(0.299, 0.587, 0.114)) + vec3(0.05, 0.1, 0.0);
    fragColor = vec4(mix(color, bile, 0.45 + 0.45 * edge), 1.0);
}

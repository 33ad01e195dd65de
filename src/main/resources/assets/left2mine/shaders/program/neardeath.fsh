#version 150

// Near death (last life): the screen loses most of its colour and darkens towards the edges.
uniform sampler2D DiffuseSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 color = texture(DiffuseSampler, texCoord).rgb;
    float grey = dot(color, vec3(0.299, 0.587, 0.114));
    float vignette = 1.0 - 0.7 * smoothstep(0.3, 0.75, length(texCoord - 0.5));
    fragColor = vec4(mix(vec3(grey), color, 0.15) * vignette, 1.0);
}

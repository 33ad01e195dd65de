#version 150

// Entities and block entities into the flashlight shadow map; the model-view is the light view.
in vec3 Position;
in vec4 Color;
in vec2 UV0;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out float vertexAlpha;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexAlpha = Color.a;
    texCoord0 = UV0;
}

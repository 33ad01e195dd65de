#version 150

// Terrain into the flashlight shadow map: section vertices moved by ChunkOffset into light space.
in vec3 Position;
in vec4 Color;
in vec2 UV0;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;

out float vertexAlpha;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position + ChunkOffset, 1.0);
    vertexAlpha = Color.a;
    texCoord0 = UV0;
}

#ifndef L2M_FLASHLIGHT_GLSL
#define L2M_FLASHLIGHT_GLSL
// Flashlight beam and gunfire flash, lit in camera view space. Imported into patched world
// fragment shaders (vanilla, Sodium, shader packs); the patchers set the two inputs below.
in vec3 l2mViewPosition;
in vec3 l2mViewNormal;

uniform vec4 L2MFlashlight;      // xyz: beam direction, w: 1 while the beam is on
uniform float L2MShotLight;      // gunfire flash strength, 0 when none
uniform vec3 L2MLightOrigin;     // the light's position (the hand)
uniform mat4 L2MShadowMatrix[6]; // view to light clip space: [0] spot map, or the six point faces
uniform sampler2D L2MShadowMap;  // spot map, or a 3x2 atlas of point faces (+X -X +Y -Y +Z -Z)
uniform float L2MShadowEnabled;
uniform float L2MPointShadow;

// 1 when the light reaches the position, 0 when something nearer to the light hides it.
float l2m_shadow(vec3 position) {
    int face = 0;
    vec2 cell = vec2(0.0);
    vec2 cells = vec2(1.0);
    if (L2MPointShadow > 0.0) {
        vec3 d = position - L2MLightOrigin;
        vec3 a = abs(d);
        face = a.x >= a.y && a.x >= a.z ? (d.x > 0.0 ? 0 : 1) : a.y >= a.z ? (d.y > 0.0 ? 2 : 3) : (d.z > 0.0 ? 4 : 5);
        cell = vec2(mod(float(face), 3.0), floor(float(face) / 3.0));
        cells = vec2(3.0, 2.0);
    }
    vec4 clip = L2MShadowMatrix[face] * vec4(position, 1.0);
    if (clip.w <= 0.0) return 1.0;
    vec3 ndc = clip.xyz / clip.w;
    if (abs(ndc.x) > 1.0 || abs(ndc.y) > 1.0 || abs(ndc.z) > 1.0) return 1.0;
    vec3 map = ndc * 0.5 + 0.5;
    return map.z - 0.0002 > texture(L2MShadowMap, (cell + map.xy) / cells).r ? 0.0 : 1.0;
}

// Light added by the beam and the gunfire flash at this fragment.
float l2m_light() {
    if (L2MFlashlight.w <= 0.0 && L2MShotLight <= 0.0) return 0.0;
    vec3 offset = l2mViewPosition - L2MLightOrigin;
    float dist = length(offset);
    vec3 ray = offset / max(dist, 0.0001);
    vec3 normal = dot(l2mViewNormal, l2mViewNormal) > 0.0 ? normalize(l2mViewNormal) : -ray;
    float facing = max(dot(normal, -ray), 0.0);
    float beam = L2MFlashlight.w > 0.0
            ? smoothstep(0.9, 0.97, dot(ray, normalize(L2MFlashlight.xyz))) * clamp(1.0 - dist / 48.0, 0.0, 1.0) : 0.0;
    float shot = L2MShotLight * clamp(1.0 - dist / 16.0, 0.0, 1.0);
    float light = (beam + shot) * (0.3 + 0.7 * facing);
    if (light > 0.0 && L2MShadowEnabled > 0.0) light *= l2m_shadow(l2mViewPosition + normal * (0.02 + 0.004 * dist));
    return light;
}

// Natural light (0..1) raised by the flashlight, never above full brightness.
vec3 l2m_beam_light(vec3 natural) {
    return min(natural + vec3(l2m_light()), vec3(1.0));
}

// Packed layout: the vertex colour with the flashlight added to its lightmap factor.
vec4 l2m_vertex_light(vec4 litColor, vec4 unlitColor, vec3 naturalLight) {
    float light = l2m_light();
    return light > 0.0 ? vec4(unlitColor.rgb * min(naturalLight + vec3(light), vec3(1.0)), unlitColor.a) : litColor;
}

// Separate layout: the lightmap colour with the flashlight added.
vec4 l2m_lightmap(vec4 lightMapColor) {
    return vec4(min(lightMapColor.rgb + vec3(l2m_light()), vec3(1.0)), lightMapColor.a);
}
#endif

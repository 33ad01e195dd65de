/*
 * Wraps a resource provider so requests for the listed vanilla core material shaders return
 * rewritten GLSL, while other resources pass through unchanged. Each request reads both the vertex
 * and fragment source and patches them together, which keeps the added vertex outputs in step with
 * the fragment inputs. patch() handles two lightmap layouts, one where the vertex colour already
 * includes light and one where the fragment samples the lightmap, and returns null for anything
 * else. When patching fails, the original resource is returned.
 */
package net.alnolia.left2mine.client;

import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

/** Keeps a vertex’s unlit color out of its lightmap until the spotlight has bounded it. */
public final class FlashlightShaders {
    /** Core material shaders that get patched; any other shader keeps its original lighting. */
    static final Set<String> MATERIALS = Set.of(
            "rendertype_solid", "rendertype_cutout", "rendertype_cutout_mipped",
            "rendertype_translucent", "rendertype_tripwire", "rendertype_translucent_moving_block",
            "rendertype_entity_solid", "rendertype_entity_cutout",
            "rendertype_entity_cutout_no_cull", "rendertype_entity_cutout_no_cull_z_offset",
            "rendertype_entity_smooth_cutout", "rendertype_entity_translucent",
            "rendertype_entity_translucent_cull", "rendertype_entity_no_outline",
            "rendertype_entity_decal", "rendertype_armor_cutout_no_cull",
            "rendertype_item_entity_translucent_cull");

    private static final String CORE = "shaders/core/";

    /**
     * Both stages are read from the unwrapped provider, so patching never sees its own output.
     */
    public static ResourceProvider wrap(ResourceProvider original) {
        return location -> {
            var resource = original.getResource(location);
            var path = location.getPath();
            if (resource.isEmpty() || !location.getNamespace().equals("minecraft")
                    || !path.startsWith(CORE) || !(path.endsWith(".vsh") || path.endsWith(".fsh")))
                return resource;
            // Removes the folder prefix and the 4-character extension, so
            // "shaders/core/rendertype_solid.vsh" becomes "rendertype_solid".
            var material = path.substring(CORE.length(), path.length() - 4);
            if (!MATERIALS.contains(material)) return resource;
            try {
                String vertex = read(original, material + ".vsh");
                String fragment = read(original, material + ".fsh");
                var patched = patch(vertex, fragment);
                // patch() gives the same result for the same two sources, so the vertex and
                // fragment requests fall back to their originals together.
                if (patched == null) {
                    LogUtils.getLogger().warn("Flashlight: unsupported material shader {}, keeping its original lighting", material);
                    return resource;
                }
                final byte[] bytes = (path.endsWith(".vsh") ? patched.vertex : patched.fragment).getBytes(StandardCharsets.UTF_8);
                // Keeps the original pack source; every open creates a new stream over the same
                // patched bytes.
                return Optional.of(new Resource(resource.get().source(), () -> new ByteArrayInputStream(bytes)));
            } catch (IOException error) {
                LogUtils.getLogger().warn("Flashlight: could not read material shader {}", material, error);
                return resource;
            }
        };
    }

    private static String read(ResourceProvider provider, String name) throws IOException {
        try (var input = provider.open(ResourceLocation.withDefaultNamespace(CORE + name))) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Injects flashlight lighting into a material's shaders; null when its lighting layout isn't recognised. */
    static Sources patch(String vertex, String fragment) {
        String main = "void main() {";
        // Both stages need a main to split at, and the vertex stage must declare a Normal input
        // for the view normal.
        if (!vertex.contains(main) || !fragment.contains(main) || !vertex.contains("in vec3 Normal;")) return null;
        // When a chunk offset is declared, the projection line is expected to use a local `pos`;
        // otherwise it uses Position directly.
        String position = vertex.contains("uniform vec3 ChunkOffset;") ? "Position + ChunkOffset" : "Position";
        String projected = "ProjMat * ModelViewMat * vec4(" + (position.equals("Position") ? "Position" : "pos") + ", 1.0)";
        if (!vertex.contains(projected)) return null;

        // Declared just before main in the vertex stage; the import and matching inputs go just
        // before main in the fragment stage.
        String outputs = "out vec3 l2mViewPosition;\nout vec3 l2mViewNormal;\n";
        String inputs = "#moj_import <left2mine:flashlight.glsl>\n";
        // Runs first in main, storing the view-space position and normal for the flashlight code.
        String setup = "\n    l2mViewPosition = (ModelViewMat * vec4(" + position
                + ", 1.0)).xyz;\n    l2mViewNormal = mat3(ModelViewMat) * Normal;\n";
        String fragmentMain = fragment.substring(fragment.indexOf(main));
        String separate = "lightMapColor = texelFetch(Sampler2, UV2 / 16, 0);";
        String separateUse = "color *= lightMapColor;";
        // Matches a vertex colour built as colour times lightmap sample; "vertexColor = Color *
        // minecraft_sample_lightmap(Sampler2, UV2);" captures "Color" as group 1.
        var packed = Pattern.compile(
                "vertexColor = ([^;]+) \\* (minecraft_sample_lightmap\\(Sampler2, UV2\\)|"
                        + "texelFetch\\(Sampler2, UV2 / 16, 0\\));").matcher(vertex);
        if (packed.find()) {
            String unlitColor = packed.group(1);
            String naturalLight = packed.group(2);
            // Refuses a second match, or a fragment main that never reads vertexColor, because
            // either would break the single unlit and lit split.
            if (packed.find() || !fragmentMain.contains("vertexColor")) return null;
            outputs += "out vec4 l2mUnlitColor;\nout vec3 l2mNaturalLight;\n";
            inputs += "in vec4 l2mUnlitColor;\nin vec3 l2mNaturalLight;\n";
            setup += "    l2mUnlitColor = " + unlitColor + ";\n    l2mNaturalLight = ("
                    + naturalLight + ").rgb;\n";
            // Only uses inside main are replaced, not the declarations above it.
            fragmentMain = fragmentMain.replaceAll("\\bvertexColor\\b",
                    "l2m_vertex_light(vertexColor, l2mUnlitColor, l2mNaturalLight)");
        } else {
            // In this layout, the vertex stage must fetch lightMapColor and the fragment stage
            // must multiply by it, so that multiplication can be routed through l2m_lightmap.
            if (!vertex.contains(separate) || !fragmentMain.contains(separateUse)) return null;
            fragmentMain = fragmentMain.replace(separateUse, "color *= l2m_lightmap(lightMapColor);");
        }

        // The outputs go before main, and the setup goes right after its opening brace.
        vertex = vertex.replace(main, outputs + "\n" + main + setup);
        // Everything above main is kept as it was, followed by the import and inputs, then the
        // rewritten main.
        fragment = fragment.substring(0, fragment.indexOf(main)) + inputs + "\n" + fragmentMain;
        return new Sources(vertex, fragment);
    }

    public record Sources(String vertex, String fragment) {}

    private FlashlightShaders() {}
}

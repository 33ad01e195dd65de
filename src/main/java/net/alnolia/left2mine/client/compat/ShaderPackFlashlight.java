/*
 * Rewrites the GLSL of four lighting files from Iris shader packs so their diffuse light is raised
 * to at least the flashlight beam's contribution. accepts names the paths, and patch dispatches on
 * the path to a per-pack rewriter. Each rewriter checks a marker define, so a source is patched
 * once, and a few anchor strings before splicing in the bundled flashlight include and a
 * replacement lighting line. A source that fails the checks, or an include that cannot be read,
 * comes back unchanged with one warning per key. The Photon hand rewrite only acts on a source
 * that already contains the Photon marker.
 */
package net.alnolia.left2mine.client.compat;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Injects the flashlight beam into the lighting sources of known Iris shader packs. If a pack's lighting source is
 * unfamiliar, it is left unchanged.
 */
public final class ShaderPackFlashlight {
    private static final String FUNCTION = "void DoLighting(";
    private static final String APPLY = "color.rgb *= finalDiffuse;";
    private static final String MARKER = "#define L2M_COMPLEMENTARY_LIGHT";
    /**
     * Keys already warned about, either paths or pack labels, so each problem is logged once for
     * the life of the class.
     */
    private static final Set<String> warned = new HashSet<>();

    /**
     * Must match the cases in patch; any other path reaches patch's default and is returned as is.
     */
    public static boolean accepts(String path) {
        return path.equals("/lib/lighting/mainLighting.glsl")
                || path.equals("/lib/lighting/forwardLighting.glsl")
                || path.equals("/include/lighting/diffuse_lighting.glsl")
                || path.equals("/program/d4_deferred_shading.fsh");
    }

    public static String patch(String path, String source) {
        try {
            return switch (path) {
                case "/lib/lighting/mainLighting.glsl" -> complementary(source);
                case "/lib/lighting/forwardLighting.glsl" -> bsl(source);
                case "/include/lighting/diffuse_lighting.glsl" -> photon(source);
                case "/program/d4_deferred_shading.fsh" -> photonHand(source);
                default -> source;
            };
        } catch (IOException error) {
            // Keyed by path here, so a failure to read the include is logged once per file.
            if (warned.add(path)) LogUtils.getLogger().warn("Flashlight: could not prepare shader-pack lighting in {}", path, error);
            return source;
        }
    }

    /**
     * Case-sensitive replace: only uppercase L2M names get the Iris suffix, lowercase l2m names
     * stay as they are, and the later two replacements still match. Those two turn shader inputs
     * into plain globals, which each rewriter assigns before calling l2m_beam_light.
     */
    private static String light() throws IOException {
        try (InputStream stream = ShaderPackFlashlight.class.getResourceAsStream(
                "/assets/left2mine/shaders/include/flashlight.glsl")) {
            // getResourceAsStream yields null for a missing resource; turning that into
            // IOException sends it down patch's warn-and-return-unchanged path.
            if (stream == null) throw new IOException("Missing flashlight shader");
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("L2M", "L2MIris")
                    .replace("in vec3 l2mViewPosition;", "vec3 l2mViewPosition;")
                    .replace("in vec3 l2mViewNormal;", "vec3 l2mViewNormal;");
        }
    }

    /**
     * True only for exactly one occurrence, because String.replace rewrites every match and a
     * repeated anchor would splice code in twice.
     */
    private static boolean unique(String source, String anchor) {
        return source.contains(anchor) && source.indexOf(anchor) == source.lastIndexOf(anchor);
    }

    /**
     * Keyed by pack label here, so each pack warns once however many of its files fail.
     */
    private static String unfamiliar(String pack, String source) {
        if (warned.add(pack)) LogUtils.getLogger().warn("Flashlight: unfamiliar {} lighting include; leaving it unchanged", pack);
        return source;
    }

    private static String complementary(String source) throws IOException {
        // The marker is inserted together with the include, so already patched source stops here.
        if (source.contains(MARKER)) return source;
        if (!source.contains("inout vec3 shadowMult, vec3 playerPos, vec3 viewPos")
                || source.indexOf(FUNCTION) < 0 || source.indexOf(APPLY) < 0
                || !unique(source, APPLY))
            return unfamiliar("Complementary", source);

        // The preprocessor guard leaves hand programs alone; elsewhere finalDiffuse becomes the
        // larger of itself and the beam, so the beam only brightens.
        String apply = """
#if !defined GBUFFERS_HAND && !defined GBUFFERS_HAND_WATER
    l2mViewPosition = viewPos;
    l2mViewNormal = geoNormal;
    finalDiffuse = max(finalDiffuse, l2m_beam_light(clamp(finalDiffuse, 0.0, 1.0)));
#endif
color.rgb *= finalDiffuse;""";
        // Marker and include go just before the function, so the beam globals and function are
        // declared before the lighting code uses them.
        return source.replace(FUNCTION, MARKER + "\n" + light() + "\n" + FUNCTION)
                .replace(APPLY, apply);
    }

    /**
     * BSL variant: the clamped sum of its lighting terms is kept in l2mNatural, the beam can only
     * raise it, and albedo is multiplied by the result.
     */
    private static String bsl(String source) throws IOException {
        final String function = "void GetLighting(";
        final String marker = "#define L2M_BSL_LIGHT";
        final String apply = "albedo *= max(sceneLighting + blockLighting + emissiveLighting "
                + "+ nightVisionLighting + minLighting, vec3(0.0));";
        if (source.contains(marker)) return source;
        if (!unique(source, function) || !unique(source, apply)
                || !source.contains("vec3 viewPos, vec3 worldPos, vec3 normal"))
            return unfamiliar("BSL", source);
        // A zero normal has dot 0, which fails the 0.5 test, so no beam is applied there.
        String lighting = "vec3 l2mNatural = max(sceneLighting + blockLighting + "
                + "emissiveLighting + nightVisionLighting + minLighting, vec3(0.0));\n"
                + "// BSL passes a zero normal for its first-person hand program.\n"
                + "if (dot(normal, normal) > 0.5) {\n"
                + "    l2mViewPosition = viewPos;\n"
                + "    l2mViewNormal = normal;\n"
                + "    l2mNatural = max(l2mNatural, l2m_beam_light(clamp(l2mNatural, 0.0, 1.0)));\n"
                + "}\n"
                + "albedo *= l2mNatural;\n";
        return source.replace(function, marker + "\n" + light() + "\n" + function)
                .replace(apply, lighting);
    }

    /**
     * Photon's diffuse function ends by scaling lighting with albedo over pi, and the beam is
     * merged into lighting just before that return.
     */
    private static String photon(String source) throws IOException {
        final String function = "vec3 get_diffuse_lighting(";
        final String marker = "#define L2M_PHOTON_LIGHT";
        final String apply = "return max0(lighting) * material.albedo * rcp_pi";
        if (source.contains(marker)) return source;
        if (!source.contains("INCLUDE_LIGHTING_DIFFUSE_LIGHTING")
                || !source.contains("float metal_diffuse_amount")
                || !unique(source, function) || !unique(source, apply))
            return unfamiliar("Photon", source);
        // Lighting is divided by blocklight_scale before clamping and scaled back afterwards, so a
        // lighting of twice blocklight_scale reaches the beam as 1.0.
        String lighting = """
#if !defined PROGRAM_GBUFFERS_HAND_WATER
if (!l2mHand) {
    l2mViewPosition = (gbufferModelView * vec4(scene_pos, 1.0)).xyz;
    l2mViewNormal = mat3(gbufferModelView) * flat_normal;
    // Photon uses HDR lighting in units of blocklight_scale, before its BRDF.
    lighting = max(lighting, blocklight_scale * l2m_beam_light(clamp(lighting / blocklight_scale, 0.0, 1.0)));
}
#endif
""" + apply;
        // l2mHand defaults to false here; only photonHand's edit to the deferred program ever sets
        // it.
        return source.replace(function, marker + "\n" + light() + "\nbool l2mHand = false;\n" + function)
                .replace(apply, lighting);
    }

    /**
     * Acts only where the Photon lighting is already spliced in and l2mHand is not yet assigned,
     * then copies is_hand into it right after the hand-depth fix.
     */
    private static String photonHand(String source) {
        String anchor = "fix_hand_depth(depth_mc, is_hand);";
        if (!source.contains("#define L2M_PHOTON_LIGHT") || source.contains("l2mHand = is_hand;")) return source;
        if (!unique(source, anchor)) return unfamiliar("Photon hand mask", source);
        return source.replace(anchor, anchor + "\n    l2mHand = is_hand;");
    }

    private ShaderPackFlashlight() {
    }
}

/*
 * Replaces the GUI display transform of the mod's weapon, melee, throwable, chainsaw and carryable
 * item models with one fitted to each model's actual geometry. During ModifyBakingResult, each
 * matching inventory model without a custom renderer goes through fit. fit rotates every quad
 * vertex with the authored GUI rotation, measures the x/y bounds, and returns a transform that
 * scales the larger side to ICON_SPAN and centres it. The wrapper keeps every other authored
 * transform and uses the fitted one only for the GUI context.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.MeleeSpec;
import net.alnolia.left2mine.combat.WeaponSpec;

import org.joml.Vector3f;

/** Presents the authored gun silhouette against the GUI tab without changing 3D display. */
@EventBusSubscriber(modid = "left2mine", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WeaponIconModel extends BakedModelWrapper<BakedModel> {
    /**
     * Target size of the larger of width and height after fitting. For example, a measured span of
     * 1.75 gives a scale of 0.875 / 1.75 = 0.5.
     */
    private static final float ICON_SPAN = 0.875F;
    private static final Set<ResourceLocation> WEAPONS = weaponIds();
    private final ItemTransforms transforms;

    /**
     * Copies every authored transform unchanged except gui, which becomes the fitted one.
     */
    private WeaponIconModel(BakedModel original, ItemTransform gui) {
        super(original);
        var authored = original.getTransforms();
        transforms = new ItemTransforms(
            authored.thirdPersonLeftHand, authored.thirdPersonRightHand,
            authored.firstPersonLeftHand, authored.firstPersonRightHand,
            authored.head, gui, authored.ground, authored.fixed, authored.moddedTransforms);
    }

    private static Set<ResourceLocation> weaponIds() {
        var ids = new HashSet<ResourceLocation>();
        for (var spec : WeaponSpec.values()) ids.add(CombatContent.id(spec.id));
        MeleeSpec.ALL.forEach(spec -> ids.add(CombatContent.id(spec.id())));
        ids.add(CombatContent.id("molotov"));
        ids.add(CombatContent.id("pipebomb"));
        ids.add(CombatContent.id("chainsaw"));
        for (var kind : CarryableKind.values()) ids.add(CombatContent.id(kind.id));
        return Set.copyOf(ids);
    }

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        event.getModels().replaceAll((id, model) -> {
            // Leaves alone non-inventory variants, items outside WEAPONS and models that draw
            // themselves.
            if (!id.variant().equals("inventory") || !WEAPONS.contains(id.id())
                || model.isCustomRenderer()) return model;
            var gui = fit(model);
            // A null result means the bounds could not be measured, and the original model is
            // kept.
            return gui == null ? model : new WeaponIconModel(model, gui);
        });
    }

    private static ItemTransform fit(BakedModel model) {
        var authored = model.getTransforms().gui;
        // Rotation only, with zero translation and unit scale, so the bounds are measured in the
        // rotated frame before any scaling.
        var rotation = new ItemTransform(authored.rotation, new Vector3f(), new Vector3f(1), authored.rightRotation);
        var pose = new PoseStack();
        rotation.apply(false, pose);
        // Moves the 0..1 model cube so its centre sits at the origin, matching the offset that
        // item rendering applies after the display transform.
        pose.translate(-.5F, -.5F, -.5F);
        var matrix = pose.last().pose();
        var point = new Vector3f();
        var minimum = new Vector3f(Float.POSITIVE_INFINITY);
        var maximum = new Vector3f(Float.NEGATIVE_INFINITY);
        var random = RandomSource.create(42L);
        // Runs once per direction plus once more with a null side, which collects the unculled
        // quads.
        for (int face = 0; face <= Direction.values().length; face++) {
            var side = face == Direction.values().length ? null : Direction.values()[face];
            // Reseeding before each call hands every getQuads call the same random state.
            random.setSeed(42L);
            for (var quad : model.getQuads(null, side, random)) {
                var vertices = quad.getVertices();
                // The packed data holds four vertices. Each stride starts with the x, y and z
                // position floats.
                int stride = vertices.length / 4;
                for (int vertex = 0; vertex < vertices.length; vertex += stride) {
                    point.set(Float.intBitsToFloat(vertices[vertex]),
                        Float.intBitsToFloat(vertices[vertex + 1]),
                        Float.intBitsToFloat(vertices[vertex + 2])).mulPosition(matrix);
                    minimum.min(point);
                    maximum.max(point);
                }
            }
        }
        // Depth is ignored, since only x and y show in the GUI. Taking the larger side keeps the
        // aspect ratio.
        float span = Math.max(maximum.x - minimum.x, maximum.y - minimum.y);
        // A model with no quads leaves the bounds infinite, and a flat or point-sized one gives a
        // span near zero; both keep the original.
        if (!Float.isFinite(span) || span <= 1.0E-6F) return null;
        float scale = ICON_SPAN / span;
        var centre = new Vector3f(minimum).add(maximum).mul(.5F);
        // The translation is the measured centre times -scale, so the scaled centre lands at the
        // origin. For example, a centre x of 0.1 with scale 0.5 gives -0.05.
        return new ItemTransform(authored.rotation, centre.mul(-scale), new Vector3f(scale), authored.rightRotation);
    }

    @Override
    public ItemTransforms getTransforms() {
        return transforms;
    }

    @Override
    public net.minecraft.client.resources.model.BakedModel applyTransform(ItemDisplayContext context,
                                                                          PoseStack pose, boolean leftHand) {
        // Every context except GUI uses the original model's own transforms.
        if (context != ItemDisplayContext.GUI) return originalModel.applyTransform(context, pose, leftHand);
        transforms.gui.apply(leftHand, pose);
        // Returns the original model so that its quads are the ones rendered.
        return originalModel;
    }
}

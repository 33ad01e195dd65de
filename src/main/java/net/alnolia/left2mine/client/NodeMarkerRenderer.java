/*
 * Handles client-side display of map nodes: item tints in inventories and camera-facing sprite
 * markers in the world. colors() registers, on the mod bus, a handler that tints the node linker
 * from an rgbCustom int in its custom data, and one that tints child spawn items from a colour
 * kept in the local player's persistent data. visible() limits markers to creative players near a
 * node. draw() chooses a sprite by block name and a colour from the node or its linked parent,
 * then emits one quad turned toward the camera.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;

@EventBusSubscriber(modid = "left2mine", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NodeMarkerRenderer {
    /**
     * Parent nodes carry their own colour; child nodes can take the colour of a linked parent.
     */
    private static final Set<String> PARENTS = Set.of("playerspawn", "survivalspawn", "saferoomnode");
    private static final Set<String> CHILDREN = Set.of("zombiespawn", "hordespawn", "bossspawn", "itemspawn");
    /**
     * Package-visible so callers can request the same buffer; block-atlas based because the marker
     * sprites are taken from that atlas.
     */
    static final RenderType RENDER_TYPE = RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, layer) -> {
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // -1 leaves every channel at full, so the item is drawn untinted.
            return tag.contains("rgbCustom") ? tag.getInt("rgbCustom") : -1;
        }, MapBlocks.NODE_LINKER.get());
        event.register((stack, layer) -> {
            var player = Minecraft.getInstance().player;
            String key = "left2mineSelectionColour";
            // On menus or before a world loads there is no player, which gives -1, meaning no
            // tint.
            return player != null && player.getPersistentData().contains(key)
                    ? player.getPersistentData().getInt(key) : -1;
        }, CHILDREN.stream().map(name -> MapBlocks.BY_NAME.get(name).get().asItem())
                .toArray(Item[]::new));
    }

    static boolean visible(MapBlockEntity node, BlockPos playerPosition) {
        var player = Minecraft.getInstance().player;
        // The check uses squared distance: 24 blocks along one axis gives 576 and passes, while 25
        // gives 625 and fails.
        return player != null && player.isCreative()
                && playerPosition.distSqr(node.getBlockPos()) < 625.0D;
    }

    static void draw(MapBlockEntity node, PoseStack pose, MultiBufferSource buffers, int light) {
        Minecraft minecraft = Minecraft.getInstance();
        String name = name(node);
        boolean sensor = name.equals("proximitysensor");
        // Sensors are only marked while still unpaired
        if (sensor ? node.flag("init") : !MapBlocks.NODE_NAMES.contains(name)) {
            return;
        }
        // The sprite path is "block/" plus the block's registry path, with sensors always using
        // sensor_unpaired.
        TextureAtlasSprite sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(
                ResourceLocation.fromNamespaceAndPath("left2mine",
                        "block/" + (sensor ? "sensor_unpaired" : name)));
        // Stays null for nodes that are neither parents nor children, which channel() turns into
        // white.
        MapBlockEntity colourSource = null;
        if (PARENTS.contains(name)) {
            colourSource = node;
        } else if (CHILDREN.contains(name)) {
            colourSource = node;
            // A child takes its parent's colour only if the parent's chunk is loaded, the block
            // entity there is a parent node, and that parent lists this child back; a one-sided
            // link keeps the child's own colour.
            if (node.getLevel() != null && node.getLevel().hasChunkAt(node.parent())
                    && node.getLevel().getBlockEntity(node.parent()) instanceof MapBlockEntity parent
                    && PARENTS.contains(name(parent)) && parent.hasChild(node.getBlockPos())) {
                colourSource = parent;
            }
        }
        float red = channel(colourSource, "redColour");
        float green = channel(colourSource, "greenColour");
        float blue = channel(colourSource, "blueColour");
        pose.pushPose();
        // Centres the quad in the block; a sensor is then pushed 0.75 along its horizontal facing,
        // which puts it 0.25 beyond that face.
        pose.translate(0.5D, 0.5D, 0.5D);
        if (sensor) {
            var facing = node.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
            pose.translate(facing.getStepX() * 0.75D, 0.0D, facing.getStepZ() * 0.75D);
        }
        // Applying the camera rotation makes the unit quad face the viewer from any angle.
        pose.mulPose(minecraft.gameRenderer.getMainCamera().rotation());
        VertexConsumer vertices = buffers.getBuffer(RENDER_TYPE);
        // The four corners run counter-clockwise from bottom-left, with V1 at the bottom so the
        // sprite is drawn upright.
        vertex(vertices, pose.last(), -0.5F, -0.5F, sprite.getU0(), sprite.getV1(), red, green, blue, light);
        vertex(vertices, pose.last(), 0.5F, -0.5F, sprite.getU1(), sprite.getV1(), red, green, blue, light);
        vertex(vertices, pose.last(), 0.5F, 0.5F, sprite.getU1(), sprite.getV0(), red, green, blue, light);
        vertex(vertices, pose.last(), -0.5F, 0.5F, sprite.getU0(), sprite.getV0(), red, green, blue, light);
        pose.popPose();
    }

    private static String name(MapBlockEntity node) {
        return BuiltInRegistries.BLOCK.getKey(node.getBlockState().getBlock()).getPath();
    }

    private static float channel(MapBlockEntity node, String key) {
        float value = node == null ? 1.0F : node.colour(key);
        // NaN or infinite values fall back to 1; others are clamped, so 1.4 becomes 1.0 and -0.2
        // becomes 0.0.
        return Float.isFinite(value) ? Mth.clamp(value, 0.0F, 1.0F) : 1.0F;
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, float x, float y,
                               float u, float v, float red, float green, float blue, int light) {
        // Alpha is fixed at opaque and the normal points along +Z in the quad's rotated space.
        vertices.addVertex(pose, x, y, 0.0F).setColor(red, green, blue, 1.0F).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
    }
}

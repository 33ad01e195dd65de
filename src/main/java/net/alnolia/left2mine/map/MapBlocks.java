/*
 * Registers the mod's map blocks, their block items, the block entity types, a Creative tab and
 * two data attachments in deferred registers, which take effect only once register attaches them
 * to the mod event bus. The static block walks one list of block names. For each name, createBlock
 * picks properties and a class from the name sets, and entityType maps the name to a block entity
 * type key. Those keys must agree across three uses: the block class chosen, the valid blocks of
 * each entity type, and the entity built by newEntity.
 */
package net.alnolia.left2mine.map;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class MapBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("left2mine");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("left2mine");
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "left2mine");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "left2mine");
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "left2mine");

    /**
     * Defaults to a new empty tag for each holder and is written through CompoundTag.CODEC, so its
     * content persists with the holder.
     */
    public static final Supplier<AttachmentType<CompoundTag>> PENDING_CONTENT = ATTACHMENTS.register(
            "pending_legacy_content", () -> AttachmentType.builder(() -> new CompoundTag())
                    .serialize(CompoundTag.CODEC).build());

    /** Seed attachment; -1 when unset. */
    public static final Supplier<AttachmentType<Integer>> DOOR_SEED = ATTACHMENTS.register(
            "door_reset_seed", () -> AttachmentType.builder(() -> -1).serialize(Codec.INT).build());

    /**
     * Insertion order follows the name list below, which fixes the order of blocks in the Creative
     * tab; it is also scanned for each entity type's valid blocks.
     */
    public static final Map<String, Supplier<? extends Block>> BY_NAME = new LinkedHashMap<>();
    /**
     * Keyed by block entity type name such as nodeparent, not by block name; entityType translates
     * one to the other.
     */
    private static final Map<String, Supplier<BlockEntityType<MapBlockEntity>>> ENTITY_TYPES =
            new LinkedHashMap<>();

    /**
     * Name sets read by createBlock; a name may sit in several, as doorspawn does here and in
     * HORIZONTAL, and then gets the effects of each.
     */
    public static final Set<String> NODE_NAMES = Set.of("playerspawn", "survivalspawn", "zombiespawn",
            "hordespawn", "bossspawn", "itemspawn", "saferoomnode", "doorspawn", "chunkloader", "deathblock",
            "nopath");
    public static final Set<String> DOORS = Set.of("saferoomdoor", "gamedoor1", "gamedoorsaferoom");
    public static final Set<String> HORIZONTAL = Set.of("proximitysensor", "doorspawn", "fakewall", "light3", "light4");
    public static final Set<String> WALL_LIGHTS = Set.of("light1", "light2", "light5", "light6");

    /** Blocks left out of the Creative tab. */
    private static final Set<String> INTERNAL_BLOCKS = Set.of(
            "doorspawn", "saferoomdoornode", "molotovfire", "gamedoor1");

    public static final Supplier<Item> NODE_LINKER = ITEMS.register("nodelinker",
            () -> new NodeLinkerItem(new Item.Properties().stacksTo(1)));

    static {
        // Names are split on single spaces, so each concatenated fragment must end with a space or
        // two names fuse into one.
        for (String name : ("playerspawn survivalspawn saferoomnode zombiespawn hordespawn bossspawn itemspawn "
                + "doorspawn saferoomdoornode saferoomdoor chunkloader nopath deathblock proximitysensor "
                + "redstonelock ammopile seedresetter molotovfire light1 light2 light3 light4 light5 light6 "
                + "trafficcone1 trafficcone2 trafficcone3 lightgraypole lightgraywalls gamedoor1 "
                + "gamedoorsaferoom fakewall").split(" ")) {
            DeferredBlock<Block> block = BLOCKS.register(name, () -> createBlock(name));
            BY_NAME.put(name, block);
            // Each block gets an item of the same name; block.get() waits inside the item supplier
            // until the item is created.
            ITEMS.register(name, () -> new AuthoringBlockItem(name, block.get(), new Item.Properties()));
        }
        for (String type : Set.of("nodeparent", "nodechild", "itemnode", "doorspawn", "saferoomnode",
                "saferoomdoor", "chunkloader", "namerender", "proximitysensor", "resetseed", "gamedoor",
                "redstonelock", "molotovfire")) {
            // The factory reads its own holder back from ENTITY_TYPES because the holder does not
            // exist until TYPES.register returns. Valid blocks are every named block whose
            // entityType equals this key: nodeparent gets playerspawn and survivalspawn, while
            // itemnode gets only itemspawn.
            ENTITY_TYPES.put(type, TYPES.register(type, () -> BlockEntityType.Builder.of(
                    (pos, state) -> new MapBlockEntity(ENTITY_TYPES.get(type).get(), pos, state),
                    BY_NAME.entrySet().stream().filter(e -> type.equals(entityType(e.getKey())))
                            .map(e -> e.getValue().get()).toArray(Block[]::new)).build(null)));
        }
        TABS.register("map_blocks", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.left2mine.map_blocks"))
                .icon(() -> BY_NAME.get("playerspawn").get().asItem().getDefaultInstance())
                .displayItems((parameters, output) -> {
                    // The node linker comes first, then every block in BY_NAME order except the
                    // internal ones.
                    output.accept(NODE_LINKER.get());
                    BY_NAME.forEach((blockName, blockHolder) -> {
                        if (!INTERNAL_BLOCKS.contains(blockName)) output.accept(blockHolder.get());
                    });
                })
                .build());
    }

    /**
     * Property tweaks come first, then the first matching branch picks the class: doors,
     * horizontal, wall lights, fences, then plain blocks, each using its entity variant when
     * entityType is non-null. Example: molotovfire becomes unbreakable, passable and non-occluding
     * with light 8, and is built as MapBlock.WithEntity.
     */
    private static Block createBlock(String name) {
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.of();
        if (NODE_NAMES.contains(name) || DOORS.contains(name)
                || Set.of("ammopile", "molotovfire", "fakewall", "saferoomdoornode").contains(name)) {
            // Unbreakable, like bedrock.
            properties.strength(-1.0F, 6_000_001.0F);
        }
        if (NODE_NAMES.contains(name) || WALL_LIGHTS.contains(name)
                || name.equals("ammopile") || name.equals("molotovfire")) {
            properties.noCollission();
        }
        // All but these few blocks leave their neighbours' faces visible.
        if (!Set.of("proximitysensor", "redstonelock", "seedresetter", "fakewall").contains(name)) {
            properties.noOcclusion();
        }
        // Matches light1 to light6 but not lightgraypole or lightgraywalls, which become fences
        // without light.
        if (name.startsWith("light") && !name.startsWith("lightgray")) {
            int emission = switch (name) {
                case "light3", "light4" -> 15;
                case "light5", "light6" -> 7;
                default -> 12;
            };
            properties.lightLevel(state -> emission);
        }
        if (name.equals("molotovfire")) properties.lightLevel(state -> 8);
        if (name.equals("trafficcone2")) {
            // Gives this one block an XZ offset per position; dynamicShape marks its shape as not
            // cacheable, since the offset changes it.
            properties.offsetType(BlockBehaviour.OffsetType.XZ).dynamicShape();
        }
        if (DOORS.contains(name)) {
            // saferoomdoor has no entity type and becomes a plain MapDoorBlock; gamedoor1 and
            // gamedoorsaferoom share the gamedoor type.
            return entityType(name) == null
                    ? new MapDoorBlock(name, properties)
                    : new MapDoorBlock.WithEntity(name, properties);
        }
        if (HORIZONTAL.contains(name)) {
            return entityType(name) == null
                    ? new MapBlock.Horizontal(name, properties)
                    : new MapBlock.HorizontalEntity(name, properties);
        }
        if (WALL_LIGHTS.contains(name)) return new MapBlock.WallLight(name, properties);
        if (name.startsWith("lightgray")) return new MapFenceBlock(properties);
        return entityType(name) == null
                ? new MapBlock(name, properties)
                : new MapBlock.WithEntity(name, properties);
    }

    /**
     * Returns null when the block has no entity. Every non-null result must be a key registered in
     * the static block, or newEntity and blockEntityType fail on the lookup; five names map to
     * themselves.
     */
    public static String entityType(String name) {
        return switch (name) {
            case "playerspawn", "survivalspawn" -> "nodeparent";
            case "zombiespawn", "hordespawn", "bossspawn" -> "nodechild";
            case "itemspawn" -> "itemnode";
            case "saferoomnode" -> "saferoomnode";
            case "saferoomdoornode" -> "saferoomdoor";
            case "gamedoor1", "gamedoorsaferoom" -> "gamedoor";
            case "molotovfire", "chunkloader", "doorspawn", "proximitysensor", "redstonelock" -> name;
            case "deathblock", "nopath" -> "namerender";
            case "seedresetter" -> "resetseed";
            default -> null;
        };
    }

    /**
     * Returns null for blocks without an entity type; otherwise uses the same registered type as
     * the block's valid-block list.
     */
    public static MapBlockEntity newEntity(String name, BlockPos pos, BlockState state) {
        String type = entityType(name);
        return type == null ? null : new MapBlockEntity(ENTITY_TYPES.get(type).get(), pos, state);
    }

    /**
     * Takes an entity type key, not a block name; an unknown key makes the lookup null and get
     * throw a NullPointerException.
     */
    public static BlockEntityType<MapBlockEntity> blockEntityType(String name) {
        return ENTITY_TYPES.get(name).get();
    }

    /**
     * Must be called once with the mod event bus so the deferred entries are actually registered.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TYPES.register(bus);
        TABS.register(bus);
        ATTACHMENTS.register(bus);
    }

    private MapBlocks() {
    }
}

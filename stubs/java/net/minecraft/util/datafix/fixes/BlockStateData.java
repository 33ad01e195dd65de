// Stand-in for Minecraft BlockStateData: only the members this mod calls.
package net.minecraft.util.datafix.fixes;

import java.util.HashMap;
import java.util.Map;

public class BlockStateData {
    private static final String[] FLAT_NAMES = new String[256];
    private static final Map<String, Integer> ID_BY_OLD_NAME = new HashMap<>();

    static {
        String[] entries = (""
            + "air stone grass>grass_block dirt cobblestone planks>oak_planks sapling>oak_sapling bedrock "
            + "flowing_water>water water flowing_lava>lava lava sand gravel gold_ore iron_ore coal_ore log>oak_log "
            + "leaves>oak_leaves sponge glass lapis_ore lapis_block dispenser sandstone noteblock>note_block bed>red_bed "
            + "golden_rail>powered_rail detector_rail sticky_piston web>cobweb tallgrass>dead_bush deadbush>dead_bush "
            + "piston piston_head wool>white_wool piston_extension>moving_piston yellow_flower>dandelion red_flower>poppy "
            + "brown_mushroom red_mushroom gold_block iron_block double_stone_slab>stone_slab stone_slab "
            + "brick_block>bricks tnt bookshelf mossy_cobblestone obsidian torch fire mob_spawner>spawner oak_stairs "
            + "chest redstone_wire diamond_ore diamond_block crafting_table wheat farmland furnace lit_furnace>furnace "
            + "standing_sign>sign wooden_door>oak_door ladder rail stone_stairs>cobblestone_stairs wall_sign lever "
            + "stone_pressure_plate iron_door wooden_pressure_plate>oak_pressure_plate redstone_ore "
            + "lit_redstone_ore>redstone_ore unlit_redstone_torch>redstone_torch redstone_torch stone_button "
            + "snow_layer>snow ice snow>snow_block cactus clay reeds>sugar_cane jukebox fence>oak_fence "
            + "pumpkin>carved_pumpkin netherrack soul_sand glowstone portal>nether_portal lit_pumpkin>jack_o_lantern cake "
            + "unpowered_repeater>repeater powered_repeater>repeater stained_glass>white_stained_glass "
            + "trapdoor>oak_trapdoor monster_egg>infested_stone stonebrick>stone_bricks brown_mushroom_block "
            + "red_mushroom_block iron_bars glass_pane melon_block>melon pumpkin_stem melon_stem vine "
            + "fence_gate>oak_fence_gate brick_stairs stone_brick_stairs mycelium waterlily>lily_pad "
            + "nether_brick>nether_bricks nether_brick_fence nether_brick_stairs nether_wart enchanting_table "
            + "brewing_stand cauldron end_portal end_portal_frame end_stone dragon_egg redstone_lamp "
            + "lit_redstone_lamp>redstone_lamp double_wooden_slab>oak_slab wooden_slab>oak_slab cocoa sandstone_stairs "
            + "emerald_ore ender_chest tripwire_hook tripwire emerald_block spruce_stairs birch_stairs jungle_stairs "
            + "command_block beacon cobblestone_wall flower_pot carrots potatoes wooden_button>oak_button "
            + "skull>skeleton_skull anvil trapped_chest light_weighted_pressure_plate heavy_weighted_pressure_plate "
            + "unpowered_comparator>comparator powered_comparator>comparator daylight_detector redstone_block "
            + "quartz_ore>nether_quartz_ore hopper quartz_block quartz_stairs activator_rail dropper "
            + "stained_hardened_clay>white_terracotta stained_glass_pane>white_stained_glass_pane leaves2>acacia_leaves "
            + "log2>acacia_log acacia_stairs dark_oak_stairs slime>slime_block barrier iron_trapdoor prismarine "
            + "sea_lantern hay_block carpet>white_carpet hardened_clay>terracotta coal_block packed_ice "
            + "double_plant>sunflower standing_banner>white_banner wall_banner>white_wall_banner "
            + "daylight_detector_inverted>daylight_detector red_sandstone red_sandstone_stairs "
            + "double_stone_slab2>red_sandstone_slab stone_slab2>red_sandstone_slab spruce_fence_gate birch_fence_gate "
            + "jungle_fence_gate dark_oak_fence_gate acacia_fence_gate spruce_fence birch_fence jungle_fence "
            + "dark_oak_fence acacia_fence spruce_door birch_door jungle_door acacia_door dark_oak_door end_rod "
            + "chorus_plant chorus_flower purpur_block purpur_pillar purpur_stairs purpur_double_slab>purpur_slab "
            + "purpur_slab end_bricks>end_stone_bricks beetroots grass_path end_gateway repeating_command_block "
            + "chain_command_block frosted_ice magma>magma_block nether_wart_block red_nether_brick>red_nether_bricks "
            + "bone_block structure_void observer white_shulker_box orange_shulker_box magenta_shulker_box "
            + "light_blue_shulker_box yellow_shulker_box lime_shulker_box pink_shulker_box gray_shulker_box "
            + "silver_shulker_box>light_gray_shulker_box cyan_shulker_box purple_shulker_box blue_shulker_box "
            + "brown_shulker_box green_shulker_box red_shulker_box black_shulker_box white_glazed_terracotta "
            + "orange_glazed_terracotta magenta_glazed_terracotta light_blue_glazed_terracotta yellow_glazed_terracotta "
            + "lime_glazed_terracotta pink_glazed_terracotta gray_glazed_terracotta "
            + "silver_glazed_terracotta>light_gray_glazed_terracotta cyan_glazed_terracotta purple_glazed_terracotta "
            + "blue_glazed_terracotta brown_glazed_terracotta green_glazed_terracotta red_glazed_terracotta "
            + "black_glazed_terracotta concrete>white_concrete concrete_powder>white_concrete_powder - - structure_block ").trim().split(" ");
        for (int id = 0; id < entries.length; id++) {
            if (entries[id].equals("-")) continue;
            String[] names = entries[id].split(">");
            FLAT_NAMES[id] = "minecraft:" + names[names.length - 1];
            ID_BY_OLD_NAME.put("minecraft:" + names[0], id);
        }
    }

    public static String upgradeBlock(int idAndMeta) {
        // The low four metadata bits are dropped, so 17 (id 1, meta 1) gives minecraft:stone,
        // where Minecraft gives minecraft:granite for that value.
        int id = idAndMeta >> 4;
        return id >= 0 && id < FLAT_NAMES.length && FLAT_NAMES[id] != null ? FLAT_NAMES[id] : "minecraft:air";
    }

    public static String upgradeBlock(String name) {
        Integer id = ID_BY_OLD_NAME.get(name);
        return id != null ? FLAT_NAMES[id] : name;
    }
}

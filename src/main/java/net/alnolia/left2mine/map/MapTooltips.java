/*
 * Keeps a fixed table from lowercase map-block and linker names to lines of hint text, and copies
 * a name's lines into a caller's tooltip list. Entries with shared wording use the PARENT, CHILD
 * and DECORATION constants, so editing one of those changes every entry that uses it. The text is
 * literal English rather than translation keys.
 */
package net.alnolia.left2mine.map;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Authoring hints shown under the map blocks' and the node linker's item names. */
public final class MapTooltips {
    /**
     * Shared by the nodes that other nodes link to: the campaign and survival starts and the
     * saferoom node.
     */
    private static final String PARENT = "Parent node: place or click it to select it; children placed next link to it.";
    /**
     * Shared by the spawn sites that link to the parent selected when they are placed: zombie,
     * horde, boss and item spawns.
     */
    private static final String CHILD = "Child node: placed with a parent selected, it links to that parent.";
    private static final String DECORATION = "Decoration.";

    /**
     * Map.ofEntries throws when the class loads if a key repeats, so each name may appear only
     * once. Each string is one tooltip row, shown in list order; saferoomdoor and proximitysensor
     * carry one sentence across two rows.
     */
    private static final Map<String, List<String>> LINES = Map.ofEntries(
            Map.entry("nodelinker", List.of("Click a child node to link it to the selected parent.",
                    "Sneak-click a child node to unlink it.", "Sneak-click a parent with an empty hand to clear the selection.")),
            Map.entry("playerspawn", List.of("Campaign start: players spawn here.", PARENT)),
            Map.entry("survivalspawn", List.of("Survival start: players spawn here.", PARENT)),
            Map.entry("saferoomnode", List.of("Saferoom checkpoint; players respawn here after reaching it.", PARENT,
                    "Place its entrance and exit saferoom doors while it is selected.")),
            Map.entry("zombiespawn", List.of("Wandering infected spawn while its parent is the active checkpoint.", CHILD)),
            Map.entry("hordespawn", List.of("Hordes and special infected come from here, out of sight.", CHILD)),
            Map.entry("bossspawn", List.of("Possible Tank or Witch spawn site.", CHILD)),
            Map.entry("itemspawn", List.of("Spawns supplies when its checkpoint becomes active.", CHILD,
                    "Click: next preset. Sneak-click: amount. Click with an item: custom spawn.")),
            Map.entry("doorspawn", List.of("Marks a broken door; the door returns on the next restart.")),
            Map.entry("saferoomdoornode", List.of("Links a saferoom door to its room.")),
            Map.entry("saferoomdoor", List.of("Saferoom door: closing the entrance with the whole team inside",
                    "reaches the checkpoint. Place with a saferoom node selected.")),
            Map.entry("chunkloader", List.of("Keeps the 3x3 chunks around it loaded.")),
            Map.entry("nopath", List.of("Infected never path through or over this block.")),
            Map.entry("deathblock", List.of("Kills survivors who touch it; builders are spared.")),
            Map.entry("proximitysensor", List.of("Pairs with a sensor facing it up to 49 blocks away;",
                    "gives a redstone signal while a survivor stands between them.")),
            Map.entry("redstonelock", List.of("Once powered by redstone, gives a signal until the game resets.")),
            Map.entry("ammopile", List.of("Refills the ammunition of the guns in the hotbar.")),
            Map.entry("seedresetter", List.of("Gives a short redstone pulse whenever the game resets.")),
            Map.entry("molotovfire", List.of("Fire that burns whoever walks into it.")),
            Map.entry("light1", List.of("Light source.")),
            Map.entry("light2", List.of("Light source.")),
            Map.entry("light3", List.of("Ceiling light.")),
            Map.entry("light4", List.of("Ceiling light.")),
            Map.entry("light5", List.of("Dim light source.")),
            Map.entry("light6", List.of("Dim light source.")),
            Map.entry("trafficcone1", List.of(DECORATION)),
            Map.entry("trafficcone2", List.of(DECORATION)),
            Map.entry("trafficcone3", List.of(DECORATION)),
            Map.entry("lightgraypole", List.of("Fence post.")),
            Map.entry("lightgraywalls", List.of("Fence.")),
            Map.entry("gamedoor1", List.of("Places a wooden door: infected break it, and it returns closed on restart.")),
            Map.entry("gamedoorsaferoom", List.of("Looks like a saferoom door but is an ordinary door;",
                    "it closes on restart.")),
            Map.entry("fakewall", List.of("Two-block wall that infected break through; it returns on restart.")));

    private MapTooltips() {}

    /**
     * Adds after whatever lines the list already holds, so the list must be mutable. The name must
     * match a key exactly, case included; any other name adds nothing.
     */
    public static void append(String name, List<Component> lines) {
        // Each string becomes its own gray literal component, in list order, and an unknown name
        // falls back to an empty list.
        for (String line : LINES.getOrDefault(name, List.of())) lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
    }
}

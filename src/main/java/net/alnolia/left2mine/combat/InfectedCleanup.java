/*
 * Keeps a checkpoint generation counter in the map data so infected from before a checkpoint
 * cannot return. checkpoint increments the counter, clears infected paths, discards every infected
 * entity and clears ragdolls. joined stamps each newly joining infected with the current
 * generation. It cancels the join of any infected loaded from disk or already stamped with a
 * different number.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;

@EventBusSubscriber(modid = "left2mine")
public final class InfectedCleanup {
    private static final String GENERATION = "infectedCleanupGeneration";

    private InfectedCleanup() {}

    /**
     * Common and special infected, acid pools and spit projectiles all count for cleanup.
     */
    private static boolean infected(Entity entity) {
        return entity instanceof CommonInfected || entity instanceof SpecialInfected
            || entity instanceof AcidPool || entity instanceof SpitProjectile;
    }

    public static void checkpoint(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        data.edit(tag -> tag.putLong(GENERATION,
            tag.getLong(GENERATION) + 1));
        InfectedPaths.clear(level);
        // Discard every infected entity currently in the level.
        java.util.ArrayList<Entity> stale = new java.util.ArrayList<>();
        for (Entity entity : level.getAllEntities()) if (infected(entity)) stale.add(entity);
        stale.forEach(Entity::discard);
        RagdollNetwork.clear(level);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !infected(event.getEntity())) return;
        CompoundTag tag = event.getEntity().getPersistentData();
        long current = MapSavedData.get(level).fields(GENERATION)
            .getLong(GENERATION);
        // For example, if the current generation is 3 and a chunk reloads a zombie stamped 2, the
        // join is cancelled. An unstamped entity from disk reads as 0, so it survives only while
        // the generation is 0.
        if ((event.loadedFromDisk() || tag.contains(GENERATION))
            && tag.getLong(GENERATION) != current) {
            event.setCanceled(true);
            return;
        }
        // New spawns and entities with a matching stamp carry the current generation.
        tag.putLong(GENERATION, current);
    }
}

/*
 * Checks, on the client, that death impulses match the shots that caused them. It waits until the
 * player has ticked 80 times. On its first tick it spawns twelve frozen, one-health mobs on the
 * server, each linked to a shot direction. At tick 15 it fires a pistol hitscan at each one and
 * records the expected hit point. spawned() checks each matching ragdoll packet's force and impact
 * offset against those records. At tick 35 it requires twelve distinct packets and then hands each
 * tick to DismembermentVerification.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.InfectedHitboxes;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;

/**
 * Client-side smoke fixture for death impulses. It checks each received corpse
 * packet's force and impact point against the projectile ray that killed the
 * victim.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class ShotImpulseVerification {

    /**
     * Concurrent maps because the server thread writes them while client event handlers read them.
     */
    private static final Map<UUID, Vec3> directions = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> impacts = new ConcurrentHashMap<>();
    private static final List<Mob> victims = new ArrayList<>();
    private static final Set<UUID> received = new HashSet<>();
    private static volatile String failure;
    private static int ticks;

    @SubscribeEvent
    public static void spawned(RagdollNetwork.Spawned event) {
        // Active only when the left2mine.shotImpulseOnly property is true; packets for mobs this
        // fixture did not spawn are ignored.
        if (!Boolean.getBoolean("left2mine.shotImpulseOnly")) return;
        Vec3 direction = directions.get(event.packet.id());
        if (direction == null) return;
        // Subtracts 7.5 from the vertical force and doubles it before comparing directions: force
        // (3, 6, 0) becomes (3, -3, 0), which matches (1, -1, 0) normalized. A dot product of at
        // least 0.99999 allows roughly a quarter of a degree of error.
        Vec3 force = event.packet.force(), actual = new Vec3(force.x, (force.y - 7.5) * 2, force.z);
        if (actual.normalize().dot(direction) < 0.99999) {
            failure = "Client force disagrees with bullet trajectory: " + force + " expected " + direction;
        }
        // The impact offset is relative to the mob position and must match the locally computed
        // hit point within 1e-6.
        if (event.packet.impactOffset() == null
                || event.packet.impactOffset().distanceTo(impacts.get(event.packet.id())) > 1.0e-6) {
            failure = "Client lost the bullet impact position: " + event.packet.id()
                + " actual=" + event.packet.impactOffset() + " expected=" + impacts.get(event.packet.id());
        }
        // Set.add returns false for an id already seen, so a second packet for the same victim
        // fails.
        if (!received.add(event.packet.id())) failure = "Duplicate corpse packet";
    }

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player.tickCount < 80) return false;
        // Counts ticks only after the 80-tick wait, so tick 1 is the first eligible client tick.
        int tick = ++ticks;
        if (tick == 1) server(p -> {
            List<Vec3> angles = List.of(new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 0, 1),
                new Vec3(0, 0, -1), new Vec3(1, -1, 0).normalize(), new Vec3(1, 1, 0).normalize());
            int i = 0;
            // Spawns six common mobs and then six smokers, one per direction. Positions are spread
            // on a grid above the player: x = i%4*4-6 and z = i/4*4+2, so i = 5 sits at x -2, z 6.
            for (boolean special : new boolean[]{false, true}) for (Vec3 direction : angles) {
                Mob mob = special ? SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(p.level())
                    : CombatContent.COMMON.get().create(p.level());
                mob.setNoAi(true); mob.setNoGravity(true); mob.setHealth(1);
                mob.setPos(p.position().add(i % 4 * 4 - 6, 4, i / 4 * 4 + 2));
                directions.put(mob.getUUID(), direction);
                victims.add(mob); p.serverLevel().addFreshEntity(mob); i++;
            }
        });
        if (tick == 15) server(p -> {
            for (Mob mob : victims) {
                // Every other victim is made invulnerable, so the current shot can only kill its
                // own target.
                for (Mob other : victims) other.setInvulnerable(other != mob);
                Vec3 direction = directions.get(mob.getUUID());
                // Shots with no z part aim 0.9 above the feet. Shots along z aim 1.5 up with an x
                // shift, for example (0.3, 1.5, 0) for +z. The origin starts two blocks back along
                // the direction, and the 4-block ray puts the aim point at its middle.
                Vec3 aim = direction.z == 0 ? new Vec3(0, 0.9, 0) : new Vec3(direction.z * 0.3, 1.5, 0);
                Vec3 origin = mob.position().add(aim).subtract(direction.scale(2));
                // The expected hit comes from clipping the same ray against the mob's projectile
                // hitbox; orElseThrow fails the setup if the ray misses.
                impacts.put(mob.getUUID(), InfectedHitboxes.projectile(mob)
                    .clip(origin, origin.add(direction.scale(4))).orElseThrow().subtract(mob.position()));
                Hitscan.trace(p, WeaponSpec.PISTOL, origin, direction.scale(4));
                if (mob.isAlive()) throw new IllegalStateException("Bullet failed to kill victim at " + mob.position());
            }
        });
        // Twelve means two mob kinds times six directions.
        if (tick == 35 && received.size() != 12) throw new IllegalStateException("Expected twelve corpse packets, got " + received.size());
        return tick >= 35 && DismembermentVerification.tick();
    }

    /**
     * Posts the action to the server without blocking the client timeline, so later steps depend
     * on fixed tick gaps. Exceptions are stored as text in failure and rethrown by the next
     * tick().
     */
    private static void server(Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); }
        });
    }
}

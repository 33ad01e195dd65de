/*
 * Runs a scripted client-side check of shot kills, dismemberment packets and wound bleeding,
 * driven by repeated calls to tick() until it returns true on its 195th call. Work that needs the
 * world is queued onto the integrated server through server(). There, fire() shoots the prepared
 * victims and records in expected the packet each death should produce. spawned() compares each
 * incoming ragdoll spawn packet against that record and stores any mismatch in failure, which
 * tick() throws on its next call.
 */
package net.alnolia.left2mine.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.alnolia.left2mine.blood.BloodSettings;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.InfectedHitboxes;
import net.alnolia.left2mine.combat.ShotDamage;
import net.alnolia.left2mine.combat.ShotVolley;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.ragdoll.Dismemberment;
import net.alnolia.left2mine.ragdoll.RagdollBody;
import net.alnolia.left2mine.ragdoll.RagdollImpulse;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class DismembermentVerification {
    /**
     * Predicted death packet: offset is the mean pellet hit point relative to the mob's position,
     * and force is the expected impulse. A null offset or force turns that comparison off, as it
     * is for the thrown-weapon victim.
     */
    private record Expected(Vec3 offset, boolean instant, Vec3 force) {

    }

    /**
     * Keyed by victim UUID. It is filled inside server() actions and read by spawned(), so a
     * concurrent map is used.
     */
    private static final Map<UUID, Expected> expected = new ConcurrentHashMap<>();
    /**
     * Holds the death packets that matched an expected victim; a packet arriving twice for one id
     * is reported as a duplicate.
     */
    private static final Map<UUID, RagdollNetwork.Spawn> received = new HashMap<>();
    /**
     * The order is fixed by the spawn loop, and later steps address victims by index: 7 is the
     * survivor and 8 the thrown-weapon target.
     */
    private static final List<CommonInfected> victims = new ArrayList<>();
    /**
     * Stored in part order, so samples.get(part - 1) is the corpse spawned with
     * Dismemberment.mask(part).
     */
    private static final List<UUID> samples = new ArrayList<>();
    /**
     * Volatile because server-thread actions set it and tick() reads it.
     */
    private static volatile String failure;
    private static int ticks;

    @SubscribeEvent
    public static void spawned(RagdollNetwork.Spawned event) {
        // Boolean.getBoolean reads a JVM system property, so without
        // -Dleft2mine.shotImpulseOnly=true no packet is checked or recorded.
        if (!Boolean.getBoolean("left2mine.shotImpulseOnly")) {
            return;
        }
        RagdollNetwork.Spawn packet = event.packet;
        Expected check = expected.get(packet.id());
        if (check == null) {
            return;
        }
        // Map.put returns the earlier packet for the same id, which marks a duplicate.
        if (received.put(packet.id(), packet) != null) {
            failure = "Duplicate volley corpse";
        }
        // Each failing check below overwrites failure, so only the last message is reported.
        if (packet.instaKill() != check.instant) {
            failure = "Wrong insta-kill classification: " + packet;
        }
        // The averaged hit point must match within 1e-5 blocks, and a packet with no impact offset
        // fails whenever an offset is expected.
        if (check.offset != null
                && (packet.impactOffset() == null || packet.impactOffset().distanceTo(check.offset) > 1.0e-5)) {
            failure = "Wrong connected-pellet centre: " + packet.impactOffset()
                    + " expected " + check.offset;
        }
        if (check.force != null && packet.force().distanceTo(check.force) > 1.0e-4) {
            failure = "Wrong 35% impulse bonus: " + packet.force()
                    + " expected " + check.force;
        }
        // A shot victim may lose no part or only the Dismemberment.mask(2) part.
        if (check.offset != null && packet.severedMask() != 0
                && packet.severedMask() != Dismemberment.mask(2)) {
            failure = "Shot severed an unrelated part";
        }
        if (packet.severedMask() < 0 || packet.severedMask() > 31) {
            failure = "Invalid detached part";
        }
    }

    static boolean tick() {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        int tick = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        // Lays a 17 by 9 glowstone floor one block below the player, spanning x -8..8 and z 2..10,
        // with six blocks of air cleared above it.
        if (tick == 1) {
            server(p -> {
                for (int x = -8; x <= 8; x++) {
                    for (int z = 2; z <= 10; z++) {
                        var floor = p.blockPosition().offset(x, -1, z);
                        p.serverLevel().setBlockAndUpdate(floor,
                                net.minecraft.world.level.block.Blocks.GLOWSTONE
                                        .defaultBlockState());
                        for (int y = 1; y <= 6; y++) {
                            p.serverLevel().setBlockAndUpdate(floor.above(y),
                                    net.minecraft.world.level.block.Blocks.AIR
                                            .defaultBlockState());
                        }
                    }
                }
                // The expression i % 3 * 4 - 4 gives x of -4, 0 or 4, and 14 + i / 3 * 4 gives z
                // of 14, 18 or 22, all 4 blocks up. Index 8 goes to x 20 instead, at z 22.
                for (int i = 0; i < 9; i++) {
                    CommonInfected mob = CombatContent.COMMON.get().create(p.level());
                    mob.setNoAi(true);
                    mob.setNoGravity(true);
                    mob.getAttribute(Attributes.MAX_HEALTH)
                            .setBaseValue(i == 5 ? 6.0 : 20.0);
                    // Indices 0, 3, 4, 5 and 6 start at 1 health; the rest keep 20. Index 5 also
                    // has max health 6, so its two 4-damage pellets (8 in total) count as instant.
                    mob.setHealth(i == 0 || i == 3 || i == 4 || i == 5 || i == 6
                            ? 1.0F : 20.0F);
                    mob.setPos(p.position()
                            .add(i == 8 ? 20.0 : i % 3 * 4 - 4, 4.0,
                                    14 + i / 3 * 4));
                    mob.setYRot(0.0F);
                    mob.yBodyRot = 0.0F;
                    victims.add(mob);
                    p.serverLevel().addFreshEntity(mob);
                }
            });
        }
        if (tick == 15) {
            server(p -> {
                // Index 1 takes 20 damage, which only equals its max health, so it is not instant.
                // Index 2 takes 21, which exceeds it, so it is.
                fire(p, 0, 1, 4.0F, null, false);
                fire(p, 1, 1, 20.0F, null, false);
                fire(p, 2, 1, 21.0F, null, false);
                // Indices 3 and 4 share one volley that is applied once. Index 3 takes 6 × 4 = 24,
                // which exceeds 20 and is instant; index 4 takes 5 × 4 = 20, which is not.
                ShotVolley shared = new ShotVolley();
                fire(p, 3, 6, 4.0F, shared, false);
                fire(p, 4, 5, 4.0F, shared, false);
                shared.apply();
                ShotVolley varied = new ShotVolley();
                fire(p, 5, 2, 4.0F, varied, true);
                varied.apply();
                // The pistol trace starts 3 blocks to the side of index 6 and joins that victim's
                // volley before it is applied.
                ShotVolley misses = new ShotVolley();
                fire(p, 6, 5, 4.0F, misses, false);
                Hitscan.trace(p, WeaponSpec.PISTOL,
                        victims.get(6).position().add(3.0, 1.3, -2.0),
                        new Vec3(0.0, 0.0, 4.0), misses);
                misses.apply();
                CommonInfected survivor = victims.get(7);
                // This direct 4-damage hit must leave index 7 alive, and tick 30 then expects 20 -
                // 4 = 16 health.
                new ShotDamage(p, survivor.position().add(0.25, 1.3, -2.0),
                        survivor.position().add(0.25, 1.3, -0.6),
                        new Vec3(0.0, 0.0, 4.0), 4.0F, 1.0F, false).apply(survivor);
                if (!victims.get(7).isAlive()) {
                    throw new IllegalStateException("Nonlethal hit killed the survivor");
                }
                CommonInfected target = victims.get(8);
                // Registered before the bomb ticks so its packet is recorded, with only the
                // insta-kill flag checked.
                expected.put(target.getUUID(), new Expected(null, false, null));
                var bomb = ThrownWeapon.thrown(p.serverLevel(), p, true);
                // The bomb's age is set by a save, edit and load round trip through NBT. The bomb
                // is then placed 0.2 up and 1 block in +z from the target and ticked once with no
                // motion.
                net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                bomb.saveWithoutId(tag);
                tag.putInt("age", 115);
                bomb.load(tag);
                bomb.setPos(target.position().add(0.0, 0.2, 1.0));
                bomb.setDeltaMovement(Vec3.ZERO);
                bomb.tick();
            });
        }
        if (tick == 30) {
            // Indices 0–6 and 8 each send one packet; survivor 7 must send none.
            if (received.size() != 8) {
                throw new IllegalStateException("Expected eight death packets, got "
                        + received.size());
            }
            for (RagdollNetwork.Spawn packet : received.values()) {
                RagdollBody body = RagdollClient.corpse(packet.id());
                if (body == null || body.severedMask() != packet.severedMask()) {
                    throw new IllegalStateException("Client did not apply detached-part packet");
                }
            }
            // Queued on the server, so a mismatch surfaces through failure on a later call.
            server(p -> {
                if (!victims.get(7).isAlive() || victims.get(7).getHealth() != 16.0F) {
                    throw new IllegalStateException("Surviving hit changed damage or removed a living infected");
                }
            });
            // The five local corpses sit 1.6 blocks apart, since (part - 3) × 1.6 gives -3.2..3.2,
            // and 5 blocks ahead in +z. Each carries mask(part), and entity ids run -201..-205.
            for (int part = 1; part <= 5; part++) {
                UUID id = UUID.randomUUID();
                samples.add(id);
                RagdollNetwork.Spawn packet = new RagdollNetwork.Spawn(mc.level.dimension().location(),
                        id, -200 - part, 3, mc.player.position().add((part - 3) * 1.6, 0.2, 5.0),
                        0.0F, new Vec3(0.0, 10.0, 70.0), 0, new Vec3(0.3, 1.3, -0.3),
                        false, Dismemberment.mask(part));
                RagdollClient.spawn(new RagdollNetwork.Spawned(packet));
            }
            // Yaw 0 faces +z and pitch 16 tilts the view down toward the sample row for the tick
            // 50 screenshot.
            mc.player.setYRot(0.0F);
            mc.player.setXRot(16.0F);
        }
        if (tick == 31) {
            RagdollBody probe = new RagdollBody(UUID.randomUUID(), 3,
                    mc.player.position().add(0.0, 2.0, 4.0), 0.0F, Vec3.ZERO, 0, null,
                    5);
            probe.tick(bounds -> List.of());
            // The user's blood settings are saved here and restored in finally.
            int amount = BloodSettings.AMOUNT.get();
            int cap = BloodSettings.MAX_PARTICLES.get();
            try {
                BloodClient.clear();
                BloodSettings.AMOUNT.set(1);
                BloodSettings.MAX_PARTICLES.set(16);
                // After clear(), amount 1 with room for 16 particles must yield exactly one
                // particle from each of the two providers.
                if (BloodClient.bleed(probe) != 2 || BloodClient.particleCount() != 2) {
                    throw new IllegalStateException("Both wound particle providers must emit");
                }
                BloodSettings.AMOUNT.set(0);
                if (BloodClient.bleed(probe) != 0) {
                    throw new IllegalStateException("Wound spray ignored blood-off setting");
                }
                BloodSettings.AMOUNT.set(1);
                BloodSettings.MAX_PARTICLES.set(0);
                if (BloodClient.bleed(probe) != 0) {
                    throw new IllegalStateException("Wound spray ignored particle cap");
                }
            } finally {
                BloodClient.clear();
                BloodSettings.AMOUNT.set(amount);
                BloodSettings.MAX_PARTICLES.set(cap);
            }
        }
        if (tick == 50) {
            for (int part = 1; part <= 5; part++) {
                RagdollBody body = RagdollClient.corpse(samples.get(part - 1));
                if (body == null || body.severedPart() != part || !body.finite()) {
                    throw new IllegalStateException("Detached-part render fixture missing");
                }
            }
            try (var screenshot = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                // The screenshot goes into the parent directory of the path in the
                // left2mine.combatClientReport system property.
                screenshot.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                        .getParent()
                        .resolve("dismemberment.png"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if (tick == 195) {
            for (UUID id : samples) {
                RagdollBody body = RagdollClient.corpse(id);
                // Each sample must be at least 320 ticks old, no longer bleeding, and must emit
                // nothing.
                if (body == null || body.age < 320
                        || body.bleeding() || BloodClient.bleed(body) != 0) {
                    throw new IllegalStateException("Wound spray did not stop after eight seconds");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Fires count pellets of the given damage at one victim and records its expected packet. With
     * a null group the pellets use a private volley applied at once; otherwise the caller applies
     * the shared volley.
     */
    private static void fire(ServerPlayer p, int index, int count, float damage,
            ShotVolley group, boolean variedOrigins) {
        CommonInfected mob = victims.get(index);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.yBodyRot = 0.0F;
        ShotVolley volley = group == null ? new ShotVolley() : group;
        Vec3 sum = Vec3.ZERO;
        Vec3 origin = Vec3.ZERO;
        for (int i = 0; i < count; i++) {
            // Pellets are centred on x 0.25 in steps of 0.025. Count 5 gives 0.2 to 0.3, and count
            // 6 gives 0.1875 to 0.3125.
            double x = 0.25 + (i - (count - 1) / 2.0) * 0.025;
            origin = mob.position().add(x, 1.3,
                    variedOrigins && i == 1 ? -16.0 : -2.0);
            // Each pellet is clipped over 20 blocks of +z against the projectile hitbox.
            // orElseThrow throws on a miss, and server() turns that into failure.
            var point = InfectedHitboxes.projectile(mob)
                    .clip(origin, origin.add(0.0, 0.0, 20.0)).orElseThrow();
            sum = sum.add(point);
            volley.hit(mob, new ShotDamage(p, origin, point,
                    new Vec3(0.0, 0.0, 4.0), damage, 1.0F, false));
        }
        // A kill is instant only when total damage strictly exceeds max health.
        boolean instant = damage * count > mob.getMaxHealth();
        expected.put(mob.getUUID(), new Expected(
                sum.scale(1.0 / count).subtract(mob.position()), instant,
                RagdollImpulse.shot(mob.position(), origin, new Vec3(0.0, 0.0, 4.0),
                        damage * count, 1.0F).scale(instant ? 1.35 : 1.0)));
        if (group == null) {
            volley.apply();
        }
    }

    /**
     * Runs the action on the integrated server with the server player matching the client player's
     * UUID. Exceptions are stored in failure instead of escaping the task.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            }
        });
    }
}

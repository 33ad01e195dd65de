/*
 * Runs a client-driven lag-compensation check against the integrated server, one phase per client
 * tick, and returns true from tick once every phase has passed. Work on world state is queued onto
 * the server thread through server. An exception there is stored in failure, and the next tick
 * call rethrows it. The volatile fields carry state between the client and server threads. The
 * others are read and written only inside server callbacks. Each passing check appends a line to
 * evidence, which is written to checks.txt beside the path in the left2mine.combatClientReport
 * system property.
 */
package net.alnolia.left2mine.client;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.InfectedHitboxes;
import net.alnolia.left2mine.combat.ShotLagCompensation;
import net.alnolia.left2mine.combat.ShotView;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;

final class LagCompensationVerification {
    /**
     * These fields are written on the server thread and read on the client thread, so volatile
     * makes each write visible to the other thread.
     */
    private static volatile String failure; private static volatile boolean ready, done;
    private static volatile int targetId; private static volatile Vec3 base;
    /**
     * A pending shot's captured server position and health, recorded before its packet is sent and
     * compared three ticks later.
     */
    private static CommonInfected target; private static Vec3 pendingPosition; private static float pendingHealth;
    /**
     * ticks counts only the ticks after the 80-tick warm-up. sent counts the packets sent, and
     * compensatedMisses counts the hits whose ray would have missed the target's live body.
     */
    private static Vec3 expiredPosition; private static boolean pending, pendingMiss; private static int ticks, sent, compensatedMisses;
    private static final List<String> evidence = new ArrayList<>();
    /**
     * Each call moves the script forward by one tick. A shot captured on a tick that is a multiple
     * of 10 is checked on the tick ending in 3, after the server has handled its packet.
     */
    static boolean tick() throws Exception {
        // Rethrows a failure recorded on the server thread, so the first failed check stops the
        // run on the next client tick.
        Minecraft mc = Minecraft.getInstance(); if (failure != null) throw new IllegalStateException(failure);
        // Nothing counts until the player has existed for 80 ticks, so tick 1 here is the player's
        // 81st tick.
        if (mc.player.tickCount < 80) return false; int tick = ++ticks;
        // Builds an arena at y 240 with a stone floor and five air layers above it, places the
        // player and a target ten blocks ahead, and equips the test pistol.
        if (tick == 1) server(p -> {
            // Clears the in-game flag and sets difficulty 2 before the arena is built.
            MapSavedData.get(p.serverLevel()).edit(t -> { t.putBoolean("inGame", false); t.putInt("difficulty", 2); });
            SurvivorRuntime.reset(p); p.setNoGravity(true); p.setDeltaMovement(Vec3.ZERO);
            // The floor row is y -1 relative to base, and the player stands on it at y 240. The
            // cleared box spans x -5..5 and z -3..14, which holds the target at z+10 and its ±2
            // sideways sweep.
            base = new Vec3(p.getX(), 240, p.getZ()); BlockPos cell = BlockPos.containing(base);
            for (int x = -5; x <= 5; x++) for (int z = -3; z <= 14; z++) for (int y = -1; y <= 4; y++)
                p.serverLevel().setBlock(cell.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            p.teleportTo(p.serverLevel(), base.x, base.y, base.z, 0, 0); target = common(p, base.add(0, 0, 10));
            targetId = target.getId(); equip(p); ready = true;
        });
        // Sweeps the target sideways with x = 2·sin(0.35·gameTime), a period of about 18 ticks. A
        // captured shot freezes it so the later position check can require an unchanged position.
        if (ready && tick > 15 && tick < 100) server(p -> {
            if (pending) return;
            double x = Math.sin(p.serverLevel().getGameTime() * 0.35) * 2.0;
            target.setPos(base.add(x, 0, 10)); target.setDeltaMovement(Vec3.ZERO);
        });
        // Fires at ticks 30, 40, …, 90, seven shots in all, each aimed at where the client
        // currently renders the target.
        if (ready && tick > 25 && tick < 95 && tick % 10 == 0) {
            Entity clientTarget = mc.level.getEntity(targetId);
            if (clientTarget != null) {
                // Uses the partial-tick pose so the aim matches the interpolated frame on screen,
                // not the last tick position.
                float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
                Vec3 displayed = clientTarget.getPosition(partial).add(0, 1, 0);
                // Aims at a point 1 block above the target's feet from 0.1 below the eye, the same
                // offsets view() uses on the server.
                Vec3 origin = mc.player.getEyePosition(partial).add(0, -0.1, 0); Vec3 delta = displayed.subtract(origin);
                // This follows Minecraft's yaw convention: a target straight ahead on +z gives
                // atan2(0, dz) = 0°, and one on +x gives atan2(-1, 0) = -90°.
                float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
                // Pitch is the negated elevation angle because positive Minecraft pitch looks
                // down.
                float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z)));
                mc.player.setXRot(pitch); mc.player.setYRot(yaw); ShotView view = ShotViewClient.capture(mc);
                server(p -> {
                    // This runs on the server before the packet below is sent, because server
                    // tasks are queued first.
                    ShotLagCompensation.View pose = ShotLagCompensation.resolve(p, view); check(pose != null, "Rendered shooter origin accepted");
                    Vec3 position = target.position(); AABB actual = InfectedHitboxes.body(target);
                    ShotView.Target sample = view.targets().stream().filter(t -> t.id() == targetId).findFirst().orElseThrow();
                    check(pose.pose(target).position().distanceTo(sample.position()) < 0.01, "Rendered target pose validates: sample=" + sample.position() + " current=" + position + " validated=" + pose.pose(target).position());
                    Vec3 direction = Vec3.directionFromRotation(view.pitch(), view.yaw());
                    // Tests whether a 20-block ray along the view would miss the target's live
                    // body. A miss here followed by damage proves the history pose was used.
                    boolean currentMiss = actual.clip(view.origin(), view.origin().add(direction.scale(20))).isEmpty();
                    // equip refills the pistol so the round-count check only has to account for
                    // this one packet.
                    pendingHealth = target.getHealth(); pendingPosition = position; pendingMiss = currentMiss; pending = true; equip(p);
                    evidence.add("Moving shot: origin=" + view.origin() + " displayed/server displacement="
                            + sample.position().distanceTo(position) + ", current ray missed=" + currentMiss);
                });
                PacketDistributor.sendToServer(new GunAction(mc.player.getInventory().selected, 0, -1, view));
                sent++;
            }
        }
        // Runs at ticks 33..93, three ticks after each shot, so the packet has reached the server
        // first.
        if (tick > 25 && tick < 100 && tick % 10 == 3) server(p -> {
            check(pending && target.getHealth() < pendingHealth, "Serialized client shot hits displayed moving body: pending=" + pending + " health=" + target.getHealth() + " before=" + pendingHealth + " ammo=" + GunItem.ammo(p.getMainHandItem()) + " state=" + GunItem.state(p.getMainHandItem()) + " restrained=" + SpecialContent.combatRestrained(p));
            check(target.position().equals(pendingPosition), "Packet leaves live target position unchanged");
            // Expects one round fewer than the fresh pistol that equip placed just before the
            // shot.
            check(GunItem.ammo(p.getMainHandItem()) == 14, "Packet spends exactly one round");
            // Clearing pending lets the target resume its sweep.
            if (pendingMiss) compensatedMisses++; pending = false;
        });
        // Needs at least five sent packets and one hit that only the history could explain before
        // the target is re-centred.
        if (tick == 105) server(p -> { check(sent >= 5 && compensatedMisses > 0, "Moving test includes a current-position miss");
            target.setPos(base.add(0, 0, 10)); equip(p); });
        if (tick == 115) server(p -> deterministic(p));
        if (tick == 145) server(p -> {
            // A 5-block jump counts as a teleport. The old displayed spot must not be accepted, so
            // the resolved pose has to equal the live position.
            Vec3 old = base.add(0, 0, 10); target.setPos(base.add(5, 0, 10));
            ShotView view = view(p, old); ShotLagCompensation.View resolved = ShotLagCompensation.resolve(p, view);
            check(resolved != null && resolved.pose(target).position().equals(target.position()), "Teleport invalidates old track immediately");
            ItemStack stack = CombatContent.gun(WeaponSpec.M16).getDefaultInstance(); GunItem.initialize(stack);
            // A fireClock of 800 keeps the M16 on cooldown, so handle should queue the shot and
            // return false.
            CompoundTag tag = GunItem.state(stack); tag.putInt("fireClock", 800); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            p.getInventory().setItem(0, stack); p.getInventory().selected = 0; WeaponTiming.clear(p);
            check(!GunItem.handle(p, new GunAction(0, 0, -1, view(p, target.position()))) && GunItem.state(stack).getBoolean("queuedShot"),
                    "Automatic shot waits for server cooldown");
        });
        // Moves the target 1 block after the queued shot was captured, so its observation no
        // longer matches. By tick 160 the shot must be dropped with no round spent, so the M16
        // still holds 50.
        if (tick == 155) server(p -> { expiredPosition = target.position(); target.setPos(expiredPosition.add(1, 0, 0)); });
        if (tick == 160) server(p -> check(GunItem.ammo(p.getMainHandItem()) == 50
                && !GunItem.state(p.getMainHandItem()).getBoolean("queuedShot"), "Expired buffered observation cancels without ammunition loss"));
        // Once enough time has passed, the saved position must no longer rewind the target.
        // Cleanup then restores gravity and sets done.
        if (tick == 185) server(p -> { check(ShotLagCompensation.resolve(p, view(p, expiredPosition)).pose(target).position().equals(target.position()),
                "Expired movement history cannot rewind target"); target.discard(); p.setNoGravity(false); done = true; });
        // done is set on the server thread, and the report is written on a later client tick.
        if (done) { Files.write(Path.of(System.getProperty("left2mine.combatClientReport")).getParent().resolve("checks.txt"), evidence); return true; }
        return false;
    }
    /**
     * Runs many server-side cases in one pass. Each case puts back the blocks, positions and slots
     * it changes before the next case runs.
     */
    private static void deterministic(ServerPlayer p) {
        // A 0.75-block move is small enough to count as real recent movement, unlike the 5-block
        // teleport at tick 145.
        ServerLevel level = p.serverLevel(); Vec3 old = target.position(); target.setPos(old.add(.75, 0, 0));
        ShotView view = view(p, old); ShotLagCompensation.View resolved = ShotLagCompensation.resolve(p, view);
        check(resolved != null && resolved.pose(target).position().distanceTo(old) < .01, "Recent real movement validates displayed pose");
        float health = target.getHealth(); Vec3 actual = target.position(); equip(p);
        // Slot 1 is where equip puts the pistol.
        check(GunItem.handle(p, new GunAction(1, 0, -1, view)) && target.getHealth() < health, "Older body participates despite leaving current ray");
        check(target.position().equals(actual), "History collision leaves current position untouched");
        // A sample 10 blocks off the recorded track is ignored, and the current body is used.
        ShotView forged = view(p, old.add(10, 0, 0)); check(ShotLagCompensation.resolve(p, forged).pose(target).position().equals(actual), "Invented sample falls back to current body");
        check(ShotLagCompensation.resolve(p, new ShotView(Float.NaN, 0, view.origin(), List.of())) == null, "NaN aim rejected");
        // Shifting the origin 10 blocks away from the eye makes resolve return null.
        check(ShotLagCompensation.resolve(p, new ShotView(0, 0, view.origin().add(10, 0, 0), List.of())) == null, "Invented shooter origin rejected");
        int before = GunItem.ammo(p.getMainHandItem());
        check(!GunItem.handle(p, new GunAction(1, 0, -1, new ShotView(Float.NaN, 0, view.origin(), List.of()))) && GunItem.ammo(p.getMainHandItem()) == before, "Rejected aim spends no ammunition");
        // Moves the player 2 blocks right and places stone between, so the old eye only sees the
        // target through that block.
        BlockPos cellBetween = BlockPos.containing(base.add(1, 1, 0)); BlockState oldBetween = level.getBlockState(cellBetween);
        p.setPos(base.add(2, 0, 0)); level.setBlock(cellBetween, Blocks.STONE.defaultBlockState(), 2);
        check(ShotLagCompensation.resolve(p, view) == null, "Validated old eye cannot shoot through intervening wall");
        level.setBlock(cellBetween, oldBetween, 2); p.setPos(base);
        // The impostor shares the target's numeric ID but is a separate entity. Its pose must come
        // from its own position, not the target's history.
        CommonInfected impostor = CombatContent.COMMON.get().create(level); impostor.setId(targetId); impostor.setPos(old.add(10, 0, 0));
        check(resolved.pose(impostor).position().equals(impostor.position()), "Reused entity ID with another UUID cannot borrow history");
        // Integer.MAX_VALUE names no entity, so resolve keeps no target for it.
        ShotView missing = new ShotView(view.pitch(), view.yaw(), view.origin(), List.of(new ShotView.Target(Integer.MAX_VALUE, old)));
        check(ShotLagCompensation.resolve(p, missing).targets().isEmpty(), "Missing target cannot create a collision candidate");
        ShotView badPosition = new ShotView(view.pitch(), view.yaw(), view.origin(), List.of(new ShotView.Target(targetId, new Vec3(Double.NaN, 0, 0))));
        check(ShotLagCompensation.resolve(p, badPosition) == null, "Nonfinite target position rejected"); codec(p, view);

        // The neighbour stands 0.65 to the side. A ray straight down +z through the target's
        // centre must hit the target and miss the neighbour.
        CommonInfected neighbour = common(p, old.add(.65, 0, 0)); target.setPos(old); target.setHealth(1000);
        Hitscan.trace(p, WeaponSpec.PISTOL, old.add(0, 1, -3), new Vec3(0, 0, 10));
        check(target.getHealth() < 1000 && neighbour.getHealth() == 1000, "Zero-width ray misses adjacent common outside actual body");
        // A ray 0.4 off centre must now miss, so the body is narrower than that margin.
        neighbour.discard(); health = target.getHealth(); Hitscan.trace(p, WeaponSpec.PISTOL, old.add(.4, 1, -3), new Vec3(0, 0, 10));
        check(target.getHealth() == health, "Old padded margin no longer hits");
        // Stone at z-2 lies between the ray start at z-3 and the target.
        BlockPos cell = BlockPos.containing(old.add(0, 1, -2)); BlockState prior = level.getBlockState(cell);
        level.setBlock(cell, Blocks.STONE.defaultBlockState(), 2); health = target.getHealth();
        Hitscan.Result blocked = Hitscan.trace(p, WeaponSpec.PISTOL, old.add(0, 1, -3), new Vec3(0, 0, 10));
        check(target.getHealth() == health && blocked.hits() == 0, "Opaque wall still blocks ray"); level.setBlock(cell, prior, 2);

        // fireClock 100 puts the weapon on cooldown, so the next handle call queues its shot
        // instead of firing it.
        equip(p); ItemStack stack = p.getMainHandItem(); CompoundTag tag = GunItem.state(stack); tag.putInt("fireClock", 100);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        check(!GunItem.handle(p, new GunAction(1, 0, -1, view(p, old))) && GunItem.state(stack).getBoolean("queuedShot"), "Early shot buffered without spending ammo");
        // The target moves before the queued shot fires. A hit shows the shot used its stored aim
        // and stored target sample.
        target.setPos(old.add(.75, 0, 0)); health = target.getHealth(); ((GunItem) stack.getItem()).inventoryTick(stack, level, p, 1, true);
        check(target.getHealth() < health, "Buffered shot preserves original aim and rendered position");
        tag = GunItem.state(stack); tag.putInt("fireClock", 100); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // inventoryTick with selected false stands for switching away, which must drop the queue
        // without spending a round.
        GunItem.handle(p, new GunAction(1, 0, -1, view(p, old))); int ammo = GunItem.ammo(stack);
        ((GunItem) stack.getItem()).inventoryTick(stack, level, p, 1, false); check(GunItem.ammo(stack) == ammo && !GunItem.state(stack).getBoolean("queuedShot"), "Weapon switch cancels buffered shot");
        equip(p); stack = p.getMainHandItem(); tag = GunItem.state(stack); tag.putInt("fireClock", 100);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)); GunItem.handle(p, new GunAction(1, 0, -1, view(p, old)));
        // A copy placed in slot 1 must not take over the queued shot from the stack it replaced.
        ItemStack replacement = stack.copy(); p.getInventory().setItem(1, replacement); ammo = GunItem.ammo(replacement);
        ((GunItem) replacement.getItem()).inventoryTick(replacement, level, p, 1, true); check(GunItem.ammo(replacement) == ammo, "Buffered request cannot fire a replacement stack");
        tag = GunItem.state(replacement); tag.putInt("fireClock", 100); replacement.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        GunItem.handle(p, new GunAction(1, 0, -1, view(p, old)));
        // Sends a dimension-change event to Level.NETHER, after which the queued trigger must be
        // gone.
        CombatRuntime.dimension(new PlayerEvent.PlayerChangedDimensionEvent(p, level.dimension(), Level.NETHER));
        ((GunItem) replacement.getItem()).inventoryTick(replacement, level, p, 1, true);
        check(GunItem.ammo(replacement) == ammo && !GunItem.state(replacement).getBoolean("queuedShot"), "Dimension transition clears queued trigger");
        // After the history is cleared, resolve falls back to the live pose.
        ShotLagCompensation.clear(level); check(ShotLagCompensation.resolve(p, view(p, old)).pose(target).position().equals(target.position()), "Cleared history cannot rewind target"); target.setPos(old);
        evidence.add("PASS: invalid data, exact neighbouring-body misses, walls, buffering, switching and reset");
    }
    /**
     * Checks the GunAction wire format both ways and frees the buffer even when a check throws.
     */
    private static void codec(ServerPlayer p, ShotView view) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), p.registryAccess());
        try { GunAction action = new GunAction(1, 0, -1, view); GunAction.CODEC.encode(buffer, action);
            check(GunAction.CODEC.decode(buffer).equals(action), "Shot observations survive wire round trip");
            // Writes by hand the bytes of a GunAction(1, 0, -1, view): a true flag, pitch, yaw and
            // origin, then a target count of 129, which decoding must reject.
            buffer.clear(); buffer.writeVarInt(1); buffer.writeVarInt(0); buffer.writeVarInt(-1); buffer.writeBoolean(true);
            buffer.writeFloat(0); buffer.writeFloat(0); buffer.writeDouble(0); buffer.writeDouble(0); buffer.writeDouble(0); buffer.writeVarInt(129);
            boolean rejected = false; try { GunAction.CODEC.decode(buffer); } catch (IllegalArgumentException expected) { rejected = true; }
            check(rejected, "Oversized wire list rejected before allocation");
        } finally { buffer.release(); }
    }
    /**
     * Builds the ShotView the client would send when aiming at displayed, using the same offsets
     * and angle formulas as the client branch of tick.
     */
    private static ShotView view(ServerPlayer p, Vec3 displayed) {
        Vec3 origin = p.getEyePosition().add(0, -.1, 0); Vec3 delta = displayed.add(0, 1, 0).subtract(origin);
        return new ShotView((float) -Math.toDegrees(Math.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z))),
                (float) Math.toDegrees(Math.atan2(-delta.x, delta.z)), origin, List.of(new ShotView.Target(targetId, displayed)));
    }
    /**
     * With 1000 health the target survives every shot. No AI and no gravity keep it wherever
     * setPos puts it.
     */
    private static CommonInfected common(ServerPlayer p, Vec3 position) {
        CommonInfected mob = CombatContent.COMMON.get().create(p.serverLevel()); mob.setNoAi(true); mob.setNoGravity(true); mob.setPos(position);
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000); mob.setHealth(1000); p.serverLevel().addFreshEntity(mob); return mob;
    }
    /**
     * Gives the player a fresh pistol in slot 1 with zero spread, so every shot follows the aim
     * exactly. Clearing the timing and cooldown lets it fire at once, and broadcastChanges sends
     * the new slot to the client.
     */
    private static void equip(ServerPlayer p) {
        ItemStack stack = CombatContent.PISTOL.get().getDefaultInstance(); GunItem.initialize(stack);
        CompoundTag tag = GunItem.state(stack); tag.putFloat("spread", 0); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        p.getInventory().setItem(1, stack); p.getInventory().selected = 1; WeaponTiming.clear(p); p.getCooldowns().removeCooldown(stack.getItem()); p.inventoryMenu.broadcastChanges();
    }
    /**
     * Looks the player up by UUID on the server thread. On failure it records the error and saves
     * the evidence gathered so far.
     */
    private static void server(Consumer<ServerPlayer> action) { Minecraft mc = Minecraft.getInstance(); UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> { try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); } catch (Exception e) { failure = e.toString();
            try { Files.write(Path.of(System.getProperty("left2mine.combatClientReport")).getParent().resolve("checks.txt"), evidence); } catch (Exception ignored) {} } }); }
    /**
     * A failed check throws. The error reaches failure through server and is rethrown by tick.
     */
    private static void check(boolean okay, String message) { if (!okay) throw new IllegalStateException(message); evidence.add("PASS: " + message); }
    /**
     * Builds the closing summary from the packet and miss counts.
     */
    static String report() { return "PASS: connected moving-target aim/history, exact body misses, invalid data, walls, buffered shots, switches, teleport and reset. "
            + sent + " serialized client packets; " + compensatedMisses + " moving hits whose current-position ray missed. See checks.txt.\n"; }
}

/*
 * Runs a grenade-throw check that the client starts and the server drives. The client tick() waits
 * until the local player is 80 ticks old, then records its UUID and sets started. The server tick
 * handler then builds ten test lanes and throws one item per lane. It checks each thrown entity
 * until it lands and is removed. The two sides share only the volatile started, done and failure
 * flags. The client learns of success when tick() returns true, and of failure when tick()
 * rethrows the stored message.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GrenadeItem;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class ThrowableRangeVerification {
    /**
     * One released throw: the entity found after release, the lane start its range is measured
     * from, and the variant (0 to 4) that selects pitch, motion, wall and range band.
     */
    private record Throw(ThrownWeapon entity, Vec3 start, int variant) {}

    /**
     * Filled in lane order, at most ten entries, and scanned every tick so earlier throws keep
     * being checked while later lanes run.
     */
    private static final List<Throw> throwsMade = new ArrayList<>();
    /**
     * The result of add() doubles as a "first time seen" test, so the landing and ending checks
     * each run once per entity.
     */
    private static final Set<ThrownWeapon> landed = new HashSet<>();
    private static final Set<ThrownWeapon> ended = new HashSet<>();
    /**
     * Holds only the messages of checks that passed, in the order they passed.
     */
    private static final List<String> checks = new ArrayList<>();
    /**
     * Written on one side and read on the other, hence volatile.
     */
    private static volatile boolean started;
    private static volatile boolean done;
    private static volatile String failure;
    /**
     * Server tick counter for the run: tick 1 is setup, and ticks 2 onward drive the lanes.
     */
    private static int ticks;
    private static UUID player;
    private static Vec3 base;

    /**
     * Called repeatedly from the client; returns false until the server side sets done.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        var mc = Minecraft.getInstance();
        if (mc.player.tickCount < 80) return false;
        if (!started) {
            player = mc.player.getUUID();
            started = true;
        }
        return done;
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // Runs only when the system property is set and the client has started the run. It counts
        // ticks on the overworld only, so other dimensions do not advance the counter.
        if (!Boolean.getBoolean("left2mine.throwRangeOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level)
                || level != level.getServer().overworld()) return;
        try {
            var p = level.getServer().getPlayerList().getPlayer(player);
            // If the player is not found, the tick is skipped without being counted.
            if (p == null) return;
            if (++ticks == 1) {
                // Stops any running game and clears bots, combat leftovers and survivor state, so
                // older entities cannot be mistaken for this run's throws.
                if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                BotRoster.clear(level);
                CombatRuntime.cleanup(level);
                SurvivorRuntime.reset(p);
                // The origin is at height 240 above the player's column, centred on the block;
                // each lane start is an x offset from here.
                base = p.blockPosition().atY(240).getBottomCenter();
                p.setGameMode(GameType.ADVENTURE);
                p.setHealth(20f);
                for (int lane = 0; lane < 10; lane++) {
                    // Lane centres are 10 blocks apart, from x-50 for lane 0 to x+40 for lane 9.
                    // Each lane is five blocks wide and runs from z -3 to 35, with a stone floor
                    // and 28 blocks of air above it.
                    int x = (lane - 5) * 10;
                    for (int dx = -2; dx <= 2; dx++) for (int z = -3; z <= 35; z++) {
                        var pos = BlockPos.containing(base).offset(x + dx, 0, z);
                        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
                        for (int y = 0; y < 28; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
                    }
                    int variant = lane / 2;
                    // Lanes 8 and 9 (variant 4) get a stone wall five blocks wide and four high, 8
                    // blocks ahead of the start.
                    if (variant == 4) for (int dx = -2; dx <= 2; dx++) for (int y = 0; y < 4; y++)
                        level.setBlock(BlockPos.containing(base).offset(x + dx, y, 8), Blocks.STONE.defaultBlockState(), 2);
                }
                // Parks the player behind the lanes until the first throw on tick 2.
                p.teleportTo(level, base.x, base.y, base.z - 3.0, 0f, -5f);
                p.setDeltaMovement(Vec3.ZERO);
                p.inventoryMenu.broadcastChanges();
                return;
            }
            // Each lane takes 18 ticks: the throw starts on phase 0 and must be released by phase 15.
            int lane = (ticks - 2) / 18;
            int phase = (ticks - 2) % 18;
            if (lane < 10) {
                int variant = lane / 2;
                // Each variant runs twice: a pipe bomb on the even lane and a molotov on the odd
                // one.
                boolean pipe = lane % 2 == 0;
                var start = base.add((lane - 5) * 10, 0, 0);
                if (phase == 0) {
                    // Variants 1 and 3 aim 30 degrees up, variant 2 aims 45 up, and variants 0 and
                    // 4 aim level; all face yaw 0.
                    float pitch = variant == 1 || variant == 3 ? -30f : variant == 2 ? -45f : 0f;
                    p.teleportTo(level, start.x, start.y, start.z, 0f, pitch);
                    // Only variant 3 gets forward velocity, 0.28 along z.
                    p.setDeltaMovement(0, 0, variant == 3 ? 0.28 : 0.0);
                    p.setOnGround(true);
                    // Puts the item in hotbar slot 4 and selects that slot, so the main hand holds
                    // it.
                    var stack = (pipe ? CombatContent.PIPE_BOMB : CombatContent.MOLOTOV).get().getDefaultInstance();
                    p.getInventory().setItem(4, stack);
                    p.getInventory().selected = 4;
                    // Using the item must consume the action but leave the stack intact; the item
                    // is taken only on release.
                    check(((GrenadeItem) stack.getItem()).use(level, p, InteractionHand.MAIN_HAND).getResult()
                            .consumesAction()
                            && !stack.isEmpty(), "Throw starts preparation without early consumption");
                }
                // Pins the player to the lane start and resets the velocity every tick of the
                // preparation, so drift cannot change the start point.
                if (phase <= 14) {
                    p.setPos(start);
                    p.setDeltaMovement(0, 0, variant == 3 ? 0.28 : 0.0);
                }
                if (phase == 15) {
                    check(p.getMainHandItem().isEmpty(), "Throw consumes exactly one item at release");
                    // Picks the first ThrownWeapon the player owns within 10 blocks that is not
                    // already recorded. If there is none, orElseThrow fails the run through the
                    // catch below.
                    var entity = level.getEntitiesOfClass(ThrownWeapon.class, p.getBoundingBox().inflate(10)).stream()
                            .filter(candidate -> candidate.getOwner() == p
                                    && throwsMade.stream().noneMatch(thrown -> thrown.entity() == candidate))
                            .findFirst().orElseThrow();
                    throwsMade.add(new Throw(entity, start, variant));
                }
            }
            for (var sample : throwsMade) {
                var entity = sample.entity();
                String kind = entity.pipeBomb ? "Pipe bomb" : "Molotov";
                String variantName = switch (sample.variant()) {
                    case 0 -> "level";
                    case 1 -> "30-degree lob";
                    case 2 -> "45-degree lob";
                    case 3 -> "moving 30-degree lob";
                    default -> "wall";
                };
                String name = kind + " " + variantName;
                // Range is checked only on the first tick the entity is on the ground.
                if (entity.onGround() && landed.add(entity)) {
                    // Only horizontal distance counts. For example, a level throw landing 12
                    // blocks ahead passes its band of 10 to 14.
                    double range = entity.position().subtract(sample.start()).horizontalDistance();
                    // The bands are: level 10–14, 30° lob 20–25, 45° lob 17–22, moving 30° lob
                    // 22–28, and 4–8.01 for the lanes with the wall 8 blocks out.
                    double low = switch (sample.variant()) {
                        case 0 -> 10.0;
                        case 1 -> 20.0;
                        case 2 -> 17.0;
                        case 3 -> 22.0;
                        default -> 4.0;
                    };
                    double high = switch (sample.variant()) {
                        case 0 -> 14.0;
                        case 1 -> 25.0;
                        case 2 -> 22.0;
                        case 3 -> 28.0;
                        default -> 8.01;
                    };
                    check(range >= low && range <= high,
                            name + " lands at " + String.format(Locale.ROOT, "%.2f", range) + " blocks after "
                                    + entity.tickCount + " ticks");
                    // A molotov must already be removed on the tick it lands, and molotovfire must
                    // appear in the 3x4x3 box from one block below to two above its block.
                    if (!entity.pipeBomb) {
                        boolean fire = false;
                        for (var pos : BlockPos.betweenClosed(entity.blockPosition().offset(-1, -1, -1),
                                entity.blockPosition().offset(1, 2, 1))) fire |= MapRuntime.is(level.getBlockState(pos),
                                "molotovfire");
                        check(entity.isRemoved() && fire, name + " ignites floor fire on impact");
                    }
                }
                // The ending is checked once, on the first tick the entity is seen removed.
                if (entity.isRemoved() && ended.add(entity)) {
                    check(landed.contains(entity), name + " reaches supported ground before ending");
                    if (entity.pipeBomb) {
                        // A pipe bomb must last exactly 116 ticks from spawn and have almost no
                        // horizontal speed when it ends.
                        check(entity.tickCount == 116, name + " preserves the 116-tick fuse");
                        check(entity.getDeltaMovement().horizontalDistance() < 0.001,
                                name + " settles before detonation: velocity=" + entity.getDeltaMovement()
                                        + ", sleeping=" + entity.settled());
                    }
                }
            }
            // Finishes only once all ten throws are recorded and each has been removed.
            if (throwsMade.size() == 10 && ended.size() == throwsMade.size()) {
                check(landed.size() == 10, "All ten actual throws landed and completed");
                CombatRuntime.cleanup(level);
                done = true;
            }
            // The 320-tick limit leaves time after the last release at tick 179 for fuses and
            // burning to finish.
            if (ticks > 320) throw new IllegalStateException(
                    "Throw fixture timed out: landed=" + landed.size() + ", ended=" + ended.size());
        } catch (Exception e) {
            // Stores any failed check, missing entity or timeout, followed by the checks that
            // passed. This stops further server work, and the next client tick() throws it.
            failure = e + "\n" + String.join("\n", checks);
        }
    }

    /**
     * Fails by throwing, which skips the rest of the tick; only passing messages are recorded.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        checks.add(message);
    }

    /**
     * Lists the passed checks under a fixed heading.
     */
    static String report() {
        return "PASS: Throwable ranges and impact behavior\n" + String.join("\n", checks) + "\n";
    }

    private ThrowableRangeVerification() {}
}

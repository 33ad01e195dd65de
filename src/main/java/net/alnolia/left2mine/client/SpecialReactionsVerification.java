/*
 * Drives a client-side, tick-scheduled check of how special infected react to fire and to a
 * Boomer's death blast, throwing at the first failed expectation. tick is called once per client
 * tick; after the local player has existed for 80 ticks it counts its own steps and, at steps 1
 * and 25, hands assertion work to the integrated server thread through server. Exceptions raised
 * there are stored in failure and rethrown by the next tick call. Step 40 checks the client copy
 * of the player and queues a screenshot that frame writes; step 50 resets the player and reports
 * completion once that capture exists.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.L4D2Balance;
import net.alnolia.left2mine.combat.MolotovFire;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;

final class SpecialReactionsVerification {
    /**
     * Written on the server thread and read on the client thread, hence volatile; non-null means a
     * server-side step failed.
     */
    private static volatile String failure;
    /**
     * Set only at the end of step 1's server work, so step 25 can tell that the whole batch ran.
     */
    private static volatile boolean ready;
    /**
     * Player position taken on the server at step 25 and compared with the client position at step
     * 40.
     */
    private static volatile Vec3 blastOrigin;
    private static int elapsed;
    private static int captures;
    /**
     * Name of a pending screenshot; frame consumes it and resets it to null.
     */
    private static String capture;

    static boolean tick(int ignored) {
        Minecraft mc = Minecraft.getInstance();
        // Surfaces a failure recorded by a server task on the client thread, where the caller sees
        // it.
        if (failure != null) throw new IllegalStateException(failure);
        if (mc.player.tickCount < 80) return false;
        // Counting starts only after the 80-tick wait, so every step number below is relative to
        // that point.
        int tick = ++elapsed;
        if (tick == 1) server(p -> {
            ServerLevel level = p.serverLevel();
            MapSavedData.get(level).edit(t -> t.putBoolean("inGame", false));
            SurvivorRuntime.reset(p);
            p.setGameMode(GameType.ADVENTURE);
            Vec3 base = p.position();
            for (SpecialKind kind : SpecialKind.values()) {
                SpecialInfected mob = mob(p, kind, base.add(4, 0, 3));
                float before = mob.getHealth();
                // Seeding the mob's random with 123 makes its first roll equal the first nextFloat
                // of a fresh RandomSource seeded with 123, so the expected damage can be rebuilt;
                // for example, a roll of 0.5 gives 0.5*3+1 = 2.5 for a non-boss.
                mob.getRandom().setSeed(123L);
                // Per the check messages, a Tank burns every 4 ticks and the others every 10, so a
                // tickCount of interval must hurt and interval+1 must not.
                int interval = kind == SpecialKind.TANK ? 4 : 10;
                float expected = kind == SpecialKind.TANK
                    ? L4D2Balance.tankBurnDamage(mob.getMaxHealth(), MapSavedData.get(level).difficulty())
                    : net.minecraft.util.RandomSource.create(123L).nextFloat() * 3.0F + (kind.boss() ? 0 : 1);
                // burn is only exercised after touch has been applied to the same mob.
                MolotovFire.touch(mob);
                mob.tickCount = interval;
                MolotovFire.burn(mob);
                check(Math.abs(before - mob.getHealth() - expected) < .001, kind + " burn damage");
                float after = mob.getHealth();
                mob.tickCount = interval + 1;
                MolotovFire.burn(mob);
                check(mob.getHealth() == after, kind + " burn cadence (ticks=" + interval + ")");
                if (kind == SpecialKind.WITCH) {
                    check(mob.anger() == 2000 && mob.action() == 0, "Burn raises idle Witch anger without fabricating a target");
                    // AI is switched on for exactly one tick at tickCount 15 so that the Witch's
                    // own AI, not the burn, picks the target; it is switched off again before the
                    // next burn at tick 20.
                    mob.setNoAi(false);
                    mob.tickCount = 15;
                    mob.tick();
                    check(mob.action() == 2 && mob.getTarget() == p,
                        "Burning Witch acquires visible survivor through existing AI: action=" + mob.action()
                            + ", target=" + mob.getTarget() + ", expected=" + p);
                    mob.setNoAi(true);
                    mob.tickCount = 20;
                    MolotovFire.burn(mob);
                    check(mob.getTarget() == p && mob.action() == 2, "Further burning preserves active target");
                }
                // Each mob is discarded before the next kind is tested, so the later blast checks
                // start without leftover mobs.
                mob.discard();
            }
            // Common infected use the same seeded roll without the +1 bonus, expecting
            // nextFloat*3.
            CommonInfected common = new CommonInfected(CombatContent.COMMON.get(), level);
            common.setPos(base.add(4, 0, 3));
            common.getRandom().setSeed(123L);
            float before = common.getHealth();
            MolotovFire.touch(common);
            common.tickCount = 10;
            MolotovFire.burn(common);
            check(Math.abs(before - common.getHealth() - net.minecraft.util.RandomSource.create(123L).nextFloat() * 3) < .0001, "Common fire damage unchanged");
            common.discard();
            // A Boomer 4 blocks away lies outside the 3.6-block radius named in the message, so no
            // bile and no motion are expected.
            blast(p, base.add(0, 0, 4));
            check(!p.hasEffect(SpecialContent.BILE) && p.getDeltaMovement().equals(Vec3.ZERO), "Outside original 3.6-block radius unaffected");
            BlockPos wall = p.blockPosition().offset(0, 0, 1);
            // Builds a stone wall 5 wide and 4 high one block in front of the player, between the
            // player and a Boomer 2 blocks away.
            for (int x = -2; x <= 2; x++) for (int y = 0; y < 4; y++) level.setBlock(wall.offset(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
            blast(p, base.add(0, 0, 2));
            check(!p.hasEffect(SpecialContent.BILE) && p.getDeltaMovement().equals(Vec3.ZERO), "Wall blocks bile and blast push");
            // The wall is removed before the mode checks so that cover cannot explain their
            // result.
            for (int x = -2; x <= 2; x++) for (int y = 0; y < 4; y++) level.removeBlock(wall.offset(x, y, 0), false);
            for (GameType mode : new GameType[]{GameType.CREATIVE, GameType.SPECTATOR}) {
                p.setGameMode(mode);
                blast(p, base.add(0, 0, 2));
                check(!p.hasEffect(SpecialContent.BILE) && p.getDeltaMovement().equals(Vec3.ZERO), mode + " excluded");
            }
            p.setGameMode(GameType.ADVENTURE);
            // Knockback resistance of 1.0 must cancel the push while bile is still applied; the
            // old base value is restored afterwards.
            AttributeInstance resistance = p.getAttribute(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE);
            double oldResistance = resistance.getBaseValue();
            resistance.setBaseValue(1.0);
            blast(p, base.add(0, 0, 2));
            check(p.getDeltaMovement().equals(Vec3.ZERO) && p.hasEffect(SpecialContent.BILE), "Blast resistance prevents push, not bile");
            resistance.setBaseValue(oldResistance);
            p.removeEffect(SpecialContent.BILE);
            p.setDeltaMovement(Vec3.ZERO);
            ready = true;
        });
        if (tick == 25) server(p -> {
            check(ready, "Server reaction checks complete");
            blastOrigin = p.position();
            SpecialInfected boomer = mob(p, SpecialKind.BOOMER, p.position().add(0, 0, 2));
            // A known starting velocity lets the check show that the blast changes only z: the
            // Boomer sits 2 blocks along +z, so z must drop below -0.5 while y stays 0.2 and x
            // stays 0.1.
            p.setDeltaMovement(.1, .2, .3);
            float health = p.getHealth();
            boomer.hurt(p.damageSources().genericKill(), 10000);
            Vec3 motion = p.getDeltaMovement();
            check(p.hasEffect(SpecialContent.BILE) && motion.z < -.5 && motion.y == .2 && Math.abs(motion.x - .1) < .0001,
                "Blast adds horizontal push and preserves vertical velocity");
            check(p.getHealth() == health, "Boomer blast does not deal health damage");
            // Calling die again after the lethal hurt must leave velocity as it was.
            boomer.die(p.damageSources().genericKill());
            check(p.getDeltaMovement().equals(motion), "Duplicate death cannot push twice");
        });
        // Runs on the client thread, 15 steps after the server blast, and reads the client copy of
        // the player.
        if (tick == 40) {
            check(mc.player.hasEffect(SpecialContent.BILE), "Client receives death bile");
            // A horizontal squared distance above 0.25 means the client moved more than half a
            // block.
            check(mc.player.position().subtract(blastOrigin).horizontalDistanceSqr() > .25, "Client receives blast velocity and moves");
            capture = "boomer-blast";
        }
        if (tick == 50) {
            server(p -> { p.removeEffect(SpecialContent.BILE); p.setDeltaMovement(Vec3.ZERO); });
            // Completes only if frame wrote the one screenshot.
            return captures == 1;
        }
        return false;
    }

    /**
     * Spawns a special of the given kind with AI off at the position, so it moves or acts only
     * when a test changes it.
     */
    private static SpecialInfected mob(ServerPlayer p, SpecialKind kind, Vec3 position) {
        SpecialInfected mob = new SpecialInfected(SpecialContent.TYPES.get(kind).get(), p.level(), kind);
        mob.setPos(position);
        mob.setNoAi(true);
        p.serverLevel().addFreshEntity(mob);
        return mob;
    }

    /**
     * Clears bile and motion first so each check sees only this blast, then kills a fresh Boomer
     * with a 10000 generic kill and removes the body.
     */
    private static void blast(ServerPlayer p, Vec3 position) {
        p.removeEffect(SpecialContent.BILE);
        p.setDeltaMovement(Vec3.ZERO);
        SpecialInfected boomer = mob(p, SpecialKind.BOOMER, position);
        boomer.hurt(p.damageSources().genericKill(), 10000);
        boomer.discard();
    }

    /**
     * The image goes next to the file named by the left2mine.combatClientReport property, so a
     * report at dir/report.txt gives dir/boomer-blast.png.
     */
    static void frame() throws IOException {
        if (capture == null) return;
        Path path = Path.of(System.getProperty("left2mine.combatClientReport")).getParent().resolve(capture + ".png");
        // capture is cleared before the screenshot, so a failed write is not retried and captures
        // stays at 0.
        capture = null;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) { image.writeToFile(path); }
        captures++;
    }

    /**
     * Runs the action on the integrated server with that thread's ServerPlayer, found by the
     * client player's UUID; exceptions are kept in failure instead of escaping the server task.
     */
    private static void server(Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); } catch (Exception e) { failure = e.toString(); }
        });
    }

    static String report() {
        return "PASS: All eight special-infected burn damage values; Tank four-tick and other infected ten-tick cadence; unchanged common damage; fire anger, Witch target acquisition and retention; Boomer radius, wall cover, Creative/spectator exclusion, blast resistance, horizontal impulse, no health damage and duplicate death protection; real client bile and blast movement. Screenshot captured.\n";
    }

    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
}

/*
 * Checks infected health, damage, save/load and burn numbers on the integrated server, then
 * confirms on the client that Tank health reached it. The client polls tick(), which waits 80
 * player ticks and then queues verify() once on the server thread. verify() steps through map
 * difficulties 1 to 4, checking commons and every SpecialKind against L4D2Balance, and hands Tanks
 * to verifyTank(). Every check() appends a PASS line or throws. The server task turns a throw into
 * failure, which the next client poll rethrows, and on success sets ready. clientHealth carries
 * the ids of the live Tanks from the server pass to the client comparison.
 */
package net.alnolia.left2mine.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.L4D2Balance;
import net.alnolia.left2mine.combat.MeleeDamage;
import net.alnolia.left2mine.combat.MolotovFire;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Drives and measures the authoritative L4D2 infected stats on the integrated server. */
final class InfectedBalanceVerification {
    /**
     * Grows by one PASS line per successful check; report() returns it, and a failure message
     * starts with it.
     */
    private static final StringBuilder results = new StringBuilder();
    /**
     * Entity id mapped to the expected max health of each damaged Tank left alive, written on the
     * server thread before ready is set.
     */
    private static final Map<Integer, Float> clientHealth = new LinkedHashMap<>();
    private static volatile String failure;
    private static volatile boolean ready;
    private static boolean started;
    private static int wait;

    /**
     * Returns false while waiting, true once every sync Tank matches, and throws on server failure
     * or timeout.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        var mc = Minecraft.getInstance();
        if (mc.player.tickCount < 80) return false;
        if (!started) {
            started = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    verify(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                    ready = true;
                } catch (Exception e) {
                    failure = report() + e;
                }
            });
        }
        // Counts every poll after the 80-tick delay, including polls before ready, so 401 polls
        // without full sync end the test.
        if (++wait > 400) throw new IllegalStateException("Timed out waiting for infected health sync");
        if (!ready) return false;
        // Keeps waiting until each recorded Tank exists on the client with the expected max; a
        // missing entity counts as not yet synced.
        for (var entry : clientHealth.entrySet())
            if (!(mc.level.getEntity(entry.getKey()) instanceof SpecialInfected tank) || Math.abs(tank.getMaxHealth() - entry.getValue()) > 0.01) return false;
        for (var entry : clientHealth.entrySet()) {
            SpecialInfected tank = (SpecialInfected) mc.level.getEntity(entry.getKey());
            // The server left each Tank 500 below its max, so at difficulty 1 the client must show
            // 2500 out of 3000.
            check(Math.abs(tank.getHealth() - (entry.getValue() - 500f)) < 0.01,
                    "Client Tank health/max sync: " + tank.getHealth() + "/" + tank.getMaxHealth());
        }
        check(mc.player.getMaxHealth() == 20f, "Client survivor remains at 20 Minecraft health");
        return true;
    }

    /**
     * Runs on the server thread, and any failed check throws out of it.
     */
    private static void verify(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        MapSavedData data = MapSavedData.get(level);
        data.edit(t -> t.putBoolean("inGame", false));
        SurvivorRuntime.reset(player);
        player.removeAllEffects();
        player.getAbilities().invulnerable = false;
        // Vanilla difficulty stays Hard for the whole run, while the map's own difficulty 1 to 4
        // is written to map data on each pass.
        level.getServer().setDifficulty(Difficulty.HARD, true);

        // An AI-less bot 3 blocks away is the second victim, so each damage figure is checked on a
        // bot as well as the human.
        SurvivorBot bot = BotContent.SURVIVOR.get().create(level);
        bot.setNoAi(true);
        bot.setPos(player.position().add(-3, 0, 0));
        level.addFreshEntity(bot);

        for (int difficulty = 1; difficulty <= 4; difficulty++) {
            // The lambda below needs an effectively final copy of the loop counter.
            int d = difficulty;
            data.edit(t -> t.putInt("difficulty", d));
            CommonInfected common = CombatContent.COMMON.get().create(level);
            common.setNoAi(true);
            common.setPos(player.position().add(0, 0, 3));
            level.addFreshEntity(common);
            // A common has 50 HP at every difficulty.
            check(common.getMaxHealth() == 50f && common.getHealth() == 50f,
                    "Common spawns at 50 HP, difficulty " + d);
            player.setYRot(0f);
            player.setXRot(0f);
            prepare(player);
            // The pool is health plus absorption, so the loss from one real attack must equal
            // commonAttack(d, false) exactly once.
            float before = pool(player);
            common.doHurtTarget(player);
            check(Math.abs(before - pool(player) - L4D2Balance.commonAttack(d, false)) < 0.001,
                    "Actual common attack converts once, difficulty " + d);

            CompoundTag survivorData = SurvivorState.data(player);
            // Marks the survivor as down so the same attack must use the incapacitated figure; the
            // finally restores the flag even if the check throws.
            survivorData.putBoolean("down", true);
            try {
                prepare(player);
                player.setHealth(1f);
                before = pool(player);
                common.doHurtTarget(player);
                check(Math.abs(before - pool(player)
                        - L4D2Balance.commonAttack(d, false, true)) < 0.001,
                        "Actual common attack uses incapacitated damage, difficulty " + d);
            } finally {
                survivorData.putBoolean("down", false);
            }
            common.discard();

            for (SpecialKind kind : SpecialKind.values()) {
                SpecialInfected mob = spawn(player, kind, 3);
                // The Tank max grows with difficulty (3000, 4000, 8000, 8000 for d = 1 to 4),
                // while the other kinds use their fixed health.
                float expected = kind == SpecialKind.TANK
                        ? new int[] {3000, 4000, 8000, 8000}[d - 1]
                        : (float) kind.health;
                check(mob.getMaxHealth() == expected && mob.getHealth() == expected,
                        kind + " actual spawn HP=" + mob.getHealth() + ", difficulty " + d);

                // At 75% a difficulty 2 Tank saves at 3000 of 4000, and a fresh instance must read
                // back both values; the copy is never added to the level.
                mob.setHealth(expected * 0.75f);
                CompoundTag saved = new CompoundTag();
                mob.addAdditionalSaveData(saved);
                SpecialInfected loaded = SpecialContent.TYPES
                        .get(kind).get().create(level);
                loaded.readAdditionalSaveData(saved);
                check(loaded.getMaxHealth() == expected && loaded.getHealth() == expected * 0.75f,
                        kind + " damaged health survives save/load, difficulty " + d);
                loaded.discard();

                // A maul source with the special as attacker; it must not scale with difficulty,
                // so the measured loss is exactly specialClaw.
                DamageSource source = new DamageSource(level.registryAccess()
                        .registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE,
                                CombatContent.id("maul"))), mob);
                check(!source.scalesWithDifficulty(),
                        kind + " damage excludes vanilla difficulty scaling");
                for (LivingEntity victim : new LivingEntity[] {player, bot})
                    assertDamage(victim, source, L4D2Balance.specialClaw(kind, d),
                            kind + " claw d=" + d);

                if (kind == SpecialKind.TANK) {
                    verifyTank(player, mob, expected, d);
                    mob.discard();
                    // Keep a live, damaged Tank so the client can confirm the synced
                    // max health separately from current health.
                    mob = spawn(player, SpecialKind.TANK, 6);
                    // The Tank is left 500 below max so the client can tell health from max
                    // health.
                    mob.setHealth(expected - 500f);
                    clientHealth.put(mob.getId(), expected);
                    // Give each difficulty's sync Tank its own spot.
                    mob.setPos(player.position().add(-4 + d * 2, 0, 6));
                } else {
                    mob.discard();
                }
            }

            // Pin and incap amounts are applied through a maul source with no attacker.
            DamageSource source = new DamageSource(level.registryAccess()
                    .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(ResourceKey.create(
                            Registries.DAMAGE_TYPE, CombatContent.id("maul"))));
            for (float amount : new float[] {L4D2Balance.hunterPounce(d), L4D2Balance.smokerConstrict(d),
                    L4D2Balance.jockeyRide(d), L4D2Balance.chargerImpact(d),
                    L4D2Balance.chargerPound(), L4D2Balance.tankDowned(d), L4D2Balance.witchDowned(d)})
                for (LivingEntity victim : new LivingEntity[] {player, bot})
                    assertDamage(victim, source, amount, "Pin/incap damage d=" + d);
        }
        bot.discard();
        SurvivorRuntime.reset(player);
        // Restores base state, then confirms that neither a vanilla zombie, which is never added
        // to the level, nor the survivor's attribute changed from 20.
        player.setHealth(20f);
        data.edit(t -> t.putInt("difficulty", 2));
        Zombie zombie = EntityType.ZOMBIE.create(level);
        check(zombie.getHealth() == 20f && zombie.getMaxHealth() == 20f,
                "Vanilla zombie base health remains 20");
        zombie.discard();
        check(player.getAttributeValue(Attributes.MAX_HEALTH) == 20d,
                "Server survivor base health remains 20");
    }

    /**
     * Tank-only checks at one difficulty: legacy save migration, SMG kill count, the melee cap and
     * Molotov burn time.
     */
    private static void verifyTank(ServerPlayer player, SpecialInfected tank, float maximum, int difficulty) {
        // A legacy save lacks the uncapped health field.
        CompoundTag old = new CompoundTag();
        tank.addAdditionalSaveData(old);
        // With the uncapped field removed, this Health value must load as half the maximum, e.g.
        // 1500 at difficulty 1.
        old.remove("UncappedTankHealth");
        old.putFloat("Health", 512f);
        SpecialInfected copy = SpecialContent.TYPES.get(SpecialKind.TANK)
                .get().create(player.level());
        copy.readAdditionalSaveData(old);
        check(copy.getHealth() == maximum * 0.5f,
                "Old capped save retains 50% health, difficulty " + difficulty);
        CompoundTag migrated = new CompoundTag();
        // Re-saving and reloading the migrated copy must keep 50%, not apply the migration a
        // second time.
        copy.addAdditionalSaveData(migrated);
        copy.readAdditionalSaveData(migrated);
        check(copy.getHealth() == maximum * 0.5f,
                "Migrated Tank is not healed again on reload");
        old.putFloat("Health", 0f);
        copy.readAdditionalSaveData(old);
        check(copy.getHealth() == 0f, "Dead saved Tank stays dead");
        // A tag holding only Health must load that exact value.
        CompoundTag summon = new CompoundTag();
        summon.putFloat("Health", 500f);
        copy.readAdditionalSaveData(summon);
        check(copy.getHealth() == 500f, "Explicit summon Health remains literal");
        copy.discard();

        tank.setHealth(maximum);
        player.getInventory().setItem(0, CombatContent.gun(WeaponSpec.SMG)
                .getDefaultInstance());
        player.getInventory().selected = 0;
        int shots = 0;
        // Each trace fires along +x from 0.7 above the Tank's feet; the 500-shot cap stops the
        // loop if the Tank never dies.
        while (tank.isAlive() && shots < 500) {
            Hitscan.trace(player,
                    GunItem.spec(player.getMainHandItem()),
                    tank.position().add(0, 0.7, 0), new Vec3(1, 0, 0));
            shots++;
        }
        // The cast binds before the division, so the expected count is 150 at difficulty 1 and 400
        // at difficulty 3 or 4.
        check(!tank.isAlive() && shots == (int) maximum / 20,
                "Tank takes " + shots + " point-blank Uzi bullets, difficulty " + difficulty);

        SpecialInfected melee = spawn(player, SpecialKind.TANK, 3);
        for (int hit = 1; hit <= 20; hit++) {
            // Damage comes from the current and max health, and the Tank must live through hits 1
            // to 19 and die on the 20th.
            float amount = MeleeDamage.infected(SpecialKind.TANK, melee.getHealth(),
                    melee.getMaxHealth(), MeleeDamage.Part.BODY, false);
            // Test the cap itself, not the engine's post-hit invulnerability.
            melee.invulnerableTime = 0;
            melee.hurt(new MeleeDamage(player, melee.position(), Vec3.ZERO, true), amount);
            check(melee.isAlive() == hit < 20,
                    "Tank 5% melee hit " + hit + ", difficulty " + difficulty);
        }
        melee.discard();

        SpecialInfected burning = spawn(player, SpecialKind.TANK, 3);
        // Sets the Tank alight; burn() then applies damage based on tickCount, which the test sets
        // by hand.
        MolotovFire.touch(burning);
        // Tick 1 falls between burn pulses, so no damage is expected yet.
        burning.tickCount = 1;
        MolotovFire.burn(burning);
        check(burning.getHealth() == maximum, "Tank burning waits for its four-tick pulse");
        int burnTicks = 0;
        // Burns until death, capped at 1800 ticks.
        while (burning.isAlive() && burnTicks < 1800) {
            burning.tickCount = ++burnTicks;
            MolotovFire.burn(burning);
        }
        // Expected seconds times 20 ticks, so 1700 ticks at difficulty 4, with a 4-tick tolerance
        // for the pulse spacing.
        check(!burning.isAlive() && Math.abs(burnTicks
                        - new int[] {75, 75, 80, 85}[difficulty - 1] * 20) <= 4,
                "Full-health Tank burns out in " + burnTicks / 20f
                        + " seconds, difficulty " + difficulty);
        burning.discard();
    }

    /**
     * Adds an AI-less special of the given kind z blocks from the player.
     */
    private static SpecialInfected spawn(ServerPlayer player, SpecialKind kind, double z) {
        SpecialInfected mob = SpecialContent.TYPES.get(kind)
                .get().create(player.level());
        mob.setNoAi(true);
        mob.setPos(player.position().add(0, 0, z));
        player.serverLevel().addFreshEntity(mob);
        return mob;
    }

    /**
     * Resets the victim to 20 health plus 59 absorption and clears the hurt cooldown, so
     * back-to-back hurt calls are all applied.
     */
    private static void prepare(LivingEntity entity) {
        entity.removeAllEffects();
        entity.invulnerableTime = 0;
        entity.setHealth(20f);
        SurvivorRuntime.absorption(entity, 59f);
    }

    private static float pool(LivingEntity entity) {
        return entity.getHealth() + entity.getAbsorptionAmount();
    }

    /**
     * Passes only if hurt returns true and the pool drops by exactly the expected amount (within
     * 0.001); the message names the victim as human or bot.
     */
    private static void assertDamage(LivingEntity victim, DamageSource source,
                                     float expected, String name) {
        prepare(victim);
        float before = pool(victim);
        boolean hurt = victim.hurt(source, expected);
        check(hurt && Math.abs(before - pool(victim) - expected) < 0.001,
                name + " received=" + (before - pool(victim)) + " by "
                        + (victim instanceof ServerPlayer ? "human" : "bot"));
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
        results.append("PASS: ").append(message).append('\n');
    }

    static String report() { return results.toString(); }

    private InfectedBalanceVerification() {}
}

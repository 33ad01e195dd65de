/*
 * Runs a scripted firearm test from the client against the integrated server, with checks
 * scheduled on the server thread and aimed at the local player. Each call to tick advances a
 * counter, and fixed counter values trigger batches of work. The first batch spawns infected and
 * Witches, fires hitscan traces and compares health loss with the damage formulas. Later batches
 * use the game time stored in static fields to check the post-rescue protection window and its
 * expiry. A chat listener counts startle announcements, and frame writes one screenshot when
 * asked; a failed server-side check is stored and rethrown by the next tick.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.FirearmDamage;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.InfectedHitboxes;
import net.alnolia.left2mine.combat.L4D2Balance;
import net.alnolia.left2mine.combat.MeleeDamage;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(value = Dist.CLIENT, modid = "left2mine")
public final class BulletParityVerification {
    /**
     * Written on the server thread by server() and read on the client thread by tick, so it is
     * volatile.
     */
    private static volatile String failure;
    /**
     * Set only when the first server batch finishes; until then tick stops counting after its
     * first step.
     */
    private static volatile boolean ready;
    /**
     * elapsed is the step counter, announcements counts matching chat lines, baseline is the count
     * taken before the startle test, and captures counts screenshots written.
     */
    private static int elapsed, announcements, baseline, captures;
    private static String lastMessage, capture;
    /**
     * Damage source for friendlyDamage and friendlyMeleeDamage; it is assigned during the first
     * batch before either helper runs.
     */
    private static FakePlayer friendlyShooter;
    /**
     * Game time when the Hunter releases the survivor; the checks at steps 10 and 45 measure the
     * rescue window from it.
     */
    private static long specialReleasedAt;
    private static volatile boolean graceExpired;

    @SubscribeEvent
    public static void chat(ClientChatReceivedEvent event) {
        // Counted only when the system property is set and the message contains the startle
        // phrase; other chat is ignored.
        if (Boolean.getBoolean("left2mine.bulletParityOnly") && event.getMessage().getString().contains(" startled the Witch!")) {
            announcements++;
            lastMessage = event.getMessage().getString();
        }
    }

    /**
     * Returns true once every stage has passed. It waits until the player has existed for 80
     * ticks. After step 1 it holds elapsed at 1 until ready is set, so later step numbers count
     * from when the server batch finished.
     */
    static boolean tick(int ignored) {
        var mc = Minecraft.getInstance();
        // Raises a server-side failure on the client thread, which ends the run on the next tick.
        if (failure != null) throw new IllegalStateException(failure);
        if (mc.player.tickCount < 80 || elapsed > 0 && !ready) return false;
        int tick = ++elapsed;
        // The whole first batch runs as a single server task, so the first failing check skips
        // everything after it.
        if (tick == 1) server(p -> {
            var level = p.serverLevel();
            MapSavedData data = MapSavedData.get(level);
            data.edit(t -> t.putBoolean("inGame", false));
            SurvivorRuntime.reset(p);
            p.setGameMode(GameType.ADVENTURE);
            verifyHitboxes(p);
            MapSavedData.get(level).edit(t -> t.putInt("difficulty", 2));
            HitscanVerification.run(p);
            // Covers difficulties 1 to 4, with a body and a head shot for every special kind and
            // for a common infected at each difficulty.
            for (int difficulty = 1; difficulty <= 4; difficulty++) {
                int d = difficulty;
                data.edit(t -> t.putInt("difficulty", d));
                for (var kind : SpecialKind.values()) for (boolean head : new boolean[]{false, true}) {
                    var mob = special(p, kind, 2.5);
                    float before = mob.getHealth();
                    shoot(p, mob, head, WeaponSpec.PISTOL);
                    float expected = FirearmDamage.special(WeaponSpec.PISTOL, kind, head ? MeleeDamage.Part.HEAD : MeleeDamage.Part.BODY, 0, d, false, false);
                    // Health cannot fall below zero, so the expected loss is capped at the health
                    // before the shot. For example, 40 expected damage against 30 health should
                    // remove 30.
                    check(Math.abs(before - mob.getHealth() - Math.min(before, expected)) < 0.001, kind + " native pistol hitgroup damage at difficulty " + d + "/head=" + head);
                    mob.discard();
                }
                for (boolean head : new boolean[]{false, true}) {
                    var mob = new CommonInfected(CombatContent.COMMON.get(), level);
                    mob.setNoAi(true);
                    mob.setPos(p.position().add(0, 0, 2.5));
                    level.addFreshEntity(mob);
                    float before = mob.getHealth();
                    shoot(p, mob, head, WeaponSpec.PISTOL);
                    // The common formula also takes the target's current health as an input.
                    float expected = FirearmDamage.common(WeaponSpec.PISTOL, 0, d, head, false, before);
                    check(Math.abs(before - mob.getHealth() - Math.min(before, expected)) < 0.001,
                            "Common instant headshot/body difficulty scaling preserved");
                    mob.discard();
                }
            }
            data.edit(t -> t.putInt("difficulty", 2));
            var witch = special(p, SpecialKind.WITCH, 2.5);
            float pellet = WeaponSpec.PUMP_SHOTGUN.shot.damage();
            shoot(p, witch, true, WeaponSpec.PUMP_SHOTGUN);
            // The first head shot at 2.5 blocks should remove five times the pellet damage, and
            // the Witch's action must no longer be 0.
            check(Math.abs(witch.getHealth() - (SpecialKind.WITCH.health - pellet * 5)) < 0.001 && witch.action() != 0,
                    "Point-blank crown pellet receives 5x; a failed crown startles the Witch");
            // Fires up to nine more volleys, stopping once the Witch dies, so she must fall within
            // ten shots.
            for (int i = 1; i < 10 && witch.isAlive(); i++) shoot(p, witch, true, WeaponSpec.PUMP_SHOTGUN);
            check(!witch.isAlive(), "A complete point-blank shotgun volley can crown the Witch");
            witch.discard();
            for (boolean head : new boolean[]{false, true}) {
                // Head shots stand at 3.0 blocks and expect 1x pellet damage, while body shots
                // stand at 2.5 blocks and expect 5x, testing both sides of the distance boundary.
                witch = special(p, SpecialKind.WITCH, head ? 3.0 : 2.5);
                shoot(p, witch, head, WeaponSpec.PUMP_SHOTGUN);
                float expected = pellet * (head ? 1 : 5);
                check(Math.abs(witch.getHealth() - (SpecialKind.WITCH.health - expected)) < 0.001,
                        "Witch point-blank/range boundary uses the native multiplier");
                witch.discard();
            }
            witch = special(p, SpecialKind.WITCH, 2.5);
            // The Witch is startled before the shot, and the damage must still be the 5x
            // point-blank value.
            witch.startle(p);
            shoot(p, witch, true, WeaponSpec.PUMP_SHOTGUN);
            check(Math.abs(witch.getHealth() - (SpecialKind.WITCH.health - pellet * 5)) < 0.001,
                    "Active Witch keeps point-blank damage without crown suppression");
            witch.discard();
            // canHarmPlayer returns true so that hits on the survivor are decided by the
            // friendly-fire rules, not by the player-versus-player permission.
            var shooter = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "RescueTester")) {
                @Override
                public boolean canHarmPlayer(Player target) {
                    return true;
                }
            };
            shooter.setPos(p.position().add(-2, 0, 0));
            shooter.getInventory().setItem(1, CombatContent.PISTOL.get().getDefaultInstance());
            shooter.getInventory().selected = 1;
            // For each restraining effect, the pistol shot starts 1 block on -x of the survivor
            // and travels 4 blocks along +x. It passes through the survivor to the infected 2
            // blocks on +x, and the survivor must keep full health.
            for (var effect : List.of(SpecialContent.PINNED, SpecialContent.SMOKED)) {
                p.addEffect(new MobEffectInstance(effect, 100)); p.setHealth(20); p.invulnerableTime = 0;
                var behind = new CommonInfected(CombatContent.COMMON.get(), level);
                behind.setNoAi(true);
                behind.setPos(p.position().add(2, 0, 0));
                level.addFreshEntity(behind);
                Hitscan.trace(shooter, GunItem.spec(shooter.getMainHandItem()), p.position().add(-1, .4, 0), new Vec3(4, 0, 0));
                check(p.getHealth() == 20 && behind.getHealth() < behind.getMaxHealth(), "Bullet passes through restrained survivor and hits infected behind");
                behind.discard(); p.removeEffect(effect);
            }
            p.invulnerableTime = 0;
            // With no effect applied, the 2-block trace ends before the infected, so only the
            // survivor can take the hit.
            Hitscan.trace(shooter, GunItem.spec(shooter.getMainHandItem()), p.position().add(-1, .4, 0), new Vec3(2, 0, 0));
            // Reads the difficulty from saved data; the edit after the difficulty loop set it back
            // to 2.
            float friendly = L4D2Balance.friendlyFireDamage(WeaponSpec.PISTOL.shot.damage(), MapSavedData.get(level).difficulty());
            // The loss from full health (20) must equal the friendly-fire value within 0.001.
            check(Math.abs(20 - p.getHealth() - friendly) < 0.001, "Unrestrained survivor takes halved friendly fire");
            p.setHealth(20);
            // This moves the shooter to the penetration test origin; the traces after it pass
            // explicit start points, so the new position does not affect them.
            verifyCharacterPenetration(p, shooter);
            friendlyShooter = shooter;
            var hunter = special(p, SpecialKind.HUNTER, 2);
            // capture must return true for the pin to count; the survivor is then restrained for
            // both friendly checks.
            check(hunter.capture(p), "Hunter pins survivor for friendly-fire protection check");
            check(!friendlyDamage(p), "A restrained survivor takes no friendly damage");
            check(!friendlyMeleeDamage(p), "A restrained survivor takes no allied melee damage");
            hunter.release();
            // Recorded right after release; the rescue window is taken as 20 game ticks from this
            // value.
            specialReleasedAt = level.getGameTime();
            check(!friendlyDamage(p), "A just-freed survivor takes no friendly damage");
            check(!friendlyMeleeDamage(p), "A just-freed survivor takes no allied melee damage");
            p.invulnerableTime = 0;
            // A hostile mob attack must still do damage after release.
            p.hurt(level.damageSources().mobAttack(hunter), 1);
            check(p.getHealth() < 20, "A released survivor still takes hostile damage");
            p.setHealth(20); p.invulnerableTime = 0;
            hunter.discard();
            // An explosion caused by the allied shooter must still do damage inside the window.
            p.hurt(level.damageSources().explosion(null, shooter), 1);
            check(p.getHealth() < 20, "Allied explosion damage remains unchanged during the rescue window");
            p.setHealth(20); p.invulnerableTime = 0;
            var behind = new CommonInfected(CombatContent.COMMON.get(), level);
            behind.setNoAi(true);
            behind.setPos(p.position().add(2, 0, 0));
            level.addFreshEntity(behind);
            Hitscan.trace(shooter, GunItem.spec(shooter.getMainHandItem()), p.position().add(-1, .4, 0), new Vec3(4, 0, 0));
            check(p.getHealth() == 20 && behind.getHealth() < behind.getMaxHealth(),
                    "A friendly bullet passes through a just-freed survivor to hit an infected");
            behind.discard();
            // Lets tick advance past step 1.
            ready = true;
        });
        // Step 10 runs at least nine client ticks after ready. The game time must be after the
        // release and under 20 ticks past it, or the protection checks would be meaningless.
        if (tick == 10) server(p -> {
            long now = p.serverLevel().getGameTime();
            check(now > specialReleasedAt && now < specialReleasedAt + 20, "Rescue check runs within the first second");
            check(!friendlyDamage(p), "A survivor remains protected during the post-rescue second");
            check(!friendlyMeleeDamage(p), "Allied melee remains blocked during the post-rescue second");
        });
        // Takes a snapshot of the announcement count, then startles a fresh Witch twice. Step 40
        // expects exactly one new announcement, so the second startle must not announce again.
        if (tick == 25) {
            check(ready, "Server bullet checks complete");
            baseline = announcements;
            server(p -> { var witch = special(p, SpecialKind.WITCH, 2.5); witch.startle(p); witch.startle(p); witch.discard(); });
        }
        if (tick == 40) {
            check(announcements == baseline + 1 && lastMessage.contains(mc.player.getDisplayName().getString()), "One translated startle announcement names the player");
            // frame writes the screenshot on its next call.
            capture = "witch-startle-announcement";
        }
        // By step 45 at least 20 game ticks must have passed since the release, and both friendly
        // bullet damage and friendly melee damage must hurt again.
        if (tick == 45) server(p -> { check(p.serverLevel().getGameTime() >= specialReleasedAt + 20, "A full second elapsed since rescue"); check(friendlyDamage(p), "Friendly fire resumes after the one-second rescue window"); check(friendlyMeleeDamage(p), "Allied melee damage resumes after the rescue window"); graceExpired = true; });
        // Completion needs step 50 or later, exactly one screenshot, and the expiry checks passed.
        return tick >= 50 && captures == 1 && graceExpired;
    }

    /**
     * Returns whether one point of the mod's "shot" damage from the friendly shooter lowers
     * health. Health and invulnerableTime are reset before the hit so invulnerability frames
     * cannot absorb it, and again after it so the next check starts clean.
     */
    private static boolean friendlyDamage(ServerPlayer p) {
        p.setHealth(20); p.invulnerableTime = 0;
        var type = p.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, CombatContent.id("shot")));
        p.hurt(new DamageSource(type, friendlyShooter), 1);
        boolean damaged = p.getHealth() < 20;
        p.setHealth(20); p.invulnerableTime = 0;
        return damaged;
    }

    /**
     * Same probe as friendlyDamage, but using a MeleeDamage source from the friendly shooter.
     */
    private static boolean friendlyMeleeDamage(ServerPlayer p) {
        p.setHealth(20); p.invulnerableTime = 0;
        p.hurt(new MeleeDamage(friendlyShooter, p.position(), Vec3.ZERO, false), 1);
        boolean damaged = p.getHealth() < 20;
        p.setHealth(20); p.invulnerableTime = 0;
        return damaged;
    }

    /**
     * Spawns a special with no AI, the given distance along +z from the player.
     */
    private static SpecialInfected special(ServerPlayer p, SpecialKind kind, double distance) {
        var mob = new SpecialInfected(SpecialContent.TYPES.get(kind).get(), p.level(), kind);
        mob.setNoAi(true);
        mob.setPos(p.position().add(0, 0, distance));
        p.serverLevel().addFreshEntity(mob);
        return mob;
    }

    /**
     * Equips the spec's gun in its slot and fires 2 blocks along +x from the target's own x and z.
     * The height is 90% up the body box for the head and 40% for the body; for example, a box from
     * y 64 that is 1.8 tall gives 65.62 and 64.72.
     */
    private static void shoot(ServerPlayer p, LivingEntity target, boolean head, WeaponSpec spec) {
        p.getInventory().setItem(spec.slot(), CombatContent.gun(spec).getDefaultInstance());
        p.getInventory().selected = spec.slot();
        var body = InfectedHitboxes.body(target);
        Hitscan.trace(p, GunItem.spec(p.getMainHandItem()), new Vec3(target.getX(), body.minY + body.getYsize() * (head ? .9 : .4), target.getZ()), new Vec3(2, 0, 0));
    }

    /**
     * Places four commons 1.25 blocks apart, from 1.25 to 5 blocks along +x of an origin offset
     * from the other test spawns, then fires a 10-block trace. The pistol must hit the first three
     * and leave the fourth at 50 health, while the shotgun must hit all four.
     */
    private static void verifyCharacterPenetration(ServerPlayer p, FakePlayer shooter) {
        var level = p.serverLevel();
        var origin = p.position().add(-4, 0, 8);
        shooter.setPos(origin);
        for (var spec : List.of(WeaponSpec.PISTOL, WeaponSpec.PUMP_SHOTGUN)) {
            shooter.getInventory().setItem(spec.slot(), CombatContent.gun(spec).getDefaultInstance());
            shooter.getInventory().selected = spec.slot();
            var targets = new ArrayList<CommonInfected>();
            for (int i = 1; i <= 4; i++) {
                var mob = new CommonInfected(CombatContent.COMMON.get(), level);
                mob.setNoAi(true);
                mob.setPos(origin.add(i * 1.25, 0, 0));
                level.addFreshEntity(mob);
                targets.add(mob);
            }
            Hitscan.trace(shooter, spec, origin.add(0, .4, 0), new Vec3(10, 0, 0));
            if (spec == WeaponSpec.PISTOL) check(targets.get(0).getHealth() < 50 && targets.get(1).getHealth() < 50
                    && targets.get(2).getHealth() < 50 && targets.get(3).getHealth() == 50,
                    "Two penetration layers reach three aligned infected");
            else check(targets.stream().allMatch(mob -> mob.getHealth() < 50),
                    "Shotgun character penetration is free inside 300 Source units");
            targets.forEach(Entity::discard);
        }
    }

    static void frame() throws IOException {
        // Does nothing unless a step has requested a capture.
        if (capture == null) return;
        // The PNG goes in the same directory as the report file named by the system property.
        Path path = Path.of(System.getProperty("left2mine.combatClientReport")).getParent().resolve(capture + ".png");
        // capture is cleared before writing, so each request produces at most one screenshot.
        capture = null;
        // try-with-resources closes the native image once the file is written.
        try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) { image.writeToFile(path); }
        captures++;
    }

    /**
     * Looks the player up by UUID when the task runs on the server thread. Any exception,
     * including a failed check, is saved as failure for tick to rethrow.
     */
    private static void server(Consumer<ServerPlayer> action) {
        var mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); }
        });
    }

    /**
     * Builds a test area at y 176 above the player and checks dimensions, pathing and movement for
     * the common infected and every special. It then checks the projectile boxes of every special
     * with real pistol traces.
     */
    private static void verifyHitboxes(ServerPlayer p) {
        var level = p.serverLevel();
        BlockPos origin = p.blockPosition().atY(176);
        var start = origin.getBottomCenter();
        // Stone tunnel with a one-wide, two-high air passage along +z
        for (int x = -1; x <= 1; x++) for (int z = 0; z <= 10; z++) for (int y = -1; y <= 2; y++) level.setBlock(origin.offset(x, y, z),
                (x == 0 && y >= 0 && y < 2 ? Blocks.AIR : Blocks.STONE).defaultBlockState(), 2);
        var mobs = new ArrayList<PathfinderMob>();
        mobs.add((PathfinderMob) CombatContent.COMMON.get().create(level));
        for (var kind : SpecialKind.values()) mobs.add((PathfinderMob) SpecialContent.TYPES.get(kind).get().create(level));
        for (var mob : mobs) {
            mob.setNoAi(true);
            mob.setPos(start);
            mob.refreshDimensions();
            mob.setOnGround(true);
            level.addFreshEntity(mob);
            String name = mob instanceof SpecialInfected s ? s.kind.toString() : "COMMON";
            // Every mob must measure 0.6 by 1.8 within 0.0001.
            check(Math.abs(mob.getBbWidth() - .6) < .0001 && Math.abs(mob.getBbHeight() - 1.8) < .0001,
                    name + " uses shared walking dimensions");
            // The path target is 9 blocks along the passage, and it must be reachable with
            // accuracy 0.
            var path = mob.getNavigation().createPath(start.x, start.y, start.z + 9, 0);
            check(path != null && path.canReach(), name + " paths through a one-by-two passage");
            // A real 8-block move must carry the mob past 7.9, so the ceiling does not block it.
            mob.move(MoverType.SELF, new Vec3(0, 0, 8));
            check(mob.getZ() > start.z + 7.9, name + " physically fits beneath a two-block ceiling");
            mob.discard();
        }
        p.getInventory().setItem(1, CombatContent.PISTOL.get().getDefaultInstance());
        p.getInventory().selected = 1;
        // Open area beside the tunnel for the shooting-box checks
        for (int x = 2; x <= 8; x++) for (int z = -4; z <= 4; z++) for (int y = 0; y <= 4; y++)
            level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
        for (var kind : SpecialKind.values()) {
            var mob = SpecialContent.TYPES.get(kind).get().create(level);
            // Raising health to 1000 keeps the mob alive through the three shots.
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            mob.setHealth(1000);
            mob.setNoAi(true);
            mob.setPos(start.add(5, 0, 0));
            mob.refreshDimensions();
            level.addFreshEntity(mob);
            var box = InfectedHitboxes.projectile(mob);
            float health = mob.getHealth();
            // A trace 0.05 above the box top must miss, and one 0.05 below it must land.
            trace(p, new Vec3(mob.getX() - 3, box.maxY + .05, mob.getZ()), new Vec3(6, 0, 0));
            check(mob.getHealth() == health, kind + " bullet above shooting box misses");
            trace(p, new Vec3(mob.getX() - 3, box.maxY - .05, mob.getZ()), new Vec3(6, 0, 0));
            check(mob.getHealth() < health, kind + " upper shooting box receives a real bullet outside normal walking height");
            health = mob.getHealth();
            // The box is read again after the hit before the side trace is placed from it.
            box = InfectedHitboxes.projectile(mob);
            // Fires along +z, 0.05 inside the box's max x at 0.7 above the feet; the failure
            // message includes the trace result and numbers for diagnosis.
            var result = trace(p, new Vec3(box.maxX - .05, mob.getY() + .7, mob.getZ() - 3), new Vec3(0, 0, 6));
            check(mob.getHealth() < health, kind + " outer shooting box receives a real bullet: "
                    + result + " box=" + box + " health=" + health + " now=" + mob.getHealth());
            mob.discard();
        }
    }

    private static Hitscan.Result trace(ServerPlayer p, Vec3 start, Vec3 motion) {
        // Uses the spec of the gun the player is currently holding.
        return Hitscan.trace(p, GunItem.spec(p.getMainHandItem()), start, motion);
    }

    static String report() {
        // Fixed text; nothing in it is computed from the recorded state.
        return "PASS: Immediate hits beyond 20 blocks for hitscan firearms, human and permitted bot trigger paths, " +
                "one ammo per shot and zero bullet entities; full-distance falloff/range, wall/glass/bars/fence gaps, " +
                "unloaded-boundary hit and no chunk loads. All nine infected path and physically move through a " +
                "one-block-wide, two-block-high passage; real upper/outer shooting-box hits and above-box misses for all " +
                "eight specials; native head/body hits across four difficulties; Witch crown and range rules; two-layer " +
                "and close-shotgun character penetration, infected shielding of allies, and same-volley downed " +
                "pass-through; restrained and post-rescue " +
                "bullet/melee protection, expiry, unchanged allied explosion damage, and halved ordinary friendly fire; " +
                "one translated startle announcement. Screenshot captured.\n";
    }

    private static void check(boolean ok, String message) {
        // Thrown on the server thread, the exception is caught by server() and stored; thrown on
        // the client thread, it propagates directly.
        if (!ok) throw new IllegalStateException(message);
    }
}

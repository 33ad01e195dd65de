/*
 * Runs the per-tick decisions of one survivor bot: what it notices, whom it shoots, and what job
 * it does. perceive() runs once every eight ticks, staggered by entity id, and picks a target.
 * update() then takes the first job that applies, in this order: leave a hazard, finish an
 * adrenaline shot, back off from a Tank, stand still for a medkit, free a restrained teammate,
 * revive or heal, medicate itself, fight, and finally follow the anchor or pick up loot. Team
 * claims through BotTeam stop two bots from taking the same job, and cancel() releases the claim
 * and clears the job fields. Movement goes through BotLegs, and shoot() handles aiming, burst
 * pacing and checks for allies or Witches in the line of fire.
 */
package net.alnolia.left2mine.bot;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatSight;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.InfectedHitboxes;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.MeleeItem;
import net.alnolia.left2mine.combat.MeleeRuntime;
import net.alnolia.left2mine.combat.SpecialAiRules;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.survival.Adrenaline;
import net.alnolia.left2mine.survival.HealingItem;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

public final class BotBrain {
    private final SurvivorBot bot;
    public final BotLegs legs;
    private LivingEntity enemy, help;
    private SpecialInfected retreatTank;
    private MapLoot loot;
    /**
     * Maps a loot entity's UUID to the game time until which pickup() will not choose it again.
     * Entries are added when a pickup times out and are purged during the next search.
     */
    private final Map<UUID, Long> blockedLoot = new HashMap<>();
    /**
     * The last position where the bot had moved more than half a block horizontally while going
     * for loot, and the time of that move. Together they detect a bot that is stuck.
     */
    private Vec3 lootProgress = Vec3.ZERO;
    private long lootMovedAt;
    /**
     * The attackable infected that the last perceive() call could see. The whole list is replaced
     * on each scan.
     */
    private List<LivingEntity> seen = List.of();
    /**
     * All of these are game-tick timestamps. burstUntil uses 0 to mean that no burst is running.
     */
    private long readyAt, lastSeen, burstUntil, pauseUntil, jobStarted, jobBlockedUntil,
        rescueShoveReadyAt, nextTriggerAt, nextShoveAt, styleCheckAt, tapUntil, crouchUntil,
        nextBlindTriggerAt;
    /**
     * Medkit progress from 0 to 100. Revives never raise it, so a nonzero value means a medkit
     * heal is underway.
     */
    private int progress;
    private boolean supportSpoken;
    /**
     * yawError and pitchError are per-target aim offsets added to each shot. aimYaw and aimPitch
     * are the smoothed look angles that aim() turns step by step.
     */
    private float yawError, pitchError, aimYaw, aimPitch;
    /**
     * shotBlocked is reset at the start of each shoot() call. blockedShotTicks counts consecutive
     * blocked attempts and returns to 0 on the first clear shot.
     */
    private boolean aimInitialized, shotBlocked; private int blockedShotTicks;
    public String reason = "Starting"; private String fireState = "No target";
    /**
     * Profiling counters filled by tick(): the number of updates, the total time, and the slowest
     * single update in nanoseconds.
     */
    public long ticks, totalNanos, maxNanos; private int shots;
    public int shots() { return shots; }
    public boolean tapFiring() { return bot.level().getGameTime() < tapUntil; }
    /**
     * A one-line status string built from current fields. Reading it changes no state.
     */
    public String diagnostics() {
        var gun = bot.getMainHandItem();
        return "action=" + bot.action() + ", fire=" + fireState + ", target="
                + (enemy == null ? "none" : enemy.getName().getString() + "#" + enemy.getId())
                + ", slot=" + bot.selected + ", ammo=" + GunItem.ammo(gun) + "/" + GunItem.reserve(gun)
                + ", reload=" + GunItem.reloadTicks(gun) + ", swing=" + bot.swinging + "/" + bot.swingTime
                + ", style=" + (tapFiring() ? "tap" : "burst") + ", down=" + SurvivorState.down(bot)
                + ", restrained=" + SpecialContent.restrained(bot) + ", pose=" + bot.getPose()
                + ", navigation=" + !bot.getNavigation().isDone() + ", " + legs.recoveryState();
    }
    public BotBrain(SurvivorBot bot) { this.bot = bot; this.legs = new BotLegs(bot); }
    private ServerLevel level() { return (ServerLevel) bot.level(); }
    private boolean biled() { return bot.hasEffect(SpecialContent.BILE); }
    /**
     * Bile limits sight to 3 blocks (squared distance 9). Without bile, every target passes this
     * check.
     */
    private boolean canSeeEnemy(LivingEntity target) { return !biled() || bot.distanceToSqr(target) <= 9; }
    /**
     * While biled, a burst may continue only against an attackable target within 2 blocks.
     */
    public boolean mayContinueBurst() { return !biled() || (enemy != null && attackable(enemy) && bot.distanceToSqr(enemy) <= 4); }
    /**
     * Releases the team claim first, then clears every job field and stops any item use. The bot
     * is left in the "follow" action.
     */
    public void cancel() {
        if (bot.level() instanceof ServerLevel level) BotTeam.get(level).release(bot);
        SurvivorSupport.stopHealing(bot); help = null; loot = null; progress = 0; supportSpoken = false;
        rescueShoveReadyAt = 0L; crouchUntil = 0L; crouch(false); bot.stopUsingItem(); bot.action("follow", 0);
    }

    /**
     * Only a medkit heal (progress > 0) is interrupted by damage. New jobs are then held off for
     * 20 ticks.
     */
    public void injured(DamageSource source) {
        if (progress > 0) {
            SurvivorSupport.stopHealing(bot);
            progress = 0; supportSpoken = false; bot.action("follow", 0);
            jobBlockedUntil = bot.level().getGameTime() + 20; reason = "Support interrupted by damage";
        }
    }

    private void weapon() {
        ItemStack primary = bot.inventory.get(0);
        // Slot 0 is chosen when it holds a gun the bot uses that has rounds in the magazine or in
        // reserve. Otherwise slot 1 is chosen. For example, a rifle with 0 in the magazine and 40
        // in reserve stays selected and is reloaded on the next line.
        int slot = primary.getItem() instanceof GunItem gun && BotRules.usesWeapon(gun.spec)
                && (GunItem.ammo(primary) > 0 || GunItem.reserve(primary) > 0) ? 0 : 1;
        if (SurvivorActor.selected(bot) != slot) SurvivorActor.select(bot, slot);
        if (GunItem.ammo(bot.getMainHandItem()) == 0) reload();
    }
    private void reload() {
        // The reload line is spoken only when GunItem.act accepts the request.
        if (GunItem.act(bot, 1)) BotSpeech.say(bot, "reload");
    }
    private void shove() {
        long now = level().getGameTime();
        // After an accepted shove, the next one waits 20 to 25 ticks (nextInt(6) adds 0 to 5).
        if (now >= nextShoveAt && !bot.swinging && GunItem.act(bot, 2))
            nextShoveAt = now + 20 + bot.getRandom().nextInt(6);
    }
    private void crouch(boolean active) {
        bot.setShiftKeyDown(active);
        // When releasing the crouch, the pose is reset only if it is CROUCHING, so other poses are
        // left alone.
        if (active) bot.setPose(Pose.CROUCHING);
        else if (bot.getPose() == Pose.CROUCHING) bot.setPose(Pose.STANDING);
    }
    private void fightingStyle(LivingEntity anchor) {
        long now = level().getGameTime(); double distance = bot.distanceToSqr(enemy);
        // The bot may settle when it is on ground, out of water, within 8 blocks of the anchor,
        // more than 8 blocks from the enemy, and no live seen infected is within 6 blocks.
        boolean canSettle = bot.onGround() && !bot.isInWater() && bot.distanceToSqr(anchor) < 64
                && distance > 64 && seen.stream().noneMatch(e -> e.isAlive() && bot.distanceToSqr(e) < 36);
        if (now >= styleCheckAt) {
            RandomSource random = bot.getRandom(); WeaponSpec gun = GunItem.spec(bot.getMainHandItem());
            // Every 60 to 120 ticks, the style is rerolled. There is a 25% chance of crouching for
            // 25 to 50 ticks. There is a 35% chance of tap-firing for 40 to 80 ticks, but only at
            // 12 or more blocks with an automatic weapon that does not fire shells.
            crouchUntil = canSettle && random.nextInt(100) < 25 ? now + 25 + random.nextInt(26) : 0;
            tapUntil = distance >= 144 && gun.ammo.automatic() && !gun.ammo.shells() && random.nextInt(100) < 35
                    ? now + 40 + random.nextInt(41) : 0;
            styleCheckAt = now + 60 + random.nextInt(61);
        }
        // The crouch window is cut short as soon as the settle conditions fail, even before it
        // expires.
        if (!canSettle) crouchUntil = 0; crouch(now < crouchUntil);
    }

    public void tick() {
        long start = System.nanoTime();
        try { update(); }
        finally {
            long elapsed = System.nanoTime() - start; ticks++; totalNanos += elapsed;
            maxNanos = Math.max(maxNanos, elapsed);
        }
    }

    /**
     * While downed, the bot does not move. It keeps slot 1 in hand, reloads when the magazine is
     * empty, perceives on the usual staggered schedule, and shoots.
     */
    public void tickDowned() {
        crouch(false);
        SurvivorActor.select(bot, 1);
        if (GunItem.ammo(bot.getMainHandItem()) == 0) reload();
        if (Math.floorMod(bot.tickCount + bot.getId(), 8) == 0) perceive();
        bot.action("down", 0); shoot();
    }

    private void update() {
        var level = level(); long now = level.getGameTime(); var team = BotTeam.get(level); legs.tick();
        // A job whose target has left the roam area is dropped.
        if (help != null && !bot.roam.allows(help.position())) cancel();
        if (help != null && help != bot && SurvivorSupport.healingSelf(help)) {
            cancel(); legs.stop(); weapon(); reason = "Patient is using their own medkit";
        }
        if (Math.floorMod(bot.tickCount + bot.getId(), 8) == 0) perceive();
        // The target is forgotten if it can't be attacked, is out of bile sight, or has been
        // unseen for more than 60 ticks.
        if (enemy != null && (!attackable(enemy) || !canSeeEnemy(enemy) || now - lastSeen > 60)) enemy = null;
        // A hazard at the bot's position comes before every other job. The bot keeps shooting
        // while it escapes.
        if (legs.danger(bot.position())) {
            cancel(); weapon(); legs.escape(); bot.action("escape", 0);
            reason = "Leaving acid or fire"; shoot(); return;
        }
        if (bot.isUsingItem() && bot.getUseItem().is(CombatContent.ADRENALINE.get())) {
            // Let an adrenaline injection that is underway finish.
            legs.stop(); bot.action("inject", bot.getTicksUsingItem()); reason = "Using adrenaline"; return;
        }
        // When roaming, the anchor is the bot itself. Otherwise it is the nearest valid player,
        // with a penalty of 400 for a downed player. For example, a downed player 5 blocks away
        // scores 425 and loses to a standing player 20 blocks away, who scores 400.
        LivingEntity anchor = bot.roaming() ? bot : level.players().stream().filter(SurvivorActor::valid)
            .min(Comparator.comparingDouble(p -> bot.distanceToSqr(p) + (SurvivorState.down(p) ? 400 : 0))).orElse(null);
        SpecialInfected tank = team.specials.stream().filter(s -> s.kind == SpecialKind.TANK && s.isAlive() && !s.isRemoved()
                && canSeeEnemy(s) && (s.alerted() || s == enemy)
                && BotRules.retreatFromTank(bot.distanceToSqr(s), s == retreatTank)
                && bot.hasLineOfSight(s)).min(Comparator.comparingDouble(bot::distanceToSqr)).orElse(null);
        // A change of Tank stops the legs so the old retreat path is thrown away.
        if (tank != retreatTank) { legs.stop(); retreatTank = tank; }
        if (tank != null) {
            if (help != null || loot != null) cancel(); crouchUntil = 0; crouch(false); weapon();
            // Keep shooting a captor that holds a victim instead of switching to the Tank; never retarget while biled.
            if (!biled() && !(enemy instanceof SpecialInfected captor && captor.victimId() >= 0)) target(tank);
            boolean moving = legs.retreatFrom(tank, anchor); bot.action("retreat", 0);
            reason = moving ? "Evading Tank near the team while firing" : "Holding near the team; no safe Tank retreat";
            shoot(); return;
        }
        if (SurvivorSupport.beingHealed(bot)) {
            if (help != null) cancel(); crouch(false); legs.stop(); bot.setDeltaMovement(0, bot.getDeltaMovement().y, 0);
            weapon(); bot.action("being_healed", 0); reason = "Holding still for a teammate's medkit"; shoot(); return;
        }
        // Restrained teammates within 48 blocks are considered, nearest first. A bot gets a
        // penalty of 16, so at equal distance a player is freed first. The first one this bot can
        // claim is chosen.
        LivingEntity victim = now < jobBlockedUntil ? null : team.survivors.stream()
            .filter(p -> p != bot && bot.roam.allows(p.position()) && SurvivorActor.valid(p) && SpecialContent.restrained(p) && bot.distanceToSqr(p) < 2304)
            .sorted(Comparator.comparingDouble(p -> bot.distanceToSqr(p) + (p instanceof SurvivorBot ? 16 : 0)))
            .filter(p -> team.claim(bot, p)).findFirst().orElse(null);
        if (victim != null && bot.distanceToSqr(victim) < 2304 && team.claim(bot, victim)) {
            if (help != victim) {
                // cancel() releases any earlier claim, so the victim is claimed again right after
                // it.
                cancel(); team.claim(bot, victim); help = victim; jobStarted = now;
                rescueShoveReadyAt = now + BotRules.rescueShoveDelay(bot.getRandom().nextInt(21));
                BotSpeech.rescueStarted(bot, victim);
            }
            // A rescue that lasts more than 200 ticks is abandoned, and new jobs wait 60 ticks.
            if (now - jobStarted > 200) {
                cancel(); jobBlockedUntil = now + 60;
            } else {
                var captor = team.captor(victim); weapon(); bot.action("rescue", 0); reason = "Freeing " + victim.getName().getString();
                boolean seesCaptor = captor != null && canSeeEnemy(captor) && bot.hasLineOfSight(captor);
                if (seesCaptor) target(captor);
                // A shove frees the victim when no captor is found or the captor's kind lets go on
                // a shove. Otherwise the bot shoots the captor and only walks toward the victim
                // while the captor is out of sight.
                boolean shoveRescue = captor == null || SpecialAiRules.shoveReleasesCapture(captor.kind);
                if (!shoveRescue) {
                    if (!seesCaptor) legs.approach(victim, 1.3); shoot(); return;
                }
                // Within 2 blocks and in sight, the bot shoves only once both timers allow it and
                // it is facing the victim. If a timer is not ready, control falls to shoot()
                // below. The approach runs only when the victim is out of reach or out of sight.
                if (bot.distanceToSqr(victim) < 4 && bot.hasLineOfSight(victim)) {
                    if (now >= rescueShoveReadyAt && now >= nextShoveAt && !bot.swinging) {
                        aim(victim.position().add(0, .6, 0));
                        if (SpecialAiRules.facing(bot, victim)) shove(); return;
                    }
                }
                else legs.approach(victim, 1.3); shoot(); return;
            }
        }
        // A patient who has been captured ends the heal or revive.
        if (help != null && SpecialContent.restrained(help)) {
            cancel();
        }
        boolean threatened = seen.stream().anyMatch(e -> e.isAlive() && bot.distanceToSqr(e) < 36);
        if (!threatened && now >= jobBlockedUntil) {
            // Downed teammates within 30 blocks who are not restrained and are safe to reach are
            // considered, nearest first. The first one that can be claimed is revived.
            LivingEntity down = team.survivors.stream()
                .filter(p -> p != bot && bot.roam.allows(p.position()) && SurvivorActor.valid(p)
                    && SurvivorState.down(p) && !SpecialContent.restrained(p)).filter(p -> bot.distanceToSqr(p) < 900)
                .sorted(Comparator.comparingDouble(bot::distanceToSqr))
                .filter(p -> SurvivorSupport.safeToRevive(bot, p) && !legs.danger(p.position()))
                .filter(p -> team.claim(bot, p)).findFirst().orElse(null);
            if (down != null && support(down, true)) return;
            // Slot 2 holds the medkit. A patient already being treated keeps priority. Otherwise
            // able survivors within 12 blocks who need a kit are considered, lowest health plus
            // absorption first. The bot itself can be among them, which gives the "healself" line.
            if (bot.inventory.get(2).getItem() instanceof HealingItem) {
                LivingEntity patient = progress > 0 && help != null && SurvivorActor.able(help) ? help
                    : team.survivors.stream().filter(SurvivorActor::able).filter(p -> bot.roam.allows(p.position())).filter(p -> bot.distanceToSqr(p) < 144)
                        .filter(p -> !SurvivorSupport.healingSelf(p))
                        .filter(p -> BotRules.needsKit(p.getHealth(), p.getAbsorptionAmount(), SurvivorState.lives(p)))
                        .sorted(Comparator.comparingDouble(p -> p.getHealth() + p.getAbsorptionAmount() + (p instanceof SurvivorBot ? 1 : 0)))
                        .filter(p -> team.claim(bot, p)).findFirst().orElse(null);
                if (patient != null && support(patient, false)) return;
            }
        }
        // Reaching this point with help still set means no support job went ahead this tick.
        if (help != null) { cancel(); reason = "Support yielded to danger"; }

        // Below 8 total health, slot 3 is used. Adrenaline is injected if none is active;
        // otherwise pills() is tried with that stack.
        if (bot.getHealth() + bot.getAbsorptionAmount() < 8 && bot.inventory.get(3).getItem() instanceof HealingItem) {
            if (bot.inventory.get(3).is(CombatContent.ADRENALINE.get()) && !Adrenaline.active(bot)) {
                SurvivorActor.select(bot, 3); bot.startUsingItem(InteractionHand.MAIN_HAND);
                legs.stop(); bot.action("inject", 0); reason = "Using adrenaline"; return;
            }
            if (SurvivorSupport.pills(bot, bot, bot.inventory.get(3))) BotSpeech.say(bot, "pills");
        }
        weapon();
        if (anchor == null) { crouch(false); legs.stop(); return; }
        if (enemy != null && bot.hasLineOfSight(enemy)) {
            bot.action("fight", 0); reason = "Engaging visible infected"; fightingStyle(anchor);
            // A Boomer within 2 blocks is shoved, and the bot moves 3 blocks straight away from it
            // horizontally. It does not shoot that tick.
            if (bot.distanceToSqr(enemy) < 4 && (enemy instanceof SpecialInfected s && s.kind == SpecialKind.BOOMER)) {
                aim(enemy.getEyePosition()); shove();
                var away = bot.position().subtract(enemy.position()).multiply(1, 0, 1).normalize();
                legs.toward(bot.position().add(away.scale(3)), .5); return;
            }
            // A shove needs the enemy within about 1.7 blocks (squared distance 3) and a kind that
            // shoves affect. aim() is called only after the other checks pass, and the shove
            // happens once the aim is on the hitbox.
            if (bot.distanceToSqr(enemy) < 3 && now >= nextShoveAt && !bot.swinging
                && (!(enemy instanceof SpecialInfected s) || SpecialAiRules.shoveAffects(s.kind))
                && aim(InfectedHitboxes.aimPoint(enemy))) shove();
            shoot();
            if (shotBlocked) { crouchUntil = 0; crouch(false); }
            if (bot.isCrouching()) { legs.stop(); bot.setDeltaMovement(0, bot.getDeltaMovement().y, 0); }
            else if (!shotBlocked || blockedShotTicks < 8 || !legs.clearShot(InfectedHitboxes.aimPoint(enemy))) legs.follow(anchor, true);
            return;
        }
        crouchUntil = 0; crouch(false); bot.action("follow", 0);
        // The bot reloads below half a magazine, using integer division. For example, a magazine
        // of 30 gives a threshold of 15, so 14 rounds triggers a reload.
        if (GunItem.ammo(bot.getMainHandItem()) < GunItem.spec(bot.getMainHandItem()).ammo.magazine() / 2) reload();
        if (!threatened && Math.floorMod(bot.tickCount + bot.getId(), 40) == 0) BotSpeech.suggestHealth(bot, anchor);
        if (!threatened && Math.floorMod(bot.tickCount + bot.getId(), 20) == 0) BotSpeech.supplies(bot, anchor);
        if (!threatened && bot.distanceToSqr(anchor) < 144 && pickup()) return;
        // Every 40 ticks, the bot scans a 5×3×5 block area around itself for visible ammo piles.
        // It announces each pile and refills the primary weapon from it, syncing only when the
        // refill succeeds.
        if (!threatened && bot.tickCount % 40 == 0) {
            for (var p : BlockPos.betweenClosed(bot.blockPosition().offset(-2, -1, -2), bot.blockPosition().offset(2, 1, 2)))
                if (MapRuntime.is(level.getBlockState(p), "ammopile") && CombatSight.visible(level, bot.getEyePosition(), p.getCenter(), bot)) {
                    BotSpeech.ammo(bot, p, anchor);
                    if (GunItem.refill(bot.inventory.get(0))) SurvivorActor.sync(bot);
                }
        }
        legs.follow(anchor, false);
        if (bot.roaming()) { bot.action("roam", 0); reason = "Roaming near summon point"; }
        else reason = "Following " + anchor.getName().getString();
    }

    private void perceive() {
        // The scan box reaches 32 blocks horizontally and 12 vertically on each side.
        var candidates = level().getEntitiesOfClass(LivingEntity.class, bot.getBoundingBox().inflate(32, 12, 32),
            e -> e.isAlive() && (e instanceof CommonInfected || e instanceof SpecialInfected));
        BotSpeech.behind(bot, candidates);
        // An infected within 7 blocks counts as visible in any direction. Farther away, the dot
        // product must be above -0.4, which rules out anything more than about 114° off the look
        // direction. At most 64 are kept.
        var visible = candidates.stream().filter(this::canSeeEnemy).filter(e -> bot.distanceToSqr(e) < 49 || bot.getLookAngle().dot(e.position().subtract(bot.position()).normalize()) > -.4)
            .filter(bot::hasLineOfSight).limit(64).toList();
        for (var entity : candidates) if (entity instanceof SpecialInfected special) {
            if (visible.contains(special)) BotSpeech.seen(bot, special); else BotSpeech.heard(bot, special);
        }
        seen = visible.stream().filter(BotBrain::attackable).toList();
        LivingEntity selected = seen.stream().min(Comparator.comparingDouble(this::targetScore)).orElse(null);
        // Keep the current target unless another one scores clearly better.
        if (selected != null && enemy != null && seen.contains(enemy)
                && targetScore(enemy) <= targetScore(selected) + (biled() ? .5 : 36)) selected = enemy;
        // A Tank being fled overrides the choice unless the choice is a captor holding a victim.
        if (!biled() && retreatTank != null && seen.contains(retreatTank)
                && !(selected instanceof SpecialInfected captor && captor.victimId() >= 0)) selected = retreatTank;
        if (selected != null) { target(selected); lastSeen = level().getGameTime(); }
    }
    private double targetScore(LivingEntity e) {
        // While biled, rank by distance alone; otherwise favour specials, captors most of all.
        return bot.distanceToSqr(e) - (biled() ? 0 : e instanceof SpecialInfected s ? (s.victimId() >= 0 ? 800 : 150) : 0);
    }
    private static boolean attackable(LivingEntity e) {
        return e.isAlive() && !e.isRemoved() && (!(e instanceof SpecialInfected s) || BotRules.mayAttack(s.kind, s.action()));
    }
    private void target(LivingEntity target) {
        if (!canSeeEnemy(target)) return;
        // Re-targeting the same entity does nothing, so the reaction delay and aim errors carry
        // on. A new target waits REACTION_MIN plus 0 to 8 ticks, with a yaw error within ±2.5° and
        // a pitch error within ±1.5°.
        if (enemy == target) return; enemy = target; lastSeen = level().getGameTime();
        readyAt = lastSeen + BotRules.REACTION_MIN + bot.getRandom().nextInt(9);
        yawError = (bot.getRandom().nextFloat() - .5f) * 5;
        pitchError = (bot.getRandom().nextFloat() - .5f) * 3;
        burstUntil = 0;
    }
    private boolean aim(Vec3 point) {
        var delta = point.subtract(bot.getEyePosition());
        // The conversion gives Minecraft angles: yaw is atan2(z, x) minus 90°, and pitch is
        // negative when looking upward.
        float yaw = (float) (Mth.atan2(delta.z, delta.x) * 180 / Math.PI) - 90;
        float pitch = (float) (-Mth.atan2(delta.y, delta.horizontalDistance()) * 180 / Math.PI);
        // The first call starts from the bot's current rotation, so the bot never snaps to the
        // target.
        if (!aimInitialized) { aimYaw = bot.getYRot(); aimPitch = bot.getXRot(); aimInitialized = true; }
        // The turn is limited to 9° of yaw and 7° of pitch per call. aim() reports success once
        // both angles are within 5° of the target.
        aimYaw = Mth.approachDegrees(aimYaw, yaw, 9); aimPitch = Mth.approachDegrees(aimPitch, pitch, 7);
        bot.setYRot(aimYaw); bot.yHeadRot = aimYaw; bot.yBodyRot = aimYaw; bot.setXRot(aimPitch);
        return Math.abs(Mth.wrapDegrees(bot.getYRot() - yaw)) < 5 && Math.abs(bot.getXRot() - pitch) < 5;
    }
    private void shoot() {
        shotBlocked = false;
        // A system property can switch off all bot gunfire for profiling.
        if (Boolean.getBoolean("left2mine.profile.suppressBotFire")) { fireState = "Profiling without gunfire"; return; }
        if (enemy == null || !attackable(enemy) || !canSeeEnemy(enemy)) { enemy = null; fireState = "No visible live target"; return; }
        if (!bot.hasLineOfSight(enemy)) { fireState = "Target obscured"; return; }
        long now = level().getGameTime(); lastSeen = now; Vec3 point = InfectedHitboxes.aimPoint(enemy);
        if (!aim(point)) { fireState = "Turning toward target"; return; }
        boolean blind = biled();
        // While biled, the bot shoves at close range and refuses to shoot beyond 2 blocks.
        if (blind) {
            if (bot.distanceToSqr(enemy) < 4 && now >= nextShoveAt && !bot.swinging
                && (!(enemy instanceof SpecialInfected s) || SpecialAiRules.shoveAffects(s.kind))) shove();
            if (bot.distanceToSqr(enemy) > 4) { fireState = "Biled: outside close defence range"; return; }
        }
        if (now < readyAt) { fireState = "Reaction delay"; return; }
        // Melee skips burst and trigger pacing. It checks only reach and whether a Witch is in the
        // way.
        if (bot.getMainHandItem().getItem() instanceof MeleeItem melee) {
            if (bot.getEyePosition().distanceTo(point) > melee.spec.range()) { fireState = "Outside melee reach"; return; }
            if (!legs.clearOfWitches(bot.getEyePosition(), point)) { fireState = "Avoiding Witch with melee"; return; }
            fireState = MeleeRuntime.act(bot, 0) ? "Swinging melee" : "Melee recovery"; return;
        }
        if (now < pauseUntil) { fireState = "Between bursts"; return; }
        if (now < nextTriggerAt) { fireState = tapFiring() ? "Tap-fire pacing" : "Trigger pacing"; return; }
        // While biled, the bot attempts a shot only once per BILED_TRIGGER_INTERVAL, and each
        // attempt fires with probability BILED_SHOT_CHANCE.
        if (blind) {
            if (bot.swinging || bot.getPersistentData().getLong("botShoveUntil") > now) { fireState = "Biled: defending with shove"; return; }
            if (now < nextBlindTriggerAt) { fireState = "Biled: struggling to aim"; return; }
            nextBlindTriggerAt = now + BotRules.BILED_TRIGGER_INTERVAL;
            if (bot.getRandom().nextFloat() >= BotRules.BILED_SHOT_CHANCE) { fireState = "Biled: struggling to aim"; return; }
        } else nextBlindTriggerAt = 0;
        // The aim point is led by 0.4 of the target's current velocity.
        Vec3 end = point.add(enemy.getDeltaMovement().scale(.4));
        if (!clearShot(end)) return;
        blockedShotTicks = 0;
        if (blind) burstUntil = 0;
        else {
            // A burst lasts 8 to 16 ticks and gets a fresh yaw error within ±2° and pitch error
            // within ±1°. The tick it ends fires nothing and starts a pause of 5 to 11 ticks.
            if (burstUntil == 0) { burstUntil = now + 8 + bot.getRandom().nextInt(9); yawError = (bot.getRandom().nextFloat() - .5f) * 4; pitchError = (bot.getRandom().nextFloat() - .5f) * 2; }
            if (now >= burstUntil) { burstUntil = 0; pauseUntil = now + 5 + bot.getRandom().nextInt(7); return; }
        }
        float yaw = bot.getYRot(); float pitch = bot.getXRot();
        float shotYaw = yaw + yawError; float shotPitch = pitch + pitchError;
        float evasive = enemy instanceof SpecialInfected s
            ? BotRules.evasiveAimDegrees(s.kind, s.action(), s.victimId()) : 0;
        // Spread for evasive specials or bile is added on top. The scattered ray, extended 2
        // blocks past the target, must also be clear of allies and Witches.
        if (evasive > 0 || blind) {
            shotYaw += (bot.getRandom().nextFloat() * 2 - 1) * (blind ? Math.max(BotRules.BILED_YAW_ERROR, evasive) : evasive);
            shotPitch += (bot.getRandom().nextFloat() * 2 - 1) * (blind ? Math.max(BotRules.BILED_PITCH_ERROR, evasive) : evasive);
            Vec3 eye = bot.getEyePosition();
            Vec3 missLine = eye.add(Vec3.directionFromRotation(shotPitch, shotYaw).scale(eye.distanceTo(point) + 2));
            if (!clearShot(missLine)) return;
        }
        // The bot turns to the shot angles only for the firing call. The look angles are restored
        // afterward.
        bot.setYRot(shotYaw); bot.setXRot(shotPitch);
        int reloadBefore = GunItem.reloadTicks(bot.getMainHandItem());
        int rounds = GunItem.ammo(bot.getMainHandItem());
        boolean accepted = GunItem.act(bot, 0);
        if (accepted && GunItem.spec(bot.getMainHandItem()).burstRounds() > 1)
            GunItem.burstBotAim(bot, shotPitch - pitch, shotYaw - yaw);
        // A shot counts only when the magazine actually dropped. Otherwise the fire state tells
        // why the gun did not fire.
        if (accepted && GunItem.ammo(bot.getMainHandItem()) < rounds) {
            shots++; nextTriggerAt = now + BotRules.triggerDelay(GunItem.spec(bot.getMainHandItem()), tapFiring(), bot.getRandom().nextInt(4)); fireState = "Firing";
        }
        else fireState = bot.swinging ? "Finishing shove"
            : GunItem.reloadTicks(bot.getMainHandItem()) > 0 ? "Reloading" : "Weapon cooldown or restraint";
        // The reload line is spoken when the firing call started a reload.
        if (reloadBefore == 0 && GunItem.reloadTicks(bot.getMainHandItem()) > 0) BotSpeech.say(bot, "reload");
        bot.setYRot(yaw); bot.setXRot(pitch);
    }
    private boolean clearShot(Vec3 end) {
        Vec3 eye = bot.getEyePosition();
        // Only valid allies who are neither downed nor restrained block a shot. Each ally's box is
        // widened by 0.3, and the ray is blocked if it hits the box or if the eye is already
        // inside it.
        for (var ally : BotTeam.get(level()).survivors) if (ally != bot && SurvivorActor.valid(ally) && !SurvivorState.down(ally) && !SpecialContent.restrained(ally)
            && (ally.getBoundingBox().inflate(.3).contains(eye) || ally.getBoundingBox().inflate(.3).clip(eye, end).isPresent())) {
            shotBlocked = true; blockedShotTicks++; fireState = "Blocked by " + ally.getName().getString(); return false;
        }
        if (!legs.clearOfWitches(eye.add(0, -0.1, 0), end)) {
            shotBlocked = true; blockedShotTicks++; fireState = "Avoiding a shot near an unprovoked or fleeing Witch"; return false;
        }
        return true;
    }

    /**
     * Returns true while the job holds the bot, whether it is approaching or working. Returns
     * false when the claim fails or the job times out after 300 ticks, which also holds off new
     * jobs for 80 ticks.
     */
    private boolean support(LivingEntity target, boolean revive) {
        var team = BotTeam.get(level());
        if (!team.claim(bot, target)) return false;
        if (help != target) { cancel(); team.claim(bot, target); help = target; jobStarted = level().getGameTime(); }
        if (level().getGameTime() - jobStarted > 300) { cancel(); jobBlockedUntil = level().getGameTime() + 80; return false; }
        // Beyond 2.5 blocks (squared distance 6.25) or out of sight, progress is reset and the bot
        // walks closer.
        if (bot.distanceToSqr(target) > 6.25 || !bot.hasLineOfSight(target)) {
            SurvivorSupport.stopHealing(bot); progress = 0; supportSpoken = false; bot.action("follow", 0); legs.approach(target, 1.5); return true;
        }

        legs.stop(); bot.setDeltaMovement(0, bot.getDeltaMovement().y, 0);
        if (target != bot) aim(target.getEyePosition());
        if (!supportSpoken) supportSpoken = BotSpeech.say(bot, revive ? "revive" : target == bot ? "healself" : "heal", target);
        reason = (revive ? "Reviving " : "Healing ") + target.getName().getString();
        if (!revive) SurvivorActor.select(bot, 2);
        // A revive completes 5 ticks after the job started, and that count includes the approach.
        // A heal adds 1 per tick, or 2 under adrenaline, so it takes 100 ticks, or 50.
        boolean complete = revive ? level().getGameTime() - jobStarted >= 5
            : (progress += Adrenaline.active(bot) ? 2 : 1) >= 100;
        if (revive) bot.action("revive", progress);
        else { bot.healing(target, progress); SurvivorSupport.healing(bot, target, 100 * progress / 100); }
        // After a revive or heal completes, the job is cleared, the weapon is re-selected, and new
        // jobs wait 20 ticks.
        if (complete) {
            boolean success = revive ? SurvivorRuntime.revive(bot, target) : SurvivorSupport.medkit(bot, target, bot.inventory.get(2));
            cancel(); weapon();
            jobBlockedUntil = level().getGameTime() + 20;
        }
        return true;
    }

    private boolean wants(MapLoot loot) {
        // Slot 4 and items without a slot are never taken.
        ItemStack offered = loot.getItem(); int slot = MapLoot.slot(offered); if (slot < 0 || slot == 4) return false;
        if (offered.getItem() instanceof GunItem offeredGun && !BotRules.usesWeapon(offeredGun.spec)) return false;
        // Skip empty guns unless their ammo is infinite.
        if (offered.getItem() instanceof GunItem offeredGun && !offeredGun.spec.infinite()
            && GunItem.ammo(offered) + GunItem.reserve(offered) == 0) return false;
        // An empty slot takes any item that passed the checks above. An occupied slot is replaced
        // only by a gun, and only when the current item has no rounds left or BotRules rates the
        // offer as an upgrade. A pistol is always taken onto a pistol and never onto dual pistols.
        ItemStack current = bot.inventory.get(slot); if (current.isEmpty()) return true;
        if (offered.is(CombatContent.PISTOL.get()) && current.is(CombatContent.PISTOL.get())) return true;
        if (offered.is(CombatContent.PISTOL.get()) && current.is(CombatContent.gun(WeaponSpec.DUAL_PISTOL))) return false;
        return offered.getItem() instanceof GunItem offeredGun
            && (GunItem.ammo(current) + GunItem.reserve(current) == 0 || BotRules.upgrade(
                GunItem.spec(current), GunItem.ammo(current) + GunItem.reserve(current), offeredGun.spec));
    }
    private boolean pickup() {
        var team = BotTeam.get(level()); long now = level().getGameTime(); if (loot != null) {
            if (bot.position().subtract(lootProgress).horizontalDistanceSqr() > .25) { lootProgress = bot.position(); lootMovedAt = now; }
            // A pickup times out after 160 ticks in total, or after 60 ticks without moving half a
            // block. Timed-out loot is blocked for 200 ticks.
            boolean timedOut = now - jobStarted > 160 || now - lootMovedAt > 60;
            if (loot.isRemoved() || !bot.roam.allows(loot.position()) || !wants(loot) || timedOut) {
                if (timedOut) blockedLoot.put(loot.getUUID(), now + 200);
                team.release(bot); loot = null; legs.stop();
                // Loot dropped for any other reason allows a new search in the same call.
                if (timedOut) return false;
            }
        }
        // The search runs once every 20 ticks, staggered by entity id. It covers 8 blocks
        // horizontally and 3 vertically, takes the nearest wanted loot in sight, and requires a
        // claim on it.
        if (loot == null && Math.floorMod(bot.tickCount + bot.getId(), 20) == 0) {
            blockedLoot.entrySet().removeIf(entry -> entry.getValue() <= now);
            loot = level().getEntitiesOfClass(MapLoot.class, bot.getBoundingBox().inflate(8, 3, 8), e -> bot.roam.allows(e.position())
                && !blockedLoot.containsKey(e.getUUID()) && e.readyForBot() && wants(e) && bot.hasLineOfSight(e)).stream().sorted(Comparator.comparingDouble(bot::distanceToSqr))
                .filter(e -> team.claim(bot, e)).findFirst().orElse(null);
            if (loot != null) { lootMovedAt = jobStarted = now; lootProgress = bot.position(); }
        }
        if (loot == null) return false; if (!team.claim(bot, loot)) { loot = null; return false; }
        bot.action("pickup", 0); reason = "Collecting " + loot.getItem().getHoverName().getString();
        // Within 2 blocks the bot tries to collect. Success releases the claim and still returns
        // true, so update() ends the tick here.
        if (bot.distanceToSqr(loot) < 4 && loot.collect(bot)) { loot = null; team.release(bot); legs.stop(); return true; }
        legs.toward(loot.position(), .5); return true;
    }
}

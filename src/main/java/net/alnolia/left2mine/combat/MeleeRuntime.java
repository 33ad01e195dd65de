/*
 * Runs server-side melee swings for survivor actors, keeping one State per living entity in a weak
 * map so the entries do not keep entities alive. A SHOOT or SHOVE request from handle or act is
 * checked, then MeleeSequence decides whether a combo swing may start. Each level tick, advance
 * sweeps rays along the swing, using the eye position and view angles interpolated between ticks.
 * The first thing each ray reaches takes the hit: a smoker tongue, a carryable prop, a body or a
 * wall. Clients get Swing and Impact packets, and a Swing with combo -1 withdraws a predicted
 * swing.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine")
public final class MeleeRuntime {
    /**
     * Read-only copy of an actor's swing counters: combo index, rays traced, distinct things hit,
     * next legal tick, whether a swing is running, entity queries made and nanoseconds spent
     * tracing.
     */
    public record Snapshot(int combo, int rays, int targets, long readyAt, boolean active, int queries, long traceNanos) {}

    /**
     * Returns null when the actor has no State, either because it never swung or because tick
     * removed it after it went idle.
     */
    public static Snapshot snapshot(LivingEntity actor) {
        State s = STATES.get(actor);
        return s == null ? null : new Snapshot(s.combo, s.ray, s.hit.size(), s.sequence.readyAt(),
            s.active, s.queries, s.traceNanos);
    }

    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    private static final class State {
        final MeleeSequence sequence = new MeleeSequence();
        /**
         * hit holds the entity ids already struck in the current swing, so a body or prop that
         * several rays cross is damaged only once.
         */
        final Set<Integer> hit = new HashSet<>(); MeleeItem item; MeleeSpec spec; int combo, ray, slot, queries;
        /**
         * Attempt ids are client request numbers, and -1 means none. deployAttempt holds one SHOOT
         * request that arrived just before the weapon was ready. eye, yaw and pitch are the view
         * at lastTick, the starting point for interpolating rays.
         */
        int attempt = -1, queuedAttempt = -1, deployAttempt = -1, deploySlot; MeleeItem deployItem; long traceNanos, start, lastTick, shoveUntil; Vec3 eye; float yaw, pitch; boolean active, fleshCue, worldCue; int fleshSounds;
    }

    /**
     * Melee needs a living, non-spectating, non-downed actor that is not restrained and has no
     * recovery ticks left.
     */
    public static boolean allowed(LivingEntity actor) {
        return actor.isAlive() && !actor.isSpectator() && !SurvivorState.down(actor)
            && !SpecialContent.combatRestrained(actor) && SurvivorState.data(actor).getInt("recoveryTicks") == 0;
    }

    /**
     * Player requests must name a hotbar slot from 0 to 8, and it must be the slot currently
     * selected.
     */
    public static boolean handle(ServerPlayer player, GunAction action) {
        if (action.slot() < 0 || action.slot() > 8 || action.slot() != player.getInventory().selected) return false;
        // A rejected SHOOT is kept as a deferred deploy when the weapon becomes ready within 2
        // ticks. For example, if readyAt is 502 and now is 500, the attempt is stored and tick
        // fires it once WeaponTiming reports ready. Only one deploy is held, and none while a
        // swing is active.
        boolean accepted = act(player, action.action(), action.attempt()); if (!accepted && action.action()==GunAction.SHOOT) {
            long now=player.level().getGameTime(); if (action.attempt()>0 && allowed(player) && player.getMainHandItem().getItem() instanceof MeleeItem item && !WeaponTiming.ready(player) && WeaponTiming.readyAt(player)-now <= 2 && !player.swinging && !player.getCooldowns().isOnCooldown(item)) { State s=STATES.computeIfAbsent(player,k->new State()); if (!s.active && s.deployAttempt < 0) { s.deployAttempt=action.attempt(); s.deployItem=item; s.deploySlot=action.slot(); accepted=true; } } }
        // While the current swing runs with the same item and slot, the press can instead queue
        // the next combo. MeleeSequence accepts this only on the tick just before the swing's
        // readyAt.
        if (!accepted && action.action() == GunAction.SHOOT) { State s = STATES.get(player); if (s != null && s.active && s.item == player.getMainHandItem().getItem()
            && s.slot == action.slot() && allowed(player) && WeaponTiming.ready(player) && !player.swinging && player.level().getGameTime() >= s.shoveUntil
            && !player.getCooldowns().isOnCooldown(player.getMainHandItem().getItem())) { accepted = s.sequence.queue(player.level().getGameTime()); if (accepted) s.queuedAttempt = action.attempt(); } }
        // Any SHOOT still rejected gets a combo -1 Swing back to the sender, so its attempt is
        // withdrawn.
        if (!accepted && action.action() == GunAction.SHOOT) PacketDistributor.sendToPlayer(player,
            new MeleeNetwork.Swing(player.level().dimension().location(), player.getId(), -1, player.level().getGameTime(), 0, action.attempt()));
        return accepted;
    }
    public static boolean act(LivingEntity actor, int action) { return act(actor, action, -1); }
    /**
     * Shared by players and bots. Bots pass attempt -1 because they have no client request to
     * match.
     */
    private static boolean act(LivingEntity actor, int action, int attempt) {
        if (!(actor.level() instanceof ServerLevel level) || !SurvivorActor.is(actor) || !allowed(actor) || !(actor.getMainHandItem().getItem() instanceof MeleeItem item)) return false;
        if (!WeaponTiming.ready(actor)) return false;
        if (action != GunAction.SHOOT && action != GunAction.SHOVE) return false;
        State s = STATES.computeIfAbsent(actor, k -> new State()); long now = level.getGameTime();
        if (now < s.shoveUntil || actor instanceof Player p && p.getCooldowns().isOnCooldown(item)) return false;
        // Changing item or hotbar slot ends any running swing and resets the combo chain before
        // the new action is judged.
        if (s.item != item || s.slot != SurvivorActor.selected(actor)) cancel(actor, s);
        // A shove wipes the swing state, delays the next swing through MeleeSequence.shove, and
        // for players also puts the item on cooldown for the same interval.
        if (action == GunAction.SHOVE) { if (!ShoveRules.ready(actor)) return false; ShoveRules.begin(actor); cancel(actor, s); s.sequence.shove(now); s.shoveUntil = now + ShoveRules.BASE_INTERVAL; GunItem.performShove(actor);
            if (actor instanceof Player p) p.getCooldowns().addCooldown(item, ShoveRules.BASE_INTERVAL); return true; }
        // sequence.start returns -1 while the previous swing's cycle has not ended. Otherwise it
        // gives the combo index to play.
        if (actor.swinging) return false; int combo = s.sequence.start(item.spec, now); if (combo < 0) return false;
        // Snapshots the eye and view angles at the start tick. The first advance interpolates from
        // these values, so rays fired between ticks follow the actor's turn.
        s.item = item; s.slot = SurvivorActor.selected(actor); s.spec = item.spec; s.combo = combo; s.start = now; s.lastTick = now; s.attempt = attempt; s.queuedAttempt = -1; s.eye = actor.getEyePosition();
        s.yaw = actor.getYRot(); s.pitch = actor.getXRot(); s.ray = 0; s.hit.clear(); s.active = true; s.worldCue = false; s.fleshCue = false; s.fleshSounds = 0; s.queries = 0; s.traceNanos = 0;
        // The animation variant is picked at random here and broadcast, so every watching client
        // plays the same one.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, new MeleeNetwork.Swing(level.dimension().location(),
            actor.getId(), combo, now, actor.getRandom().nextInt(item.spec.swings().get(combo).variants()), attempt));
        level.playSound(actor instanceof Player p ? p : null, actor, item.spec.sound("swing"), SoundSource.PLAYERS, 1F, 1F); return true;
    }
    /**
     * Before resetting, sends a combo -1 Swing for each pending attempt id: the active one, the
     * queued one when it differs, and the deferred deploy.
     */
    private static void cancel(LivingEntity actor, State s) {
        if (s.active) PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, new MeleeNetwork.Swing(actor.level().dimension().location(), actor.getId(), -1, actor.level().getGameTime(), 0, s.attempt));
        if (s.sequence.queued() && (!s.active || s.queuedAttempt != s.attempt)) PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, new MeleeNetwork.Swing(actor.level().dimension().location(), actor.getId(), -1, actor.level().getGameTime(), 0, s.queuedAttempt));
        if (s.deployAttempt > 0) PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, new MeleeNetwork.Swing(actor.level().dimension().location(), actor.getId(), -1, actor.level().getGameTime(), 0, s.deployAttempt));
        s.active = false; s.sequence.cancel(); s.hit.clear(); s.queuedAttempt = -1; s.attempt = -1; s.deployAttempt = -1; s.deployItem = null;
    }
    public static void clear(LivingEntity actor) { State s = STATES.remove(actor); if (s != null) cancel(actor, s); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
    /**
     * Cancels and drops the state of every actor in the given level. Other levels are left alone.
     */
    public static void clear(ServerLevel level) { STATES.entrySet().removeIf(e -> { if (e.getKey().level() != level) return false; cancel(e.getKey(), e.getValue()); return true; }); }

    @SubscribeEvent public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Iterates with an explicit iterator so that removed actors and idle states can be dropped
        // during the loop.
        for (var it = STATES.entrySet().iterator(); it.hasNext();) {
            var entry = it.next(); LivingEntity actor = entry.getKey(); State s = entry.getValue();
            if (actor.isRemoved()) { it.remove(); continue; }
            if (actor.level() != level) continue;
            // A running swing or a pending deploy is abandoned as soon as the actor may not fight
            // or the held item or slot no longer matches.
            if (!allowed(actor) || s.active && (actor.getMainHandItem().getItem() != s.item || SurvivorActor.selected(actor) != s.slot)
                || s.deployAttempt > 0 && (actor.getMainHandItem().getItem() != s.deployItem || SurvivorActor.selected(actor) != s.deploySlot)) cancel(actor, s);
            // The deploy id is cleared before calling act, so a failed attempt is reported once
            // with a combo -1 Swing.
            if (s.deployAttempt > 0 && WeaponTiming.ready(actor)) { int attempt=s.deployAttempt; s.deployAttempt=-1; s.deployItem=null;
                if (!act(actor, GunAction.SHOOT, attempt)) PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, new MeleeNetwork.Swing(level.dimension().location(), actor.getId(), -1, level.getGameTime(), 0, attempt)); }
            if (s.active) advance(actor, s, level);
            // A queued press fires on the tick the current swing's cycle ends. If act refuses it,
            // the whole state is cancelled and the queued attempt is withdrawn.
            if (s.sequence.queued() && level.getGameTime() >= s.sequence.readyAt() && !act(actor, GunAction.SHOOT, s.queuedAttempt)) cancel(actor, s);
            // Idle states are kept 24 ticks past readyAt, which lets a later swing still see the
            // previous one for combo chaining.
            if (!s.active && s.deployAttempt < 0 && level.getGameTime() >= s.sequence.readyAt() + 24) it.remove();
        }
    }

    private static void advance(LivingEntity actor, State s, ServerLevel level) {
        // Runs at most once per game tick. On the start tick now equals lastTick, so the first
        // rays are traced on the following tick.
        long now = level.getGameTime(); if (now <= s.lastTick) return; long started=System.nanoTime(); MeleeSpec.Swing swing = s.spec.swings().get(s.combo);
        // Elapsed time is in milliseconds at 50 ms per tick. Nearby bodies and active smoker
        // tongues are gathered lazily, once per tick, and only if some ray is due.
        double elapsed = (now - s.start) * 50D; List<MeleeGeometry.Body> bodies = null; List<SpecialInfected> tongues = List.of();
        Vec3 eye = actor.getEyePosition();
        // Fires every ray whose scheduled time has passed. The 0.0001 slack lets floating error
        // still count a ray that is due exactly on the tick.
        while (s.ray < swing.rayCount() && swing.rayTime(s.ray) <= elapsed + .0001) {
            if (bodies == null) { s.queries++; bodies = new ArrayList<>();
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, actor.getBoundingBox()
                    .inflate(s.spec.range() + s.spec.eyeSetback() + InfectedHitboxes.SEARCH_PADDING), e -> e != actor && e.isAlive() && !e.isSpectator()))
                    bodies.add(new MeleeGeometry.Body(e.getId(), InfectedHitboxes.body(e).inflate(.1)));
                tongues = BotTeam.get(level).specials.stream().filter(r -> r.kind == SpecialKind.SMOKER && r.isAlive() && r.victimId() >= 0).toList(); }
            // Places the ray within the last tick. For example, start 100, lastTick 102, now 103
            // and a ray time of 120 ms give sampleTick 102.4 and fraction 0.4.
            double sampleTick = s.start + swing.rayTime(s.ray) / 50D; double fraction = Mth.clamp((sampleTick - s.lastTick) / (now - s.lastTick), 0, 1);
            // Yaw follows the shortest turn. With a stored yaw of 170 and a current yaw of -170,
            // wrapDegrees gives 20, so a fraction of 0.5 yields 180 rather than 0.
            float yaw = s.yaw + (float) fraction * Mth.wrapDegrees(actor.getYRot() - s.yaw), pitch = Mth.lerp((float) fraction, s.pitch, actor.getXRot());
            // The ray starts eyeSetback behind the interpolated eye, which catches targets pressed
            // against the actor.
            Vec3 sampledEye = s.eye.lerp(eye, fraction), origin = sampledEye.subtract(Vec3.directionFromRotation(pitch, yaw).scale(s.spec.eyeSetback()));
            Vec3 end = origin.add(MeleeGeometry.direction(pitch, yaw, swing, swing.progress(s.ray++)).scale(s.spec.range()));
            // The ray counter has already advanced, so a ray whose path is in unloaded chunks is
            // skipped and not retried.
            if (!CombatSight.chunksLoaded(level, origin, end)) continue;
            // If a block lies between the eye and the set-back origin, the ray starts from the eye
            // itself, so walls behind the actor cannot be hit.
            if (clip(level, sampledEye, origin, actor).getType() != HitResult.Type.MISS) origin = sampledEye;
            BlockHitResult wall = clip(level, origin, end, actor); if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
            // Drops bodies that died or left, including ones killed by earlier rays this tick.
            bodies.removeIf(b -> !(level.getEntity(b.id()) instanceof LivingEntity l && l.isAlive()));
            MeleeGeometry.Contact hit = MeleeGeometry.first(origin, end, bodies); if (hit != null && level.getEntity(hit.id()) instanceof LivingEntity target) {
                // Pulls the contact point 0.001 inside the body box. If a block then lies between
                // the origin and that point, the hit is discarded.
                AABB b=InfectedHitboxes.body(target); Vec3 p=hit.point(); hit=new MeleeGeometry.Contact(hit.id(),new Vec3(
                    Mth.clamp(p.x,b.minX+1.0E-3,b.maxX-1.0E-3),Mth.clamp(p.y,b.minY+1.0E-3,b.maxY-1.0E-3),
                    Mth.clamp(p.z,b.minZ+1.0E-3,b.maxZ-1.0E-3)));
                if (clip(level,origin,hit.point(),actor).getType()!=HitResult.Type.MISS) hit=null; }
            // Squared distance of the nearest candidate so far. A prop, then a tongue, replaces it
            // only when strictly closer, so the earliest thing along the ray wins.
            double hitDistance = hit == null ? origin.distanceToSqr(end) : origin.distanceToSqr(hit.point());
            CarryableEntity closestProp = null; Vec3 propPoint = null;
            for (CarryableEntity object : level.getEntitiesOfClass(CarryableEntity.class, new AABB(origin, end).inflate(.05))) { Vec3 p=object.getBoundingBox().clip(origin,end).orElse(null); if (p!=null && origin.distanceToSqr(p)<hitDistance) { closestProp=object; propPoint=p; hitDistance=origin.distanceToSqr(p);} }
            SpecialInfected grappled = null;
            for (SpecialInfected smoker : tongues) if (level.getEntity(smoker.victimId()) instanceof LivingEntity victim && smoker.meleeCanBreakTongue(actor, s.start)) { var p=TongueGeometry.hit(origin,end,smoker.getEyePosition(),TongueGeometry.attachment(smoker,victim,1F)); if (p.isPresent() && origin.distanceToSqr(p.get())<hitDistance) { grappled=smoker; hitDistance=origin.distanceToSqr(p.get()); } }
            // Cutting a tongue frees the victim and plays a flesh impact at the cut point. The
            // point is rebuilt from the squared distance by taking its square root.
            if (grappled != null) { grappled.release(actor); impact(actor,s,true,origin.add(end.subtract(origin).normalize().scale(Math.sqrt(hitDistance))),0); continue; }
            if (closestProp != null) { if (s.hit.add(closestProp.getId())) closestProp.hurt(new MeleeDamage(actor,propPoint,MeleeGeometry.force(yaw,swing.force()),s.spec.sharp()),1F); impact(actor,s,false,propPoint,0); continue; }
            if (hit != null) { if (s.hit.add(hit.id()) && level.getEntity(hit.id()) instanceof LivingEntity target) damage(actor,target,hit.point(),MeleeGeometry.force(yaw,swing.force()),s); }
            else if (wall.getType() != HitResult.Type.MISS) impact(actor,s,false,wall.getLocation(),Block.getId(level.getBlockState(wall.getBlockPos()))); }
        // Stores the current view as the base for the next tick's interpolation. The swing ends
        // once its full cycle has elapsed.
        s.eye=eye; s.yaw=actor.getYRot(); s.pitch=actor.getXRot(); s.lastTick=now; if (elapsed >= swing.cycleMs()) s.active=false;
        s.traceNanos += System.nanoTime()-started;
    }

    /**
     * Survivors are spared by bots, and also when downed, protected, creative or not harmable by
     * the attacking player. Common infected take damage equal to their current health, so one hit
     * kills. Specials use per-part damage, with a separate case for chargers in actions 2 or 3.
     * Other entities take 10.
     */
    private static void damage(LivingEntity actor, LivingEntity target, Vec3 point, Vec3 force, State s) {
        float amount;
        if (SurvivorActor.is(target)) {
            if (actor instanceof SurvivorBot || SurvivorState.down(target)
                || SurvivorState.protectedFromFriendlyShotOrMelee(target) || target instanceof Player p
                && (p.isCreative() || actor instanceof Player attacker && !attacker.canHarmPlayer(p))) return;
            amount = MeleeDamage.friendly(s.spec, MapSavedData.get((ServerLevel) actor.level()).difficulty());
        } else if (target instanceof CommonInfected) amount = target.getHealth();
        else if (target instanceof SpecialInfected r) amount = MeleeDamage.infected(r.kind, target.getHealth(), target.getMaxHealth(),
            MeleeDamage.part(target, point), r.kind == SpecialKind.CHARGER && (r.action() == 2 || r.action() == 3));
        else amount = 10;
        // Resetting invulnerability lets each rising combo swing land without being swallowed by
        // the previous hit's immunity frames.
        if (amount <= 0) return; target.invulnerableTime = 0;
        if (target.hurt(new MeleeDamage(actor, point, force, s.spec.sharp()), amount)) {
            impact(actor, s, true, point, 0);
            // Only non-survivor targets that are neither bosses nor chargers get knockback. Their
            // velocity becomes a quarter of the current value, plus 0.4 along the horizontal swing
            // force, plus 0.08 upward, and they are slowed for 10 ticks.
            if (target.isAlive() && !SurvivorActor.is(target) && (!(target instanceof SpecialInfected r)
                || (!r.kind.boss() && r.kind != SpecialKind.CHARGER))) {
                Vec3 knockback = force.multiply(1, 0, 1).normalize();
                target.setDeltaMovement(target.getDeltaMovement().scale(.25).add(knockback.scale(.4)).add(0, .08, 0));
                target.hasImpulse = true; target.hurtMarked = true;
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 5, true, false));
            }
        }
    }

    private static BlockHitResult clip(ServerLevel level, Vec3 from, Vec3 to, LivingEntity actor) {
        return CombatSight.clipAttack(level, from, to, actor);
    }
    private static void impact(LivingEntity actor, State s, boolean flesh, Vec3 point, int block) {
        // Per swing, flesh sounds play for the first three flesh impacts only, since the counter
        // is checked before it is incremented. The world sound plays only until the first world
        // cue is sent.
        if (flesh && s.fleshSounds++ < 3 || !flesh && !s.worldCue) actor.level().playSound(null, point.x, point.y, point.z,
            s.spec.sound(flesh ? "flesh" : "world"), SoundSource.PLAYERS, flesh ? .75F + actor.getRandom().nextFloat()*.05F : 1F,
            flesh ? .95F + actor.getRandom().nextFloat()*.10F :
            s.spec.worldPitchSpread()==0?1F:1F+(actor.getRandom().nextFloat()*2-1)*s.spec.worldPitchSpread());
        // Each kind of Impact packet goes out at most once per swing.
        if (flesh ? s.fleshCue : s.worldCue) return;
        if (flesh) s.fleshCue = true; else s.worldCue = true;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, new MeleeNetwork.Impact(
            actor.level().dimension().location(), actor.getId(), s.start, point, flesh, block)); }
    private MeleeRuntime() {}
}

/*
 * Keeps one chainsaw state per living actor on the server. A state is created by observe when the
 * actor holds a chainsaw in the main hand, and it is rebuilt whenever the held stack object or the
 * selected slot changes. act turns client or bot requests into a short cutting lease or a shove.
 * Each level post-tick switches a state between CUT and IDLE once the deploy and shove delays are
 * over. While cutting, it sweeps for contact every other tick and burns one durability point per
 * tick as fuel. When the fuel runs out the state is cleared and the slot gets a pistol, and every
 * mode change goes to tracking clients as ChainsawNetwork.Motion.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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

/** Authoritative chainsaw deployment and durability for player and bot actors. */
@EventBusSubscriber(modid = "left2mine")
public final class ChainsawRuntime {
    /**
     * Ticks from drawing the chainsaw until it can cut or shove; at 20 ticks per second this is
     * 2.2 seconds.
     */
    public static final int DEPLOY_TICKS = 44;
    /**
     * Length in blocks of each sweep ray cast from the eye.
     */
    public static final double RANGE = 2.1;

    /**
     * Keys are held weakly, so an entity that is no longer referenced elsewhere does not keep its
     * entry alive; it is only read and changed from server-side code.
     */
    private static final Map<LivingEntity, State> states = new WeakHashMap<>();

    private static final class State {
        ItemStack stack;
        int slot;
        /**
         * since is the game time of the last mode change and is sent with the mode; ready is the
         * first tick after deployment.
         */
        int mode = ChainsawNetwork.DRAW;
        long since;
        long ready;
        /**
         * lease is the last game tick on which cutting may continue; -1 means no run request is
         * pending.
         */
        long lease = -1L;
        long shoveUntil;
        long hitAt;
        long goreAt;
    }

    /**
     * Starts a fresh DRAW state unless one already exists for this exact stack object and slot, so
     * repeated calls never restart deployment. It does nothing on the client, when melee is not
     * allowed, or when the main hand is not a chainsaw.
     */
    public static void observe(LivingEntity actor) {
        if (actor.level().isClientSide || !MeleeRuntime.allowed(actor)
                || !(actor.getMainHandItem().getItem() instanceof ChainsawItem)) return;
        var old = states.get(actor);
        ItemStack stack = actor.getMainHandItem();
        int slot = SurvivorActor.selected(actor);
        if (old != null && old.stack == stack && old.slot == slot) return;
        clear(actor);
        var s = new State();
        s.stack = stack;
        s.slot = slot;
        s.since = actor.level().getGameTime();
        // Example: drawn at game time 1000, the saw becomes ready at 1044.
        s.ready = s.since + DEPLOY_TICKS;
        states.put(actor, s);
        send(actor, s);
    }

    /**
     * Returns whether the action was handled. A stop is accepted even when melee is not allowed,
     * so a running saw can always be stopped.
     */
    public static boolean act(LivingEntity actor, int action) {
        if (!(actor.level() instanceof ServerLevel) || !(actor.getMainHandItem().getItem() instanceof ChainsawItem)) return false;
        if (action == GunAction.CHAINSAW_STOP) {
            var s = states.get(actor);
            // Only CUT drops to IDLE; a DRAW or SHOVE mode is left as it is.
            if (s != null) { s.lease = -1L; if (s.mode == ChainsawNetwork.CUT) mode(actor, s, ChainsawNetwork.IDLE); }
            return true;
        }
        // Bots may only shove with the chainsaw; a run request from a bot is refused.
        if (!MeleeRuntime.allowed(actor) || actor instanceof SurvivorBot && action != GunAction.SHOVE) return false;
        // Every case where observe returns early has already been rejected above, so a state is
        // guaranteed to exist on the next line.
        observe(actor);
        var s = states.get(actor);
        long now = actor.level().getGameTime();
        // The run request must be repeated within 6 ticks to keep cutting. Example: a request at
        // 500 sets the lease to 506, and tick keeps cutting while now <= 506. It is accepted
        // during deployment, but tick does not cut until ready.
        if (action == GunAction.CHAINSAW_RUN) { s.lease = now + 6L; return true; }
        if (action == GunAction.SHOVE && now >= s.ready && now >= s.shoveUntil && ShoveRules.ready(actor)) {
            ShoveRules.begin(actor);
            // Dropping the lease stops the saw from resuming a cut right after the shove; tick
            // skips this state until shoveUntil.
            s.lease = -1L; s.shoveUntil = now + ShoveRules.BASE_INTERVAL;
            mode(actor, s, ChainsawNetwork.SHOVE);
            GunItem.performShove(actor);
            return true;
        }
        return false;
    }

    /**
     * Sends to the actor itself and to every player tracking it, with the dimension so clients can
     * ignore motion for other levels.
     */
    private static void send(LivingEntity actor, State s) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor,
                new ChainsawNetwork.Motion(actor.level().dimension().location(), actor.getId(), s.mode, s.since));
    }

    public static void resync(ServerPlayer player) { var s = states.get(player); if (s != null) send(player, s); }
    /**
     * Does nothing when the mode is unchanged, so since is only reset and a packet is only sent on
     * a real transition.
     */
    private static void mode(LivingEntity actor, State s, int mode) { if (s.mode == mode) return; s.mode = mode; s.since = actor.level().getGameTime(); send(actor, s); }
    /**
     * Removes the entry first and then announces OFF, so clients see the saw stop.
     */
    public static void clear(LivingEntity actor) { var s = states.remove(actor); if (s != null) mode(actor, s, ChainsawNetwork.OFF); }
    public static void clear(ServerLevel level) {
        // The keys are copied because clear removes entries while the loop runs.
        for (LivingEntity actor : new ArrayList<>(states.keySet())) if (actor.level() == level) clear(actor);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { clear(e.getEntity()); }
    /**
     * After a dimension change the state is dropped; the next observe starts a new deployment.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { clear(e.getEntity()); }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Runs once for each server level; states belonging to other levels are skipped below.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        for (LivingEntity actor : new ArrayList<>(states.keySet())) {
            var s = states.get(actor);
            if (actor.level() != level) continue;
            // A different stack object or slot ends the state here, and the next observe will
            // start a new deployment.
            if (actor.isRemoved() || !MeleeRuntime.allowed(actor)
                    || actor.getMainHandItem() != s.stack || SurvivorActor.selected(actor) != s.slot) { clear(actor); continue; }
            long now = level.getGameTime();
            // During deployment or a shove, the saw neither cuts nor uses fuel, and the mode stays
            // DRAW or SHOVE.
            if (now < s.ready || now < s.shoveUntil) continue;
            // The stack's damage value counts the fuel ticks already used, so cutting also needs
            // damage below FUEL_TICKS.
            boolean cutting = s.lease >= now && s.stack.getDamageValue() < ChainsawItem.FUEL_TICKS;
            mode(actor, s, cutting ? ChainsawNetwork.CUT : ChainsawNetwork.IDLE);
            if (cutting) {
                // Contact is swept every second tick; hitAt starts at 0, so the first cutting tick
                // sweeps at once.
                if (now >= s.hitAt) { s.hitAt = now + 2; contact(level, actor, s); }
                s.stack.setDamageValue(s.stack.getDamageValue() + 1);
            }
            // When the fuel is spent, the state ends, the slot becomes a pistol, and a player's
            // inventory is pushed to its client. Otherwise the state is resent every 20 ticks to
            // keep clients in step.
            if (s.stack.getDamageValue() >= ChainsawItem.FUEL_TICKS) {
                clear(actor); SurvivorActor.item(actor, s.slot, new ItemStack(CombatContent.PISTOL.get())); WeaponTiming.clear(actor);
                if (actor instanceof ServerPlayer p) p.inventoryMenu.broadcastChanges();
            } else if (now % 20 == 0) send(actor, s);
        }
    }

    /**
     * Casts 9 rays in a fan across 30 degrees of yaw, from -15 to +15 in steps of 3.75, each
     * stopped by blocks. For each ray, a smoker tongue nearer than any body is cut in place of
     * damage. Each entity is hit at most once per sweep, and the gore sound plays at most once
     * every 5 ticks.
     */
    private static void contact(ServerLevel level, LivingEntity actor, State s) {
        Vec3 origin = actor.getEyePosition();
        boolean flesh = false;
        List<MeleeGeometry.Body> bodies = new ArrayList<>();
        // The 3.2-block inflation covers every point a 2.1-block ray can reach.
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, actor.getBoundingBox().inflate(3.2),
                e -> e != actor && e.isAlive() && !e.isSpectator())) {
            bodies.add(new MeleeGeometry.Body(other.getId(), InfectedHitboxes.body(other).inflate(0.05)));
        }
        HashSet<Integer> hit = new HashSet<>();
        // Only live smokers that currently hold a victim have a tongue to cut.
        List<SpecialInfected> tongues = BotTeam.get(level).specials.stream().filter(s2 -> s2.kind == SpecialKind.SMOKER && s2.isAlive() && s2.victimId() >= 0).toList();
        for (int i = 0; i < 9; i++) {
            Vec3 direction = Vec3.directionFromRotation(actor.getXRot(), actor.getYRot() - 15F + i * 3.75F);
            Vec3 endpoint = origin.add(direction.scale(RANGE));
            if (!CombatSight.chunksLoaded(level, origin, endpoint)) continue; // Never lazy-load terrain for a swing.
            BlockHitResult block = CombatSight.clipAttack(level, origin, endpoint, actor);
            // The ray ends at a wall, so bodies behind terrain are not reached.
            if (block.getType() != HitResult.Type.MISS) endpoint = block.getLocation();
            MeleeGeometry.Contact contact = MeleeGeometry.first(origin, endpoint, bodies);
            // Squared distances are used throughout; with no body hit, the ray end is the distance
            // to beat.
            double contactDistance = contact == null ? origin.distanceToSqr(endpoint) : origin.distanceToSqr(contact.point());
            SpecialInfected rayTongue = null;
            for (SpecialInfected smoker : tongues) {
                if (!smoker.meleeCanBreakTongue(actor, level.getGameTime())) continue;
                if (!(level.getEntity(smoker.victimId()) instanceof LivingEntity victim)) continue;
                var cut = TongueGeometry.hit(origin, endpoint, smoker.getEyePosition(), TongueGeometry.attachment(smoker, victim, 1F));
                // A tongue wins only when it is strictly nearer than the body or the ray end.
                if (cut.isPresent() && origin.distanceToSqr(cut.get()) < contactDistance) {
                    contactDistance = origin.distanceToSqr(cut.get());
                    rayTongue = smoker;
                }
            }
            if (rayTongue != null) {
                rayTongue.release(actor);
                flesh = true;
            } else if (contact != null && hit.add(contact.id()) && level.getEntity(contact.id()) instanceof LivingEntity other
                    && (!SurvivorActor.is(other) || !SurvivorState.down(other) && !SurvivorState.protectedFromFriendlyShotOrMelee(other)
                    && (!(other instanceof Player player) || !player.isCreative()
                    && (!(actor instanceof Player attacker) || attacker.canHarmPlayer(player))))) {
                // Survivors pass the check above only when they are not down, not protected from
                // friendly melee, and not creative players the attacker may not harm. Other
                // entities always pass.
                float amount;
                if (SurvivorActor.is(other)) {
                    amount = L4D2Balance.friendlyFireDamage(10F, MapSavedData.get(level).difficulty());
                    // The id is already in the hit set, so a survivor who takes no friendly-fire
                    // damage is not retried by later rays in this sweep.
                    if (amount <= 0F) continue;
                } else amount = 100F;
                // Clears the usual hurt-immunity window so that repeated sweeps two ticks apart
                // still deal damage.
                other.invulnerableTime = 0;
                Vec3 movement = other.position().subtract(other.xo, other.yo, other.zo);
                // Falls back to the delta movement when there is no previous position or the
                // entity moved more than 2 blocks since the last tick.
                if (other.tickCount == 0 || movement.lengthSqr() > 4.0) movement = other.getDeltaMovement();
                flesh |= other.hurt(new MeleeDamage(actor, contact.point(), direction.scale(400.0), true, movement), amount);
            }
        }
        // The 5-tick gap keeps the gore sound from playing on every cutting contact.
        if (flesh && level.getGameTime() >= s.goreAt) {
            s.goreAt = level.getGameTime() + 5;
            level.playSound(null, actor, CombatContent.weaponSound("chainsaw_gore"), SoundSource.PLAYERS, 0.7F,
                    0.9F + actor.getRandom().nextFloat() * 0.15F);
        }
    }

    private ChainsawRuntime() {}
}

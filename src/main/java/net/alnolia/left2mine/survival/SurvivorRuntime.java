/*
 * Runs the server-side survivor life cycle for players and survivor bots. It cancels real death
 * and turns it into a downed state pinned to the floor, bleeds that state out, lets a teammate
 * revive, and ends in spectator mode on the last life. Per-survivor state is kept as keys in the
 * tag from SurvivorState.data: down, dead, lives, bleedTicks, decayTicks, recoveryTicks and the
 * anchor coordinates. The pending wipe deadline is kept in MapSavedData under WIPE. Death and
 * bleed-out call checkWipe, and the overworld tick fires the restart once the deadline passes,
 * then freezes the round members with beginRecovery.
 */
package net.alnolia.left2mine.survival;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.alnolia.left2mine.bot.BotSpeech;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorSupport;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.Flashlight;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.MeleeEquipment;
import net.alnolia.left2mine.combat.MeleeRuntime;
import net.alnolia.left2mine.combat.PlayerFeedback;
import net.alnolia.left2mine.combat.ShoveRules;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.DirectorPacing;
import net.alnolia.left2mine.session.GameFeed;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MissionStats;
import net.alnolia.left2mine.session.SurvivalMode;

@EventBusSubscriber(modid = "left2mine")
public final class SurvivorRuntime {
    /**
     * Both values are in game ticks (20 per second). A wipe restarts 40 ticks (2 s) after it is
     * detected. Recovery freezes survivors for 210 ticks (10.5 s), and damage events cancel while
     * it runs.
     */
    public static final int WIPE_DELAY = 40, RECOVERY_TICKS = 7 * 30;
    /**
     * Map-data key that holds the game time at which the restart fires. While it is present,
     * checkWipe does nothing, so a wipe is scheduled only once.
     */
    private static final String WIPE = "survivorWipeAt";
    /**
     * The two damage types that count as friendly fire between survivor actors in the damage
     * handler.
     */
    private static final ResourceKey<DamageType> SHOT = ResourceKey.create(Registries.DAMAGE_TYPE, CombatContent.id("shot")), MELEE = ResourceKey.create(Registries.DAMAGE_TYPE, CombatContent.id("melee"));

    private SurvivorRuntime() {}

    /**
     * Bots are not Player, so the creative exclusion applies only to human players. Outside a
     * running map, no one is a participant.
     */
    public static boolean participant(LivingEntity entity) { return SurvivorActor.is(entity) && entity.level() instanceof ServerLevel level && MapSavedData.get(level).inGame() && !(entity instanceof Player player && player.isCreative()); }
    public static void increment(Player player, String key) { MissionStats.increment(player, key); }
    /**
     * A +60 max-absorption modifier is added before the amount is set, because absorption is
     * capped by that attribute. Any amount of zero or less sets absorption to 0 and removes the
     * modifier again.
     */
    public static void absorption(LivingEntity player, float amount) {
        AttributeInstance attribute = player.getAttribute(Attributes.MAX_ABSORPTION); ResourceLocation id = CombatContent.id("survivor_absorption");
        if (amount > 0 && !attribute.hasModifier(id)) attribute.addPermanentModifier(new AttributeModifier(id, 60, AttributeModifier.Operation.ADD_VALUE));
        player.setAbsorptionAmount(Math.max(0, amount)); if (amount <= 0) attribute.removeModifier(id);
    }
    /**
     * Undoes every survivor effect at once: status, weapons, pose, camera, glow and client
     * feedback. It then resyncs and sends a RESET cue. It is used when a downed player stops being
     * a participant or changes dimension.
     */
    public static void reset(ServerPlayer player) {
        player.removeEffect(Adrenaline.EFFECT); MeleeRuntime.clear(player); WeaponTiming.clear(player); ShoveRules.clear(player); MeleeEquipment.restore(player); SpecialContent.clear(player);
        Flashlight.reset(player); player.stopUsingItem(); player.setCamera(player); player.setForcedPose(null); player.setPose(Pose.STANDING); player.setGlowingTag(false);
        SurvivorState.clear(player); absorption(player, 0); PlayerFeedback.clear(player); SurvivorNetwork.sync(player); SurvivorNetwork.cue(player, SurvivorNetwork.Cue.RESET);
    }
    public static void cancelWipe(ServerLevel level) { MapSavedData.get(level).edit(tag -> tag.remove(WIPE)); }

    /**
     * Lowest priority lets other handlers see the damage first. Friendly shots or melee hits on a
     * protected survivor are cancelled. All damage is cancelled during recovery, and for dead
     * participants who are spectating.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity(); Entity attacker = event.getSource().getEntity();
        if (SurvivorActor.is(entity) && attacker != null && attacker != entity && SurvivorActor.is(attacker) && (event.getSource().is(SHOT) || event.getSource().is(MELEE)) && SurvivorState.protectedFromFriendlyShotOrMelee(entity)) {
            event.setCanceled(true); return;
        }
        if (SurvivorActor.is(entity) && (SurvivorState.data(entity).getInt("recoveryTicks") > 0 || participant(entity) && SurvivorState.dead(entity) && entity.isSpectator())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // The death is always cancelled for a participant, so the player never truly dies. With
        // one life or fewer, or if incapacitate refuses, for example because the player is already
        // down or no floor is found, this becomes a final death instead.
        if (!(event.getEntity() instanceof ServerPlayer player) || !participant(player) || player.isSpectator()) return;
        event.setCanceled(true); player.stopUsingItem(); player.stopRiding(); player.clearFire(); player.fallDistance = 0;
        if (SurvivorState.lives(player) <= 1 || !incapacitate(player)) finalDeath(player);
        checkWipe(player.serverLevel());
    }

    /**
     * Returns false, leaving the caller to decide, when the target is not a participant, is
     * spectating, is already down, or has no floor below. Health 1 plus 59 absorption gives the
     * downed survivor a pool of 60 that bleeding drains.
     */
    public static boolean incapacitate(LivingEntity player) {
        if (!participant(player) || player.isSpectator() || SurvivorState.down(player)) return false;
        Vec3 floor = floor(player); if (floor == null) return false; player.removeEffect(Adrenaline.EFFECT); player.stopUsingItem(); player.stopRiding(); player.clearFire(); player.fallDistance = 0;
        if (player instanceof SurvivorBot bot) { bot.brain.cancel(); bot.brain.legs.stop(); }
        CompoundTag tag = SurvivorState.data(player); tag.putBoolean("down", true); tag.putInt("bleedTicks", 0); tag.putInt("decayTicks", 0);
        // Iterates over a copy so the passenger list can change while each jockey is released.
        for (Entity passenger : List.copyOf(player.getPassengers())) if (passenger instanceof SpecialInfected jockey && jockey.kind == SpecialKind.JOCKEY) jockey.release();
        tag.putDouble("anchorX", floor.x); tag.putDouble("anchorY", floor.y); tag.putDouble("anchorZ", floor.z);
        // The survivor is teleported to the floor point and its motion is zeroed. That point is
        // also stored as the anchor, which tickSurvivor keeps it on.
        player.setHealth(1); absorption(player, 59); SurvivorActor.pose(player, Pose.SWIMMING); player.setGlowingTag(true); player.teleportTo(floor.x, floor.y, floor.z); player.setDeltaMovement(Vec3.ZERO);
        // A hunter whose victim is this survivor is moved onto the same floor point so the pin
        // stays in place.
        for (Entity entity : ((ServerLevel) player.level()).getAllEntities()) if (entity instanceof SpecialInfected hunter && hunter.kind == SpecialKind.HUNTER && hunter.victimId() == player.getId()) {
            hunter.setPos(floor.x, floor.y, floor.z); hunter.setDeltaMovement(Vec3.ZERO); hunter.hasImpulse = true;
        }
        // Slot 1 is selected because a downed survivor uses the secondary weapon, and tickSurvivor
        // re-selects it every tick.
        MeleeEquipment.down(player); SurvivorActor.select(player, 1); SurvivorActor.increment(player, "incapacitations"); DirectorPacing.incapacitated(player); GameFeed.downed(player);
        SurvivorActor.sync(player); if (player instanceof SurvivorBot bot) BotSpeech.say(bot, "down"); checkWipe((ServerLevel) player.level()); return true;
    }
    /**
     * Scans the player's block and up to 11 blocks below it, stopping at the minimum build height.
     * It returns the top of the first collision shape at the player's own x and z. For example,
     * with air at y 64 and a full block at y 63, the result is 63 + 1 = 64. It returns null after
     * 12 empty blocks.
     */
    private static Vec3 floor(LivingEntity player) {
        Level level = player.level(); BlockPos origin = player.blockPosition();
        for (int i = 0; i < 12 && origin.getY() - i >= level.getMinBuildHeight(); i++) {
            BlockPos pos = origin.below(i); VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) return new Vec3(player.getX(), pos.getY() + shape.max(Direction.Axis.Y), player.getZ());
        } return null;
    }
    private static void finalDeath(ServerPlayer player) {
        // Health is refilled to maximum so the player can keep living as a spectator while the
        // dead flag marks them out.
        MeleeEquipment.restore(player); SurvivorState.data(player).putBoolean("down", false); SurvivorState.data(player).putBoolean("dead", true); player.setForcedPose(null); player.setGlowingTag(false);
        player.setHealth(player.getMaxHealth()); absorption(player, 0); ItemStack secondary = player.getInventory().getItem(1);
        // Dual pistols go through MapLoot first and are cleared from slot 1 only if that drop
        // succeeded. This keeps dropAll from dropping them a second time.
        if (secondary.is(CombatContent.gun(WeaponSpec.DUAL_PISTOL)) && MapLoot.dropCarried(player.serverLevel(), secondary, player.getX(), player.getY(), player.getZ(), false)) player.getInventory().setItem(1, ItemStack.EMPTY);
        player.getInventory().dropAll(); player.getInventory().clearContent(); player.inventoryMenu.broadcastChanges(); player.setGameMode(GameType.SPECTATOR);
        // Spectating starts at once so the camera follows a teammate straight away.
        increment(player, "deaths"); SurvivorNetwork.sync(player); SurvivorNetwork.cue(player, SurvivorNetwork.Cue.DEATH); GameFeed.died(player); spectate(player);
    }

    /**
     * The helper must be an alive, unlocked participant within 3 blocks (squared distance 9) with
     * line of sight. The target must be down, alive, not spectating and not restrained. Any
     * failure returns false without a message.
     */
    public static boolean revive(LivingEntity helper, LivingEntity target) {
        if (helper == target || helper.level() != target.level() || !participant(helper) || !helper.isAlive() || helper.isSpectator() || SurvivorState.locked(helper) || !SurvivorState.down(target) || !target.isAlive() || target.isSpectator() || SpecialContent.restrained(target) || helper.distanceToSqr(target) > 9 || !helper.hasLineOfSight(target)) return false;
        if (!SurvivorSupport.safeToRevive(helper, target)) {
            if (helper instanceof Player player) player.displayClientMessage(Component.translatable("message.left2mine.helpfail", target.getDisplayName()), true); return false;
        }
        // Reviving cancels any pending wipe, because the team again has someone standing.
        standUp(target); cancelWipe((ServerLevel) target.level()); SurvivorActor.increment(helper, "revives"); SurvivorActor.sync(target); announce((ServerLevel) target.level(), "message.left2mine.helpsuccess", helper.getDisplayName(), target.getDisplayName()); BotSpeech.helped(helper, target, false);
        // After standUp, one life left means the next death event goes straight to finalDeath, so
        // the player is warned.
        if (SurvivorState.lives(target) == 1 && target instanceof Player player) player.displayClientMessage(Component.translatable("message.left2mine.neardeath"), true); return true;
    }
    private static void standUp(LivingEntity target) {
        // Each revive takes one life, but never below 1. For example, lives 2 becomes 1, and 1
        // stays 1.
        MeleeEquipment.restore(target); CompoundTag tag = SurvivorState.data(target); tag.putBoolean("down", false); tag.putInt("lives", Math.max(1, SurvivorState.lives(target) - 1)); tag.putInt("decayTicks", 0); SurvivorActor.pose(target, null); target.setGlowingTag(false);
        // Health 1 plus 19 absorption gives 20 points of temporary health that decay while
        // standing. The primary slot is selected unless it is empty.
        target.setHealth(1); absorption(target, 19); target.setDeltaMovement(Vec3.ZERO); SurvivorActor.select(target, SurvivorActor.item(target, 0).isEmpty() ? 1 : 0);
    }

    /**
     * Brings a survivor to a clean standing state at a checkpoint. It stops healing and recovery,
     * strips every special-infected status and stands up anyone who is down. For players, it
     * resets the camera and client feedback.
     */
    public static void checkpoint(LivingEntity survivor) {
        SurvivorSupport.stopHealing(survivor); survivor.stopUsingItem(); CompoundTag tag = SurvivorState.data(survivor); tag.remove("healTarget"); tag.remove("tankPushTicks"); tag.putInt("recoveryTicks", 0); tag.putInt("bleedTicks", 0);
        if (survivor instanceof SurvivorBot bot) { bot.brain.cancel(); bot.brain.legs.stop(); }
        for (DeferredHolder<MobEffect, MobEffect> effect : List.of(SpecialContent.PINNED, SpecialContent.SMOKED, SpecialContent.CHARGED, SpecialContent.JOCKEYED, SpecialContent.BILE)) survivor.removeEffect(effect);
        if (SurvivorState.down(survivor)) standUp(survivor); SurvivorActor.pose(survivor, null); survivor.setGlowingTag(false); survivor.clearFire(); survivor.fallDistance = 0;
        SurvivorActor.sync(survivor);
        if (survivor instanceof ServerPlayer player) { player.setCamera(player); PlayerFeedback.clear(player); SurvivorNetwork.cue(player, SurvivorNetwork.Cue.RESET); }
    }

    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteractSpecific event) { if (interaction(event, event.getTarget())) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); } }
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) { if (interaction(event, event.getTarget())) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); } }
    /**
     * A main-hand use on a downed player is always consumed, even when the revive fails or the
     * actors are not server players, so no normal interaction goes through.
     */
    private static boolean interaction(PlayerInteractEvent event, Entity entity) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(entity instanceof Player target) || !SurvivorState.down(target)) return false;
        if (event.getEntity() instanceof ServerPlayer helper && target instanceof ServerPlayer revived) revive(helper, revived); return true;
    }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A downed player who turns creative, spectator or otherwise non-participant is fully
        // reset instead of bleeding on.
        if (SurvivorState.down(player) && (player.isCreative() || player.isSpectator() || !participant(player))) { reset(player); return; }
        tickSurvivor(player);
        // Every 40 ticks, dead spectators get their camera checked again, in case the teammate
        // they watched is gone.
        if (SurvivorState.dead(player) && player.isSpectator() && player.tickCount % 40 == 0) spectate(player);
    }
    /**
     * Shared per-tick logic for players and bots. Down or recovering survivors are held on their
     * anchor. The exception is a down survivor being smoked, charged or tank-pushed, whose anchor
     * follows them so they can still be dragged.
     */
    public static void tickSurvivor(LivingEntity player) {
        if (!(player.level() instanceof ServerLevel level) || !SurvivorActor.is(player) || !player.isAlive() || SurvivorState.dead(player)) return;
        WeaponTiming.tick(player); CompoundTag tag = SurvivorState.data(player);
        if (SurvivorState.down(player) || tag.getInt("recoveryTicks") > 0) {
            player.setSprinting(false); player.fallDistance = 0; if (!tag.contains("anchorX")) anchor(player);
            if ((player.hasEffect(SpecialContent.SMOKED) || player.hasEffect(SpecialContent.CHARGED) || tag.getInt("tankPushTicks") > 0) && tag.getInt("recoveryTicks") == 0) { tag.putDouble("anchorX", player.getX()); tag.putDouble("anchorY", player.getY()); tag.putDouble("anchorZ", player.getZ()); }
            else {
                player.setDeltaMovement(Vec3.ZERO); Vec3 anchor = new Vec3(tag.getDouble("anchorX"), tag.getDouble("anchorY"), tag.getDouble("anchorZ"));
                if (player.position().distanceToSqr(anchor) > 0.0001) player.teleportTo(anchor.x, anchor.y, anchor.z);
            }
            if (SurvivorState.down(player)) {
                // The bleed counter pauses while restrained and wraps modulo BLEED_TICKS. This
                // tick's unwrapped value decides whether an interval has ended.
                SurvivorActor.pose(player, Pose.SWIMMING); SurvivorActor.select(player, 1); boolean restrained = SpecialContent.restrained(player); int bleed = tag.getInt("bleedTicks") + (restrained ? 0 : 1); tag.putInt("bleedTicks", bleed % HealingRules.BLEED_TICKS);
                if (!restrained && bleed >= HealingRules.BLEED_TICKS) {
                    // Each interval's loss comes from absorption first, and the rest comes from
                    // health. For example, a loss of 2 with 0.5 absorption leaves 0.
                    float absorbed = Math.min(HealingRules.BLEED_PER_INTERVAL, player.getAbsorptionAmount()); absorption(player, player.getAbsorptionAmount() - absorbed);
                    // If the rest of the loss would take health to zero or lower, the survivor
                    // dies. Humans go through finalDeath, and bots die normally. The team is then
                    // checked for a wipe.
                    if (player.getHealth() <= HealingRules.BLEED_PER_INTERVAL - absorbed) { if (player instanceof ServerPlayer human) finalDeath(human); else { player.setHealth(0); player.die(player.damageSources().generic()); } checkWipe(level); }
                    else player.setHealth(player.getHealth() - (HealingRules.BLEED_PER_INTERVAL - absorbed));
                }
            } else {
                // When recovery reaches zero, the freeze ends and clients are told with a sync and
                // a RESET cue.
                int remaining = tag.getInt("recoveryTicks") - 1; tag.putInt("recoveryTicks", remaining);
                if (remaining == 0) { SurvivorActor.sync(player); if (player instanceof ServerPlayer human) SurvivorNetwork.cue(human, SurvivorNetwork.Cue.RESET); }
            }
        } else if (participant(player) && player.isAlive() && !player.isSpectator()) {
            // Standing survivors lose temporary health once every DECAY_TICKS ticks, through
            // HealingRules.decay.
            int decay = tag.getInt("decayTicks") + 1; tag.putInt("decayTicks", decay % HealingRules.DECAY_TICKS); if (decay >= HealingRules.DECAY_TICKS && player.getAbsorptionAmount() > 0) absorption(player, HealingRules.decay(player.getAbsorptionAmount()));
        }
        // The tank-push timer counts down on every tick, whatever the state.
        if (tag.getInt("tankPushTicks") > 0) tag.putInt("tankPushTicks", tag.getInt("tankPushTicks") - 1);
    }
    private static void anchor(LivingEntity survivor) { CompoundTag tag = SurvivorState.data(survivor); tag.putDouble("anchorX", survivor.getX()); tag.putDouble("anchorY", survivor.getY()); tag.putDouble("anchorZ", survivor.getZ()); }
    /**
     * Freezes a survivor at its current position for RECOVERY_TICKS. Damage events cancel while it
     * runs, and bots drop their current plans.
     */
    public static void beginRecovery(LivingEntity survivor) {
        SurvivorState.data(survivor).putInt("recoveryTicks", RECOVERY_TICKS); anchor(survivor); survivor.stopUsingItem(); survivor.setDeltaMovement(Vec3.ZERO); survivor.fallDistance = 0;
        if (survivor instanceof SurvivorBot bot) { bot.brain.cancel(); bot.brain.legs.stop(); }
        SurvivorActor.sync(survivor); if (survivor instanceof ServerPlayer player) SurvivorNetwork.cue(player, SurvivorNetwork.Cue.RESTART);
    }
    private static void spectate(ServerPlayer player) {
        // Keeps the current camera if it is another living entity that is not a spectating player.
        // Otherwise, the nearest valid teammate is chosen. If there is none, the camera stays as
        // it is.
        if (player.getCamera() != player && player.getCamera().isAlive() && (!(player.getCamera() instanceof Player watched) || !watched.isSpectator())) return;
        SurvivorActor.team(player.serverLevel()).stream().filter(entity -> entity != player && SurvivorActor.valid(entity)).min(Comparator.comparingDouble(player::distanceToSqr)).ifPresent(player::setCamera);
    }
    private static void announce(ServerLevel level, String key, Object... args) { for (ServerPlayer player : level.players()) player.sendSystemMessage(Component.translatable(key, args)); }

    /**
     * Schedules a wipe only during a game with no wipe pending. A team of only creative players,
     * or of no players at all, never wipes. Defeat is declared only when BotTeam reports that no
     * recovery is possible.
     */
    public static void checkWipe(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level); if (!data.inGame() || data.contains(WIPE)) return;
        List<ServerPlayer> team = level.players().stream().filter(player -> !player.isCreative()).toList();
        if (team.isEmpty() || BotTeam.recoveryPossible(level)) return; SurvivalMode.defeat(level);
        // The restart is due WIPE_DELAY ticks from now, and every non-creative player gets a WIPE
        // cue.
        data.edit(tag -> tag.putLong(WIPE, level.getGameTime() + WIPE_DELAY)); team.forEach(player -> SurvivorNetwork.cue(player, SurvivorNetwork.Cue.WIPE));
    }
    @SubscribeEvent public static void level(LevelTickEvent.Post event) {
        // Runs only on the overworld, which holds the wipe deadline read here and by the dimension
        // handler.
        if (!(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()) return;
        MapSavedData data = MapSavedData.get(level); if (!data.inGame() || level.players().isEmpty()) return;
        // A deadline of 0 means no wipe is pending. Otherwise, nothing happens until game time
        // reaches the deadline.
        checkWipe(level); long deadline = data.longValue(WIPE); if (deadline == 0 || deadline > level.getGameTime()) return;
        // Just before restarting, the wipe is dropped if only creative players remain or if bots
        // can still recover the team.
        if (level.players().stream().allMatch(Player::isCreative)) { cancelWipe(level); return; }
        if (BotTeam.recoveryPossible(level)) { cancelWipe(level); return; }
        try {
            // Round members still down at the wipe are counted as deaths before the session
            // restarts. Valid members are then frozen in recovery.
            for (LivingEntity entity : SurvivorActor.team(level)) if (SurvivorActor.roundMember(entity) && SurvivorState.down(entity)) SurvivorActor.increment(entity, "deaths");
            GameSessions.restart(level);
            for (LivingEntity entity : SurvivorActor.team(level)) if (SurvivorActor.roundMember(entity) && SurvivorActor.valid(entity)) beginRecovery(entity);
        } catch (IllegalStateException error) {
            // If the restart fails, it is tried again 200 ticks (10 s) later, and the error goes
            // to the server console.
            cancelWipe(level); data.edit(tag -> tag.putLong(WIPE, level.getGameTime() + 200));
            level.getServer().sendSystemMessage(Component.literal("Left 2 Mine cannot restart: " + error.getMessage()));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Forced pose and glow are set again so a player who joins while down still looks downed.
        if (SurvivorState.down(player)) { player.setForcedPose(Pose.SWIMMING); player.setGlowingTag(true); }
        SurvivorNetwork.sync(player);
        // The newcomer receives every other player's survivor status. A RESTART cue is sent if
        // their recovery freeze is still running.
        for (ServerPlayer other : player.serverLevel().players()) if (other != player) PacketDistributor.sendToPlayer(player, SurvivorNetwork.status(other));
        if (SurvivorState.data(player).getInt("recoveryTicks") > 0) SurvivorNetwork.cue(player, SurvivorNetwork.Cue.RESTART);
    }
    /**
     * A viewer who starts tracking a player gets that player's status, so remote survivors show
     * correctly.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) { if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target) PacketDistributor.sendToPlayer(viewer, SurvivorNetwork.status(target)); }
    /**
     * Changing dimension fully resets the survivor. The overworld, where the wipe state lives, is
     * then checked, since this player may have been the last one standing.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) { reset(player); checkWipe(player.server.overworld()); } }
}

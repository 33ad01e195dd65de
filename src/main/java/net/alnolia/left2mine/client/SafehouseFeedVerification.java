/*
 * Runs a scripted safe-room scenario in a single-player world and asserts its results step by
 * step, from the client, one step per call to tick(). tick() counts its calls and, at fixed step
 * numbers, hands work to the integrated server through server(). server() sets pending until the
 * server task finishes, so the next step waits for it. Any error recorded on the server thread or
 * in an event handler is stored in failure and rethrown by the next tick. Client handlers record
 * kill-feed chat, count one friendly-fire sound and save screenshots on request; report() prints
 * every passed check.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotSpeech;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.AcidPool;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.ShotDamage;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.SpitProjectile;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapDoorBlock;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Visual proof for actual down, death, checkpoint recovery and attribution chat. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SafehouseFeedVerification {
    /**
     * Set by server() before it queues work and cleared in that task's finally block; volatile
     * because the server thread writes it and tick() reads it on the client thread.
     */
    private static volatile boolean pending;
    /**
     * Error text from the server thread or an event handler; tick() turns it into an
     * IllegalStateException on its next call.
     */
    private static volatile String failure;
    /**
     * ticks counts steps actually run, waiting counts consecutive calls blocked on pending, voices
     * counts friendly-fire sounds heard and frames counts screenshots written.
     */
    private static int ticks, waiting, voices, frames;
    /**
     * ellis is reassigned in secure(), because the checkpoint respawns that character as a new
     * entity with a new UUID.
     */
    private static SurvivorBot ellis, rochelle;
    private static FakePlayer human;
    /**
     * room is the safe-room node; entrance and exit are door markers one block below floor level,
     * with each door standing on marker.above().
     */
    private static BlockPos room, entrance, exit;
    /**
     * Snapshot of the directorPacing compound taken when a leg pauses; later steps compare against
     * it to show the phase did not move while paused.
     */
    private static CompoundTag checkpointCadence;
    /**
     * Screenshot name for the next rendered frame; frame() clears it, so each assignment yields at
     * most one image.
     */
    private static String capture;

    /**
     * Plain text of each matching system message, in arrival order; tick() asserts running totals
     * of 8, 10 and 15 entries.
     */
    private static final List<String> chat = new ArrayList<>();
    private static final List<String> checks = new ArrayList<>();

    /**
     * Acts only when the left2mine.safehouseFeedOnly system property is true; the other handlers
     * use the same guard.
     */
    @SubscribeEvent public static void chat(ClientChatReceivedEvent.System event) {
        if (!Boolean.getBoolean("left2mine.safehouseFeedOnly")) return;
        ComponentContents contents = event.getMessage().getContents();
        if (contents instanceof TranslatableContents text
                && List.of("message.left2mine.special_killed", "message.left2mine.incapacitated",
                "message.left2mine.died").contains(text.getKey())) {
            // An overlay message is still recorded, but it sets failure, so the next tick throws.
            if (event.isOverlay()) failure = "Game feed was sent to action bar instead of chat";
            chat.add(event.getMessage().getString());
        }
    }

    @SubscribeEvent public static void sound(PlaySoundEvent event) {
        if (!Boolean.getBoolean("left2mine.safehouseFeedOnly") || event.getSound() == null) return;
        // Only the exact friendly-fire line is counted.
        if (event.getSound().getLocation().getPath().equals("survivor_ellis_friendlyfire")) {
            // A relative sound plays at the listener instead of at a world position; it is still
            // counted, but it fails the run.
            if (event.getSound().isRelative()) failure = "Friendly-fire voice must be positional";
            voices++;
        }
    }

    /**
     * Returns true once the scenario is finished and false otherwise. While a server task is
     * pending it returns without advancing; more than 600 consecutive waiting calls throw. Gaps
     * between step numbers give packets, chat and sounds time to reach the client before they are
     * checked.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            if (++waiting > 600) throw new IllegalStateException("Safehouse fixture timed out");
            return false;
        }
        waiting = 0;
        // ticks rises only when nothing is pending, so each numbered step runs exactly once, in
        // order.
        int t = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        if (t == 1) {
            mc.options.hideGui = false;
            mc.options.fov().set(70);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Clearing chat keeps earlier messages out of the screenshots.
            mc.gui.getChat().clearMessages(false);
            server(p -> {
                ServerLevel level = p.serverLevel();
                // Any running game is stopped before the bots and combat state are cleared.
                if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                BotRoster.clear(level); CombatRuntime.cleanup(level);
                // The room sits in the player's column at Y 180; the entrance marker is two blocks
                // north of the node and the exit marker three blocks south.
                room = p.blockPosition().atY(180);
                entrance = room.offset(0, -1, -2); exit = room.offset(0, -1, 3);
                level.setDayTime(6000); level.setWeatherParameters(6000, 0, false, false);
                // Covers a 25 by 25 area: a lit floor one block below the node and five blocks of
                // air above it. Flag 2 sends each change to clients.
                for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) {
                    BlockPos pos = room.offset(x, 0, z);
                    level.setBlock(pos.below(), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), 2);
                    for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
                }
                level.setBlock(room, MapBlocks.BY_NAME.get("saferoomnode").get().defaultBlockState(), 2);
                // The node stores both door positions; door() below links each door back to the
                // node.
                node(level, room).edit(tag -> {
                    MapSavedData.putPosition(tag, "entrance", entrance); MapSavedData.putPosition(tag, "exit", exit);
                });
                door(level, entrance, Direction.SOUTH); door(level, exit, Direction.NORTH);
                // The camera is placed only after the survival state and health are reset, so each
                // run starts from the same view.
                SurvivorRuntime.reset(p); p.setGameMode(GameType.ADVENTURE); p.setHealth(20); view(p);
                p.getInventory().clearContent(); CombatRuntime.equip(p, 413);

                // After the normal teleport, this subclass also applies the position with moveTo,
                // so later checks such as blockPosition see the target spot.
                human = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "CheckpointAlly")) {
                    @Override public void teleportTo(ServerLevel target, double x, double y, double z,
                            float yaw, float pitch) { super.teleportTo(target, x, y, z, yaw, pitch); moveTo(x, y, z, yaw, pitch); }
                };
                human.moveTo(room.getX() + 2.5, room.getY(), room.getZ() + .5, 0, 0);
                human.setGameMode(GameType.ADVENTURE);
                // The player-list entry reaches the client before the entity is added, so the
                // client has a profile to render it with.
                p.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(human)));
                level.addNewPlayer(human);

                MapSavedData data = MapSavedData.get(level);
                // Marks a session as running with a fixed seed, difficulty and four-player roster,
                // and points respawn at the node.
                data.edit(tag -> {
                    tag.putBoolean("inGame", true); tag.putInt("gameSeed", 413); tag.putInt("difficulty", 2);
                    tag.putInt("playerCount", 4); MapSavedData.putPosition(tag, "respawn", room);
                    MapSavedData.putPosition(tag, "lastspawn", room);
                    var roster = new CompoundTag();
                    roster.putInt("cast", 1); roster.putIntArray("characters", new int[]{4, 5, 6, 7});
                    tag.put("survivorRoster", roster);
                });
                // With natural regeneration off, the exact health values asserted later are not
                // changed by healing.
                level.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, level.getServer());
                BotRoster.reset(level, room);
                List<SurvivorBot> bots = SurvivorActor.team(level).stream()
                        .filter(e -> e instanceof SurvivorBot).map(e -> (SurvivorBot) e).toList();
                check(bots.size() == 2, "Real roster has two humans and two bots");
                // orElseThrow fails the setup if the roster lacks either character.
                ellis = bots.stream().filter(b -> b.character() == SurvivorCharacter.ELLIS).findFirst().orElseThrow();
                rochelle = bots.stream().filter(b -> b.character() == SurvivorCharacter.ROCHELLE).findFirst().orElseThrow();
                // Hold the bots still inside the room.
                for (SurvivorBot bot : bots) { bot.setNoAi(true); bot.setPos(room.getX() + (bot == ellis ? -.5 : 1.5), room.getY(), room.getZ() + 1.5); }
                // The entrance starts open, so closing it later is what triggers the checkpoint.
                MapRuntime.setDoor(level, entrance.above(), true, false);
            });
        }
        // The cadence-only run shares the setup step, checks pacing alone and ends at step 35.
        if (Boolean.getBoolean("left2mine.cadenceOnly")) {
            if (t == 2) server(p -> {
                ServerLevel level = p.serverLevel(); var data = MapSavedData.get(level);
                // Closing the entrance door is expected to advance the checkpoint and pause the
                // new leg.
                MapRuntime.setDoor(level, entrance.above(), false, false);
                check(GameSessions.entranceClosed(level, entrance.above()),
                        "Real safe-room entrance advances the checkpoint");
                check(data.booleanValue("directorCadenceWaitingForExit"),
                        "New leg pauses while the team restocks");
                checkpointCadence = data.fields("directorPacing").getCompound("directorPacing");
            });
            // paused is the time since the pause began. For example, paused at game time 1000 and
            // sampled at 1028 gives 28, so a lastPanicTime of 900 must become 928 once the exit
            // opens.
            if (t == 30) server(p -> {
                ServerLevel level = p.serverLevel(); var data = MapSavedData.get(level);
                check(checkpointCadence.equals(
                        data.fields("directorPacing").getCompound("directorPacing")),
                        "Sampled phase does not elapse inside the safe room");
                long oldHorde = data.longValue("lastPanicTime"), oldSpecial = data.longValue("lastSpecialTime");
                long paused = level.getGameTime() - data.longValue("directorCadencePausedAt");
                GameSessions.exitOpened(level, exit.above());
                check(!data.booleanValue("directorCadenceWaitingForExit")
                        && data.longValue("lastPanicTime") == oldHorde + paused
                        && data.longValue("lastSpecialTime") == oldSpecial + paused,
                        "Opening the exit resumes the sampled phase with preserved timers");
                GameSessions.stop(level);
            });
            return t >= 35;
        }
        // Each shot must register exactly one hit (see shoot); the voice count is sampled five
        // steps later, at step 25.
        if (t == 20) server(p -> shoot(p, ellis));
        if (t == 25) {
            check(voices == 1, "A real player bullet produces one positional friendly-fire complaint");
            // Ten hits run inside one server task, back to back.
            server(p -> { for (int hit = 0; hit < 10; hit++) shoot(p, ellis); });
        }
        if (t == 40) {
            // The burst's sounds have had time to arrive by this sample.
            check(voices == 1, "Burst hits do not spam friendly-fire voice lines");
            server(p -> {
                // Environmental harm must neither count as friendly fire nor
                // consume the dialogue cooldown.
                ellis.invulnerableTime = 0;
                // Resetting invulnerableTime makes sure the small generic hit is applied rather
                // than ignored.
                ellis.hurt(p.damageSources().generic(), .1F);
            });
        }
        if (t == 105) {
            check(voices == 1, "Environmental damage does not produce friendly-fire dialogue");
            // say must return true; Rochelle then holds the shared voice gate for the next shot.
            server(p -> check(BotSpeech.say(rochelle, "reload"), "Another survivor occupies the shared voice gate"));
        }
        // This shot lands while Rochelle is speaking. Step 135 expects no new line yet, and step
        // 185 expects the delayed one.
        if (t == 125) server(p -> shoot(p, ellis));
        if (t == 135) check(voices == 1, "Friendly-fire response waits while another survivor speaks");
        if (t == 185) check(voices == 2, "Pending complaint is delivered when team speech clears");

        if (t == 200) server(p -> {
            // i is read and then incremented, so z offsets run from -4 upward. After the
            // increment, an even i credits Ellis and an odd i credits the player: the first kind
            // is at -4 with i = 1, so the player shoots it.
            int i = 0;
            for (SpecialKind kind : SpecialKind.values()) {
                SpecialInfected mob = special(p.serverLevel(), kind,
                        room.offset(6, 0, i++ - 4).getBottomCenter());
                LivingEntity shooter = i % 2 == 0 ? ellis : p;
                // The Witch takes generic damage, so its entry must read as a plain death ("Witch
                // died") rather than a kill credit.
                DamageSource source = kind == SpecialKind.WITCH ? p.damageSources().generic()
                        : new ShotDamage(shooter, shooter.getEyePosition(), mob.getEyePosition(),
                        new Vec3(0, 0, 10), 100_000f, 1f, false);
                mob.hurt(source, 100_000f);
                check(mob.isDeadOrDying(), kind + " actually dies");
                // die is called explicitly after the lethal hurt.
                mob.die(source);
            }
        });
        if (t == 210) {
            // Exactly eight entries are expected, one per special killed at step 200.
            check(chat.size() == 8 && chat.stream().anyMatch(s -> s.startsWith("Ellis killed "))
                    && chat.stream().anyMatch(s -> s.endsWith("Witch died")),
                    "All eight specials produce one chat entry, with human/bot credit or environmental death");
            capture = "safehouse-special-kill-feed";

            server(p -> {
                // With health 1, the 100-point generic hit is expected to down the player rather
                // than kill them outright.
                p.setHealth(1); p.invulnerableTime = 0; p.hurt(p.damageSources().generic(), 100);
                check(SurvivorState.down(p), "Connected player is downed by actual damage");
            });
        }
        if (t == 215) server(p -> {
            // Absorption is zeroed first so the second 100-point hit counts fully against the
            // downed player.
            SurvivorRuntime.absorption(p, 0);
            p.invulnerableTime = 0; p.hurt(p.damageSources().generic(), 100);
            check(SurvivorState.dead(p) && p.isSpectator(), "Connected player final death enters spectator mode");
        });
        if (t == 220) {
            // Ten entries: the earlier eight plus one for the down and one for the death.
            check(chat.size() == 10, "Human down and final death each produce exactly one chat entry");
            server(p -> { GameSessions.resetPlayer(p, p.serverLevel(), room, true); view(p); });
        }

        // The door is opened and the player moved six blocks north of the node, beyond the
        // entrance. Closing the door must not complete the checkpoint in either state.
        if (t == 230) server(p -> {
            ServerLevel level = p.serverLevel();
            MapRuntime.setDoor(level, entrance.above(), true, false);
            check(!GameSessions.entranceClosed(level, entrance.above()), "Open entrance does not advance checkpoint");
            p.teleportTo(level, room.getX() + .5, room.getY(), room.getZ() - 6, 0, 0);
            MapRuntime.setDoor(level, entrance.above(), false, false);
            check(!GameSessions.entranceClosed(level, entrance.above()), "Living human outside the room prevents completion");
            view(p);
        });
        if (t == 235) server(SafehouseFeedVerification::secure);

        // Fifteen entries: the earlier ten plus the five down or death transitions staged in
        // secure(). Removing infected during cleanup must add none.
        if (t == 255) {
            check(chat.size() == 15, "Cleanup creates no kill-feed spam; human/bot down and death transitions each appear once");
            check(chat.stream().filter(s -> s.equals("Ellis died")).count() == 1
                    && chat.stream().filter(s -> s.equals("Rochelle was incapacitated")).count() == 1,
                    "Bots share the same down/death chat feed");
            check(mc.player.getPose() == Pose.STANDING && !SurvivorState.down(mc.player)
                    && !mc.player.isSpectator(), "Recovered local player is upright and controllable on the client");
            // Every SurvivorBot the client is rendering must be standing and not downed.
            for (Entity entity : mc.level.entitiesForRendering()) if (entity instanceof SurvivorBot b) {
                check(b.getPose() == Pose.STANDING && !SurvivorState.down(b),
                        "Recovered bot is upright on the client");
            }
            capture = "safehouse-recovered-team-feed";
            // Same pause-and-resume check as the cadence-only run, compared against the snapshot
            // taken at the end of secure().
            server(p -> {
                ServerLevel level = p.serverLevel(); var data = MapSavedData.get(level);
                check(data.booleanValue("directorCadenceWaitingForExit"), "Safe-room cadence waits for the exit");
                check(checkpointCadence.equals(data.fields("directorPacing").getCompound("directorPacing")), "Cadence phase does not elapse while restocking");
                long oldHorde = data.longValue("lastPanicTime"), oldSpecial = data.longValue("lastSpecialTime");
                long paused = level.getGameTime() - data.longValue("directorCadencePausedAt");
                GameSessions.exitOpened(level, exit.above());
                check(!data.booleanValue("directorCadenceWaitingForExit")
                        && data.longValue("lastPanicTime") == oldHorde + paused
                        && data.longValue("lastSpecialTime") == oldSpecial + paused, "Opening the exit resumes the sampled phase and preserves its timers");
            });
        }
        if (t == 270) {
            check(frames == 2, "Two rendered chat/recovery screenshots captured");
            // The second player is discarded before the session stops.
            server(p -> { human.discard(); GameSessions.stop(p.serverLevel()); });
        }
        // The scenario finishes five steps after its final cleanup step.
        return t >= 275;
    }

    /**
     * Builds a messy checkpoint and then asserts that closing the entrance tidies it up. It spawns
     * loot, one mob of every special kind, a common infected, an acid pool and spit; downs
     * Rochelle and lets the Smoker capture her; kills Ellis and the second player; downs the
     * connected player; and raises horde counters and a pending wipe. It then runs the checkpoint
     * and a restart.
     */
    private static void secure(ServerPlayer p) {
        ServerLevel level = p.serverLevel(); MapSavedData data = MapSavedData.get(level);
        MapLoot loot = MapLoot.create(level, new ItemStack(CombatContent.FIRST_AID.get()),
                room.getX() + 4, room.getY(), room.getZ());
        level.addFreshEntity(loot);
        ArrayList<Entity> hazards = new ArrayList<>();
        for (SpecialKind kind : SpecialKind.values()) hazards.add(special(level, kind,
                room.offset(6, 0, kind.ordinal() - 4).getBottomCenter()));
        CommonInfected common = CombatContent.COMMON.get().create(level);
        common.setNoAi(true); common.setPos(room.offset(8, 0, 0).getBottomCenter()); level.addFreshEntity(common); hazards.add(common);
        // Saved before cleanup so the same infected can be reloaded later as a stale entity.
        CompoundTag saved = common.saveWithoutId(new CompoundTag());
        AcidPool acid = AcidPool.create(level, room.offset(7, 0, 3).getBottomCenter(), false, null);
        // create may return null; the check fails the step when it does.
        check(acid != null, "Acid fixture created"); hazards.add(acid);
        SpitProjectile spit = CombatContent.SPIT_ENTITY.get().create(level);
        spit.setPos(room.offset(7, 2, 0).getCenter()); level.addFreshEntity(spit); hazards.add(spit);

        rochelle.inventory.set(0, new ItemStack(CombatContent.gun(WeaponSpec.M16)));
        GunItem.initialize(rochelle.inventory.get(0));
        // The copy is taken before Rochelle goes down, so ItemStack.matches later shows the weapon
        // survived capture and revival.
        ItemStack carried = rochelle.inventory.get(0).copy();
        rochelle.setHealth(1); rochelle.invulnerableTime = 0; rochelle.setOnGround(true);
        rochelle.hurt(level.damageSources().generic(), 100);
        check(SurvivorState.down(rochelle), "Bot is genuinely incapacitated before checkpoint");
        SpecialInfected smoker = (SpecialInfected) hazards.stream()
                .filter(e -> e instanceof SpecialInfected s && s.kind == SpecialKind.SMOKER).findFirst().orElseThrow();
        check(smoker.capture(rochelle), "Smoker owns the downed bot before cleanup");

        CompoundTag ellisState = SurvivorState.data(ellis);
        // With one life left, the lethal hit is expected to kill Ellis outright, as the next check
        // asserts.
        ellisState.putInt("lives", 1); ellis.invulnerableTime = 0;
        ellis.hurt(level.damageSources().generic(), 10_000);
        check(SurvivorState.dead(ellis), "Roster bot has genuinely died");
        check(SurvivorRuntime.incapacitate(human), "Second human downed");
        // The death handler is called directly with a generic source.
        SurvivorRuntime.death(new LivingDeathEvent(human, level.damageSources().generic()));
        // Nine blocks north of the node puts the dead player outside the entrance.
        human.moveTo(room.offset(0, 0, -9).getBottomCenter());
        check(human.isSpectator() && SurvivorState.dead(human), "Dead human waits outside the room");
        check(SurvivorRuntime.incapacitate(p), "Connected player downed inside room");

        data.edit(tag -> {
            tag.putBoolean("inPanicEvent", true); tag.putInt("hordeCount", 20); tag.putInt("specialCount", 8);
            tag.putBoolean("tankSpawnedSinceCheckpoint", true); tag.putBoolean("witchSpawnedSinceCheckpoint", true);
            // The wipe is scheduled 40 ticks ahead; the checkpoint must remove it before it fires.
            tag.putLong("survivorWipeAt", level.getGameTime() + 40L);
        });
        // The seed and Ellis's old UUID are kept so the checks can tell a preserved session and a
        // respawned bot apart.
        int seed = data.seed(); UUID oldBot = ellis.getUUID();
        p.teleportTo(level, room.getX() + .5, room.getY(), room.getZ() - .5, 0, 0);
        // The entrance door was closed during step 230, so this call alone must complete the
        // checkpoint.
        check(GameSessions.entranceClosed(level, entrance.above()), "Closing secured entrance completes the actual checkpoint transition");
        check(data.seed() == seed, "Checkpoint preserves the session seed and carried equipment stamps");
        check(hazards.stream().allMatch(Entity::isRemoved), "All common/special infected, acid and flying spit are removed");
        check(!loot.isRemoved(), "Map supplies survive cleanup");
        // The expected revive gives health 1, absorption 19 and two remaining lives.
        check(!SurvivorState.down(p) && p.getHealth() == 1 && p.getAbsorptionAmount() == 19
                && SurvivorState.lives(p) == 2, "Downed human receives the normal revive health and life cost");
        check(!SurvivorState.down(rochelle) && !SpecialContent.restrained(rochelle)
                && rochelle.getHealth() == 1 && rochelle.getAbsorptionAmount() == 19
                && ItemStack.matches(carried, rochelle.inventory.get(0)),
                "Captured downed bot is released/revived with carried weapon intact");
        check(human.gameMode.getGameModeForPlayer() == GameType.ADVENTURE && !SurvivorState.dead(human)
                && human.blockPosition().equals(room)
                && human.getInventory().getItem(1).is(CombatContent.PISTOL.get()),
                "Dead human returns inside with starting equipment");
        // The living Ellis is found again, because the dead entity was replaced.
        ellis = (SurvivorBot) SurvivorActor.team(level).stream()
                .filter(e -> e instanceof SurvivorBot b && b.character() == SurvivorCharacter.ELLIS && b.isAlive())
                .findFirst().orElseThrow();
        ellis.setNoAi(true);
        check(!ellis.getUUID().equals(oldBot) && ellis.getHealth() == 20
                && ellis.inventory.get(1).is(CombatContent.PISTOL.get()),
                "Same survivor character respawns in its dead roster seat");
        // distanceToSqr up to 4 means within two blocks of the node; each bot must also stand at
        // least 0.4 blocks past the entrance marker's z.
        check(ellis.distanceToSqr(room.getBottomCenter()) <= 4 && rochelle.distanceToSqr(room.getBottomCenter()) <= 4
                && ellis.getZ() >= entrance.getZ() + .4 && rochelle.getZ() >= entrance.getZ() + .4
                && !ellis.getBoundingBox().intersects(rochelle.getBoundingBox()),
                "Bots regroup in separate clear spots on the room side of its entrance");

        var state = data.configuration();
        check(!state.getBoolean("inPanicEvent") && state.getInt("hordeCount") == 0
                && state.getInt("specialCount") == 0 && !state.contains("survivorWipeAt"),
                "Horde counters and pending wipe are cleared");
        check(!state.getBoolean("tankSpawnedSinceCheckpoint") && !state.getBoolean("witchSpawnedSinceCheckpoint"),
                "Actual safe-room checkpoint restores both boss encounter allowances");
        check(level.getBlockState(entrance.above()).getValue(MapDoorBlock.LOCKED)
                && !level.getBlockState(exit.above()).getValue(MapDoorBlock.LOCKED), "Entrance locks and exit unlocks");

        CommonInfected stale = CombatContent.COMMON.get().create(level);
        stale.load(saved);
        // addFreshEntity must refuse the infected saved before cleanup.
        check(!level.addFreshEntity(stale), "Saved infected from the previous encounter cannot return after loading");
        CommonInfected fresh = CombatContent.COMMON.get().create(level);
        fresh.setNoAi(true); fresh.setPos(room.offset(8, 0, 0).getBottomCenter());
        check(level.addFreshEntity(fresh), "New encounter infected can spawn normally");
        fresh.discard();

        // A second call on the same closed entrance must return false.
        check(!GameSessions.entranceClosed(level, entrance.above()), "Completed checkpoint cannot trigger twice");
        GameSessions.restart(level);
        List<SurvivorBot> restarted = SurvivorActor.team(level).stream()
                .filter(e -> e instanceof SurvivorBot).map(e -> (SurvivorBot) e).toList();
        // Restarted bots must stand between the two door markers in z, within 0.4 blocks of the
        // entrance and 0.6 of the exit.
        check(restarted.size() == 2 && restarted.stream().allMatch(b ->
                b.getZ() >= entrance.getZ() + .4 && b.getZ() <= exit.getZ() + .6),
                "Restarted bots spawn between the saferoom doors");
        check(data.booleanValue("directorCadenceWaitingForExit"), "Checkpoint restart pauses the new leg until the exit opens");
        // This snapshot is what the pacing check at step 255 compares against.
        checkpointCadence = data.fields("directorPacing").getCompound("directorPacing");
    }

    /**
     * Traces from one block north of the target's eyes, with vector (0, 0, 3), using the spec of
     * the shooter's main-hand gun; exactly one hit is required.
     */
    private static void shoot(ServerPlayer shooter, SurvivorBot target) {
        Hitscan.Result bullet = Hitscan.trace(shooter, GunItem.spec(shooter.getMainHandItem()),
                target.getEyePosition().add(0, 0, -1), new Vec3(0, 0, 3));
        check(bullet.hits() == 1, "Player hitscan hits bot");
    }

    /**
     * With AI off, each mob stays where it is placed, so positions and captures stay predictable.
     */
    private static SpecialInfected special(ServerLevel level, SpecialKind kind, Vec3 pos) {
        SpecialInfected mob = SpecialContent.TYPES.get(kind).get().create(level);
        mob.setNoAi(true); mob.setSilent(true); mob.setPos(pos); level.addFreshEntity(mob);
        return mob;
    }

    /**
     * The cast throws if the block entity at pos is of another type.
     */
    private static MapBlockEntity node(ServerLevel level, BlockPos pos) {
        return (MapBlockEntity) level.getBlockEntity(pos);
    }

    /**
     * The marker holds a door node linked to room; the door's lower half sits one block above it
     * and the upper half two. entrance must already be set, because the entrance flag compares the
     * marker against it.
     */
    private static void door(ServerLevel level, BlockPos marker, Direction facing) {
        level.setBlock(marker, MapBlocks.BY_NAME.get("saferoomdoornode").get().defaultBlockState(), 2);
        node(level, marker).edit(tag -> {
            MapSavedData.putPosition(tag, "node", room); tag.putBoolean("entrance", marker.equals(entrance));
            tag.putBoolean("initiated", true); tag.putInt("doorSeed", 413);
        });
        BlockState state = MapBlocks.BY_NAME.get("saferoomdoor").get().defaultBlockState()
                .setValue(DoorBlock.FACING, facing);
        level.setBlock(marker.above(), state, 2);
        level.setBlock(marker.above(2), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
    }

    private static void view(ServerPlayer p) {
        // Places the player half a block north of the node, facing south with a slight downward
        // pitch.
        p.teleportTo(p.serverLevel(), room.getX() + .5, room.getY(), room.getZ() - .5, 0, 12);
    }

    /**
     * The UUID is read on the client thread and the ServerPlayer is looked up on the server
     * thread. An exception becomes failure, and pending is cleared even when the action throws.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true; Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); }
            finally { pending = false; }
        });
    }

    @SubscribeEvent public static void frame(RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.safehouseFeedOnly") || capture == null) return;
        // capture is cleared before the attempt, so a failed screenshot is not retried on the next
        // frame.
        String name = capture; capture = null;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            // The image is written next to the file named by the left2mine.combatClientReport
            // property.
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png"));
            frames++;
        } catch (Exception e) { failure = e.toString(); }
    }

    /**
     * Inside a server task, a failed check becomes failure and is rethrown by the next tick;
     * passed messages are kept in order for report().
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        checks.add(message);
    }

    static String report() {
        // The title depends on the same cadenceOnly property that chose which steps ran.
        return "PASS: " + (Boolean.getBoolean("left2mine.cadenceOnly")
                ? "Safe-room cadence" : "Safehouse recovery, chat feed and friendly fire")
                + "\n" + String.join("\n", checks) + "\nReceived chat: " + chat + "\n";
    }

    private SafehouseFeedVerification() {}
}

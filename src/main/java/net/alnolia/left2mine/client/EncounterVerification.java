/*
 * Runs a tick-driven probe of encounter behaviour in a singleplayer client and its integrated
 * server. On the 80th counted tick it queues a batch of server-side assertions onto the server
 * thread. The tick counter pauses until that batch finishes. On the next tick it runs client-side
 * music assertions against entities added only to the client level, then runs the camera
 * verification and asks the server to switch the player to spectator. At ticks 95 and 110 it
 * confirms the camera follows the spectator switch and its reversal. Each passing check appends
 * its message to a shared list that report joins, and a failing check ends the probe with an
 * IllegalStateException.
 */
package net.alnolia.left2mine.client;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.Flashlight;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.SpecialSoundNetwork;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.SpecialDirector;

/** Probe for specials, restraints, flashlight, recycling, special music and camera state. */
final class EncounterVerification {
    /**
     * Set on the client thread before the server batch is queued and cleared in the server
     * lambda's finally block. While it is true, tick returns early without incrementing ticks, so
     * the counter holds at 80 until the server work ends; volatile because two threads touch it.
     */
    private static volatile boolean pending;
    /**
     * Holds the toString of any exception thrown on the server thread, failed checks included.
     * Once set, every later call to tick rethrows it on the client thread as an
     * IllegalStateException.
     */
    private static volatile String failure;
    /**
     * Counts only ticks taken while no server batch is pending, so the milestones 80, 81, 95 and
     * 110 are measured in unpaused ticks.
     */
    private static int ticks;
    /**
     * Camera type read after the camera verification and before the spectator switch; the tick-110
     * check compares against it.
     */
    private static CameraType originalCamera;
    /**
     * A copy-on-write list because messages are appended from both the client thread and the
     * integrated server thread.
     */
    private static final List<String> checks = new CopyOnWriteArrayList<>();

    /**
     * Returns true when the probe is complete: at tick 110 normally, or at tick 81 when one of the
     * single-verification system properties is set; otherwise false.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        Minecraft mc = Minecraft.getInstance();
        if (++ticks == 80) {
            pending = true;
            // The UUID is taken on the client thread so the server lambda can look up its own
            // ServerPlayer instead of using the client player object.
            UUID id = mc.player.getUUID();
            // execute only queues the lambda on the server thread; this method returns false at
            // once, and pending keeps the counter parked until the lambda's finally runs.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    ServerLevel serverLevel = player.serverLevel();
                    // With either property set, only that single verification runs and its result
                    // string is recorded; finally still clears pending, and tick then returns true
                    // at 81.
                    if (Boolean.getBoolean("left2mine.specialRecycleOnly")) {
                        checks.add(SpecialRecycleVerification.run(player));
                        return;
                    }
                    if (Boolean.getBoolean("left2mine.tankPunchOnly")) {
                        checks.add(TankPunchVerification.run(player));
                        return;
                    }
                    MapSavedData data = MapSavedData.get(serverLevel);
                    // Disable the director and clear queued spawns so the assertions stay deterministic.
                    data.edit(tag -> {
                        tag.putBoolean("inGame", true);
                        // A fixed game seed keeps any seeded behaviour repeatable across runs.
                        tag.putInt("gameSeed", 711);
                        tag.putBoolean("directorEnabled", false);
                        tag.putBoolean("survivalInGame", false);
                        tag.put("lurkingSpecialList", new ListTag());
                        MapSavedData.putPositions(tag, "hordeList", List.of());
                    });
                    // Each of the three kinds is tested alone: spawned one block east of the
                    // player, checked for retaliation and for the claw slowdown, then discarded
                    // before the next.
                    for (SpecialKind kind : List.of(
                        SpecialKind.HUNTER, SpecialKind.SMOKER, SpecialKind.BOOMER
                    )) {
                        SpecialInfected mob = SpecialContent.TYPES.get(kind).get().create(serverLevel);
                        mob.setPos(player.position().add(1, 0, 0));
                        serverLevel.addFreshEntity(mob);
                        // The cooldown is written through a save/load round trip on the mob's own
                        // tag, giving SpecialCooldown the value 100 without a setter; the target
                        // is then cleared so the next check proves that the hit alone sets it.
                        CompoundTag tag = new CompoundTag();
                        mob.addAdditionalSaveData(tag);
                        tag.putInt("SpecialCooldown", 100);
                        mob.readAdditionalSaveData(tag);
                        mob.setTarget(null);

                        // One point of player-attack damage is the trigger the retaliation check
                        // relies on.
                        mob.hurt(player.damageSources().playerAttack(player), 1);
                        check(mob.getTarget() == player, "Retaliation: " + kind);

                        // Reset the player so the claw strike lands deterministically.
                        player.getAbilities().invulnerable = false;
                        player.setHealth(20);
                        player.invulnerableTime = 0;
                        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                        // A single mob tick at one block's range must apply Slowness with
                        // amplifier 1, which is level II.
                        mob.tick();
                        check(player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                            && player.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier() == 1,
                            "Claw slowdown: " + kind);
                        mob.discard();
                    }
                    // Invulnerability is restored after the claw tests so later fixtures cannot
                    // kill the player, and onUpdateAbilities pushes the changed abilities to the
                    // client.
                    player.setHealth(20);
                    player.getAbilities().invulnerable = true;
                    player.onUpdateAbilities();
                    player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);

                    // The Tank stands six blocks along +z. A stone wall five wide (x -2 to 2) and
                    // five high sits three blocks out, between it and the player.
                    SpecialInfected tank = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(serverLevel);
                    tank.setPos(player.position().add(0, 0, 6));
                    serverLevel.addFreshEntity(tank);
                    BlockPos wall = player.blockPosition().offset(0, 0, 3);
                    for (int x = -2; x <= 2; x++) {
                        for (int y = 0; y < 5; y++) {
                            // Flag 3 combines neighbour notification with sending the change to
                            // clients, so the wall exists both for the sight check and on screen.
                            serverLevel.setBlock(wall.offset(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
                        }
                    }
                    tank.tick();
                    check(!tank.alerted(), "Hidden Tank remains dormant");
                    for (int x = -2; x <= 2; x++) {
                        for (int y = 0; y < 5; y++) {
                            serverLevel.setBlock(wall.offset(x, y, 0), Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                    // With the wall replaced by air, the next tick must flip the Tank to alerted.
                    tank.tick();
                    check(tank.alerted(), "Visible Tank becomes alerted");
                    // The alert state must round-trip through NBT into a fresh entity.
                    CompoundTag tankTag = new CompoundTag();
                    tank.addAdditionalSaveData(tankTag);
                    // The copy is never added to the level; it only reads the saved tag, so the
                    // check isolates the NBT path.
                    SpecialInfected copy = SpecialContent.TYPES.get(SpecialKind.TANK).get()
                        .create(serverLevel);
                    copy.readAdditionalSaveData(tankTag);
                    check(copy.alerted(), "Tank alert survives NBT");
                    tank.discard();

                    // Each of the four restraint effects is applied for 100 ticks with the
                    // flashlight flag set, run through one post player tick, then removed so the
                    // next effect is tested on its own.
                    for (DeferredHolder<MobEffect, MobEffect> effect : List.of(
                        SpecialContent.PINNED, SpecialContent.SMOKED,
                        SpecialContent.CHARGED, SpecialContent.JOCKEYED)) {
                        player.addEffect(new MobEffectInstance(effect, 100));
                        player.getPersistentData().putBoolean("left2mineFlashlight", true);
                        Flashlight.tick(new PlayerTickEvent.Post(player));
                        // A restraint must not clear the flashlight setting.
                        check(Flashlight.on(player) && Flashlight.allowed(player),
                            "Restraint preserves flashlight setting");
                        player.removeEffect(effect);
                    }

                    // The distant Smoker sits 120 blocks east. Its chunk is fetched first so the
                    // entity is added into a loaded chunk, and no-AI keeps it from moving between
                    // steps.
                    SpecialInfected far = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(serverLevel);
                    far.setPos(player.position().add(120, 0, 0));
                    serverLevel.getChunkAt(far.blockPosition());
                    far.setNoAi(true);
                    serverLevel.addFreshEntity(far);
                    // Setting tickCount equal to recycleCheck() makes tickCount % recycleCheck()
                    // zero, the schedule value the later failure message reports, so the
                    // director's next tick evaluates it.
                    far.tickCount = far.recycleCheck();
                    SpecialDirector.tick(serverLevel, List.of(player));
                    check(far.isRemoved(), "Distant special recycled");
                    // Type id 10 is the NBT compound tag type; one removed special must add
                    // exactly one lurking entry.
                    check(data.configuration().getList("lurkingSpecialList", 10).size() == 1,
                        "Recycling credits exactly one queued spawn");
                    // A second director tick, with the Smoker already removed, must leave the
                    // count at one.
                    SpecialDirector.tick(serverLevel, List.of(player));
                    check(data.configuration().getList("lurkingSpecialList", 10).size() == 1,
                        "No duplicate recycling credit");

                    // Specials in view or holding a survivor must not be recycled.
                    SpecialInfected visible = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(serverLevel);
                    visible.setPos(player.position().add(2, 0, 0));
                    visible.setNoAi(true);
                    serverLevel.addFreshEntity(visible);
                    // Two blocks away and on the recycle schedule, this Smoker must survive
                    // because the player can see it.
                    visible.tickCount = visible.recycleCheck();
                    SpecialDirector.tick(serverLevel, List.of(player));
                    check(!visible.isRemoved(), "Visible special is not recycled");
                    // After capturing the player it is moved 120 blocks away; the grab alone must
                    // still keep it from being recycled.
                    check(visible.capture(player), "Capture fixture");
                    visible.setPos(player.position().add(120, 0, 0));
                    SpecialDirector.tick(serverLevel, List.of(player));
                    check(!visible.isRemoved(), "Active grab is not recycled");
                    visible.discard();

                    // The Hunter is sealed in a stone cell four blocks east of the player to make
                    // a hidden, stalking special.
                    SpecialInfected trapped = SpecialContent.TYPES.get(SpecialKind.HUNTER).get()
                        .create(serverLevel);
                    BlockPos cell = player.blockPosition().offset(4, 0, 0);
                    for (int x = -1; x <= 1; x++) {
                        for (int z = -1; z <= 1; z++) {
                            for (int y = -1; y <= 3; y++) {
                                // The condition fills the eight outer columns from y -1 to 3, and
                                // the centre column only at floor y -1 and ceiling y 3. That
                                // leaves a sealed air shaft three blocks high (y 0 to 2) at the
                                // centre.
                                if (x != 0 || z != 0 || y == -1 || y == 3) {
                                    serverLevel.setBlock(cell.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
                                }
                            }
                        }
                    }
                    // The Hunter is centred on the shaft floor, and its target is the player so it
                    // counts as stalking.
                    trapped.setPos(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5);
                    trapped.setNoAi(true);
                    trapped.setTarget(player);
                    serverLevel.addFreshEntity(trapped);
                    trapped.tickCount = trapped.recycleCheck();
                    check(!trapped.visibleTo(player), "Trapped fixture is hidden");
                    // The count stays at one, because a protected stalker is neither removed nor
                    // credited with a replacement.
                    SpecialDirector.tick(serverLevel, List.of(player));
                    check(!trapped.isRemoved(), "Hidden stalking special is not recycled before it commits");
                    check(data.configuration().getList("lurkingSpecialList", 10).size() == 1,
                        "Protected stalker adds no replacement");

                    // A special walled off from its bot target, during a panic event, is recycled
                    // even while it is actively targeting.
                    SurvivorBot bot = BotContent.SURVIVOR.get().create(serverLevel);
                    bot.character(SurvivorCharacter.ELLIS);
                    bot.setNoAi(true);
                    bot.setInvulnerable(true);
                    // The bot is placed two blocks west, opposite the cell, with no AI and
                    // invulnerable so it stays a fixed target.
                    bot.setPos(player.position().add(-2, 0, 0));
                    serverLevel.addFreshEntity(bot);
                    BotTeam.clear(serverLevel);
                    trapped.setTarget(bot);
                    data.edit(tag -> tag.putBoolean("inPanicEvent", true));
                    check(!trapped.visibleTo(bot), "Trapped fixture is hidden from bot target");
                    // Path state is cleared right before the director tick that must recycle the
                    // trapped Hunter.
                    InfectedPaths.clear(serverLevel);
                    SpecialDirector.tick(serverLevel, List.of(player));
                    // On failure the message appends whether navigation is idle, whether the bot
                    // is still the target, and the schedule modulus, to show which condition kept
                    // the Hunter alive.
                    check(trapped.isRemoved(), "Attacking unreachable special recycles against a bot target"
                        + ": idle=" + trapped.getNavigation().isDone()
                        + ", target=" + (trapped.getTarget() == bot)
                        + ", schedule=" + (trapped.tickCount % trapped.recycleCheck()));
                    // The recycled Hunter adds a second lurking entry on top of the Smoker's.
                    check(data.configuration().getList("lurkingSpecialList", 10).size() == 2,
                        "Unreachable special credits its replacement");
                    bot.discard();

                    // Combat state is cleaned up and inGame is cleared so the level leaves the
                    // verification setup.
                    CombatRuntime.cleanup(serverLevel);
                    data.edit(tag -> tag.putBoolean("inGame", false));
                } catch (Exception e) {
                    // Any exception, failed checks included, is stored as a string for the client
                    // thread to rethrow; finally always clears pending so the counter resumes.
                    failure = e.toString();
                } finally {
                    pending = false;
                }
            });
            return false;
        }
        // Reached on the first unpaused tick after the server batch, so any server-side failure
        // has already been rethrown above.
        if (ticks == 81) {
            if (Boolean.getBoolean("left2mine.tankPunchOnly")
                || Boolean.getBoolean("left2mine.specialRecycleOnly")) return true;
            // Client-side special music checks.
            SpecialAmbience.clear();
            ClientLevel level = mc.level;
            SpecialInfected witch = SpecialContent.TYPES.get(SpecialKind.WITCH).get().create(level);
            // Each client-only fixture gets its own explicit id, 2_000_001 to 2_000_004, so the
            // sound cues below can address it by id; one event object is reused for every ambience
            // tick.
            witch.setId(2_000_001);
            witch.setPos(mc.player.position().add(0, 0, 10));
            level.addEntity(witch);
            ClientTickEvent.Post event = new ClientTickEvent.Post();
            SpecialAmbience.tick(event);
            var music = SpecialAmbience.witchMusic(witch.getUUID());
            check(music != null && music.isLooping()
                && music.getAttenuation() == SoundInstance.Attenuation.LINEAR,
                "Witch uses looping positional music");

            // Moving from ten to 25 blocks crosses the 20-block distance named in the message, and
            // the same track instance must keep playing.
            witch.setPos(mc.player.position().add(0, 0, 25));
            SpecialAmbience.tick(event);
            check(SpecialAmbience.witchMusic(witch.getUUID()) == music && !music.isStopped(),
                "Witch crossing 20 blocks retains the same track");
            GameMusic.play(CombatContent.HORDE_WARNING.get(), 2);
            SpecialAmbience.tick(event);
            check(SpecialAmbience.witchMusic(witch.getUUID()) == music && !music.isStopped(),
                "Horde warning does not interrupt Witch music");

            // Startling the Witch must stop the calm track and replace it with the witch_music2
            // cue.
            witch.startle(mc.player);
            SpecialAmbience.tick(event);
            check(music.isStopped()
                && SpecialAmbience.witchMusic(witch.getUUID()).cue.equals("witch_music2"),
                "Witch switches to attack music");

            // The Tank is placed 75 blocks away; before it is alerted it must not start any music.
            SpecialInfected tank = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(level);
            tank.setId(2_000_002);
            tank.setPos(mc.player.position().add(0, 0, 75));
            level.addEntity(tank);
            SpecialAmbience.tick(event);
            check(SpecialAmbience.tankMusic() == null, "Dormant Tank does not start music");
            CompoundTag tag = new CompoundTag();
            tank.addAdditionalSaveData(tag);
            // Attacking is forced through a save/load round trip, which is what makes this
            // client-side Tank count as alerted.
            tag.putBoolean("Attacking", true);
            tank.readAdditionalSaveData(tag);

            SpecialAmbience.tick(event);
            // At 75 blocks the alerted Tank's music must take over and suppress the Witch track.
            SpecialAmbience.Music tankMusic = SpecialAmbience.tankMusic();
            check(tankMusic != null
                && SpecialAmbience.witchMusic(witch.getUUID()) == null,
                "Alerted Tank beyond old port cutoff takes priority over Witch");

            GameMusic.play(CombatContent.HORDE_WARNING.get(), 2);
            SpecialAmbience.tick(event);
            check(SpecialAmbience.tankMusic() == tankMusic && !tankMusic.isStopped(),
                "Horde warning does not interrupt Tank music");

            // Removing the last alerted Tank starts a fade rather than an abrupt stop.
            tank.discard();
            SpecialAmbience.tick(event);
            check(tankMusic.fading && !tankMusic.isStopped(),
                "Last angry Tank begins a smooth fade");
            // After 55 more ticks the fade must be finished and the Witch track must be back.
            for (int i = 0; i < 55; i++) SpecialAmbience.tick(event);
            check(tankMusic.isStopped() && SpecialAmbience.tankMusic() == null
                && SpecialAmbience.witchMusic(witch.getUUID()) != null,
                "Witch resumes when the Tank fade finishes");

            // The Witch track is read again because the resumed music is checked only for being
            // non-null, not for being the earlier object.
            music = SpecialAmbience.witchMusic(witch.getUUID());
            // The death cue fades the music before the Witch's health is synced.
            SpecialAmbience.voice(new SpecialSoundNetwork.Received(
                new SpecialSoundNetwork.Cue(witch.getId(), "witch_music_end", 0)));
            check(music.fading && !music.isStopped(),
                "Witch death cue fades attack music before health sync");
            // After 45 ticks the fade must be done, and the Witch, though still present on the
            // client, must not restart her music.
            for (int i = 0; i < 45; i++) SpecialAmbience.tick(event);
            check(music.isStopped()
                && SpecialAmbience.witchMusic(witch.getUUID()) == null,
                "Dead Witch music finishes fading and cannot restart from stale client state");
            witch.discard();

            SpecialInfected calm = SpecialContent.TYPES.get(SpecialKind.WITCH).get().create(level);
            calm.setId(2_000_003);
            calm.setPos(mc.player.position().add(0, 0, 10));
            level.addEntity(calm);
            SpecialAmbience.tick(event);
            SpecialAmbience.Music calmMusic = SpecialAmbience.witchMusic(calm.getUUID());
            check(calmMusic != null && calmMusic.cue.equals("witch_music1"),
                "Calm Witch starts her own music");

            SpecialInfected fleeing = SpecialContent.TYPES.get(SpecialKind.WITCH).get().create(level);
            fleeing.setId(2_000_004);
            // The fleeing Witch sits twelve blocks away, two beyond the calm one.
            fleeing.setPos(mc.player.position().add(0, 0, 12));
            // AttackState 3 puts this Witch in her fleeing state.
            CompoundTag fleeingTag = new CompoundTag();
            fleeing.addAdditionalSaveData(fleeingTag);
            fleeingTag.putInt("AttackState", 3);
            fleeing.readAdditionalSaveData(fleeingTag);
            // The entity is added only after its tag is reloaded, so it enters the level already
            // fleeing.
            level.addEntity(fleeing);
            // A death cue for the fleeing Witch must also fade the calm Witch's separate track.
            SpecialAmbience.voice(new SpecialSoundNetwork.Received(
                new SpecialSoundNetwork.Cue(fleeing.getId(), "witch_music_end", 0)));
            check(calmMusic.fading && !calmMusic.isStopped(),
                "A fleeing Witch's death fades all Witch music");
            calm.discard();
            fleeing.discard();
            // Both Witches are discarded before these 45 ticks, so the fade ends with no Witch
            // music left.
            for (int i = 0; i < 45; i++) SpecialAmbience.tick(event);
            check(calmMusic.isStopped()
                && SpecialAmbience.witchMusic(calm.getUUID()) == null,
                "All Witch music finishes fading");
            // Music is stopped before the camera phase so it cannot carry past the probe.
            GameMusic.stop();
            // Record the configured camera after the camera checks, before switching to spectator.
            checks.add(CameraVerification.run().trim());
            originalCamera = mc.options.getCameraType();
            UUID id = mc.player.getUUID();
            // The game mode is changed on the server thread; the client sees the result by tick
            // 95, 14 ticks later.
            mc.getSingleplayerServer().execute(() -> mc.getSingleplayerServer().getPlayerList()
                .getPlayer(id).setGameMode(GameType.SPECTATOR));
        }
        // Spectator status must move the camera to third person back.
        if (ticks == 95) {
            check(mc.player.isSpectator()
                && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK,
                "Actual spectator status switches camera");
            UUID id = mc.player.getUUID();
            // Returning to adventure mode has until tick 110 to restore the camera recorded
            // earlier.
            mc.getSingleplayerServer().execute(() -> mc.getSingleplayerServer().getPlayerList()
                .getPlayer(id).setGameMode(GameType.ADVENTURE));
        }
        if (ticks == 110) {
            check(!mc.player.isSpectator()
                && mc.options.getCameraType() == originalCamera,
                "Leaving spectator restores camera");
            return true;
        }
        return false;
    }

    /**
     * A failed check throws at once, so a message is only recorded when its condition held; on the
     * server thread the throw lands in the lambda's catch.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        checks.add(message);
    }

    /**
     * Lists every recorded check in the order it passed, one per line, under a fixed header.
     */
    static String report() { return "PASS: encounter parity\n" + String.join("\n", checks) + "\n"; }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private EncounterVerification() {}
}

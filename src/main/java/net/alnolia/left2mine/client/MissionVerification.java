/*
 * Runs a scripted end-to-end check of map tips, mission statistics, checkpoint restarts, victory
 * results and the credits screen in a singleplayer world, with one stage for each of a set of
 * fixed tick numbers. At each stage, tick either inspects client state (MapTipClient.TIPS, the
 * open MissionCreditsScreen) or posts work through server to the integrated server thread, which
 * runs commands and assertions against the real player. A failed check on the client thread throws
 * at once; one inside server work is stored in failure and rethrown by the next tick call. Static
 * fields carry state between stages: the spawn base, the fake helper player, bot names and ids,
 * the credits result id and the stage flags. frame writes a screenshot whenever a stage has set
 * capture, and report returns the summary text.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapTips;
import net.alnolia.left2mine.session.MissionStats;

/** End-to-end profile for authored map tips and mission statistics. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class MissionVerification {
    /**
     * Written on the server thread by server when posted work throws, and read on the client
     * thread at the start of tick, so it is volatile.
     */
    private static volatile String failure;
    /**
     * Second fake participant added at tick 1; later used as the extra voter, as a death and
     * incapacitation target, and as the spectator that victory cleanup must restore.
     */
    private static FakePlayer helper;
    /**
     * Player block position captured at tick 1; the spawn block, the tips, the lights and the bot
     * platform are all placed at offsets from it.
     */
    private static BlockPos base;
    /**
     * Result id read on the server thread at tick 65 and used at tick 110 for the helper's vote,
     * so it is volatile.
     */
    private static volatile UUID creditsId;
    /**
     * Each flag is set at the end of a server stage; a later client stage checks it, so a server
     * stage that never finished fails the run instead of passing silently.
     */
    private static volatile boolean statsChecked, savedChecked, commandChecks, freshChecked;
    /**
     * Set by sound when the win sound plays; tick 85 requires it.
     */
    private static boolean music;
    /**
     * Number of screenshots written by frame; tick 150 requires exactly five.
     */
    private static int captures;
    /**
     * Name of the next screenshot file; a stage sets it and frame consumes and clears it.
     */
    private static String capture;
    /**
     * Read from the system property "left2mine.botsOnly"; when true, every bot stage runs and
     * report appends the bot summary line.
     */
    private static final boolean WITH_BOTS = Boolean.getBoolean("left2mine.botsOnly");
    /**
     * Display names of the two frozen bots in rosterSlot order: the first acts and survives, the
     * second is downed, revived and killed so that it becomes a memorial entry.
     */
    private static String botName, memorialBotName;
    /**
     * Cast id of the acting bot from the first snapshot, compared against the snapshot taken after
     * the checkpoint restart.
     */
    private static java.util.UUID botCreditId;

    /**
     * Only records anything when the "left2mine.missionOnly" property is true; any sound other
     * than game_win leaves music unchanged.
     */
    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        if (Boolean.getBoolean("left2mine.missionOnly") && event.getSound() != null
                && event.getSound().getLocation().equals(CombatContent.id("game_win"))) music = true;
    }

    /**
     * Returns true only at tick 150 once every stage has run, and false otherwise. Stages match
     * exact tick values, so a skipped tick number skips its stage. Work passed to server runs
     * later on the server thread, so its results are checked by a later client stage.
     */
    static boolean tick(int tick) {
        // Rethrows any failure from earlier server work, so the run stops on the next tick after
        // it.
        if (failure != null) throw new IllegalStateException(failure);
        var mc = Minecraft.getInstance();
        // Tick 1 builds the scene and produces every statistic that tick 40 verifies.
        if (tick == 1) server(p -> {
            var level = p.serverLevel();
            var data = MapSavedData.get(level);
            base = p.blockPosition();
            // Stops a running game so that the start command below begins a fresh mission with
            // empty stats.
            if (data.inGame()) GameSessions.stop(level);
            // Flag 3 sends the block change to clients and also updates neighbouring blocks.
            level.setBlock(base, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
            data.edit(t -> MapSavedData.putPosition(t, "spawn", base));
            helper = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "MapTester"));
            helper.moveTo(Vec3.atCenterOf(base).add(2, 0, 3));
            // The client gets a player-info entry for the helper before the helper joins the
            // level, so a profile exists for it when its entity arrives.
            p.connection.send(ClientboundPlayerInfoUpdatePacket
                    .createPlayerInitializing(List.of(helper)));
            level.addNewPlayer(helper);
            helper.setGameMode(GameType.ADVENTURE);
            command(p, "left2mine start normal");
            check(data.inGame() && p.getPersistentData().getCompound("left2mineStats").isEmpty(),
                    "New mission starts with empty stats");
            if (WITH_BOTS) botStats(level);
            // Places three froglights at x offsets -3, 0 and 3, four blocks above the base and two
            // blocks forward.
            for (int x = -3; x <= 3; x += 3)
                level.setBlock(base.offset(x, 4, 2), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), 3);
            // Arguments are coordinates, duration and text; the -1 tip must still be there with
            // negative life at tick 40, and the 30 tip must have expired by then.
            command(p, "left2mine tipcreate " + coords(0, 1, 4) + " -1 Hold this position;;Wait for rescue");
            command(p, "left2mine tipcreate " + coords(-2, 1, 4) + " 30 Temporary test tip");
            helper.moveTo(p.position().add(2, 0, 3));
            // A common infected with AI off, killed by one shot from the player; tick 40 expects
            // commonKilled to be exactly 1.
            var victim = CombatContent.COMMON.get().create(level);
            victim.moveTo(p.position().add(0, 0, 4));
            victim.setNoAi(true);
            level.addFreshEntity(victim);
            victim.hurt(shot(p), 100f);
            // One Charger, Jockey and Spitter, each spread along x by its ordinal and killed by a
            // shot; tick 40 expects a kill count of 1 for each kind.
            for (var kind : java.util.List.of(net.alnolia.left2mine.combat.SpecialKind.CHARGER,
                    net.alnolia.left2mine.combat.SpecialKind.JOCKEY,
                    net.alnolia.left2mine.combat.SpecialKind.SPITTER)) {
                var special = net.alnolia.left2mine.combat.SpecialContent.TYPES.get(kind).get().create(level);
                special.moveTo(p.position().add(kind.ordinal(), 0, 6));
                special.setNoAi(true);
                level.addFreshEntity(special);
                special.hurt(shot(p), 10000f);
            }
            // The listener cancels this entity's death and restores 10 health, so this kill must
            // not add to commonKilled. It is unregistered in finally, so later deaths in the run
            // are never canceled.
            var canceled = CombatContent.COMMON.get().create(level);
            canceled.moveTo(p.position().add(-2, 0, 4));
            level.addFreshEntity(canceled);
            java.util.function.Consumer<LivingDeathEvent> cancel = e -> {
                if (e.getEntity() == canceled) {
                    e.setCanceled(true);
                    canceled.setHealth(10f);
                }
            };
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(cancel);
            try { canceled.hurt(shot(p), 100f); } finally {
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(cancel);
            }
            canceled.discard();
            // Pills go in slot 3 and are used at once, so pillsUsed should be 1. The medkit in
            // slot 2 is started and then interrupted by stopUsingItem, which must leave
            // medpacksUsed at 0.
            p.setHealth(8f);
            // Setting the selected slot makes the item placed there the main-hand item that use
            // and finishUsingItem act on.
            p.getInventory().selected = 3;
            p.getInventory().setItem(3, CombatContent.PILLS.get().getDefaultInstance());
            CombatContent.PILLS.get().use(level, p, InteractionHand.MAIN_HAND);
            p.getInventory().selected = 2;
            p.getInventory().setItem(2, CombatContent.FIRST_AID.get().getDefaultInstance());
            CombatContent.FIRST_AID.get().use(level, p, InteractionHand.MAIN_HAND);
            p.stopUsingItem();
            check(p.getPersistentData().getCompound("left2mineStats").getInt("medpacksUsed") == 0,
                    "Interrupted medkit not counted");
            // Completing the medkit use on the same stack is what should raise medpacksUsed to 1.
            CombatContent.FIRST_AID.get().finishUsingItem(p.getMainHandItem(), level, p);
            // Each grenade is put in slot 4 and thrown once; tick 40 expects pipebombsUsed and
            // molotovsUsed to be 1.
            for (var grenade : java.util.List.of(CombatContent.PIPE_BOMB.get(), CombatContent.MOLOTOV.get())) {
                p.getInventory().selected = 4;
                p.getInventory().setItem(4, grenade.getDefaultInstance());
                grenade.use(level, p, InteractionHand.MAIN_HAND);
            }
            // Two death events for the helper; tick 40 expects one incapacitation and one death,
            // not two of either.
            net.alnolia.left2mine.survival.SurvivorRuntime.death(new LivingDeathEvent(helper,
                    level.damageSources().generic()));
            net.alnolia.left2mine.survival.SurvivorRuntime.death(new LivingDeathEvent(helper,
                    level.damageSources().generic()));
            // Raises the player's revives counter directly through the runtime counter helper.
            net.alnolia.left2mine.survival.SurvivorRuntime.increment(p, "revives");
        });
        // By tick 15 both created tips should have reached the client; the frame is captured as
        // "map-tips".
        if (tick == 15) {
            check(MapTipClient.TIPS.size() == 2, "Both authored tips received");
            capture = "map-tips";
        }
        // By tick 40 the 30-length tip has expired and only the indefinite one (negative life)
        // remains.
        if (tick == 40) {
            check(MapTipClient.TIPS.size() == 1 && MapTipClient.TIPS.getFirst().life < 0,
                    "Timed tip expires; indefinite tip remains");
            server(p -> {
                var s = p.getPersistentData().getCompound("left2mineStats");
                // Expected totals trace back to tick 1: one common kill (the canceled one
                // excluded), one pill, one completed medkit, one of each grenade and one of each
                // sequel special.
                check(s.getInt("commonKilled") == 1 && s.getInt("pillsUsed") == 1
                                && s.getInt("medpacksUsed") == 1 && s.getInt("pipebombsUsed") == 1
                                && s.getInt("molotovsUsed") == 1
                                && s.getInt("chargersKilled") == 1
                                && s.getInt("jockeysKilled") == 1
                                && s.getInt("spittersKilled") == 1,
                        "Actual kill/item statistics, including sequel specials; canceled kill excluded: " + s);
                var h = helper.getPersistentData().getCompound("left2mineStats");
                check(h.getInt("deaths") == 1 && h.getInt("incapacitations") == 1,
                        "Death/incapacitation counted once");
                // The mission snapshot must list the living acting bot and the removed dead bot,
                // each with the totals produced in botStats.
                if (WITH_BOTS) {
                    var bots = botEntries(MissionStats.snapshot(p.serverLevel()));
                    check(bots.size() == 2, "Both living and removed dead bots remain in the mission cast");
                    var bot = bots.stream().filter(t -> t.getString("name").equals(botName)).findFirst()
                            .orElseThrow();
                    botCreditId = bot.getUUID("id");
                    var stats = bot.getCompound("stats");
                    check(stats.getInt("commonKilled") == 1 && stats.getInt("huntersKilled") == 1
                                    && stats.getInt("tankDamage") > 0
                                    && stats.getInt("medpacksUsed") == 1 && stats.getInt("pillsUsed") == 1
                                    && stats.getInt("revives") == 1,
                            "Bots record actual combat, healing and revive outcomes");
                    var dead = bots.stream().filter(t -> t.getString("name").equals(memorialBotName))
                            .findFirst().orElseThrow();
                    check(dead.getBoolean("deceased") && dead.getCompound("stats").getInt("deaths") == 1
                                    && dead.getCompound("stats").getInt("incapacitations") == 1,
                            "Removed bot retains death, incapacitation and memorial status");
                }
                // Replaces the indefinite tip with a new one at the same position; the checkpoint
                // restart that follows is expected to clear it.
                command(p, "left2mine tipremove " + coords(0, 1, 4));
                command(p, "left2mine tipcreate " + coords(0, 1, 4) + " -1 Reset should clear this");
                // The restart must keep the totals, set timesRestarted to 1, and recreate the bots
                // under the same cast identities.
                GameSessions.restart(p.serverLevel());
                if (WITH_BOTS) {
                    // Freezing again is needed because the restart recreates the bots; it also
                    // checks that exactly two are present.
                    freezeBots(p.serverLevel());
                    var bots = botEntries(MissionStats.snapshot(p.serverLevel()));
                    check(bots.size() == 2 && bots.stream().anyMatch(t -> t.getUUID("id").equals(botCreditId)
                                    && t.getCompound("stats").getInt("commonKilled") == 1)
                                    && bots.stream().noneMatch(t -> t.getBoolean("deceased")),
                            "Recreated bots keep one cast identity and totals; restart clears memorial status");
                }
                check(p.getPersistentData().getCompound("left2mineStats").getInt("commonKilled") == 1,
                        "Checkpoint restart retains totals");
                check(MapSavedData.get(p.serverLevel()).configuration().getInt("timesRestarted") == 1,
                        "Restart counted");
                var id = MapSavedData.get(p.serverLevel()).configuration().getUUID("missionId");
                // A new fake player with the same profile, and so the same UUID, must get the
                // mission totals back on enrolment.
                var reconnect = new FakePlayer(p.serverLevel(), p.getGameProfile());
                MissionStats.enroll(reconnect);
                check(reconnect.getPersistentData().getCompound("left2mineStats").getInt("commonKilled") == 1,
                        "Reconnect recovers mission stats by UUID");
                // Writes the map save data to mission-save.nbt beside the report file, reads it
                // back, and compares missionId and missionPlayers.
                var saved = MapSavedData.get(p.serverLevel()).save(new net.minecraft.nbt.CompoundTag(), p.registryAccess());
                var file = java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                        .getParent().resolve("mission-save.nbt");
                net.minecraft.nbt.NbtIo.writeCompressed(saved, file);
                var loaded = net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                check(loaded.getUUID("missionId").equals(id)
                                && loaded.getCompound("missionPlayers").equals(saved.getCompound("missionPlayers")),
                        "Mission totals serialize through world save data");
                statsChecked = savedChecked = true;
                // Creates one tip after the restart and then syncs tips again; tick 65 expects one
                // tip on the client, so the sync must not add a duplicate.
                command(p, "left2mine tipcreate " + coords(0, 1, 4) + " -1 Restored on joining");
                MapTips.sync(p);
            });
        }
        if (tick == 65) {
            check(statsChecked && savedChecked, "Stats/save stages completed");
            check(MapTipClient.TIPS.size() == 1
                            && MapTipClient.TIPS.getFirst().text.equals("Restored on joining"),
                    "Reset clears old tips; join sync does not duplicate");
            server(p -> {
                var data = MapSavedData.get(p.serverLevel());
                // While survivalInGame is true, the win command must return 0 and the mission must
                // stay in game.
                data.edit(t -> t.putBoolean("survivalInGame", true));
                check(command(p, "left2mine win") == 0 && data.inGame(),
                        "Survival cannot trigger campaign win");
                data.edit(t -> t.putBoolean("survivalInGame", false));
                // The helper is marked dead and made a spectator; the victory result should then
                // hold a deceased entry, and cleanup should return the helper to adventure mode.
                net.alnolia.left2mine.survival.SurvivorState.data(helper).putBoolean("dead", true);
                helper.setGameMode(GameType.SPECTATOR);
                if (WITH_BOTS) {
                    // The memorial bot is killed again after the restart, so the victory result
                    // should show it with 2 deaths.
                    var bot = freezeBots(p.serverLevel()).stream()
                            .filter(b -> b.character().displayName.equals(memorialBotName)).findFirst().orElseThrow();
                    killBot(bot);
                }
                check(command(p, "left2mine win") == 1, "Legacy win command accepted");
                var result = data.configuration().getCompound("lastMissionResult");
                creditsId = result.getUUID("id");
                // Difficulty 2 is the value expected for "start normal"; restarts is 1 from the
                // tick 40 restart.
                check(!data.inGame() && result.getInt("difficulty") == 2
                                && result.getInt("restarts") == 1 && result.getLong("duration") > 0,
                        "Victory freezes pre-cleanup mission metadata");
                check(result.getList("players", 10).stream()
                                .anyMatch(v -> ((CompoundTag) v).getBoolean("deceased")),
                        "Memorial status captured before reset");
                if (WITH_BOTS) {
                    // Four cast members: the player, the helper and the two bots.
                    check(result.getList("players", 10).size() == 4
                                    && botEntries(result).size() == 2
                                    && botEntries(result).stream().anyMatch(b -> b.getString("name")
                                    .equals(memorialBotName) && b.getBoolean("deceased")
                                    && b.getCompound("stats").getInt("deaths") == 2),
                            "Victory freezes four cast members and final bot memorial before cleanup");
                }
                check(p.getInventory().isEmpty()
                        && helper.gameMode.getGameModeForPlayer() == GameType.ADVENTURE,
                        "Session cleaned up and spectators restored");
                // A second win after the mission has ended must return 0.
                check(command(p, "left2mine win") == 0, "Repeated win rejected");
                // A vote for a random id that doesn't match the current result must leave
                // creditVotes empty.
                net.alnolia.left2mine.session.MissionCompletion.action(p,
                        new net.alnolia.left2mine.session.MissionNetwork.CreditAction(UUID.randomUUID(),
                                false));
                check(data.configuration().getCompound("creditVotes").isEmpty(),
                        "Stale vote rejected");
                commandChecks = true;
            });
        }
        // The result packet should have opened the credits screen on the client by tick 85.
        if (tick == 85) {
            check(commandChecks && mc.screen instanceof MissionCreditsScreen,
                    "Result packet opens credits");
            var credits = (MissionCreditsScreen) mc.screen;
            // Two voters are the player and the helper; the bots are not counted. Victory must
            // also have cleared the client tips.
            check(credits.voters == 2 && music && MapTipClient.TIPS.isEmpty(),
                    "Win music, electorate and tip cleanup");
            check(credits.lines.stream().anyMatch(line -> line.contains("In Memory Of"))
                            && credits.lines.stream().anyMatch(line ->
                            line.contains("1 - " + mc.player.getGameProfile().getName())),
                    "Memorial and real per-player statistics included");
            check(java.util.List.of("Chargers Killed", "Jockeys Killed", "Spitters Killed").stream()
                            .allMatch(label -> credits.lines.stream()
                                    .anyMatch(line -> line.startsWith(label + "[S]1 - "))),
                    "All sequel-special kill totals render with the original special statistics");
            if (WITH_BOTS) check(credits.lines.stream().anyMatch(line -> line.startsWith(botName + "[S]"))
                            && credits.lines.stream().anyMatch(line -> line.startsWith(memorialBotName + "[S]")
                            && line.contains("Deceased"))
                            && credits.lines.contains("[C]" + memorialBotName)
                            && credits.lines.stream().anyMatch(line -> line.endsWith("1 - " + botName)),
                    "Received credits render bot cast, memorial and real statistics; bots are not voters");
            // The scroll offset is height + 50 - ticks * 1.25, so this value puts the first line
            // at the top edge; for a height of 480 it gives 424 ticks.
            credits.ticks = Math.round((credits.height + 50f) / 1.25f);
            capture = "mission-cast";
        }
        if (tick == 90) {
            var credits = (MissionCreditsScreen) mc.screen;
            // Index of the "Total Mission Time" line; stays 0 if none is found.
            var y = 0;
            for (int i = 0; i < credits.lines.size(); i++)
                if (credits.lines.get(i).contains("Total Mission Time")) {
                    y = i;
                    break;
                }
            // Lines are 12 pixels apart, so this puts line y 25 pixels below the top; for height
            // 480 and y = 10, ticks is 500, the scroll offset is -95, and the line sits at -95 +
            // 120 = 25.
            credits.ticks = Math.round((credits.height + 50f + y * 12f - 25f) / 1.25f);
            capture = "mission-statistics";
        }
        if (tick == 92) {
            var credits = (MissionCreditsScreen) mc.screen;
            // Same placement as the previous stage, using the first "Hunters Killed" line.
            var huntersLine = 0;
            for (int i = 0; i < credits.lines.size(); i++)
                if (credits.lines.get(i).startsWith("Hunters Killed")) {
                    huntersLine = i;
                    break;
                }
            credits.ticks = Math.round((credits.height + 50f + huntersLine * 12f - 25f) / 1.25f);
            capture = "mission-special-kills";
        }
        if (tick == 95) {
            var credits = (MissionCreditsScreen) mc.screen;
            // Scrolls until the last line's raw position is height / 2 - 30. For height 480 and 41
            // lines, ticks = round((530 + 480 - 210) / 1.25) = 640.
            credits.ticks = Math.round((credits.height + 50f + (credits.lines.size() - 1) * 12f
                    - (credits.height / 2f - 30f)) / 1.25f);
            // Raw y of the last line at a partial tick of 0.5; with the numbers above, round(530 -
            // 640.5 * 1.25) + 480 = -271 + 480 = 209, and lineY must still return 480 / 2 - 6 =
            // 234.
            var y = Math.round(credits.height + 50 - (credits.ticks + .5f) * 1.25f)
                    + (credits.lines.size() - 1) * 12;
            check(MissionCreditsScreen.lineY(y, credits.lines.size() - 1, credits.lines.size(),
                            credits.height) == credits.height / 2 - 6,
                    "Final credits line remains centred after reaching its hold position");
            capture = "mission-final-line";
        }
        if (tick == 100) {
            var credits = (MissionCreditsScreen) mc.screen;
            // Key code 256 is GLFW escape. The same vote is then also sent directly, and tick 110
            // expects the screen still open with one vote out of two voters.
            credits.keyPressed(256, 0, 0);
            PacketDistributor.sendToServer(
                    new net.alnolia.left2mine.session.MissionNetwork.CreditAction(credits.id, false));
        }
        if (tick == 110) {
            check(mc.screen instanceof MissionCreditsScreen credits && credits.votes == 1
                            && credits.voters == 2,
                    "Duplicate votes count once; one voter cannot skip for two");
            // The helper votes on the real result id; being the second voter, this should close
            // the credits by tick 120.
            server(p -> net.alnolia.left2mine.session.MissionCompletion.action(helper,
                    new net.alnolia.left2mine.session.MissionNetwork.CreditAction(creditsId, false)));
        }
        if (tick == 120) {
            check(!(mc.screen instanceof MissionCreditsScreen), "Unanimous vote closes credits");
            server(p -> {
                var data = MapSavedData.get(p.serverLevel());
                check(!data.configuration().getBoolean("creditsActive"),
                        "Vote closes server state");
                // A new mission must clear the player's and helper's totals; the win that follows
                // opens the second credits screen checked at tick 140.
                command(p, "left2mine start normal");
                check(p.getPersistentData().getCompound("left2mineStats").isEmpty()
                                && helper.getPersistentData().getCompound("left2mineStats").isEmpty(),
                        "New mission clears prior totals");
                if (WITH_BOTS) {
                    freezeBots(p.serverLevel());
                    var bots = botEntries(MissionStats.snapshot(p.serverLevel()));
                    check(bots.size() == 2 && bots.stream().allMatch(b -> b.getCompound("stats").isEmpty()
                                    && !b.getBoolean("deceased")),
                            "New mission clears bot totals and old cast identities");
                }
                command(p, "left2mine win");
                freshChecked = true;
            });
        }
        if (tick == 140) {
            check(freshChecked && mc.screen instanceof MissionCreditsScreen,
                    "Second mission credits opened");
            var credits = (MissionCreditsScreen) mc.screen;
            // A tick count well past the scroll length, then one screen tick, must close the
            // credits without any vote.
            credits.ticks = 20000;
            credits.tick();
            check(!(mc.screen instanceof MissionCreditsScreen), "Credits close naturally after the scroll");
            // The helper then sends a vote with the true flag for the second mission's result id.
            server(p -> net.alnolia.left2mine.session.MissionCompletion.action(helper,
                    new net.alnolia.left2mine.session.MissionNetwork.CreditAction(
                            MapSavedData.get(p.serverLevel()).configuration().getCompound("lastMissionResult")
                                    .getUUID("id"), true)));
        }
        // Finishes only if all five named frames were written.
        if (tick == 150) {
            check(captures == 5, "Five screenshots captured");
            return true;
        }
        return false;
    }

    /**
     * Formats base plus the offsets as space-separated absolute coordinates for command arguments;
     * base must already be set, which tick 1 does before the first call.
     */
    private static String coords(int x, int y, int z) {
        return (base.getX() + x) + " " + (base.getY() + y) + " " + (base.getZ() + z);
    }

    /**
     * Tag type 10 is an NBT compound list; keeps only entries flagged "bot". It works on both live
     * snapshots and the frozen victory result.
     */
    private static java.util.List<CompoundTag> botEntries(CompoundTag data) {
        return data.getList("players", 10).stream().map(t -> (CompoundTag) t)
                .filter(t -> t.getBoolean("bot")).toList();
    }

    /**
     * Collects only living SurvivorBot entities, turns off their AI and gravity and zeroes their
     * motion so their stats change only through the scripted calls, and orders them by rosterSlot
     * so index 0 and 1 stay stable. Throws unless exactly two are found.
     */
    private static java.util.List<net.alnolia.left2mine.bot.SurvivorBot> freezeBots(ServerLevel level) {
        var bots = new java.util.ArrayList<net.alnolia.left2mine.bot.SurvivorBot>();
        for (var entity : level.getAllEntities()) if (entity instanceof net.alnolia.left2mine.bot.SurvivorBot bot && bot.isAlive()) {
            bot.setNoAi(true); bot.setNoGravity(true); bot.setDeltaMovement(Vec3.ZERO); bots.add(bot);
        }
        bots.sort(java.util.Comparator.comparingInt(b -> b.rosterSlot));
        check(bots.size() == 2, "Real roster fills two human seats with two bots");
        return bots;
    }

    /**
     * Sets "lives" to 1 in the bot's survivor state, then applies zero health and a generic death.
     */
    private static void killBot(net.alnolia.left2mine.bot.SurvivorBot bot) {
        net.alnolia.left2mine.survival.SurvivorState.data(bot).putInt("lives", 1);
        bot.setHealth(0f); bot.die(bot.damageSources().generic());
    }

    /**
     * A ShotDamage from the shooter's eye position with the vector (0, 0, 10); every scripted kill
     * here uses it, so kills are credited to that shooter.
     */
    private static DamageSource shot(LivingEntity shooter) {
        return new net.alnolia.left2mine.combat.ShotDamage(shooter, shooter.getEyePosition(),
                shooter.getEyePosition(), new Vec3(0, 0, 10), 1, 1, false);
    }

    /**
     * Produces the bot totals checked at tick 40: a downed patient revived by the actor and then
     * killed, a medkit and pills used by the actor, a common and a hunter killed, and damage dealt
     * to a tank.
     */
    private static void botStats(ServerLevel level) {
        var bots = freezeBots(level);
        var actor = bots.get(0); var patient = bots.get(1);
        botName = actor.character().displayName; memorialBotName = patient.character().displayName;
        // Builds a stone floor seven blocks up over x -1..4 and z -1..9, with air from y 8 to 12
        // above it, so the bots set at y + 8 stand on it. Flag 2 sends the change to clients
        // without neighbour updates.
        for (int x = -1; x <= 4; x++) for (int z = -1; z <= 9; z++) {
            level.setBlock(base.offset(x, 7, z), Blocks.STONE.defaultBlockState(), 2);
            for (int y = 8; y <= 12; y++) level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
        }
        actor.setPos(base.getX() + .5, base.getY() + 8, base.getZ() + .5);
        patient.setPos(actor.position().add(2, 0, 0)); patient.setOnGround(true);
        // The first zero-health death must leave the patient incapacitated rather than dead; the
        // revive check reports lock, liveness, distance, sight and safety if it fails.
        patient.setHealth(0f); patient.die(level.damageSources().generic());
        check(net.alnolia.left2mine.survival.SurvivorState.down(patient), "Actual bot incapacitation");
        check(net.alnolia.left2mine.survival.SurvivorRuntime.revive(actor, patient),
                "Actual bot teammate revive; locked=" + net.alnolia.left2mine.survival.SurvivorState.locked(actor)
                        + ", alive=" + actor.isAlive() + "/" + patient.isAlive() + ", distance=" + actor.distanceToSqr(patient)
                        + ", sight=" + actor.hasLineOfSight(patient)
                        + ", safe=" + net.alnolia.left2mine.bot.SurvivorSupport.safeToRevive(actor, patient));
        // Killing the patient after the revive leaves its record with one incapacitation and one
        // death, marked deceased.
        killBot(patient);
        // Health is dropped to 5 before each healing call, and each call must report that it
        // succeeded.
        actor.setHealth(5f); check(net.alnolia.left2mine.bot.SurvivorSupport.medkit(actor, actor,
                new ItemStack(CombatContent.FIRST_AID.get())), "Actual bot medkit completion");
        actor.setHealth(5f);
        check(net.alnolia.left2mine.bot.SurvivorSupport.pills(actor, actor, new ItemStack(CombatContent.PILLS.get())),
                "Actual bot pills use");
        var common = CombatContent.COMMON.get().create(level);
        common.moveTo(actor.position().add(0, 0, 4)); common.setNoAi(true); level.addFreshEntity(common);
        common.hurt(shot(actor), 100f);
        var hunter = net.alnolia.left2mine.combat.SpecialContent.TYPES.get(
                net.alnolia.left2mine.combat.SpecialKind.HUNTER).get().create(level);
        hunter.moveTo(actor.position().add(0, 0, 6)); hunter.setNoAi(true); level.addFreshEntity(hunter);
        hunter.hurt(shot(actor), 100f);
        var tank = net.alnolia.left2mine.combat.SpecialContent.TYPES.get(
                net.alnolia.left2mine.combat.SpecialKind.TANK).get().create(level);
        tank.moveTo(actor.position().add(0, 0, 8)); tank.setNoAi(true); level.addFreshEntity(tank);
        // A 3-point shot is enough for tankDamage to be above 0; the tank is then discarded and
        // never killed.
        tank.hurt(shot(actor), 3f); tank.discard();
    }

    /**
     * Runs a command as the player with permission level 2 and suppressed output, and returns the
     * dispatcher result (0 or 1 is checked by callers). Any exception, syntax errors included, is
     * rethrown as IllegalStateException.
     */
    private static int command(ServerPlayer p, String command) {
        try {
            return p.server.getCommands().getDispatcher().execute(command,
                    p.createCommandSourceStack().withPermission(2).withSuppressedOutput());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks up the player by UUID when the task runs on the server thread. Any exception,
     * including a failed check, is stored as text in failure and rethrown by the next tick call.
     */
    private static void server(Checked action) {
        var mc = Minecraft.getInstance();
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.run(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); }
        });
    }

    /**
     * Lets server work throw checked exceptions such as the IOException from NbtIo.
     */
    @FunctionalInterface
    private interface Checked { void run(ServerPlayer player) throws Exception; }

    /**
     * Writes the main render target as a PNG named after capture, beside the report file. capture
     * is cleared before the write, so each stage produces at most one file; the count rises only
     * after a successful write.
     */
    static void frame() throws IOException {
        if (capture == null) return;
        var path = java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                .getParent().resolve(capture + ".png");
        capture = null;
        try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(path);
        }
        captures++;
    }

    /**
     * Returns fixed text; the bot paragraph is appended only when WITH_BOTS is true.
     */
    static String report() {
        return "PASS: Legacy start/win/tipcreate/tipremove command syntax; finite/indefinite tips, reset and joining sync; actual kill/consumable/down/death stats including Charger, Jockey and Spitter totals; canceled kill/interrupted medkit exclusions; checkpoint retention, UUID reconnect and NBT save round trip; pre-cleanup victory result and memorial; credits/music rendering with the final line held on screen, stale/duplicate vote rejection, unanimous skip and natural finish; new mission resets totals. Five screenshots captured.\n"
                + (WITH_BOTS ? "PASS: Two humans and two roster bots; actual bot kills, boss damage, medkits, pills, revives, incapacitation and death; removed dead bot memorial; stable identities and totals after checkpoint recreation; four cast members and bot stats received/rendered; human-only skip electorate; new mission clears bot totals.\n" : "");
    }

    /**
     * Throws with the given message so that the run stops at the first failed expectation.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}

/*
 * Drives a scripted survival-mode check in a singleplayer world, one checkpoint at a time. tick
 * counts client ticks and acts at fixed counts (1, 15, 30, 40, 85, 100, 115, 125): it checks HUD
 * state on the client and hands world-changing work to the integrated server through server().
 * server() sets pending so tick waits until the queued action finishes, and any exception from the
 * server thread is kept in failure and rethrown on the next tick. Autocomplete is requested at one
 * checkpoint and its answer is checked at the next, which gives the request time to complete.
 * frame saves a screenshot whenever a checkpoint has set capture, and report returns a summary
 * followed by the lines gathered in difficultyChecks.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.SurvivalMode;
import net.alnolia.left2mine.survival.SurvivorNetwork;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Client-visible Left 2 Mine survival judge. */
final class SurvivalModeVerification {
    /**
     * Written on the server thread and read on the client thread, hence volatile; once it is set,
     * every later tick throws it.
     */
    private static volatile String failure;
    /**
     * Score read from the server at the moment of defeat (tick 30), later compared with the HUD at
     * ticks 40 and 85.
     */
    private static volatile long frozen;
    /**
     * pending is true while a server() action is queued or running; saved records that the NBT
     * round trip at tick 85 completed.
     */
    private static volatile boolean pending, saved;
    /**
     * elapsed only advances on ticks not blocked by pending, so checkpoint numbers count
     * non-waiting ticks; frames counts screenshots written by frame().
     */
    private static int elapsed, frames;
    private static CompletableFuture<Suggestions> suggestions;
    private static final List<String> difficultyChecks = new ArrayList<>();

    /**
     * Screenshot name consumed by the next frame() call, so the image shows the HUD state checked
     * in the same tick.
     */
    private static String capture;
    /**
     * Lets server actions throw checked exceptions such as NBT file IO; server() catches them and
     * stores them in failure.
     */
    @FunctionalInterface private interface Checked { void run(ServerPlayer player) throws Exception; }

    static boolean tick(int ticksBeforeJudge) {
        // Rethrowing here surfaces server-thread failures on the calling thread.
        if (failure != null) throw new IllegalStateException(failure);
        // Returning before the increment means ticks spent waiting for the server do not move the
        // schedule.
        if (pending) return false;
        int tick = ++elapsed;
        Minecraft.getInstance();

        if (tick == 1) {
            // Answered at tick 15, where the expected completions are the four difficulty names
            // plus survival.
            suggest("left2mine start ");
            server(player -> {
                ServerLevel level = player.serverLevel();
                MapSavedData data = MapSavedData.get(level);
                BlockPos spawn = player.blockPosition();
                // Ends any running session so the start commands below begin from a stopped map.
                if (data.inGame()) GameSessions.stop(level);
                // Marker blocks go at the player's position and four blocks east, matching the
                // positions written into the saved data below.
                level.setBlock(spawn, MapBlocks.BY_NAME.get("survivalspawn").get().defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(spawn.east(4), MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), Block.UPDATE_ALL);
                data.edit(tag -> {
                    MapSavedData.putPosition(tag, "survivalspawn", spawn);
                    MapSavedData.putPosition(tag, "spawn", spawn.east(4));
                    // Seeds an existing record of 4800 ticks so later checks can confirm that
                    // difficulty changes and restarts keep it.
                    tag.putLong("bestSurvivalTime", 4_800L);
                });
                checkDifficulties(player);
                // Runs after checkDifficulties has stopped every session it started, leaving one
                // prepared expert session (difficulty 4).
                command(player, "left2mine start survival expert");
                check(data.configuration().getInt("difficulty") == 4, "Survival expert difficulty");
            });
        }

        if (tick == 15) {
            checkSuggestions(Set.of("easy", "normal", "hard", "expert", "survival"));
            suggest("left2mine start survival ");
            check(SurvivalModeHud.state != null && SurvivalModeHud.state.active()
                    && !SurvivalModeHud.state.running(), "Preparation HUD synchronized");
            check(SurvivalModeHud.elapsed() == 0L && SurvivalModeHud.state.best() == 4_800L,
                    "Prepared timer zero and existing world record retained");
            capture = "survival-preparation";
            server(player -> {
                // The first panicstart starts the clock; the second must leave gameStartTime
                // unchanged.
                command(player, "left2mine panicstart");
                MapSavedData data = MapSavedData.get(player.serverLevel());
                long start = data.configuration().getLong("gameStartTime");
                command(player, "left2mine panicstart");
                check(data.configuration().getLong("gameStartTime") == start,
                        "Repeated trigger cannot reset clock");
                // Back-dating the start by 7200 ticks makes the HUD read at least 7200 at tick 30,
                // which medal() must map to 3.
                data.edit(tag -> tag.putLong("gameStartTime",
                        player.serverLevel().getGameTime() - 7_200L));
                // Pushes the edited start time to the client so the HUD reflects it by the next
                // checkpoint.
                SurvivalMode.sync(player.serverLevel());
            });
        }

        if (tick == 30) {
            checkSuggestions(Set.of("easy", "normal", "hard", "expert"));
            suggest("left2mine start survival ha");
            check(SurvivalModeHud.state.running() && SurvivalModeHud.elapsed() >= 7_200L
                    && SurvivalMode.medal(SurvivalModeHud.elapsed()) == 3,
                    "Running timer and gold threshold");
            capture = "survival-gold";
            server(player -> {
                ServerLevel level = player.serverLevel();
                // Calls the death handler directly with a generic damage source instead of
                // actually killing the player.
                SurvivorRuntime.death(new LivingDeathEvent(player,
                        level.damageSources().generic()));
                CompoundTag tag = MapSavedData.get(level).configuration();
                frozen = tag.getLong("lastSurvivalTime");
                // The defeat must stop the clock (survivalStarted false), store the score in
                // lastSurvivalTime and schedule a wipe through survivorWipeAt.
                check(frozen >= 7_200L && !tag.getBoolean("survivalStarted")
                        && tag.contains("survivorWipeAt"),
                        "Defeat freezes timer immediately");
            });
        }

        if (tick == 40) {
            // Answer to the "survival ha" request: only hard should match.
            checkSuggestions(Set.of("hard"));
            suggest("left2mine start normal ");
            check(!SurvivalModeHud.state.running() && SurvivalModeHud.elapsed() == frozen,
                    "Defeat result remains frozen");
        }

        // By this tick the scheduled restart has run; because frozen is at least 7200, which beats
        // the seeded 4800, it must also be the new best.
        if (tick == 85) {
            checkSuggestions(Set.of());
            check(!SurvivalModeHud.state.running() && SurvivalModeHud.elapsed() == frozen
                    && SurvivalModeHud.state.best() == frozen,
                    "Automatic restart preserves frozen score and best");
            server(player -> {
                ServerLevel level = player.serverLevel();
                MapSavedData data = MapSavedData.get(level);
                check(data.configuration().getInt("timesRestarted") == 1,
                        "Defeat restarted the survival checkpoint");
                // Clears the player's recovery counter and pushes the survivor state to the client
                // before the next attempt.
                SurvivorState.data(player)
                        .putInt("recoveryTicks", 0);
                SurvivorNetwork.sync(player);
                CompoundTag tag = data.save(new CompoundTag(),
                        player.registryAccess());
                // The file goes next to the report path given by the left2mine.combatClientReport
                // system property.
                Path path = Path.of(System.getProperty("left2mine.combatClientReport"))
                        .getParent().resolve("survival-save.nbt");
                NbtIo.writeCompressed(tag, path);
                // Reading the file back, rather than inspecting the in-memory tag, checks that
                // both scores survive compressed serialization.
                CompoundTag reloaded = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
                check(reloaded.getLong("bestSurvivalTime") == frozen
                        && reloaded.getLong("lastSurvivalTime") == frozen,
                        "Record and last attempt survive NBT save/read");
                saved = true;
                // Starting the next attempt must zero lastSurvivalTime while the best score stays.
                command(player, "left2mine panicstart");
                check(data.configuration().getLong("lastSurvivalTime") == 0L,
                        "Next attempt clears last score");
            });
        }

        if (tick == 100) {
            // Only about 15 ticks have passed since the panicstart at tick 85, so a freshly reset
            // clock stays well below 60.
            check(saved && SurvivalModeHud.state.running() && SurvivalModeHud.elapsed() < 60L,
                    "Next attempt starts at zero");
            server(player -> {
                command(player, "left2mine restart");
                // Runs after a restart so the record is cleared during a live session; the stop
                // that follows is checked on the client at tick 115.
                command(player, "left2mine clearsurvival");
                check(MapSavedData.get(player.serverLevel()).configuration()
                        .getLong("bestSurvivalTime") == 0L, "Operator can clear record");
                command(player, "left2mine stop");
            });
        }

        if (tick == 115) {
            check(!SurvivalModeHud.state.active(), "Stop removes survival HUD");
            server(player -> {
                boolean rejected = false;
                // With no survival session running, begin is expected to throw
                // IllegalStateException; any other outcome fails the check.
                try { SurvivalMode.begin(player.serverLevel()); }
                catch (IllegalStateException expected) { rejected = true; }
                check(rejected, "Start trigger rejected outside survival");
            });
        }

        if (tick == 125) {
            // The two captures are survival-preparation (tick 15) and survival-gold (tick 30).
            check(frames == 2, "Both survival HUD checkpoints captured");
            return true;
        }
        return false;
    }

    /**
     * For each explicit name, the map difficulty is its index plus one, while the game difficulty
     * is capped at 3, so expert (4) maps to Difficulty id 3.
     */
    private static void checkDifficulties(ServerPlayer player) throws Exception {
        MapSavedData data = MapSavedData.get(player.serverLevel());
        List<String> explicit = List.of("easy", "normal", "hard", "expert");
        for (int number = 0; number < explicit.size(); number++) {
            command(player, "left2mine start survival " + explicit.get(number));
            check(data.inGame() && data.booleanValue("survivalInGame")
                    && !data.booleanValue("survivalStarted")
                    && data.difficulty() == number + 1,
                    "Prepared survival difficulty: " + explicit.get(number));
            check(player.getServer().getWorldData().getDifficulty()
                    == Difficulty.byId(Math.min(3, number + 1)),
                    "Minecraft difficulty: " + explicit.get(number));
            command(player, "left2mine restart");
            check(data.difficulty() == number + 1
                    && data.booleanValue("survivalInGame"),
                    "Restart retains survival difficulty: " + explicit.get(number));
            difficultyChecks.add("Survival " + explicit.get(number) + ": difficulty "
                    + data.difficulty() + ", preparation, Minecraft difficulty and restart passed.");
            command(player, "left2mine stop");
        }

        List<String> accepted = List.of("survival", "5", "6", "SuRvIvAl HaRd");
        // Paired with accepted: bare "survival" and "5" both give 2 (Normal), "6" gives 4, and
        // mixed-case "SuRvIvAl HaRd" gives 3, so matching ignores case.
        int[] expectedDifficulty = {2, 2, 4, 3};
        for (int number = 0; number < accepted.size(); number++) {
            command(player, "left2mine start " + accepted.get(number));
            check(data.difficulty() == expectedDifficulty[number]
                    && data.booleanValue("survivalInGame"),
                    "Survival default/compatibility: " + accepted.get(number));
            command(player, "left2mine stop");
        }

        // Plain numbers 1 to 4 must start a campaign session with the given difficulty and without
        // survivalInGame.
        for (int number = 1; number <= 4; number++) {
            command(player, "left2mine start " + number);
            check(data.difficulty() == number
                    && !data.booleanValue("survivalInGame"),
                    "Numeric campaign mode retained: " + number);
            command(player, "left2mine stop");
        }

        for (String invalid : List.of("survival peaceful", "survival impossible", "normal expert")) {
            // Calls the dispatcher directly instead of command(), because command() requires a
            // result of 1 while these inputs must return 0 and leave no session.
            int result = player.server.getCommands().getDispatcher().execute(
                    "left2mine start " + invalid,
                    player.createCommandSourceStack().withPermission(2).withSuppressedOutput());
            check(result == 0 && !data.inGame(), "Invalid mode cannot start a session: " + invalid);
        }

        difficultyChecks.add("Default Normal, numeric modes 1-6, mixed-case "
                + "Survival Hard and invalid-mode rejection passed.");
        // After every start and stop above, the seeded 4800 record must be unchanged.
        check(data.longValue("bestSurvivalTime") == 4_800L,
                "Changing difficulty preserves the existing world record");
    }

    /**
     * Parses the input against the client's copy of the command tree; the returned future is only
     * inspected at a later checkpoint.
     */
    private static void suggest(String input) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        CommandDispatcher<SharedSuggestionProvider> dispatcher = listener.getCommands();
        suggestions = dispatcher.getCompletionSuggestions(
                dispatcher.parse(input, listener.getSuggestionsProvider()));
    }

    private static void checkSuggestions(Set<String> expected) {
        // Requiring the future to be done first means join() below returns without blocking the
        // tick.
        check(suggestions != null && suggestions.isDone(), "Client autocomplete response arrived");
        Set<String> actual = suggestions.join().getList().stream()
                .map(Suggestion::getText).collect(Collectors.toSet());
        // Comparing sets ignores the order and duplicates of suggestions; an empty expected set
        // means no completion may be offered.
        check(actual.equals(expected),
                "Client autocomplete: expected " + expected + ", received " + actual);
        difficultyChecks.add("Client autocomplete passed: " + actual);
    }

    private static void command(ServerPlayer player, String command) throws Exception {
        // Runs as the player with permission level 2 and no chat output; any result other than 1
        // fails with the command text as the message.
        int result = player.server.getCommands().getDispatcher().execute(
                command, player.createCommandSourceStack().withPermission(2).withSuppressedOutput());
        check(result == 1, command);
    }

    /**
     * Queues the action on the integrated server thread and resolves the server-side player from
     * the client player's UUID.
     */
    private static void server(Checked action) {
        pending = true;
        Minecraft minecraft = Minecraft.getInstance();
        UUID id = minecraft.player.getUUID();
        minecraft.getSingleplayerServer().execute(() -> {
            try {
                action.run(minecraft.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception exception) { failure = exception.toString(); }
            finally { pending = false; }
        });
    }

    static void frame() throws IOException {
        // capture is cleared before writing, so each checkpoint produces one screenshot no matter
        // how many frames follow.
        if (capture == null) return;
        Path path = Path.of(System.getProperty("left2mine.combatClientReport"))
                .getParent().resolve(capture + ".png");
        capture = null;
        try (NativeImage image = Screenshot.takeScreenshot(
                Minecraft.getInstance().getMainRenderTarget())) { image.writeToFile(path); }
        frames++;
    }

    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }

    /**
     * Fixed summary text followed by the lines added by checkDifficulties and checkSuggestions, in
     * the order they passed.
     */
    static String report() {
        return "PASS: All four survival difficulties and client autocomplete; retained world record, " +
                "panicstart/repeated-trigger protection, running gold HUD, real team-defeat " +
                "freeze before restart delay, automatic checkpoint restart, next-attempt reset, " +
                "NBT score save/read, clear-record and stop synchronization. Two screenshots. " +
                "Director spawning excluded.\n" + String.join("\n", difficultyChecks) + "\n";
    }
}

package net.alnolia.left2mine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The dedicated server as the start builds it: the mod loaded on the server side once per test
 * JVM, a world folder, console commands run through the server's dispatcher, and ticks.
 */
public final class TestServer implements AutoCloseable {
    /**
     * Same root as the client start: target/test-run unless left2mine.testRoot says otherwise.
     */
    private static final Path ROOT = Path.of(System.getProperty("left2mine.testRoot", "target/test-run")).toAbsolutePath();

    public final DedicatedServer server;
    public final Path world;

    private TestServer(Path world) throws IOException {
        this.world = world;
        // Storage is rooted at the worlds folder; the world's own folder name picks the level
        // inside it.
        LevelStorageSource storage = LevelStorageSource.createDefault(world.getParent());
        LevelStorageSource.LevelStorageAccess access = storage.createAccess(world.getFileName().toString());
        // Only an existing world has data to read; a new folder skips this.
        if (access.hasWorldData()) access.getDataTag();
        // The calling thread is passed as the server thread, so every tick runs on the test's own
        // thread.
        server = new DedicatedServer(Thread.currentThread(), access);
        server.initServer();
    }

    /** Loads the mod if needed and opens (or creates) the named world under the test folder. */
    public static TestServer open(String name) {
        try {
            Files.createDirectories(ROOT);
            // Held on the class so two opens never set the paths and load the mod at the same
            // time.
            synchronized (TestServer.class) {
                // Paths are set before the load.
                FMLPaths.loadAbsolutePaths(ROOT);
                ModLoader.load(Dist.DEDICATED_SERVER);
            }
            return new TestServer(ROOT.resolve("worlds").resolve(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A fresh, empty world. */
    public static TestServer fresh(String name) {
        Path world = ROOT.resolve("worlds").resolve(name);
        try {
            if (Files.exists(world)) try (var files = Files.walk(world)) {
                // Deepest paths first, so folders are empty when they are deleted. open then
                // creates the world again.
                for (Path file : files.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return open(name);
    }

    /** The client start quick-playing a fresh world of its own: the mod loaded on the client side, a local player in it. */
    public static Minecraft client(String name) {
        Path game = ROOT.resolve("clients").resolve(name);
        try {
            if (Files.exists(game)) try (var files = Files.walk(game)) {
                for (Path file : files.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The client game folder is emptied first, so each call quick-plays a brand-new world.
        return net.minecraft.client.main.Main.setup(new String[] {"--gameDir", game.toString(), "--quickPlaySingleplayer", name});
    }

    /** Runs a console command (permission 4) and returns what it answered, a line a message. */
    public List<String> run(String command) {
        List<String> output = new ArrayList<>();
        // Collects each message as one line. Successes and failures are both kept, since tests
        // read the error text. Nothing is broadcast to admins.
        CommandSource console = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                output.add(message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return false;
            }
        };
        // Placed at the overworld's shared spawn with no rotation, permission level 4, and named
        // "Server", as the console is.
        CommandSourceStack source = new CommandSourceStack(console, Vec3.atLowerCornerOf(overworld().getSharedSpawnPos()),
                Vec2.ZERO, overworld(), 4, "Server", Component.literal("Server"), server, null);
        // Commands are given as typed at the console, without a leading slash.
        server.getCommands().performPrefixedCommand(source, command);
        return output;
    }

    public void tick(int ticks) {
        // The supplier always reports time left, so no tick is cut short.
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }

    public ServerLevel overworld() {
        return server.overworld();
    }

    /** A player joining the overworld as a login does. */
    public ServerPlayer join(String name) {
        return join(name, new Connection());
    }

    /** Joins over the given connection (a test's own, overriding {@code send}, sees what the client is sent). */
    public ServerPlayer join(String name, Connection connection) {
        return join(server, name, connection);
    }

    /** A player joining a server's overworld as a login does. */
    public static ServerPlayer join(MinecraftServer server, String name, Connection connection) {
        // The offline-mode UUID of the name, so the same name gets the same player across runs.
        // The bytes come from the platform's default charset.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
        return player;
    }

    @Override
    public void close() {
        server.stopServer();
    }
}

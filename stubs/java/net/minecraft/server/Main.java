// Stand-in for Minecraft Main: only the members this mod calls.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

public class Main {
    public static void main(String[] args) throws Exception {
        String world = "world";
        List<String> players = new ArrayList<>();
        for (int i = 0; i < args.length - 1; i++) {
            // Here --world and --universe both set the world folder path, unlike Minecraft, where
            // --universe names the parent folder and --world the level name inside it.
            if (args[i].equals("--world") || args[i].equals("--universe")) world = args[++i];
            else if (args[i].equals("--player")) players.add(args[++i]);
        }
        Path worldDir = Path.of(world).toAbsolutePath().normalize();
        Files.createDirectories(worldDir);
        FMLPaths.loadAbsolutePaths(Path.of("").toAbsolutePath());
        ModLoader.load(Dist.DEDICATED_SERVER);
        LevelStorageSource storage = LevelStorageSource.createDefault(worldDir.getParent());
        LevelStorageSource.LevelStorageAccess access = storage.createAccess(worldDir.getFileName().toString());
        if (access.hasWorldData()) access.getDataTag();
        DedicatedServer server = new DedicatedServer(Thread.currentThread(), access);
        long started = System.nanoTime();
        server.initServer();
        for (String name : players) join(server, name);
        System.out.printf("Done (%.3fs)! For help, type \"help\"%n", (System.nanoTime() - started) / 1.0E9D);
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while (server.isRunning() && (line = reader.readLine()) != null) {
                    if (!line.isBlank()) server.handleConsoleInput(line.trim(), server.createCommandSourceStack());
                }
            } catch (java.io.IOException exception) {
                System.err.println("Exception handling console input: " + exception);
            }
            server.handleConsoleInput(null, null);
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime();
        // Ticks run in this loop on the calling thread, 50 ms apart, unlike Minecraft, whose Main
        // starts the server on a separate server thread that runs its own loop.
        while (server.isRunning()) {
            long deadline = next + 50_000_000L;
            server.tickServer(() -> System.nanoTime() < deadline);
            next = deadline;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        server.stopServer();
    }

    /**
     * There is no network here: a player named by --player logs in as a client connecting would,
     * and what the server sends to that client's chat is printed.
     */
    private static void join(MinecraftServer server, String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(new Connection() {
            @Override
            public void send(Packet<?> packet) {
                if (packet instanceof ClientboundSystemChatPacket chat && !chat.overlay())
                    System.out.println("[" + name + "] " + chat.content().getString());
            }
        }, player, CommonListenerCookie.createInitial(profile, false));
    }
}

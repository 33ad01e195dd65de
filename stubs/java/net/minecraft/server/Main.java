// Stand-in for Minecraft Main: only the members this mod calls.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

public class Main {
    public static void main(String[] args) throws Exception {
        String world = "world";
        for (int i = 0; i < args.length - 1; i++) if (args[i].equals("--world") || args[i].equals("--universe")) world = args[++i];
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
}

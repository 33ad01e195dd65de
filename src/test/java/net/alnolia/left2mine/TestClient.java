package net.alnolia.left2mine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;

/**
 * The client start as a player runs it, in-process: Main.main with typed lines as standard input and what it
 * prints captured (and still passed through).
 */
public final class TestClient {
    /**
     * Set by the left2mine.testRoot property, else target/test-run under the working directory;
     * made absolute once, when the class loads.
     */
    private static final Path ROOT = Path.of(System.getProperty("left2mine.testRoot", "target/test-run")).toAbsolutePath();

    private TestClient() {
    }

    /** A fresh, empty game folder target/test-run/clients/<name> (deleted first). */
    public static Path game(String name) {
        Path game = ROOT.resolve("clients").resolve(name);
        try {
            if (Files.exists(game)) try (var files = Files.walk(game)) {
                // Deepest paths first, so every file and subfolder is gone before its folder is
                // deleted: Files.delete fails on a folder that still has entries.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
            Files.createDirectories(game);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return game;
    }

    /**
     * Opens the client start on a new world {@code name} of the game folder, lets {@code build} shape it on the
     * integrated server (for example {@code MissionMap::build}), then leaves it, saved, for a later run to play.
     */
    public static void world(Path game, String name, Consumer<MinecraftServer> build) {
        Minecraft minecraft = Main.setup(new String[] {"--gameDir", game.toString(), "--quickPlaySingleplayer", name});
        build.accept(minecraft.getSingleplayerServer());
        minecraft.destroy();
    }

    /**
     * Runs the client start (Main.main) with --gameDir game plus args, with the given typed lines as standard
     * input; returns what it printed, a line each. Returns when the run ends (quit/end of input).
     */
    public static synchronized List<String> run(Path game, List<String> args, String... lines) {
        // System.in and System.out are shared by the whole JVM; the method is synchronized so two
        // runs never swap each other's streams.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        OutputStream both = new OutputStream() {
            @Override
            public void write(int b) {
                // Every byte still reaches the real output as well as the capture, so the run
                // stays visible.
                out.write(b);
                printed.write(b);
            }

            // Overridden so a whole buffer is passed on at once rather than a byte at a time.
            @Override
            public void write(byte[] bytes, int offset, int length) {
                out.write(bytes, offset, length);
                printed.write(bytes, offset, length);
            }
        };
        List<String> command = new ArrayList<>(List.of("--gameDir", game.toString()));
        command.addAll(args);
        // Each typed line gets a trailing newline, the last one too: "screen", "quit" becomes
        // "screen\nquit\n". No lines at all gives one empty line.
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(both, true, StandardCharsets.UTF_8));
        try {
            Main.main(command.toArray(String[]::new));
        } finally {
            System.out.flush();
            System.setOut(out);
            System.setIn(in);
        }
        // No empty entry follows the final newline.
        return printed.toString(StandardCharsets.UTF_8).lines().toList();
    }
}

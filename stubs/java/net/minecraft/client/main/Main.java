// Stand-in for Minecraft Main: only the members this mod calls.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.DisplayData;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

// Client start: creates the game, loads the mod for the client side, opens the title screen or the quick-play world, and
// runs the game until it stops (the title screen's Quit Game, or "quit" or the end of the typed input); then returns.
public class Main {
    private static boolean loaded;

    public static void main(final String[] args) {
        final Minecraft minecraft = setup(args);
        minecraft.run();
        minecraft.destroy();
    }

    /**
     * Host-internal: the start without its loop (options --gameDir, --username, --quickPlaySingleplayer &lt;world&gt;,
     * --width, --height): the game with the mod loaded, on the title screen or in the quick-play world.
     */
    public static Minecraft setup(final String[] args) {
        final List<String> options = List.of(args);
        final File gameDirectory = new File(option(options, "--gameDir", "."));
        FMLPaths.loadAbsolutePaths(gameDirectory.toPath());
        final DisplayData display = new DisplayData(Integer.parseInt(option(options, "--width", "854")),
                Integer.parseInt(option(options, "--height", "480")), OptionalInt.empty(), OptionalInt.empty(), false);
        final String userName = option(options, "--username", "Player");
        final User user = new User(userName, UUID.nameUUIDFromBytes(("OfflinePlayer:" + userName).getBytes(StandardCharsets.UTF_8)));
        final Minecraft minecraft = new Minecraft(new GameConfig(new GameConfig.UserData(user), display, new GameConfig.FolderData(gameDirectory)));
        ModLoader.load(Dist.CLIENT);
        // The mod loads once per JVM; a later game in the same JVM (a test's second run) gets the registrations that
        // belong to the game instance, its key mappings and particle providers, as the first one did.
        if (loaded) {
            ModLoader.postEvent(new RegisterKeyMappingsEvent(minecraft.options));
            ModLoader.postEvent(new RegisterParticleProvidersEvent(minecraft.particleEngine));
        }
        loaded = true;
        minecraft.gui.initModdedOverlays();
        minecraft.reloadResourcePacks();
        final String world = option(options, "--quickPlaySingleplayer", null);
        if (world == null) minecraft.setScreen(null);
        else try {
            minecraft.startSingleplayer(world, option(options, "--username", "Player"));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open world " + world, e);
        }
        return minecraft;
    }

    private static String option(final List<String> args, final String name, final String fallback) {
        final int index = args.indexOf(name);
        // An option given last with no value falls back to its default here; Minecraft's option
        // parser rejects it.
        return index >= 0 && index + 1 < args.size() ? args.get(index + 1) : fallback;
    }
}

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

// Client start: creates the game, loads the mod for the client side, and opens the title screen or the quick-play world.
public class Main {
    public static void main(final String[] args) {
        final List<String> options = List.of(args);
        final File gameDirectory = new File(option(options, "--gameDir", "."));
        FMLPaths.loadAbsolutePaths(gameDirectory.toPath());
        final DisplayData display = new DisplayData(Integer.parseInt(option(options, "--width", "854")),
                Integer.parseInt(option(options, "--height", "480")), OptionalInt.empty(), OptionalInt.empty(), false);
        final String userName = option(options, "--username", "Player");
        final User user = new User(userName, UUID.nameUUIDFromBytes(("OfflinePlayer:" + userName).getBytes(StandardCharsets.UTF_8)));
        final Minecraft minecraft = new Minecraft(new GameConfig(new GameConfig.UserData(user), display, new GameConfig.FolderData(gameDirectory)));
        ModLoader.load(Dist.CLIENT);
        minecraft.gui.initModdedOverlays();
        minecraft.reloadResourcePacks();
        final String world = option(options, "--quickPlaySingleplayer", null);
        if (world == null) minecraft.setScreen(null);
        else try {
            minecraft.startSingleplayer(world, option(options, "--username", "Player"));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open world " + world, e);
        }
    }

    private static String option(final List<String> args, final String name, final String fallback) {
        final int index = args.indexOf(name);
        return index >= 0 && index + 1 < args.size() ? args.get(index + 1) : fallback;
    }
}

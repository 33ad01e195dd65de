package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.alnolia.left2mine.TestServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** Singleplayer from the title screen: older saves are moved into the world list, and a chosen world opens from there. */
class WorldListTest {
    private Minecraft mc;
    private List<GuiGraphics.Text> drawn = List.of();

    @Test
    void singleplayerRecoversOlderSavesIntoTheListAndPlaysTheChosenOne() throws Exception {
        mc = TestServer.client("world-list");
        Path game = mc.gameDirectory.toPath();
        mc.disconnect(null);
        level(game.resolve("saves/Old Map"), "Kept Map");
        level(game.resolve("left2mine/saves/Old Map"), "Recovered Map");

        click(Component.translatable("menu.singleplayer").getString());
        waitFor(() -> mc.screen instanceof SelectWorldScreen && texts().contains("Recovered Map"));
        assertFalse(Files.exists(game.resolve("left2mine/saves/Old Map")));
        EditBox search = (EditBox) mc.screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        search.setValue("recovered");
        frame();
        assertFalse(texts().contains("Kept Map"));
        click("Recovered Map");
        click(Component.translatable("selectWorld.select").getString());
        assertEquals(game.resolve("saves/Old Map (2)").toAbsolutePath().normalize(),
                mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize());

        // A save the migration refuses fails the whole step: the alert shows why, and Back leads to the title screen.
        mc.disconnect(null);
        level(game.resolve("left2mine/maps/Linked"), "Linked");
        Files.createSymbolicLink(game.resolve("left2mine/maps/Linked/session.lock"), game.resolve("elsewhere"));
        click(Component.translatable("menu.singleplayer").getString());
        waitFor(() -> mc.screen instanceof AlertScreen);
        assertTrue(texts().contains("The map's session.lock must not be a symbolic link."), texts().toString());
        click(Component.translatable("gui.back").getString());
        assertInstanceOf(Left2MineTitleScreen.class, mc.screen);
    }

    private static void level(Path folder, String name) throws Exception {
        Files.createDirectories(folder);
        CompoundTag data = new CompoundTag();
        data.putString("LevelName", name);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        NbtIo.writeCompressed(root, folder.resolve("level.dat"));
    }

    private void frame() {
        GuiGraphics graphics = new GuiGraphics(mc, null);
        mc.screen.render(graphics, 0, 0, 0);
        drawn = graphics.texts();
    }

    private List<String> texts() {
        return drawn.stream().map(GuiGraphics.Text::text).toList();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            mc.tick();
            frame();
        }
        assertTrue(done.getAsBoolean(), () -> mc.screen + " " + texts());
    }

    /** Clicks the widget with this message, else the place where the screen drew this text, as a player does. */
    private void click(String text) {
        frame();
        int x = -1;
        int y = -1;
        for (var child : mc.screen.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals(text)) {
                x = widget.getX() + 1;
                y = widget.getY() + 1;
            }
        }
        for (GuiGraphics.Text drawnText : drawn) {
            if (x < 0 && drawnText.text().equals(text)) {
                x = drawnText.x() + 1;
                y = drawnText.y() + 1;
            }
        }
        assertTrue(x >= 0, () -> text + " not on " + mc.screen + ": " + texts());
        var screen = mc.screen;
        assertTrue(screen.mouseClicked(x, y, 0), text);
        screen.mouseReleased(x, y, 0);
    }
}

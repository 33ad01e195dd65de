// Host-internal part of the Minecraft stand-in: no such class in Minecraft.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Host-internal (no such class in Minecraft): the stand-in window's events. A daemon thread reads the lines typed on
 * standard input; the game thread takes one line a tick, after the frame, as the game takes a window's events, and
 * acts it with the mouse and keyboard handlers as a player would, or prints what the player sees. {@code wait <ticks>}
 * holds the lines after it for that many ticks; the end of input acts as {@code quit}.
 */
public final class TypedInput {
    static final String WORDS = "screen, hud, click <text>, type <text>, esc, key <mapping>, attack, use, "
            + "look <yaw> <pitch>, chat <text>, sounds, wait <ticks>, quit";
    private static final int RELEASE = 0;
    private static final int PRESS = 1;
    private static final int ESCAPE = 256;
    private final Minecraft minecraft;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final List<Runnable> releases = new ArrayList<>();
    private int held;

    public TypedInput(final Minecraft minecraft, final InputStream in) {
        this.minecraft = minecraft;
        final Thread reader = new Thread(() -> read(in), "Typed input");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(final InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) lines.add(line);
        } catch (IOException e) {
            System.err.println("Typed input stopped: " + e);
        }
        lines.add("quit");
    }

    /** This tick's events: the release of the keys and buttons the last line pressed, then the next line unless held. */
    public void poll() {
        final List<Runnable> due = List.copyOf(releases);
        releases.clear();
        due.forEach(Runnable::run);
        if (held > 0) {
            held--;
            return;
        }
        for (String line = lines.poll(); line != null; line = lines.poll()) {
            if (line.isBlank()) continue;
            act(line.strip());
            return;
        }
    }

    private void act(final String line) {
        final int space = line.indexOf(' ');
        final String word = space < 0 ? line : line.substring(0, space);
        final String rest = space < 0 ? "" : line.substring(space + 1).strip();
        switch (word) {
            case "screen" -> printScreen();
            case "hud" -> printHud();
            case "click" -> click(rest);
            case "type" -> type(rest);
            case "esc" -> esc();
            case "key" -> key(rest);
            case "attack" -> press(0);
            case "use" -> press(1);
            case "look" -> look(rest);
            case "chat" -> chat(rest);
            case "sounds" -> printSounds();
            case "wait" -> hold(rest);
            case "quit" -> minecraft.stop();
            default -> System.out.println("unknown word \"" + word + "\"; the words: " + WORDS);
        }
    }

    private long window() { return minecraft.getWindow().getWindow(); }

    /** Host-internal: a screen as the text view names it, its class and title. */
    public static String describe(final Screen screen) {
        Class<?> type = screen.getClass();
        while (type.getSimpleName().isEmpty()) type = type.getSuperclass();
        return type.getSimpleName() + " \"" + (screen.getTitle() == null ? "" : screen.getTitle().getString()) + "\"";
    }

    private void printScreen() {
        final Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("screen: none open" + (minecraft.level != null ? ", in game (see hud)" : ""));
            return;
        }
        System.out.println("screen: " + describe(screen));
        for (final GuiEventListener child : screen.children()) printWidget(child, "  ");
        for (final GuiGraphics.Text text : minecraft.gameRenderer.lastScreen()) System.out.println("  " + text(text));
    }

    private void printWidget(final GuiEventListener listener, final String indent) {
        if (listener instanceof AbstractWidget widget && !widget.visible) return;
        if (listener instanceof AbstractSelectionList<?> list) {
            System.out.println(indent + "list" + flags(list));
            for (final GuiEventListener entry : list.children()) {
                if (entry instanceof ObjectSelectionList.Entry<?> named) {
                    System.out.println(indent + "  entry \"" + named.getNarration().getString() + "\""
                            + (list.getSelected() == entry ? " (selected)" : ""));
                } else if (entry instanceof ContainerEventHandler row) {
                    for (final GuiEventListener child : row.children()) printWidget(child, indent + "  ");
                } else {
                    System.out.println(indent + "  entry " + entry.getClass().getSimpleName());
                }
            }
        } else if (listener instanceof AbstractWidget widget) {
            final String kind = widget instanceof EditBox ? "edit box" : widget instanceof AbstractSliderButton ? "slider"
                    : widget instanceof AbstractButton ? "button" : "widget " + widget.getClass().getSimpleName();
            System.out.println(indent + kind + " \"" + widget.getMessage().getString() + "\""
                    + (widget instanceof EditBox box ? " = \"" + box.getValue() + "\"" : "") + flags(widget));
            if (widget instanceof ContainerEventHandler container) {
                for (final GuiEventListener child : container.children()) printWidget(child, indent + "  ");
            }
        } else if (listener instanceof ContainerEventHandler container) {
            for (final GuiEventListener child : container.children()) printWidget(child, indent);
        }
    }

    private static String flags(final AbstractWidget widget) {
        return (widget.active ? "" : " (inactive)") + (widget.isFocused() && widget instanceof EditBox ? " (focused)" : "");
    }

    private static String text(final GuiGraphics.Text text) {
        return "text \"" + text.text() + "\" at " + text.x() + "," + text.y();
    }

    // The HUD layers that drew and their text, then the text drawn in the world (name tags and the like), last frame.
    private void printHud() {
        final List<ResourceLocation> layers = minecraft.gameRenderer.lastHudLayers();
        final List<GuiGraphics.Text> texts = minecraft.gameRenderer.lastHud();
        System.out.println("hud:" + (layers.isEmpty() && texts.isEmpty() ? " nothing drawn" : ""));
        if (!layers.isEmpty()) {
            System.out.println("  layers " + layers.stream().map(ResourceLocation::toString).collect(Collectors.joining(", ")));
        }
        for (final GuiGraphics.Text text : texts) System.out.println("  " + text(text));
        final List<String> world = minecraft.gameRenderer.lastWorld();
        System.out.println("in the world:" + (world.isEmpty() ? " nothing drawn" : ""));
        for (final String text : world) System.out.println("  text \"" + text + "\"");
    }

    private void printSounds() {
        final List<SoundInstance> playing = minecraft.getSoundManager().playing();
        System.out.println("sounds:" + (playing.isEmpty() ? " none playing" : ""));
        for (final SoundInstance sound : playing) {
            System.out.println("  " + sound.getLocation() + " (" + sound.getSource().getName() + ")");
        }
    }

    // The widget whose message is the text, else the place the screen drew the text in the last frame: a left click there.
    private void click(final String target) {
        final Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("nothing to click: no screen is open");
            return;
        }
        double x;
        double y;
        final Optional<AbstractWidget> widget = widget(screen.children(), target, String::equals)
                .or(() -> widget(screen.children(), target, String::equalsIgnoreCase));
        if (widget.isPresent()) {
            x = widget.get().getX() + widget.get().getWidth() / 2.0;
            y = widget.get().getY() + widget.get().getHeight() / 2.0;
        } else {
            final List<GuiGraphics.Text> drawn = minecraft.gameRenderer.lastScreen();
            final Optional<GuiGraphics.Text> text = drawn(drawn, target, String::equals)
                    .or(() -> drawn(drawn, target, String::equalsIgnoreCase))
                    .or(() -> drawn(drawn, target, (shown, wanted) -> shown.toLowerCase().contains(wanted.toLowerCase())));
            if (text.isEmpty()) {
                System.out.println("nothing to click: no \"" + target + "\" on " + describe(screen));
                return;
            }
            x = text.get().x() + minecraft.font.width(text.get().text()) / 2.0;
            y = text.get().y() + minecraft.font.lineHeight / 2.0;
        }
        final double scaleX = (double) minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getGuiScaledWidth();
        final double scaleY = (double) minecraft.getWindow().getScreenHeight() / minecraft.getWindow().getGuiScaledHeight();
        minecraft.mouseHandler.onMove(window(), x * scaleX, y * scaleY);
        minecraft.mouseHandler.onPress(window(), 0, PRESS, 0);
        minecraft.mouseHandler.onPress(window(), 0, RELEASE, 0);
    }

    private static Optional<AbstractWidget> widget(final List<? extends GuiEventListener> children, final String target,
            final BiPredicate<String, String> matches) {
        for (final GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.visible && matches.test(widget.getMessage().getString(), target)) {
                return Optional.of(widget);
            }
            if (child instanceof ContainerEventHandler container && !(child instanceof AbstractWidget widget && !widget.visible)) {
                final Optional<AbstractWidget> inner = widget(container.children(), target, matches);
                if (inner.isPresent()) return inner;
            }
        }
        return Optional.empty();
    }

    private static Optional<GuiGraphics.Text> drawn(final List<GuiGraphics.Text> texts, final String target,
            final BiPredicate<String, String> matches) {
        return texts.stream().filter(text -> matches.test(text.text(), target)).findFirst();
    }

    private void type(final String text) {
        if (minecraft.screen == null) {
            System.out.println("nothing to type into: no screen is open");
            return;
        }
        text.codePoints().forEach(codePoint -> minecraft.keyboardHandler.charTyped(window(), codePoint, 0));
    }

    private void esc() {
        if (minecraft.screen == null) System.out.println("esc: no screen to close (there is no pause menu here)");
        minecraft.keyboardHandler.keyPress(window(), ESCAPE, 0, PRESS, 0);
        minecraft.keyboardHandler.keyPress(window(), ESCAPE, 0, RELEASE, 0);
    }

    // A key mapping pressed on the key or button it is bound to; released after the next tick, so it is down for one.
    private void key(final String name) {
        final Optional<KeyMapping> mapping = Arrays.stream(minecraft.options.keyMappings)
                .filter(candidate -> candidate.getName().equals(name)).findFirst();
        if (mapping.isEmpty()) {
            System.out.println("no key mapping \"" + name + "\"; the mappings: " + Arrays.stream(minecraft.options.keyMappings)
                    .map(KeyMapping::getName).collect(Collectors.joining(", ")));
            return;
        }
        final InputConstants.Key key = mapping.get().getKey();
        if (key.getValue() == InputConstants.UNKNOWN.getValue()) {
            System.out.println("key mapping " + name + " is not bound");
            return;
        }
        switch (key.getType()) {
            case MOUSE -> press(key.getValue());
            case KEYSYM -> pressKey(key.getValue(), 0);
            case SCANCODE -> pressKey(InputConstants.UNKNOWN.getValue(), key.getValue());
        }
    }

    private void pressKey(final int keysym, final int scancode) {
        minecraft.keyboardHandler.keyPress(window(), keysym, scancode, PRESS, 0);
        releases.add(() -> minecraft.keyboardHandler.keyPress(window(), keysym, scancode, RELEASE, 0));
    }

    private void press(final int button) {
        minecraft.mouseHandler.onPress(window(), button, PRESS, 0);
        releases.add(() -> minecraft.mouseHandler.onPress(window(), button, RELEASE, 0));
    }

    private void look(final String angles) {
        final String[] parts = angles.split("\\s+");
        final LocalPlayer player = minecraft.player;
        final float yaw;
        final float pitch;
        try {
            yaw = Float.parseFloat(parts[0]);
            pitch = Math.max(-90.0F, Math.min(90.0F, Float.parseFloat(parts.length == 2 ? parts[1] : "")));
        } catch (NumberFormatException e) {
            System.out.println("look needs <yaw> <pitch> in degrees");
            return;
        }
        if (player == null) {
            System.out.println("look: not in a world");
            return;
        }
        player.setYRot(yaw);
        player.setXRot(pitch);
        player.setYHeadRot(yaw);
        player.yRotO = yaw;
        player.xRotO = pitch;
    }

    // As the chat screen sends what was typed: a leading "/" makes it a command.
    private void chat(final String message) {
        if (minecraft.player == null) {
            System.out.println("chat: not in a world");
        } else if (message.startsWith("/")) {
            minecraft.player.connection.sendCommand(message.substring(1));
        } else if (message.isEmpty()) {
            System.out.println("chat needs a text");
        } else {
            minecraft.player.connection.sendChat(message);
        }
    }

    private void hold(final String ticks) {
        try {
            held = Math.max(0, Integer.parseInt(ticks));
        } catch (NumberFormatException e) {
            System.out.println("wait needs a number of ticks");
        }
    }
}

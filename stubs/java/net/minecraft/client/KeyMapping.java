// Stand-in for Minecraft KeyMapping: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

// As in NeoForge, one key may carry several mappings (the flashlight and the offhand swap share F); each gets the press.
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();
    private final String name;
    private InputConstants.Key key;
    private IKeyConflictContext keyConflictContext = KeyConflictContext.UNIVERSAL;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(final String name, final int keyCode, final String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(final String name, final InputConstants.Type type, final int keyCode, final String category) {
        // The category is dropped and no default key is kept here. Minecraft's mapping keeps both,
        // for getCategory() and getDefaultKey().
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        final KeyMapping old = ALL.put(name, this);
        if (old != null) MAP.values().forEach(mappings -> mappings.remove(old));
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    public KeyMapping(final String description, final IKeyConflictContext keyConflictContext, final InputConstants.Type inputType,
            final int keyCode, final String category) {
        this(description, inputType, keyCode, category);
        this.keyConflictContext = keyConflictContext;
    }

    public static void click(final InputConstants.Key key) {
        for (final KeyMapping mapping : MAP.getOrDefault(key, List.of())) ++mapping.clickCount;
    }

    public static void set(final InputConstants.Key key, final boolean held) {
        for (final KeyMapping mapping : MAP.getOrDefault(key, List.of())) mapping.setDown(held);
    }

    public static void releaseAll() {
        for (final KeyMapping mapping : ALL.values()) mapping.release();
    }

    public static void resetMapping() {
        MAP.clear();
        for (final KeyMapping mapping : ALL.values()) MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
    }

    public String getName() { return name; }

    public boolean isDown() { return isDown && keyConflictContext.isActive(); }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        --clickCount;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public void setKey(final InputConstants.Key key) { this.key = key; }

    public InputConstants.Key getKey() { return key; }

    public boolean matches(final int keysym, final int scancode) {
        return keysym == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public boolean matchesMouse(final int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public void setDown(final boolean value) { isDown = value; }
}

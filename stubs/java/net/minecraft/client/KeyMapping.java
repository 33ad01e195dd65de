// Stand-in for Minecraft KeyMapping: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();
    private InputConstants.Key key;
    private IKeyConflictContext keyConflictContext = KeyConflictContext.UNIVERSAL;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(final String name, final int keyCode, final String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(final String name, final InputConstants.Type type, final int keyCode, final String category) {
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
        MAP.put(key, this);
    }

    public KeyMapping(final String description, final IKeyConflictContext keyConflictContext, final InputConstants.Type inputType,
            final int keyCode, final String category) {
        this(description, inputType, keyCode, category);
        this.keyConflictContext = keyConflictContext;
    }

    public static void click(final InputConstants.Key key) {
        final KeyMapping mapping = MAP.get(key);
        if (mapping != null) ++mapping.clickCount;
    }

    public static void releaseAll() {
        for (final KeyMapping mapping : ALL.values()) mapping.release();
    }

    public static void resetMapping() {
        MAP.clear();
        for (final KeyMapping mapping : ALL.values()) MAP.put(mapping.key, mapping);
    }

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

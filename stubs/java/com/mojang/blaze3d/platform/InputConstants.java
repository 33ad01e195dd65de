// Stand-in for Mojang InputConstants: only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, code -> new Key(prefix + "." + label(code), this, code));
        }

        /**
         * Only letters and digits get names here, so 32 gives key.keyboard.32, while Minecraft
         * registers named keys such as key.keyboard.space.
         */
        private String label(int code) {
            if (code == -1) return "unknown";
            if (this == MOUSE) return String.valueOf(code + 1);
            if (this == KEYSYM && (code >= 'A' && code <= 'Z' || code >= '0' && code <= '9')) {
                return String.valueOf((char) Character.toLowerCase(code));
            }
            return String.valueOf(code);
        }
    }
}

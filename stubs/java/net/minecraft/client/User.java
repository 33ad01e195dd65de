// Stand-in for Minecraft User: only the members this mod calls.
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID uuid;

    public User(final String name, final UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() { return name; }

    public UUID getProfileId() { return uuid; }
}

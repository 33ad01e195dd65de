// Stand-in for Minecraft LevelSummary: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class LevelSummary implements Comparable<LevelSummary> {
    private final String levelId;
    private final String levelName;
    private final long lastPlayed;
    private final GameType gameMode;
    private final boolean hardcore;
    private final Component readError;

    /**
     * Host-internal: a world as its level.dat's {@code Data} describes it (name, last played, game mode,
     * hardcore); an empty name shows the folder's name.
     */
    public LevelSummary(String levelId, CompoundTag data) {
        this.levelId = levelId;
        this.levelName = data.getString("LevelName").isEmpty() ? levelId : data.getString("LevelName");
        this.lastPlayed = data.getLong("LastPlayed");
        this.gameMode = GameType.byId(data.getInt("GameType"));
        this.hardcore = data.getBoolean("hardcore");
        this.readError = null;
    }

    /** Host-internal: a world whose level.dat could not be read; it is listed by its folder and file date. */
    public LevelSummary(String levelId, long lastModified, Component readError) {
        this.levelId = levelId;
        this.levelName = levelId;
        this.lastPlayed = lastModified;
        this.gameMode = GameType.SURVIVAL;
        this.hardcore = false;
        this.readError = readError;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    /** The third line of a world list entry: the game mode (hardcore in red), or why the world can't be read. */
    public Component getInfo() {
        if (readError != null) return readError.copy().withStyle(ChatFormatting.RED);
        // Only the game mode shows here; the game also adds cheats, version and lock or upgrade
        // notices.
        return hardcore ? Component.translatable("gameMode.hardcore").withStyle(ChatFormatting.RED)
                : Component.translatable("gameMode." + gameMode.getName());
    }

    /** Latest played first, then by folder name. */
    @Override
    public int compareTo(LevelSummary other) {
        if (lastPlayed != other.lastPlayed) return lastPlayed < other.lastPlayed ? 1 : -1;
        return levelId.compareTo(other.levelId);
    }
}

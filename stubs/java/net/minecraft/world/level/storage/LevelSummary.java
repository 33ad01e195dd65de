// Stand-in for Minecraft LevelSummary: only the members this mod calls.
package net.minecraft.world.level.storage;

public class LevelSummary {
    private final String levelId;
    private final String levelName;
    private final long lastPlayed;

    public LevelSummary(String levelId, String levelName, long lastPlayed) {
        this.levelId = levelId;
        this.levelName = levelName;
        this.lastPlayed = lastPlayed;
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
}

// Stand-in for Minecraft ServerLevelData: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public interface ServerLevelData extends WritableLevelData {
    String getLevelName();

    void setThundering(boolean thundering);

    int getRainTime();

    void setRainTime(int time);

    void setThunderTime(int time);

    int getThunderTime();

    int getClearWeatherTime();

    void setClearWeatherTime(int time);

    void setGameTime(long time);

    void setDayTime(long time);

    GameType getGameType();
}

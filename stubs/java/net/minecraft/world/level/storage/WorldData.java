// Stand-in for Minecraft WorldData: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

public interface WorldData {
    String getLevelName();

    GameType getGameType();

    void setGameType(GameType type);

    boolean isHardcore();

    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);

    boolean isDifficultyLocked();

    void setDifficultyLocked(boolean locked);

    GameRules getGameRules();

    CompoundTag createTag(RegistryAccess registries, CompoundTag playerTag);

    ServerLevelData overworldData();
}

// Stand-in for Minecraft PrimaryLevelData: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final CompoundTag original;
    private final GameRules gameRules = new GameRules();
    private String levelName;
    private GameType gameType;
    private boolean hardcore;
    private Difficulty difficulty;
    private boolean difficultyLocked;
    private long gameTime;
    private long dayTime;
    private BlockPos spawnPos;
    private float spawnAngle;
    private boolean raining;
    private int rainTime;
    private boolean thundering;
    private int thunderTime;
    private int clearWeatherTime;

    /**
     * Host-internal: the world of a level.dat's {@code Data}; with none, a new flat world named after its folder, as
     * quick play names the world it creates.
     */
    public PrimaryLevelData(CompoundTag data, String newLevelName) {
        if (data.isEmpty()) data = newFlatWorld(newLevelName);
        original = data.copy();
        levelName = data.contains("LevelName", Tag.TAG_STRING) ? data.getString("LevelName") : "world";
        gameType = GameType.byId(data.getInt("GameType"));
        hardcore = data.getBoolean("hardcore");
        difficulty = data.contains("Difficulty", Tag.TAG_ANY_NUMERIC) ? Difficulty.byId(data.getByte("Difficulty")) : Difficulty.NORMAL;
        difficultyLocked = data.getBoolean("DifficultyLocked");
        gameTime = data.getLong("Time");
        dayTime = data.contains("DayTime", Tag.TAG_ANY_NUMERIC) ? data.getLong("DayTime") : gameTime;
        spawnPos = new BlockPos(data.getInt("SpawnX"), data.getInt("SpawnY"), data.getInt("SpawnZ"));
        spawnAngle = data.getFloat("SpawnAngle");
        raining = data.getBoolean("raining");
        rainTime = data.getInt("rainTime");
        thundering = data.getBoolean("thundering");
        thunderTime = data.getInt("thunderTime");
        clearWeatherTime = data.getInt("clearWeatherTime");
        if (data.contains("GameRules", Tag.TAG_COMPOUND)) gameRules.loadFromTag(data.getCompound("GameRules"));
    }

    private static CompoundTag newFlatWorld(String levelName) {
        CompoundTag layer = new CompoundTag();
        layer.putString("block", "minecraft:stone");
        layer.putInt("height", 1);
        ListTag layers = new ListTag();
        layers.add(layer);
        CompoundTag settings = new CompoundTag();
        settings.put("layers", layers);
        settings.putString("biome", "minecraft:plains");
        CompoundTag generator = new CompoundTag();
        generator.putString("type", "minecraft:flat");
        generator.put("settings", settings);
        CompoundTag overworld = new CompoundTag();
        overworld.putString("type", "minecraft:overworld");
        overworld.put("generator", generator);
        CompoundTag dimensions = new CompoundTag();
        dimensions.put("minecraft:overworld", overworld);
        CompoundTag worldGen = new CompoundTag();
        worldGen.put("dimensions", dimensions);
        CompoundTag data = new CompoundTag();
        data.put("WorldGenSettings", worldGen);
        data.putString("LevelName", levelName);
        data.putByte("Difficulty", (byte) Difficulty.NORMAL.getId());
        data.putInt("SpawnY", -63);
        data.putLong("DayTime", 6000L);
        return data;
    }

    public List<CompoundTag> flatLayers() {
        CompoundTag generator = original.getCompound("WorldGenSettings").getCompound("dimensions")
                .getCompound("minecraft:overworld").getCompound("generator");
        List<CompoundTag> layers = new ArrayList<>();
        if (!generator.getString("type").equals("minecraft:flat")) return layers;
        for (Tag layer : generator.getCompound("settings").getList("layers", Tag.TAG_COMPOUND)) layers.add((CompoundTag) layer);
        return layers;
    }

    @Override
    public CompoundTag createTag(RegistryAccess registries, CompoundTag playerTag) {
        CompoundTag data = original.copy();
        data.putString("LevelName", levelName);
        data.putInt("GameType", gameType.getId());
        data.putBoolean("hardcore", hardcore);
        data.putByte("Difficulty", (byte) difficulty.getId());
        data.putBoolean("DifficultyLocked", difficultyLocked);
        data.putLong("Time", gameTime);
        data.putLong("DayTime", dayTime);
        data.putInt("SpawnX", spawnPos.getX());
        data.putInt("SpawnY", spawnPos.getY());
        data.putInt("SpawnZ", spawnPos.getZ());
        data.putFloat("SpawnAngle", spawnAngle);
        data.putBoolean("raining", raining);
        data.putInt("rainTime", rainTime);
        data.putBoolean("thundering", thundering);
        data.putInt("thunderTime", thunderTime);
        data.putInt("clearWeatherTime", clearWeatherTime);
        CompoundTag rules = original.getCompound("GameRules").copy();
        rules.merge(gameRules.createTag());
        data.put("GameRules", rules);
        data.putLong("LastPlayed", System.currentTimeMillis());
        // A fixed DataVersion, where Minecraft writes the running game's current data version.
        data.putInt("DataVersion", 3955);
        // The game that saved the world, as the world list and map tools read it.
        CompoundTag version = new CompoundTag();
        version.putInt("Id", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        version.putString("Name", SharedConstants.getCurrentVersion().getName());
        data.put("Version", version);
        data.putInt("version", 19133);
        // Always true here; Minecraft writes the world's own cheats setting.
        data.putBoolean("allowCommands", true);
        // Always true here; Minecraft writes whether the world has been set up.
        data.putBoolean("initialized", true);
        if (playerTag != null) data.put("Player", playerTag);
        else data.remove("Player");
        return data;
    }

    @Override
    public ServerLevelData overworldData() {
        return this;
    }

    @Override
    public String getLevelName() {
        return levelName;
    }

    @Override
    public GameType getGameType() {
        return gameType;
    }

    @Override
    public void setGameType(GameType type) {
        gameType = type;
    }

    @Override
    public boolean isHardcore() {
        return hardcore;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    @Override
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public boolean isDifficultyLocked() {
        return difficultyLocked;
    }

    @Override
    public void setDifficultyLocked(boolean locked) {
        difficultyLocked = locked;
    }

    @Override
    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public BlockPos getSpawnPos() {
        return spawnPos;
    }

    @Override
    public float getSpawnAngle() {
        return spawnAngle;
    }

    @Override
    public void setSpawn(BlockPos pos, float angle) {
        spawnPos = pos.immutable();
        spawnAngle = angle;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public void setGameTime(long time) {
        gameTime = time;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    @Override
    public void setDayTime(long time) {
        dayTime = time;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public boolean isRaining() {
        return raining;
    }

    @Override
    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    @Override
    public int getRainTime() {
        return rainTime;
    }

    @Override
    public void setRainTime(int time) {
        rainTime = time;
    }

    @Override
    public int getThunderTime() {
        return thunderTime;
    }

    @Override
    public void setThunderTime(int time) {
        thunderTime = time;
    }

    @Override
    public int getClearWeatherTime() {
        return clearWeatherTime;
    }

    @Override
    public void setClearWeatherTime(int time) {
        clearWeatherTime = time;
    }
}

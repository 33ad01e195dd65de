/*
 * Keeps one CompoundTag of settings in the overworld's data storage, so get returns the same
 * instance from any dimension. Readers query the tag in place and fall back to NBT defaults for
 * missing keys, while configuration and fields hand out copies. Every write goes through edit,
 * which works on a copy and marks the data dirty only when the result differs. The static helpers
 * store a position as three ints named prefix plus X, Y and Z.
 */
package net.alnolia.left2mine.map;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** One global saved configuration, stored with the overworld. */
public final class MapSavedData extends SavedData {
    private CompoundTag configuration = new CompoundTag();

    public static final Factory<MapSavedData> FACTORY = new Factory<>(
            MapSavedData::new,
            (tag, registries) -> {
                MapSavedData data = new MapSavedData();
                // Copies the loaded tag so later edits never touch the tag handed in.
                data.configuration = tag.copy();
                return data;
            });

    public static MapSavedData get(ServerLevel level) {
        // Always the overworld's storage, whichever level is passed; an empty configuration is
        // created when none is saved.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(FACTORY, "thecallunxzleft2mine");
    }

    public CompoundTag configuration() {
        return configuration.copy();
    }

    public boolean contains(String key) {
        return configuration.contains(key);
    }

    public boolean booleanValue(String key) {
        return configuration.getBoolean(key);
    }

    public int intValue(String key) {
        return configuration.getInt(key);
    }

    public long longValue(String key) {
        return configuration.getLong(key);
    }

    public String stringValue(String key) {
        return configuration.getString(key);
    }

    public boolean listEmpty(String key) {
        return configuration.getList(key, Tag.TAG_COMPOUND).isEmpty();
    }

    public boolean nestedUuidMissingOrEqual(String root, String nested, String key, UUID value) {
        CompoundTag values = configuration.getCompound(root).getCompound(nested);
        return !values.hasUUID(key) || values.getUUID(key).equals(value);
    }

    /** Returns a detached copy of those named keys that are present. */
    public CompoundTag fields(String... keys) {
        CompoundTag result = new CompoundTag();
        for (String key : keys) {
            if (configuration.contains(key)) {
                result.put(key, configuration.get(key).copy());
            }
        }
        return result;
    }

    public boolean inGame() {
        return configuration.getBoolean("inGame");
    }

    public int seed() {
        // getInt would give 0 for a missing key, so absence is reported as -1 instead, the same
        // unset value DOOR_SEED uses.
        return configuration.contains("gameSeed") ? configuration.getInt("gameSeed") : -1;
    }

    public int difficulty() {
        return configuration.getInt("difficulty");
    }

    public long generation() {
        return configuration.getLong("sessionGeneration");
    }

    public boolean managed() {
        return configuration.getBoolean("sessionManaged");
    }

    public BlockPos position(String prefix) {
        // A missing coordinate reads as 0, so an unset position comes back as the origin.
        return position(configuration, prefix);
    }

    public List<BlockPos> positions(String key) {
        // Each element holds keys X, Y and Z with an empty prefix, as putPositions writes them; a
        // missing list or one of another element type gives an empty result.
        return configuration.getList(key, Tag.TAG_COMPOUND).stream()
                .map(tag -> position((CompoundTag) tag, ""))
                .toList();
    }

    public void edit(Consumer<CompoundTag> change) {
        // Editing a copy keeps configuration untouched if change throws; the equality check stops
        // no-op edits from marking the data dirty.
        CompoundTag updated = configuration.copy();
        change.accept(updated);
        if (!updated.equals(configuration)) {
            configuration = updated;
            setDirty();
        }
    }

    public static BlockPos position(CompoundTag tag, String prefix) {
        return new BlockPos(tag.getInt(prefix + "X"), tag.getInt(prefix + "Y"),
                tag.getInt(prefix + "Z"));
    }

    public static void putPosition(CompoundTag tag, String prefix, BlockPos pos) {
        tag.putInt(prefix + "X", pos.getX());
        tag.putInt(prefix + "Y", pos.getY());
        tag.putInt(prefix + "Z", pos.getZ());
    }

    public static void putPositions(CompoundTag tag, String key, Collection<BlockPos> positions) {
        ListTag list = new ListTag();
        for (BlockPos pos : positions) {
            CompoundTag entry = new CompoundTag();
            putPosition(entry, "", pos);
            list.add(entry);
        }
        tag.put(key, list);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Keys of the configuration overwrite same-named keys already in tag.
        return tag.merge(configuration.copy());
    }

}

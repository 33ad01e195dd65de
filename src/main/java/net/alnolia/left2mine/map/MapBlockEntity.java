/*
 * Holds each map node's settings as one CompoundTag. On load it is taken from the saved tag minus
 * the standard bookkeeping keys, and on save it is merged back before the base class writes its
 * own keys. Getters read values by key from that compound. edit and setTriggered are the ways to
 * change it, and each marks the entity changed and sends a block update, so clients get the whole
 * tag through getUpdateTag. Child links are a list of X/Y/Z compounds under childNodeList, and the
 * parent is stored as nodeX/nodeY/nodeZ. Load, removal and chunk-unload hooks report the entity to
 * MapRuntime.
 */
package net.alnolia.left2mine.map;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.alnolia.left2mine.session.MapRuntime;

/**
 * Block entity holding a node's free-form configuration compound, kept as loaded apart from
 * the standard block-entity keys.
 */
public final class MapBlockEntity extends BlockEntity {
    /**
     * The configuration() accessor hands out copies, so outside code can change this compound only
     * through edit or setTriggered.
     */
    private CompoundTag configuration = new CompoundTag();

    public MapBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        configuration = tag.copy();
        // Stripping these keys keeps ids, positions and loader data out of the configuration, so
        // they are not merged back over what the base class writes.
        for (String key : List.of("id", "x", "y", "z", "keepPacked", "components", "NeoForgeData", "neoforge:attachments")) {
            configuration.remove(key);
        }
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Merging first lets super.saveAdditional overwrite any same-named keys with its own
        // values.
        tag.merge(configuration.copy());
        super.saveAdditional(tag, registries);
    }

    public CompoundTag configuration() { return configuration.copy(); }
    public boolean flag(String key) { return configuration.getBoolean(key); }
    public long number(String key) { return configuration.getLong(key); }
    public boolean has(String key) { return configuration.contains(key); }
    /**
     * Defaults to 1.0 when the key is missing or not numeric; getFloat converts any numeric tag
     * type.
     */
    public float colour(String key) { return configuration.contains(key, Tag.TAG_ANY_NUMERIC) ? configuration.getFloat(key) : 1.0F; }

    public boolean hasChild(BlockPos pos) {
        // Linear scan of the child list, matching all three coordinates.
        for (Tag tag : configuration.getList("childNodeList", Tag.TAG_COMPOUND))
            if (tag instanceof CompoundTag child && child.getInt("X") == pos.getX()
                    && child.getInt("Y") == pos.getY() && child.getInt("Z") == pos.getZ())
                return true;
        return false;
    }

    public void edit(Consumer<CompoundTag> change) {
        CompoundTag updated = configuration.copy();
        change.accept(updated);
        // A change that leaves the compound equal does nothing, which avoids a save mark and a
        // client packet. UPDATE_CLIENTS resyncs clients without updating neighbours.
        if (updated.equals(configuration)) return;
        configuration = updated;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /** Registers with and unregisters from the map runtime, including on chunk unloads. */
    @Override public void onLoad() { super.onLoad(); MapRuntime.loaded(this); }
    @Override public void setRemoved() { MapRuntime.unloaded(this); super.setRemoved(); }
    /**
     * Both removal and chunk unload report to MapRuntime, so unloaded nodes are reported as well
     * as broken ones.
     */
    @Override public void onChunkUnloaded() { MapRuntime.unloaded(this); super.onChunkUnloaded(); }

    public List<BlockPos> children() {
        return configuration.getList("childNodeList", Tag.TAG_COMPOUND).stream()
                .map(CompoundTag.class::cast).map(child -> new BlockPos(child.getInt("X"), child.getInt("Y"), child.getInt("Z"))).toList();
    }

    /**
     * Missing keys read as 0, so a node with no parent set returns (0, 0, 0).
     */
    public BlockPos parent() { return new BlockPos(configuration.getInt("nodeX"), configuration.getInt("nodeY"), configuration.getInt("nodeZ")); }

    public boolean triggered() { return configuration.getBoolean("triggered"); }

    public void setTriggered(boolean triggered) {
        // Returning on an unchanged value skips the neighbour updates. A real change uses
        // UPDATE_ALL plus updateNeighborsAt so redstone neighbours read the new getSignal.
        if (triggered() == triggered) return;
        configuration.putBoolean("triggered", triggered); setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Sends the full tag, configuration included, in chunk data and in the update packet that
     * create(this) builds from getUpdateTag.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}

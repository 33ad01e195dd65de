/*
 * Describes one resolved volley as an immutable record: pitch, yaw, an origin point and up to 128
 * observed target ids with positions. The compact constructor copies the target list and enforces
 * the cap. valid() checks ranges and finiteness. The package-private write and read pair serialize
 * the fields in one fixed order: two floats, three doubles for the origin, a varint count, then a
 * varint id and three doubles per target.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Client visual description of a resolved volley: shot direction, origin and the observed target positions.
 */
public record ShotView(float pitch, float yaw, Vec3 origin, List<ShotView.Target> targets) {
    public static final int MAX_TARGETS = 128;
    public record Target(int id, Vec3 position) {
    }

    public ShotView {
        // The list is copied before the size check, so later changes to the caller's list cannot
        // alter the record; List.copyOf also rejects a null list or null elements.
        targets = List.copyOf(targets);
        if (targets.size() > MAX_TARGETS) {
            throw new IllegalArgumentException("Too many shot observations");
        }
    }

    /**
     * Rejects non-finite or out-of-range geometry and negative entity ids.
     */
    public boolean valid() {
        // Yaw only has to be finite, while pitch must lie between -90 and 90 inclusive.
        return Float.isFinite(pitch) && pitch >= -90.0F && pitch <= 90.0F
                && Float.isFinite(yaw) && finite(origin)
                && targets.stream().allMatch(target -> target.id() >= 0 && finite(target.position()));
    }

    public static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    static void write(RegistryFriendlyByteBuf buffer, ShotView view) {
        buffer.writeFloat(view.pitch);
        buffer.writeFloat(view.yaw);
        writePosition(buffer, view.origin);
        buffer.writeVarInt(view.targets.size());
        for (Target target : view.targets) {
            buffer.writeVarInt(target.id);
            writePosition(buffer, target.position);
        }
    }

    /**
     * read only bounds the count; NaN, infinite or out-of-range fields pass through, so callers
     * need valid() to reject them.
     */
    static ShotView read(RegistryFriendlyByteBuf buffer) {
        float pitch = buffer.readFloat(), yaw = buffer.readFloat();
        Vec3 origin = readPosition(buffer);
        int count = buffer.readVarInt();
        // The count is checked before the ArrayList is sized, so a corrupt varint such as -1 or
        // 1,000,000 fails here rather than at allocation.
        if (count < 0 || count > MAX_TARGETS) {
            throw new IllegalArgumentException("Invalid shot observation count: " + count);
        }
        ArrayList<Target> targets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            targets.add(new Target(buffer.readVarInt(), readPosition(buffer)));
        }
        return new ShotView(pitch, yaw, origin, targets);
    }

    private static void writePosition(RegistryFriendlyByteBuf buffer, Vec3 position) {
        buffer.writeDouble(position.x);
        buffer.writeDouble(position.y);
        buffer.writeDouble(position.z);
    }

    private static Vec3 readPosition(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }
}

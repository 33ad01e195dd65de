/*
 * Carries one bullet hit (dimension, exact hit point, struck face and a pellet flag) from the
 * server to clients. `send` builds the payload from a block hit and sends it to players within 64
 * blocks of that point. On the client, `register`'s handler queues each payload onto the main
 * thread and posts it as a `Received` event on the NeoForge bus, where listeners react to it.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Bullet impact feedback, broadcast by the server to players near the hit point.
 */
public record BulletImpact(ResourceLocation dimension, Vec3 position, Direction side, boolean pellet) implements CustomPacketPayload
{
    public static final Type<BulletImpact> TYPE = new Type<>(CombatContent.id("bullet_impact"));
    /**
     * The writer and reader must keep the same field order: dimension, x, y, z, side, pellet. Java
     * evaluates constructor arguments left to right, so the three `readDouble` calls fill x, y and
     * z in the order they were written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BulletImpact> CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeResourceLocation(p.dimension);
                b.writeDouble(p.position.x);
                b.writeDouble(p.position.y);
                b.writeDouble(p.position.z);
                b.writeEnum(p.side);
                b.writeBoolean(p.pellet);
            },
            b -> new BulletImpact(
                    b.readResourceLocation(),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readEnum(Direction.class),
                    b.readBoolean()));

    @Override
    public Type<BulletImpact> type() { return TYPE; }

    public static void register(RegisterPayloadHandlersEvent event)
    {
        // The handler runs off the main thread, so `enqueueWork` defers posting `Received` until
        // the client's main thread runs it. Both sides must register the same "1" channel version.
        event.registrar("1").playToClient(TYPE, CODEC, (p, c) -> c.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Received(p))));
    }

    public static void send(ServerLevel level, BlockHitResult hit, boolean pellet)
    {
        Vec3 p = hit.getLocation();
        // Passing null excludes no player. Every player in this level within 64 blocks of the hit
        // point gets the packet, the shooter included.
        PacketDistributor.sendToPlayersNear(level, null, p.x, p.y, p.z, 64.0,
                new BulletImpact(level.dimension().location(), p, hit.getDirection(), pellet));
    }

    /** Client-side bus event posted when an impact arrives. */
    public static final class Received extends Event
    {
        public final BulletImpact impact;
        public Received(BulletImpact impact) { this.impact = impact; }
    }
}

// Stand-in for Minecraft LocalCoordinates: only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public record LocalCoordinates(double left, double up, double forwards) implements Coordinates {
    @Override public Vec3 getPosition(CommandSourceStack source) {
        Vec2 rotation = source.getRotation();
        // The origin is the source's plain position in this stub, unlike Minecraft, which applies
        // the source's anchor first, so eye-anchored sources are offset from the eyes there but
        // from the feet here.
        Vec3 origin = source.getPosition();
        double yaw = Math.toRadians(rotation.y + 90.0F);
        double pitch = Math.toRadians(-rotation.x);
        double pitchUp = Math.toRadians(-rotation.x + 90.0F);
        double fx = Math.cos(yaw) * Math.cos(pitch), fy = Math.sin(pitch), fz = Math.sin(yaw) * Math.cos(pitch);
        double ux = Math.cos(yaw) * Math.cos(pitchUp), uy = Math.sin(pitchUp), uz = Math.sin(yaw) * Math.cos(pitchUp);
        double lx = -(fy * uz - fz * uy), ly = -(fz * ux - fx * uz), lz = -(fx * uy - fy * ux);
        return new Vec3(origin.x + fx * forwards + ux * up + lx * left, origin.y + fy * forwards + uy * up + ly * left,
                origin.z + fz * forwards + uz * up + lz * left);
    }

    public static LocalCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double left = readDouble(reader, start);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        double up = readDouble(reader, start);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        return new LocalCoordinates(left, up, readDouble(reader, start));
    }

    private static double readDouble(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead()) throw WorldCoordinate.ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        if (reader.peek() != '^') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        }
        reader.skip();
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
    }
}

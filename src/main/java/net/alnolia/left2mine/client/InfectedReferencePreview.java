/*
 * Runs a scripted client-side screenshot sequence, driven by a tick counter that the caller
 * increments. On tick 1 it hides the GUI, sets the FOV and queues setup on the integrated server
 * thread: reset the player, optionally clear an area, and spawn a row of frozen specials facing
 * the player. When setup finishes it sets ready, and any exception is stored in failure instead.
 * Later ticks capture a lineup image and, in the default mode only, four close-ups, teleporting
 * the player before each one.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.survival.SurvivorRuntime;

final class InfectedReferencePreview {
    /**
     * Written on the server thread and read on the client thread, so both fields are volatile; the
     * origin fields are written before ready is set.
     */
    private static volatile boolean ready;
    private static volatile String failure;
    private static double originX;
    private static double originY;
    private static double originZ;
    private static final boolean SPITTER_REFERENCE = Boolean.getBoolean("left2mine.spitterReference");
    /**
     * Spitter mode also sets this flag, so it gets the floor clearing and ends early after the
     * lineup shot.
     */
    private static final boolean JOCKEY_REFERENCE = Boolean.getBoolean("left2mine.jockeyReference") || SPITTER_REFERENCE;

    static boolean tick(int tick) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // A setup error caught on the server thread surfaces here on the next client tick.
        if (failure != null) throw new IllegalStateException(failure);
        if (tick == 1) {
            mc.options.hideGui = true;
            mc.options.fov().set(45);
            IntegratedServer server = mc.getSingleplayerServer();
            UUID uuid = mc.player.getUUID();
            server.execute(() -> {
                try {
                    ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                    ServerLevel level = p.serverLevel();
                    SurvivorRuntime.reset(p); p.setGameMode(GameType.CREATIVE);
                    originX = p.getX(); originY = p.getY(); originZ = p.getZ();
                    if (JOCKEY_REFERENCE) {
                        // remove old specials and lay a clear stone floor in front of the player
                        for (var old : java.util.stream.StreamSupport.stream(level.getAllEntities().spliterator(), false).toList()) if (old instanceof SpecialInfected) old.discard();
                        BlockPos base = p.blockPosition();
                        for (int x = -12; x <= 12; x++) for (int z = -3; z <= 40; z++) {
                            level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                            // Clears every non-empty block from the floor level up to the build
                            // limit, so nothing blocks the view of the spawned row.
                            for (int y = 0; base.getY() + y < level.getMaxBuildHeight(); y++) if (!level.isEmptyBlock(base.offset(x, y, z))) level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                    level.setDayTime(6000L); level.setWeatherParameters(6000, 0, false, false);
                    SpecialKind[] kinds = SPITTER_REFERENCE ? new SpecialKind[]{SpecialKind.SMOKER, SpecialKind.BOOMER, SpecialKind.HUNTER, SpecialKind.JOCKEY, SpecialKind.SPITTER, SpecialKind.CHARGER} :
                            new SpecialKind[]{SpecialKind.SMOKER, SpecialKind.BOOMER, SpecialKind.HUNTER, SpecialKind.CHARGER};
                    for (int i = 0; i < kinds.length; i++) {
                        SpecialInfected mob = SpecialContent.TYPES.get(kinds[i]).get().create(level);
                        // Lateral spacing is 3 blocks; in the default mode 4.5 - i * 3 gives 4.5,
                        // 1.5, -1.5 and -4.5, which the close-up teleports reuse.
                        double offset = SPITTER_REFERENCE ? (new double[]{7.5, 4.5, 1.5, -1.5, -4.5, -7.5})[i] : JOCKEY_REFERENCE ? (new double[]{6, 3, 0, -6})[i] : 4.5 - i * 3;
                        mob.moveTo(p.getX() + offset, p.getY(), p.getZ() + (SPITTER_REFERENCE ? 16 : JOCKEY_REFERENCE ? 12 : 10), 180, 0);
                        // Yaw 180 faces the mobs back toward the player, who is turned to yaw 0;
                        // no AI keeps them in place for the captures.
                        mob.yHeadRot = 180; mob.yBodyRot = 180; mob.setNoAi(true); mob.setSilent(true); level.addFreshEntity(mob);
                    }
                    // ready is set last, so the client captures nothing before the mobs exist.
                    p.connection.teleport(p.getX(), p.getY(), p.getZ(), 0, 2); ready = true;
                } catch (Exception e) { failure = e.toString(); }
            });
        }
        if (tick == 80 && ready) {
            capture(SPITTER_REFERENCE ? "spitter-reference-gap.png" : JOCKEY_REFERENCE ? "jockey-reference-gap.png" : "infected-lineup.png");
            // Both reference modes finish here, so the close-up loop and the tick-280 check never
            // run for them.
            if (JOCKEY_REFERENCE) return true;
        }
        // close-up of each special: move in front of it, then capture once it has settled
        for (int i = 0; i < 4; i++) {
            // Teleports 3 blocks in front of mob i (z + 7 against z + 10), then captures 35 ticks
            // later; for example i = 2 moves at tick 190 to x - 1.5 and captures at tick 225.
            if (tick == 90 + i * 50 && ready) {
                mc.options.fov().set(30); int index = i;
                UUID uuid = mc.player.getUUID(); IntegratedServer server = mc.getSingleplayerServer();
                server.execute(() -> { ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                    p.connection.teleport(originX + 4.5 - index * 3, originY, originZ + 7, 0, -9); });
            }
            if (tick == 125 + i * 50 && ready)
                capture((new String[]{"smoker-face.png", "boomer-face.png", "hunter-face.png", "charger-face.png"})[i]);
        }
        // The last close-up is captured at tick 275, so 280 leaves margin after it.
        return tick >= 280 && ready;
    }

    private static void capture(String name) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // Images are written beside the report file named by the system property.
        Path path = Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name);
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) { image.writeToFile(path); }
    }
}

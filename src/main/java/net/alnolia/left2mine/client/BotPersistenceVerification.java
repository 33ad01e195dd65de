/*
 * Checks that an active session and its bots survive closing and reopening the world, in a save
 * phase and a later load phase chosen by a system property. The client side, tick(), only records
 * the human player's UUID on its first call, rethrows any stored failure and reports done. The
 * real work runs in the server level-tick handler, which starts counting only after that UUID
 * exists. On tick 1, the save phase builds a platform, starts a session and gives each bot
 * seat-specific health, ammo and lives, while the load phase checks that a session is active. On
 * tick 100, save writes a snapshot as SNBT, and load reads it back and compares every seat.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/// Two-phase client-server verification for bot persistence.
///
/// The save phase starts a session, gives three bots distinct health, ammo and lives and records
/// them to a file. The load phase, run after reopening the world, checks the session and bots match.
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotPersistenceVerification {

    /**
     * The phase is read once when the class loads. When it is null, the server handler does
     * nothing.
     */
    private static final String PHASE = System.getProperty("left2mine.botPersistencePhase");
    private static boolean started;
    /**
     * done and failure are written on the server thread and read by the client thread through
     * tick(), so they are volatile.
     */
    private static volatile boolean done;
    private static volatile String failure;
    private static UUID player;
    /**
     * This counts overworld ticks on which the recorded player is present on the server. It is not
     * the client tick count.
     */
    private static int ticks;

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (!started) {
            player = Minecraft.getInstance().player.getUUID();
            started = true;
        }
        return done;
    }

    /**
     * The snapshot file name is the report property with ".snbt" appended, so "out/report" becomes
     * "out/report.snbt". Both phases read the same property, which lets the load phase find the
     * file the save phase wrote.
     */
    private static java.nio.file.Path expected() {
        return java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport") + ".snbt");
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // The handler is limited to the overworld so that ticks advances once per server tick
        // rather than once for every loaded dimension.
        if (PHASE == null || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level)
                || level != level.getServer().overworld()) return;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(player);
        // Until the reconnecting human is on the server's player list, the handler returns without
        // counting.
        if (p == null) return;
        try {
            ticks++;
            if (ticks == 1) {
                check(PHASE.equals("save") || PHASE.equals("load"), "Expected save or load phase");
                if (PHASE.equals("save")) {
                    if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                    // The platform is a 13 by 13 stone floor at y 179, with five layers of air
                    // from y 180 to 184 and the spawn marker at its centre.
                    BlockPos base = p.blockPosition().atY(180);
                    for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
                        level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                        for (int y = 0; y < 5; y++)
                            level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                    }
                    level.setBlock(base, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
                    MapRuntime.loaded((MapBlockEntity) level.getBlockEntity(base));
                    MapSavedData.get(level).edit(tag -> MapSavedData.putPosition(tag, "spawn", base));
                    GameSessions.start(level, 2, false);
                    for (SurvivorBot b : bots(level)) {
                        b.setNoAi(true);
                        // Values depend on the seat: slot 0 gets 10 health and 4 ammo, and slot 2
                        // gets 12 health and 6 ammo. A load phase that swapped bots between seats
                        // would therefore fail the comparison.
                        b.setHealth(10 + b.rosterSlot);
                        b.setAbsorptionAmount(0);
                        SurvivorState.data(b).putInt("lives", 2);
                        // Inventory slot 1 holds the gun. Its state tag gets the new ammo count
                        // and is then written back as the stack's custom data.
                        ItemStack gun = b.inventory.get(1);
                        CompoundTag state = GunItem.state(gun);
                        state.putInt("ammo", 4 + b.rosterSlot);
                        gun.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                                net.minecraft.world.item.component.CustomData.of(state));
                    }
                } else {
                    check(MapSavedData.get(level).inGame(), "Active session survives closing world");
                }
            }
            // Tick 100 comes 99 ticks after setup. That gives the session time before the bot
            // count and the snapshot are checked.
            if (ticks == 100) {
                List<SurvivorBot> bots = bots(level);
                // Both phases require exactly three living bots. In the load phase this catches
                // bots that were duplicated or lost while the world was reopened.
                check(bots.size() == 3, "Exactly three bots after human connection");
                MapSavedData data = MapSavedData.get(level);
                if (PHASE.equals("save")) {
                    CompoundTag saved = new CompoundTag();
                    saved.putInt("seed", data.seed());
                    saved.putIntArray("characters", data.fields("survivorRoster")
                            .getCompound("survivorRoster").getIntArray("characters"));
                    ListTag actors = new ListTag();
                    for (SurvivorBot b : bots) {
                        CompoundTag t = new CompoundTag();
                        t.putUUID("id", b.getUUID());
                        t.putInt("slot", b.rosterSlot);
                        t.putInt("character", b.character().ordinal());
                        t.putFloat("health", b.getHealth());
                        t.putInt("ammo", GunItem.ammo(b.inventory.get(1)));
                        t.putInt("lives", SurvivorState.lives(b));
                        actors.add(t);
                    }
                    saved.put("bots", actors);
                    // The tag's toString form is SNBT, which TagParser.parseTag reads back in the
                    // load phase.
                    Files.writeString(expected(), saved.toString());
                } else {
                    CompoundTag saved = TagParser.parseTag(Files.readString(expected()));
                    check(saved.getInt("seed") == data.seed(), "World reload preserves session seed");
                    check(Arrays.equals(saved.getIntArray("characters"), data.fields("survivorRoster")
                            .getCompound("survivorRoster").getIntArray("characters")),
                            "World reload preserves whole cast and seat order");
                    // 10 is the NBT type id for compound tags, so only compound entries of "bots"
                    // are read.
                    for (var entry : saved.getList("bots", 10)) {
                        CompoundTag t = (CompoundTag) entry;
                        // Bots are matched by roster slot, not by UUID, so the UUID check that
                        // follows proves each seat kept its own bot. A missing seat makes
                        // orElseThrow throw, and the error is stored as the failure.
                        SurvivorBot b = bots.stream().filter(candidate -> candidate.rosterSlot == t.getInt("slot"))
                                .findFirst().orElseThrow();
                        check(b.getUUID().equals(t.getUUID("id")),
                                "World reload preserves bot identity in seat " + b.rosterSlot);
                        // Health is compared with exact float equality against the saved value.
                        check(b.character().ordinal() == t.getInt("character")
                                        && b.getHealth() == t.getFloat("health")
                                        && GunItem.ammo(b.inventory.get(1)) == t.getInt("ammo")
                                        && SurvivorState.lives(b) == t.getInt("lives"),
                                "World reload preserves character, health, ammo and lives in seat "
                                        + b.rosterSlot);
                    }
                    // Only the load phase stops the session. The save phase leaves it running so
                    // that the world is closed with a session still active.
                    GameSessions.stop(level);
                }
                done = true;
            }
        } catch (Throwable e) {
            failure = "Persistence " + PHASE + " tick " + ticks + ": " + e;
            e.printStackTrace();
        }
    }

    /**
     * Every living SurvivorBot in the level is collected, whatever team or session it belongs to.
     */
    private static List<SurvivorBot> bots(ServerLevel level) {
        ArrayList<SurvivorBot> result = new ArrayList<>();
        for (var e : level.getAllEntities())
            if (e instanceof SurvivorBot b && b.isAlive()) result.add(b);
        return result;
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * The text is chosen by phase. In the save phase it tells the operator to reopen the world
     * with the load phase.
     */
    static String report() {
        return PHASE.equals("save")
                ? "PASS: Saved active session with three distinct bot health, ammo and life states. Reopen with load phase.\n"
                : "PASS: Full world close/reopen preserves session seed, cast, seat order, exact bot identities, "
                + "health, ammunition and lives; one reconnecting human plus three bots, without duplicates.\n";
    }
    private BotPersistenceVerification() {
    }
}

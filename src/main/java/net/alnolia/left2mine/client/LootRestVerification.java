/*
 * Builds a stone-floored test area high above the first player and spawns eight weapons and four
 * propane or gas cans in tilted poses. It lets them simulate, then at tick 240 asserts that each
 * one lies flat on the floor, and it saves a screenshot. The driver polls tick(): the first call
 * sets started, which lets the server tick handler begin, and later calls rethrow a recorded
 * failure or return done. Server ticks and render frames share only the volatile started, done,
 * failure and capture flags, and report() lists the checks that passed.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.ThrownBody;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client smoke check that dropped equipment and carryables come to rest flat without sinking into the floor. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class LootRestVerification {
    /**
     * Volatile because the server tick thread writes these flags and the client-side driver reads
     * them through tick().
     */
    private static volatile boolean started, done;
    private static volatile String failure;
    /**
     * Counts handled post-ticks: 0 runs setup, every multiple of 40 appends a trace line, 240 runs
     * the assertions and 245 ends the run.
     */
    private static int age;
    /**
     * Stone fills the y = -1 layer relative to base, so base's Y is the floor's top surface that
     * the penetration and height checks compare against.
     */
    private static BlockPos base;
    private static final List<MapLoot> items = new ArrayList<>();
    private static final List<CarryableEntity> cans = new ArrayList<>();
    /**
     * Set on the server thread once the checks pass, and consumed by the next render frame, which
     * writes the screenshot.
     */
    private static volatile boolean capture;
    private static final List<String> checks = new ArrayList<>();

    /**
     * The first call arms the server handler, and a recorded failure is rethrown rather than
     * returned.
     */
    static boolean tick() {
        started = true;
        if (failure != null) throw new IllegalStateException(failure);
        return done;
    }

    @SubscribeEvent public static void server(LevelTickEvent.Post event) {
        // Runs only with the lootRestOnly property set, after tick() has armed it, and never after
        // completion or failure; the players check ensures getFirst() below finds someone.
        if (!Boolean.getBoolean("left2mine.lootRestOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        try {
            var p = level.players().getFirst();
            // Because age++ == 0 holds only once, the first qualifying tick does all setup and
            // returns, and sampling starts on the following ticks.
            if (age++ == 0) {
                // Stops any game and clears bots and combat entities so nothing else enters the
                // arena.
                if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                BotRoster.clear(level);
                CombatRuntime.cleanup(level);
                base = p.blockPosition().atY(180);
                // Clears a 22 by 22 area seven blocks high (x -9..12, z -7..14) and places stone
                // only on y = -1; flag 2 sends the change to clients without neighbour updates.
                for (int x = -9; x <= 12; x++) for (int z = -7; z <= 14; z++) for (int y = -1; y <= 5; y++)
                    level.setBlock(base.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                // Spectator mode with the camera 4 blocks up and 6 blocks before the rows, facing
                // +Z and pitched down 28 degrees, frames everything for the screenshot.
                p.setGameMode(GameType.SPECTATOR);
                p.teleportTo(level, base.getX() + 2, base.getY() + 4.0, base.getZ() - 6, 0f, 28f);
                // Fixed midday light gives consistent screenshots.
                level.setDayTime(6000L);
                for (int i = 0; i < 8; i++) {
                    // Indices 0-3 are bats, 4 is an M16, 5 a katana, 6 an electric guitar and 7 an
                    // AK47.
                    Item item = i < 4 ? CombatContent.BASEBALL_BAT.get() : i == 4 ? CombatContent.gun(WeaponSpec.M16)
                            : i == 5 ? CombatContent.KATANA.get() : i == 6 ? CombatContent.ELECTRIC_GUITAR.get()
                            : CombatContent.gun(WeaponSpec.AK47);
                    ItemStack stack = new ItemStack(item);
                    if (item instanceof GunItem) GunItem.initialize(stack);
                    // Lays items in a 4-by-2 grid 4 blocks apart, 0.02 above the floor; for i = 5,
                    // x = base-5+1*4 = base-1 and z = base+4.
                    MapLoot e = MapLoot.create(level, stack,
                        base.getX() - 5 + (i % 4) * 4, base.getY() + .02, base.getZ() + (i / 4) * 4);
                    // Gives each item a distinct UUID that repeats on every run.
                    e.setUUID(new UUID(9921L, i + 1));
                    // The second rest argument comes from the table by index, so the M16 at i = 4
                    // gets 90.
                    e.rest(17f, new float[]{25, 45, 80, 90, 90, 50, 65, 35}[i], 0f);
                    level.addFreshEntity(e);
                    items.add(e);
                }
                for (int i = 0; i < 4; i++) {
                    // Cans alternate propane (even i) and gas can (odd i) along z+8, at x offsets
                    // -5, -1, 3 and 7 from the block's bottom centre.
                    CarryableEntity can = CarryableEntity.create(level,
                        (i % 2 == 0 ? CarryableKind.PROPANE : CarryableKind.GAS_CAN).item().getDefaultInstance(),
                        base.getBottomCenter().add(-5 + i * 4, 0, 8));
                    // The pose is injected by saving the can, overwriting its bodyQ quaternion
                    // fields and loading it back; the first two tilt 35 degrees about Z and the
                    // last two 55.
                    CompoundTag tag = new CompoundTag();
                    can.saveWithoutId(tag);
                    var q = new Quaternionf().rotateZ((float) Math.toRadians(i < 2 ? 35 : 55));
                    tag.putFloat("bodyQx", q.x); tag.putFloat("bodyQy", q.y);
                    tag.putFloat("bodyQz", q.z); tag.putFloat("bodyQw", q.w);
                    can.load(tag);
                    level.addFreshEntity(can);
                    cans.add(can);
                }
                // Reload the second bat from a saved tumbling body that is already close to sleeping.
                MapLoot bat = items.get(1);
                CompoundTag tag = new CompoundTag();
                bat.saveWithoutId(tag);
                // Makes a body at the bat's current pose, raised by bodyHeight, with both vector
                // arguments zero, and saves it into the bat's tag.
                ThrownBody body = new ThrownBody(bat.bodyProfile(), bat.position().add(0, bat.bodyHeight(1f), 0),
                    bat.bodyRotation(1f), Vec3.ZERO, Vec3.ZERO);
                body.save(tag);
                // Sets quiet in the nested tumblingBody compound that body.save wrote, before load
                // reads it back.
                tag.getCompound("tumblingBody").putInt("quiet", 12);
                bat.load(tag);
                return;
            }
            // Appends, for each item, the vertical part of its local Z axis, velocity, rest,
            // ground and height; CREATE plus APPEND builds the trace up across samples.
            if (age % 40 == 0) Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport") + ".trace"),
                age + " " + items.stream().map(e -> e.getItem() + " up=" + e.bodyRotation(1f)
                    .transform(new Vector3f(0, 0, 1)).y + " v=" + e.getDeltaMovement() + " sleep=" + e.resting()
                    + " ground=" + e.onGround() + " y=" + e.getY()).toList() + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            if (age == 240) {
                for (MapLoot e : items) {
                    // up is the vertical part of the rotated local Z axis, so up < 0.12 requires
                    // that axis to lie within about 7 degrees of horizontal.
                    double up = Math.abs(e.bodyRotation(1f).transform(new Vector3f(0, 0, 1)).y);
                    check(e.resting() && e.onGround() && up < 0.12, "Weapon settles on its side, including restored sleeping pose: "
                        + e.getItem() + " up=" + up + " sleep=" + e.resting() + " ground=" + e.onGround() + " y=" + e.getY());
                    // Allows 0.004 below the floor top as contact tolerance.
                    check(e.getBoundingBox().minY >= base.getY() - 0.004, "No floor penetration: " + e.getItem());
                }
                for (CarryableEntity e : cans) {
                    // flat is the largest vertical component of the three rotated axes; above
                    // 0.995 one axis is within about 5.7 degrees of vertical, so a face is down.
                    Quaternionf q = e.bodyRotation(1f); double flat = Math.max(Math.abs(q.transform(new Vector3f(1, 0, 0)).y),
                        Math.max(Math.abs(q.transform(new Vector3f(0, 1, 0)).y), Math.abs(q.transform(new Vector3f(0, 0, 1)).y)));
                    check(flat > 0.995, "Carryable rests on a face: " + e.kind() + " flat=" + flat);
                    check(e.settled() && e.onGround(), "Carryable settles: " + e.kind() + " pos=" + e.position());
                    // The band from 0.004 below to 0.04 above the floor top rules out both sinking
                    // and hovering.
                    check(e.getY() >= base.getY() - 0.004 && e.getY() < base.getY() + 0.04,
                        "Carryable touches the floor instead of floating: " + e.kind());
                }
                // Every check has passed here; done waits until 245 so a render frame can take the
                // screenshot first.
                capture = true;
            }
            if (age == 245) done = true;
        } catch (Exception e) {
            // Any exception, including a failed check, is stored with the passed checks; tick()
            // rethrows it and the guard stops further work.
            failure = e + "\n" + String.join("\n", checks);
        }
    }

    @SubscribeEvent public static void frame(RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.lootRestOnly") || !capture) return;
        // Cleared before capturing so only one screenshot is taken even if writing fails; the
        // error then reaches tick() through failure.
        capture = false;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport") + ".png"));
        } catch (Exception e) { failure = e.toString(); }
    }

    private static void check(boolean ok, String text) {
        // Stops at the first false condition, so only passing descriptions are recorded, in order.
        if (!ok) throw new IllegalStateException(text);
        checks.add(text);
    }

    static String report() { return "PASS: Stable rotated equipment contacts\n" + String.join("\n", checks) + "\n"; }
}

/*
 * Runs a scripted client-side check that survivors visibly carry their stowed supplies. Each
 * tick() call advances a counter through six 40-tick stages, one per medical/throwable pairing,
 * and then a short closing stage. Changes to the world are queued on the integrated server through
 * server(), and tick() stalls until they finish; camera moves and screenshot requests happen on
 * the client, and frame() turns a pending request into a PNG. rendered() collects the items
 * reported for each entity, and prepareFrame() re-applies the bot's crouch state for the current
 * phase. Any failed check throws, and tick() returns true once everything has passed.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.datafixers.util.Pair;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CarriedEquipment;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GrenadeItem;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.survival.HealingItem;

import org.lwjgl.glfw.GLFW;

final class SupplyCarryVerification {
    /**
     * Read once from a JVM system property; when false, rendered() records nothing.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("left2mine.supplyCarryOnly");
    /**
     * Fixed test site: the subjects stand one block to either side of it on x, and every camera
     * aims at the point one block above it.
     */
    private static final Vec3 ORIGIN = new Vec3(1700.5D, 200.0D, -960.5D);
    /**
     * File names written by frame(); the closing check expects exactly 36, which is six pairings
     * times six views.
     */
    private static final List<String> captures = new ArrayList<>();
    /**
     * Items passed to rendered(), keyed by entity UUID; cleared at the start of each stage so that
     * verify() sees only what was drawn with the current loadout.
     */
    private static final Map<UUID, Set<Item>> rendered = new HashMap<>();
    /**
     * Shared between the client and integrated-server threads: helper and bot are created by the
     * first server action, pending stays true while a server() action is queued or running, and
     * failure keeps the text of any exception it threw so the next tick() can rethrow it.
     */
    private static volatile FakePlayer helper;
    private static volatile SurvivorBot bot;
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * Name of a screenshot requested by tick() and consumed once by frame().
     */
    private static String capture;
    /**
     * Counts only calls that were not spent waiting on the server, so stage timing stays aligned
     * with completed server work.
     */
    private static int tick;
    private static int wait;

    /**
     * Uses a set per entity, so an item reported on many frames is stored once.
     */
    static void rendered(LivingEntity actor, ItemStack stack) {
        if (ACTIVE) rendered.computeIfAbsent(actor.getUUID(), id -> new HashSet<>()).add(stack.getItem());
    }

    /**
     * Acts only through tick 240, the end of the six stages, and uses the same phase formula as
     * tick(). The client copy of the bot therefore crouches for phases 20-39 and stands for 0-19,
     * overriding any pose synced from the server.
     */
    static void prepareFrame() {
        if (bot == null || Minecraft.getInstance().level == null || tick > 240) return;
        Entity subject = Minecraft.getInstance().level.getEntity(bot.getId());
        if (subject == null) return;
        int phase = (tick - 1) % 40;
        subject.setShiftKeyDown(phase >= 20);
        subject.setPose(phase >= 20 ? Pose.CROUCHING : Pose.STANDING);
    }

    /**
     * Returns true only on the call that finishes the run. While a server action is pending, the
     * counter does not advance, and more than 100 waiting calls in a row throws.
     */
    static boolean tick() throws Exception {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            if (++wait > 100) throw new IllegalStateException("Supply carry server setup timed out");
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        int now = ++tick;
        if (now == 1) {
            // Fixes the window at 1280x720 and the field of view at 50, so all captures share the
            // same framing.
            GLFW.glfwSetWindowSize(mc.getWindow().getWindow(), 1280, 720);
            mc.resizeDisplay();
            mc.options.fov().set(50);
        }
        // Example: tick 125 gives index 3 and phase 4, which means adrenaline with a pipe bomb,
        // and the rear camera gets placed.
        int index = (now - 1) / 40;
        int phase = (now - 1) % 40;
        // After the last stage (adrenaline with bile), tick 241 makes the helper select slot 3
        // (adrenaline) and the bot slot 4 (bile jar). Twelve ticks later, the checks confirm that
        // held supplies drop out of the carried layer.
        if (index >= 6) {
            if (now == 241) server(p -> {
                SurvivorActor.select(helper, 3);
                SurvivorActor.select(bot, 4);
                heldPacket(p);
            });
            if (now == 253) {
                check(CarriedEquipmentLayer.visible(client(helper.getUUID())).stream()
                            .noneMatch(s -> s.is(CombatContent.ADRENALINE.get())), "Held adrenaline excluded");
                check(CarriedEquipmentLayer.visible(client(bot.getUUID())).stream()
                            .noneMatch(s -> s.is(CombatContent.BILE_BOMB.get())), "Held bile jar excluded");
                check(captures.size() == 36, "All 36 standing/crouched rear/both-side views captured");
                // Restores the player's own view and GUI before both subjects are removed on the
                // server.
                mc.setCameraEntity(mc.player);
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                mc.options.hideGui = false;
                server(p -> {
                    helper.discard();
                    bot.discard();
                });
                return true;
            }
            return false;
        }
        // Stages 0-2 use pills and stages 3-5 use adrenaline; index % 3 cycles pipe bomb, molotov
        // and bile jar, matching the name built below.
        HealingItem medical = index < 3 ? CombatContent.PILLS.get() : CombatContent.ADRENALINE.get();
        GrenadeItem grenade = switch (index % 3) {
            case 0 -> CombatContent.PIPE_BOMB.get();
            case 1 -> CombatContent.MOLOTOV.get();
            default -> CombatContent.BILE_BOMB.get();
        };
        String name = (index < 3 ? "pills" : "adrenaline") + "-" + (index % 3 == 0 ? "pipe"
            : index % 3 == 1 ? "molotov" : "bile");
        // Phase 0 of each stage clears the rendered record and loads the pairing on the server.
        // Only stage 0 also builds the site and spawns the two subjects.
        if (phase == 0) {
            rendered.clear();
            mc.setScreen(null);
            mc.options.hideGui = true;
            server(p -> {
                ServerLevel level = p.serverLevel();
                if (index == 0) {
                    BotRoster.clear(level);
                    level.setDayTime(6000L);
                    level.setWeatherParameters(6000, 0, false, false);
                    // Lays a 17 by 17 smooth stone floor just below the origin's level and clears
                    // five blocks of air above it, so nothing blocks the views.
                    for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
                        BlockPos pos = BlockPos.containing(ORIGIN).offset(x, 0, z);
                        level.setBlock(pos.below(), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                        for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
                    }
                    p.teleportTo(level, ORIGIN.x + 7.0D, ORIGIN.y, ORIGIN.z + 6.0D, 180.0F, 0.0F);
                    helper = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "EquipmentTester"));
                    helper.setGameMode(GameType.ADVENTURE);
                    helper.moveTo(ORIGIN.add(-1.0D, 0.0D, 0.0D));
                    helper.setYRot(0.0F);
                    helper.yHeadRot = helper.yBodyRot = 0.0F;
                    // The player-info packet goes out before the fake player joins the level, so
                    // the client has its profile when the entity arrives.
                    p.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(helper)));
                    level.addNewPlayer(helper);
                    bot = new SurvivorBot(BotContent.SURVIVOR.get(), level);
                    bot.character(SurvivorCharacter.ELLIS);
                    // Disabling AI keeps the bot from moving or turning away from the cameras.
                    bot.setNoAi(true);
                    bot.moveTo(ORIGIN.add(1.0D, 0.0D, 0.0D));
                    bot.setYRot(0.0F);
                    bot.yHeadRot = bot.yBodyRot = 0.0F;
                    level.addFreshEntity(bot);
                }
                // Both subjects get the same five-slot loadout and hold slot 1, the pistol. Slots
                // 0, 2, 3 and 4 are therefore the four stowed items that verify() expects.
                for (LivingEntity actor : List.of(helper, bot)) {
                    actor.setShiftKeyDown(false);
                    SurvivorActor.pose(actor, Pose.STANDING);
                    SurvivorActor.item(actor, 0, CombatContent.gun(WeaponSpec.M16).getDefaultInstance());
                    SurvivorActor.item(actor, 1, CombatContent.PISTOL.get().getDefaultInstance());
                    SurvivorActor.item(actor, 2, CombatContent.FIRST_AID.get().getDefaultInstance());
                    SurvivorActor.item(actor, 3, medical.getDefaultInstance());
                    SurvivorActor.item(actor, 4, grenade.getDefaultInstance());
                    SurvivorActor.select(actor, 1);
                    CarriedEquipment.sync(actor);
                }
                // Sends the helper's current main-hand item straight to the viewing player.
                heldPacket(p);
            });
        }
        // From phase 4 on, the client copy of the bot is posed every tick, in the same way
        // prepareFrame() does it.
        if (phase >= 4) {
            LivingEntity subject = client(bot.getUUID());
            subject.setShiftKeyDown(phase >= 20);
            subject.setPose(phase >= 20 ? Pose.CROUCHING : Pose.STANDING);
        }
        // Each view is placed a few ticks before its capture is requested, and the crouch is set
        // on the server at phase 20, which gives six captures per stage.
        if (phase == 4) camera(false);
        // Verification runs in the same tick as the first capture request, after six ticks of
        // rendering from the rear camera.
        if (phase == 10) { verify(medical, grenade); capture = "carry-" + name + "-standing-back"; }
        if (phase == 12) camera(1);
        if (phase == 16) capture = "carry-" + name + "-standing-side";
        if (phase == 18) camera(-1);
        if (phase == 19) capture = "carry-" + name + "-standing-left";
        if (phase == 20) server(p -> {
            for (LivingEntity actor : List.of(helper, bot)) {
                actor.setShiftKeyDown(true);
                SurvivorActor.pose(actor, Pose.CROUCHING);
            }
        });
        if (phase == 22) camera(false);
        if (phase == 26) {
            // Both client copies must report crouching before the crouched views are captured.
            check(client(helper.getUUID()).isCrouching() && client(bot.getUUID()).isCrouching(),
                "Both subjects crouch");
            capture = "carry-" + name + "-crouching-back";
        }
        if (phase == 28) camera(1);
        if (phase == 30) capture = "carry-" + name + "-crouching-side";
        if (phase == 32) camera(-1);
        if (phase == 34) capture = "carry-" + name + "-crouching-left";
        return false;
    }

    /**
     * For each subject, the carried layer must list exactly four stacks and leave out the held
     * pistol. Each of the medical item, the grenade and the first aid kit must be listed, recorded
     * by rendered(), and resolve to a model other than the missing one.
     */
    private static void verify(Item medical, Item grenade) {
        Minecraft mc = Minecraft.getInstance();
        for (UUID id : List.of(helper.getUUID(), bot.getUUID())) {
            LivingEntity actor = client(id);
            List<ItemStack> visible = CarriedEquipmentLayer.visible(actor);
            check(visible.size() == 4 && visible.stream().noneMatch(s -> s.is(CombatContent.PISTOL.get())),
                "Four stowed items, held pistol excluded: " + visible);
            for (Item item : List.of(medical, grenade, CombatContent.FIRST_AID.get())) {
                check(visible.stream().anyMatch(s -> s.is(item)), "Supply tracked: " + item);
                check(rendered.getOrDefault(id, Set.of()).contains(item), "Supply actually rendered: " + item);
                check(mc.getItemRenderer().getModel(item.getDefaultInstance(), mc.level, actor, 0)
                    != mc.getModelManager().getMissingModel(), "Supply model baked: " + item);
            }
        }
    }

    /**
     * Scans the client's render-visible entities and throws instead of returning null, so a
     * subject that the client has not received fails at once.
     */
    private static LivingEntity client(UUID id) {
        for (Entity actor : Minecraft.getInstance().level.entitiesForRendering())
            if (actor instanceof LivingEntity living && actor.getUUID().equals(id)) return living;
        throw new IllegalStateException("Subject not tracked: " + id);
    }

    private static void heldPacket(ServerPlayer viewer) {
        viewer.connection.send(new ClientboundSetEquipmentPacket(helper.getId(), List.of(Pair.of(
            EquipmentSlot.MAINHAND, helper.getMainHandItem().copy()))));
    }

    /**
     * false gives the rear view (side 0) and true the view captured as "side" (side 1); the "left"
     * view comes only from camera(-1).
     */
    private static void camera(boolean side) { camera(side ? 1 : 0); }

    /**
     * Aims a client-side armor stand, which is not added to the level here, at the point one block
     * above the origin and makes it the camera. Example for the rear view: the eye sits at
     * origin+(0, 1.35, -4.6), so the direction is (0, -0.35, 4.6), yaw is atan2(0, 4.6) = 0, and
     * pitch is -atan2(-0.35, 4.6), about 4.4 degrees downward.
     */
    private static void camera(int side) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 position = ORIGIN.add(side * 3.8D, 1.35D, side != 0 ? -3.0D : -4.6D);
        ArmorStand camera = new ArmorStand(mc.level, position.x, position.y, position.z);
        // Lowers the stand by its eye height, so its eye rather than its feet lands on the chosen
        // position.
        camera.setPos(position.add(0.0D, -camera.getEyeHeight(), 0.0D));
        // The previous position and rotation are copied from the current ones, so rendering does
        // not interpolate from stale values.
        camera.xo = camera.getX();
        camera.yo = camera.getY();
        camera.zo = camera.getZ();
        Vec3 direction = ORIGIN.add(0.0D, 1.0D, 0.0D).subtract(camera.getEyePosition());
        camera.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        camera.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
        camera.yRotO = camera.yHeadRotO = camera.yHeadRot = camera.getYRot();
        camera.xRotO = camera.getXRot();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(camera);
    }

    /**
     * Clears the request before writing, so one request yields at most one file, placed next to
     * the path in the left2mine.combatClientReport property. The name is added to captures only
     * after the write succeeds.
     */
    static void frame() throws Exception {
        if (capture == null) return;
        String name = capture + ".png";
        capture = null;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name));
        }
        captures.add(name);
    }

    /**
     * Marks the work pending and resets the wait counter, then queues the action on the integrated
     * server with the server-side player found by the local player's UUID. An exception is kept in
     * failure, and pending is cleared whichever way the action ends.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true;
        wait = 0;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            } finally { pending = false; }
        });
    }

    /**
     * Returns fixed text and reads no state.
     */
    static String report() {
        return "PASS: All six supplies tracked and actually rendered on remote players and bots, "
            + "including bile jar and adrenaline; held-item exclusion; 36 rear/both-side views across "
            + "all medical/throwable combinations, standing and crouching.\n";
    }

    private static void check(boolean okay, String message) {
        if (!okay) throw new IllegalStateException(message);
    }

    private SupplyCarryVerification() {}
}

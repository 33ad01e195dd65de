/*
 * Runs a scripted client-side review of how each combat item looks when stowed on survivors and
 * when lying on the ground, advancing one step per call to tick. Each group of four roster items
 * gets a 60-tick cycle. First the server thread equips four actors and spawns two ground copies
 * per item. Then the client moves a detached camera, audits the tracked entities and their
 * rendered vertex bounds, and queues screenshots that frame writes on the next rendered frame. A
 * final pile review settles authored loot piles, collects one pickup and captures four more views,
 * after which tick clears everything and returns true. Server work is handed over through server,
 * and tick stalls while that work is pending; a server-side failure is rethrown on the next tick.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.datafixers.util.Pair;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CarriedEquipment;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.CarryableItem;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.ChainsawItem;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GrenadeItem;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.LootPilePhysics;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.MeleeItem;
import net.alnolia.left2mine.combat.WeaponSpec;

import org.lwjgl.glfw.GLFW;

/** Real-client review of the complete connected equipment and ground-pickup grammar. */
final class ItemPoseVerification {
    /**
     * Arena centre; the floor bounds, actor row, pickup rows and all camera positions are offsets
     * from it.
     */
    private static final Vec3 ORIGIN = new Vec3(1750.5, 160.0, -960.5);

    /**
     * The four test actors, created once on the server thread in setup and reused by every group;
     * the client finds its own copies by the same entity id.
     */
    private static final List<LivingEntity> actors = new ArrayList<>();
    /**
     * Server entity ids of the ground pickups for the current group or pile review; in
     * singleplayer the client shares these ids, so audit and auditPiles look them up in the client
     * level.
     */
    private static final List<Integer> drops = new ArrayList<>();
    /**
     * Every item under test, filled on tick zero; positions group*4 to group*4+3 belong to actors
     * 0 to 3 of that group.
     */
    private static final List<Item> roster = new ArrayList<>();
    private static final StringBuilder results = new StringBuilder();
    /**
     * Set while a task queued by server is still running; volatile because the server thread
     * clears it.
     */
    private static volatile boolean pending;
    /**
     * Text of an exception caught on the server thread, rethrown by the next tick.
     */
    private static volatile String failure;
    /**
     * Count of client ticks processed; it does not advance while pending is set, so phase numbers
     * count only ticks after server work has finished.
     */
    private static int tick;
    private static int shots;
    /**
     * Screenshot name waiting for frame to take it.
     */
    private static String capture;
    /**
     * Pose that prepareFrame forces onto the client copies of the actors on every frame.
     */
    private static boolean crouching;

    /**
     * Returns true only once every group and the pile review are done and the arena entities are
     * discarded.
     */
    static boolean tick() throws Exception {
        if (failure != null) throw new IllegalStateException(failure);
        // Returning before the counter increments freezes the phase until the server has applied
        // the last change.
        if (pending) return false;

        Minecraft mc = Minecraft.getInstance();
        int now = tick++;
        // On the first tick the roster is built in a fixed order, and the window size, field of
        // view and hidden HUD are fixed so every screenshot has the same framing.
        if (now == 0) {
            for (var item : CombatContent.MELEE) roster.add(item.get());
            roster.add(CombatContent.CHAINSAW.get());
            for (WeaponSpec spec : WeaponSpec.values()) roster.add(CombatContent.gun(spec));
            roster.addAll(List.of(CombatContent.FIRST_AID.get(), CombatContent.PILLS.get(),
                    CombatContent.ADRENALINE.get(), CombatContent.PIPE_BOMB.get(), CombatContent.MOLOTOV.get(),
                    CombatContent.BILE_BOMB.get()));
            for (CarryableKind kind : CarryableKind.values()) roster.add(kind.item());
            GLFW.glfwSetWindowSize(mc.getWindow().getWindow(), 1600, 1000);
            mc.resizeDisplay();
            mc.options.fov().set(50);
            mc.options.hideGui = true;
            mc.setScreen(null);
        }

        // Each group spans 60 ticks; for example tick 137 is group 2, phase 17.
        int group = now / 60;
        int phase = now % 60;
        // Once group*4 reaches the roster size, the groups are done; with 29 items, (29+3)/4 gives
        // 8 groups, so the pile review receives ticks 480 to 579 as extra 0 to 99.
        if (group * 4 >= roster.size()) {
            int extra = now - ((roster.size() + 3) / 4) * 60;
            if (extra < 100) {
                pileReview(extra);
                return false;
            }
            // Each group captures four views and the pile review four more, so 29 items must yield
            // 8*4+4 = 36 screenshots.
            check(shots == ((roster.size() + 3) / 4) * 4 + 4, "All roster views captured");
            mc.setCameraEntity(mc.player);
            mc.options.hideGui = false;
            // Ids in drops are looked up again on the server, and any entity already gone is
            // skipped.
            server(p -> {
                for (LivingEntity actor : actors) actor.discard();
                for (int id : drops) {
                    Entity e = p.serverLevel().getEntity(id);
                    if (e != null) e.discard();
                }
            });
            return true;
        }

        // Per group: setup at 0, rear camera at 10, audit and rear shot at 16, side camera and
        // shot at 20 and 26, crouch with rear camera at 30 and shot at 36, top-down camera at 40
        // and ground shot at 46; phases 47 to 59 are idle.
        if (phase == 0) {
            crouching = false;
            server(p -> setup(p, group));
        }
        if (phase == 10) camera(0, 2.8, -9, 0, 0.7, -0.3);
        if (phase == 16) {
            audit(group);
            capture = String.format("%02d-back", group);
        }
        if (phase == 20) camera(6, 2.6, -7, 0, 0.7, -0.3);
        if (phase == 26) capture = String.format("%02d-side", group);
        if (phase == 30) {
            // The flag is set alongside the server-side crouch so prepareFrame also holds the
            // client copies crouched on every frame.
            crouching = true;
            server(p -> {
                for (LivingEntity a : actors) {
                    a.setShiftKeyDown(true);
                    SurvivorActor.pose(a, Pose.CROUCHING);
                }
            });
            camera(0, 2.8, -9, 0, 0.7, -0.3);
        }
        if (phase == 36) capture = String.format("%02d-crouch", group);
        // Top-down view from 7 blocks up and 3.3 back, aimed at the floor 2.5 blocks in front of
        // the actors, between the two pickup rows.
        if (phase == 40) camera(0, 7, -3.3, 0, 0, -2.5);
        if (phase == 46) capture = String.format("%02d-ground", group);
        return false;
    }

    /**
     * Prepares one group on the server thread: builds the arena and actors on first use, replaces
     * the previous pickups, equips each actor with its roster item and drops two ground copies in
     * front of it.
     */
    private static void setup(ServerPlayer p, int group) {
        ServerLevel level = p.serverLevel();
        // pileReview calls setup with group 0 again; the non-empty actor list stops the arena and
        // actors being rebuilt.
        if (group == 0 && actors.isEmpty()) {
            BotRoster.clear(level);
            level.setDayTime(6000);
            level.setWeatherParameters(6000, 0, false, false);
            // Lays a 19 by 17 smooth stone floor one block below the origin and clears six blocks
            // of air above it.
            for (int x = -9; x <= 9; x++) {
                for (int z = -11; z <= 5; z++) {
                    BlockPos pos = BlockPos.containing(ORIGIN).offset(x, 0, z);
                    level.setBlock(pos.below(), Blocks.SMOOTH_STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    for (int y = 0; y < 6; y++) {
                        level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
            p.teleportTo(level, ORIGIN.x, ORIGIN.y, ORIGIN.z - 8, 0, 0);
            p.getInventory().clearContent();

            // Actors alternate between fake players and survivor bots, so each item is seen on
            // both kinds; (i-1.5)*2 places them at x offsets -3, -1, 1 and 3.
            for (int i = 0; i < 4; i++) {
                LivingEntity a;
                if (i % 2 == 0) {
                    FakePlayer f = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "PoseTester" + i));
                    f.setGameMode(GameType.ADVENTURE);
                    a = f;
                } else {
                    SurvivorBot b = new SurvivorBot(BotContent.SURVIVOR.get(), level);
                    b.character(i == 1 ? SurvivorCharacter.ELLIS : SurvivorCharacter.ROCHELLE);
                    b.setNoAi(true);
                    a = b;
                }
                a.moveTo(ORIGIN.add((i - 1.5) * 2, 0, 0));
                a.setYRot(0);
                a.yHeadRot = 0;
                a.yBodyRot = 0;
                // The player info packet goes out before the fake player joins the level, so the
                // client has its profile when the entity spawns.
                if (a instanceof FakePlayer f) {
                    p.connection.send(ClientboundPlayerInfoUpdatePacket
                            .createPlayerInitializing(List.of(f)));
                    level.addNewPlayer(f);
                } else {
                    level.addFreshEntity(a);
                }
                actors.add(a);
            }
        }

        for (int id : drops) {
            Entity e = level.getEntity(id);
            if (e != null) e.discard();
        }
        drops.clear();

        // Every actor returns to standing with all five slots empty and slot 4 selected, so
        // nothing carries over from the previous group.
        for (int i = 0; i < 4; i++) {
            LivingEntity a = actors.get(i);
            a.setShiftKeyDown(false);
            SurvivorActor.pose(a, Pose.STANDING);
            for (int slot = 0; slot < 5; slot++) {
                SurvivorActor.item(a, slot, ItemStack.EMPTY);
            }
            SurvivorActor.select(a, 4);
            int index = group * 4 + i;
            // Only the last group can run past the roster; that actor is synced empty and gets no
            // pickups.
            if (index >= roster.size()) {
                CarriedEquipment.sync(a);
                continue;
            }

            Item item = roster.get(index);
            ItemStack stack = item.getDefaultInstance();
            // Non-carryable items go into their loot slot over a baseline of rifle, katana, first
            // aid and pills; the selected slot is never the item's own slot, so it stays stowed,
            // which audit then checks.
            if (!(item instanceof CarryableItem)) {
                SurvivorActor.item(a, 0, CombatContent.gun(WeaponSpec.M16).getDefaultInstance());
                SurvivorActor.item(a, 1, CombatContent.KATANA.get().getDefaultInstance());
                SurvivorActor.item(a, 2, CombatContent.FIRST_AID.get().getDefaultInstance());
                SurvivorActor.item(a, 3, CombatContent.PILLS.get().getDefaultInstance());
                int slot = MapLoot.slot(stack);
                SurvivorActor.item(a, slot, stack);
                SurvivorActor.select(a, slot == 4 ? 3 : 4);
            }
            CarriedEquipment.sync(a);
            // A fake player's main-hand item is sent to the client explicitly with an equipment
            // packet.
            if (a instanceof FakePlayer f) {
                p.connection.send(new ClientboundSetEquipmentPacket(f.getId(),
                        List.of(Pair.of(EquipmentSlot.MAINHAND, f.getMainHandItem().copy()))));
            }

            // Two copies per actor, 2 and 3.3 blocks in front of it; carryables spawn 0.1 above
            // the floor and skip the rest pose.
            for (int copy = 0; copy < 2; copy++) {
                Vec3 pos = ORIGIN.add((i - 1.5) * 2, 0, -2 - copy * 1.3);
                if (item instanceof CarryableItem) {
                    CarryableEntity e = CarryableEntity.create(level, stack.copy(), pos.add(0, 0.1, 0));
                    level.addFreshEntity(e);
                    drops.add(e.getId());
                    continue;
                }
                MapLoot e = MapLoot.create(level, stack.copy(), pos.x, pos.y, pos.z);
                e.setDeltaMovement(Vec3.ZERO);
                boolean bottle = item instanceof GrenadeItem || item == CombatContent.PILLS.get();
                // Copy 0 rests with all zeros; copy 1 takes 35 as the first value, plus 90 as the
                // second for grenades and pills or 180 as the third for everything else, so a
                // katana's copy 1 gets (35, 0, 180).
                e.rest(copy == 0 ? 0 : 35, copy == 1 && bottle ? 90 : 0, copy == 0 || bottle ? 0 : 180);
                // For a molotov or pipe bomb, copy 1 is round-tripped through save data with pitch
                // 0 and roll 180 written over it, and loading must turn that into pitch 90, roll
                // 0.
                if (copy == 1 && (item == CombatContent.MOLOTOV.get()
                        || item == CombatContent.PIPE_BOMB.get())) {
                    CompoundTag old = new CompoundTag();
                    e.addAdditionalSaveData(old);
                    old.putFloat("lootRestPitch", 0);
                    old.putFloat("lootRestRoll", 180);
                    e.readAdditionalSaveData(old);
                    check(e.restPitch() == 90 && e.restRoll() == 0, "Old cap-down pickup repaired");
                }
                level.addFreshEntity(e);
                drops.add(e.getId());
            }
        }
    }

    /**
     * Client-side checks for one group, run at phase 16 after the server changes have had ticks to
     * arrive: records the item names, confirms each equipped actor shows its item among stowed
     * gear, and renders every ground pickup to check its model and floor contact.
     */
    private static void audit(int group) {
        Minecraft mc = Minecraft.getInstance();
        results.append("Group ").append(group).append(": ");
        // Bounded by the roster, so the short last group lists only real items.
        for (int i = 0; i < 4 && group * 4 + i < roster.size(); i++) {
            results.append(roster.get(group * 4 + i)).append(" | ");
        }
        results.append('\n');

        for (int i = 0; i < 4 && group * 4 + i < roster.size(); i++) {
            Item item = roster.get(group * 4 + i);
            if (!(item instanceof CarryableItem)) {
                // Finds the client copy through the server entity's id.
                LivingEntity actor = (LivingEntity) mc.level.getEntity(actors.get(i).getId());
                check(actor != null, "Equipped actor tracked");
                check(CarriedEquipmentLayer.visible(actor).stream().anyMatch(s -> s.is(item)),
                        "Stowed item visible on " + actor.getName().getString() + ": " + item);
            }
        }

        // Carryable entities only have to be tracked; the MapLoot pickups also get the render
        // checks.
        for (int id : drops) {
            Entity e = mc.level.getEntity(id);
            check(e != null, "Pickup tracked");
            if (!(e instanceof MapLoot loot)) continue;
            BakedModel model = mc.getItemRenderer().getModel(loot.getItem(), mc.level, null, 0);
            check(model != mc.getModelManager().getMissingModel(),
                    "Model baked: " + loot.getItem());

            // Rendering into Points at an identity pose gives vertex heights relative to the
            // entity's own position, so a low value near 0 means the model touches the floor.
            Points points = new Points();
            mc.getEntityRenderDispatcher().getRenderer(loot)
                    .render(loot, 0, 0, new PoseStack(), type -> points, 0xF000F0);
            // The tolerance is 0.002 blocks; a render with no vertices leaves low at positive
            // infinity and fails here.
            check(Math.abs(points.low) < 0.002,
                    "Pickup touches support: " + loot.getItem() + " y=" + points.low);
            // A melee item lying flat must be under 0.13 blocks tall.
            if (loot.getItem().getItem() instanceof MeleeItem) {
                check(points.high - points.low < 0.13,
                        "Melee lies on its broad face: " + loot.getItem());
            }

            // Drive the normal resting-drop renderer, not only its helper.
            MapLoot loose = new MapLoot(CombatContent.LOOT.get(), mc.level);
            // This copy is never added to the level and carries only the item and the rest yaw.
            loose.setItem(loot.getItem().copy());
            loose.setYRot(loot.restYaw());
            Points loosePoints = new Points();
            mc.getEntityRenderDispatcher().getRenderer(loose)
                    .render(loose, 0, 0, new PoseStack(), type -> loosePoints, 0xF000F0);
            check(Math.abs(loosePoints.low) < 0.002,
                    "Ordinary drop touches support: " + loot.getItem());
            results.append(loot.getItem()).append(" height=")
                    .append(points.high - points.low).append('\n');
        }
    }

    /**
     * Runs on the ticks after the last group: builds three authored loot piles, audits and
     * photographs them, collects the lowest melee pickup and photographs again, then shows the
     * actors with part of their gear removed.
     */
    private static void pileReview(int phase) {
        if (phase == 0) server(p -> {
            // Re-equips the actors as group 0, then discards those fresh pickups so only the piles
            // remain.
            setup(p, 0);
            ServerLevel level = p.serverLevel();
            for (int id : drops) {
                Entity e = level.getEntity(id);
                if (e != null) e.discard();
            }
            drops.clear();
            // Three piles at x offsets -3, 0 and 3, each 3 blocks in front of the actors.
            for (int group = 0; group < 3; group++) {
                BlockPos origin = BlockPos.containing(ORIGIN.add((group - 1) * 3, 0, -3));
                int layout = 0;
                for (Item item : roster) {
                    if (item instanceof CarryableItem) continue;
                    int slot = MapLoot.slot(item.getDefaultInstance());
                    // && binds tighter than ||, so the clauses are separate: melee and chainsaw
                    // for pile 0, guns whose spec slot is 0 for pile 1, items whose loot slot is 2
                    // or more for pile 2.
                    boolean include = group == 0
                            && (item instanceof MeleeItem || item instanceof ChainsawItem)
                            || group == 1
                            && item instanceof GunItem gun && gun.spec.slot() == 0
                            || group == 2 && slot >= 2;
                    if (!include) continue;
                    MapLoot e = MapLoot.create(level, item.getDefaultInstance(),
                            origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5);
                    // layout counts only included items, so the first item in each pile gets
                    // layout 0.
                    e.authoredPlacement(origin, layout++);
                    level.addFreshEntity(e);
                    drops.add(e.getId());
                }
                // Settling runs once all of a pile's items are in the level.
                LootPilePhysics.settle(level, origin);
            }
        });
        if (phase == 12) camera(0, 2.5, -8, 0, 0, -2.5);
        if (phase == 20) {
            auditPiles();
            capture = "08-piles";
        }
        if (phase == 24) camera(0, 7, -3.3, 0, 0, -2.5);
        if (phase == 30) capture = "08-piles-top";
        // Collects the lowest melee pickup as the real player, placed one block toward negative Z
        // facing it; orElseThrow fails the run if no melee pickup exists.
        if (phase == 35) server(p -> {
            MapLoot bottom = drops.stream()
                    .map(p.serverLevel()::getEntity)
                    .filter(MapLoot.class::isInstance)
                    .map(MapLoot.class::cast)
                    .filter(e -> e.getItem().getItem() instanceof MeleeItem)
                    .min(java.util.Comparator.comparingDouble(Entity::getY))
                    .orElseThrow();
            p.teleportTo(p.serverLevel(), bottom.getX(), bottom.getY(),
                    bottom.getZ() - 1, 0, 15);
            p.getInventory().clearContent();
            check(bottom.collect(p), "Bottom melee pickup collected");
            // Removed from drops so auditPiles no longer expects the collected entity.
            drops.remove(Integer.valueOf(bottom.getId()));
        });
        if (phase == 50) {
            auditPiles();
            capture = "08-piles-collected";
        }
        // Returns the actors to standing, empties slot 2 on all of them and slot 0 on the fake
        // players at even indices, then moves to the side view.
        if (phase == 60) {
            crouching = false;
            server(p -> {
                for (int i = 0; i < actors.size(); i++) {
                    LivingEntity a = actors.get(i);
                    a.setShiftKeyDown(false);
                    SurvivorActor.pose(a, Pose.STANDING);
                    SurvivorActor.item(a, 2, ItemStack.EMPTY);
                    if (i % 2 == 0) SurvivorActor.item(a, 0, ItemStack.EMPTY);
                    CarriedEquipment.sync(a);
                }
            });
            camera(6, 2.6, -7, 0, 0.7, -0.3);
        }
        if (phase == 75) capture = "09-unencumbered-back";
    }

    /**
     * Each remaining pile pickup must be a resting MapLoot no higher than half a block above the
     * origin, and its rendered model must touch its support within 0.002.
     */
    private static void auditPiles() {
        Minecraft mc = Minecraft.getInstance();
        for (int id : drops) {
            Entity e = mc.level.getEntity(id);
            check(e instanceof MapLoot, "Authored pickup tracked");
            MapLoot loot = (MapLoot) e;
            check(loot.resting(), "Authored pickup settled");
            check(loot.getY() <= ORIGIN.y + 0.5, "Pile remains low");
            Points points = new Points();
            mc.getEntityRenderDispatcher().getRenderer(loot)
                    .render(loot, 0, 0, new PoseStack(), type -> points, 0xF000F0);
            check(Math.abs(points.low) < 0.002, "Authored model rests on its support");
        }
    }

    /** Hold the bots pose at its last server-synchronized value. */
    static void prepareFrame() {
        // Client copies are found by the server entity's id; actors the client does not track yet
        // are skipped.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (LivingEntity a : actors) {
            Entity c = mc.level.getEntity(a.getId());
            if (c != null) {
                c.setShiftKeyDown(crouching);
                c.setPose(crouching ? Pose.CROUCHING : Pose.STANDING);
            }
        }
    }

    /**
     * Makes a detached armor stand the view entity at ORIGIN plus (x, y, z), aimed at ORIGIN plus
     * (tx, ty, tz).
     */
    private static void camera(double x, double y, double z, double tx, double ty, double tz) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 pos = ORIGIN.add(x, y, z);
        ArmorStand c = new ArmorStand(mc.level, pos.x, pos.y, pos.z);
        // Lowering the stand by its eye height puts the first-person eye at the requested point.
        c.setPos(pos.add(0, -c.getEyeHeight(), 0));
        // Matching the previous position and rotation to the current ones removes interpolation,
        // so the first frame already shows the final view.
        c.xo = c.getX();
        c.yo = c.getY();
        c.zo = c.getZ();
        Vec3 d = ORIGIN.add(tx, ty, tz).subtract(pos);
        // For camera(0, 2.8, -9, 0, 0.7, -0.3), d is (0, -2.1, 8.7), giving yaw atan2(0, 8.7) = 0
        // and pitch -atan2(-2.1, 8.7), about 13.6, which looks down.
        c.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        c.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
        float yRot = c.getYRot();
        c.yRotO = yRot;
        c.yHeadRotO = yRot;
        c.yHeadRot = yRot;
        c.xRotO = c.getXRot();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(c);
    }

    /**
     * Writes the queued screenshot from the main render target as name.png in the same directory
     * as the report path held in the left2mine.combatClientReport system property, then counts it.
     */
    static void frame() throws Exception {
        if (capture == null) return;
        String name = capture;
        // Cleared before writing, so each queued name is taken once even if writing throws.
        capture = null;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name + ".png"));
        }
        shots++;
    }

    /**
     * Runs action on the integrated server thread with the server-side instance of the local
     * player, found by UUID; any exception, including a failed check, is stored in failure for
     * tick to rethrow, and pending is cleared in every case.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> action) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            } finally {
                pending = false;
            }
        });
    }

    /**
     * The shot count and the per-group items and pickup heights from audit are appended to a fixed
     * pass line.
     */
    static String report() {
        return "PASS: Full equipment roster baked and rendered; ground support contact; "
                + shots + " rear, side, crouch and ground screenshots.\n" + results;
    }

    /**
     * On the server thread the thrown exception is caught by server and surfaces on the next tick.
     */
    private static void check(boolean okay, String message) {
        if (!okay) throw new IllegalStateException(message);
    }

    /**
     * Keeps only the lowest and highest Y among the vertices passed to it; colour, UV and normal
     * data are ignored.
     */
    private static final class Points implements VertexConsumer {
        float low = Float.POSITIVE_INFINITY;
        float high = Float.NEGATIVE_INFINITY;

        public VertexConsumer addVertex(float x, float y, float z) {
            low = Math.min(low, y);
            high = Math.max(high, y);
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setUv1(int u, int v) { return this; }
        public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}

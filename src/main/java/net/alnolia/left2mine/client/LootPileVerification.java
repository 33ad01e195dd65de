/*
 * Builds three loot piles in the integrated server's world, then checks their settled poses and
 * support against geometry taken from the real entity renderer, and saves three screenshots. The
 * caller invokes tick repeatedly until it returns true; any failed check throws. Server work goes
 * through server(), which sets pending so the step counter stops until that task has run. Failures
 * on the server thread or in the frame handler are stored in failure and rethrown by the next
 * tick. Screenshots pass through captureRequest to frame, which records each saved view in
 * capturedViews.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.LootPilePhysics;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
final class LootPileVerification {
    /**
     * Set before a server task is queued and cleared in its finally block; while it is true, tick
     * returns false without advancing ticks.
     */
    private static volatile boolean pending;
    /**
     * Message of an exception caught off the tick path; volatile because the server thread and the
     * render-frame handler write it.
     */
    private static volatile String failure;
    /**
     * Entity ids published by setup on the server thread and looked up by the same number in the
     * client level.
     */
    private static volatile List<Integer> supplyIds;
    private static volatile List<Integer> medkitIds;
    private static volatile List<Integer> gunIds;
    /**
     * Touched only by tick, so it needs no volatile, unlike the fields shared with the server
     * thread.
     */
    private static int ticks;
    /**
     * -1 means no capture is wanted; 0, 1 and 2 select the front, side and high view that the next
     * rendered frame saves.
     */
    private static volatile int captureRequest = -1;
    /**
     * Bit mask of saved views; 7 (binary 111) means views 0, 1 and 2 were all written.
     */
    private static volatile int capturedViews;

    /**
     * Steps that need the server only run once the previous server task has finished, because
     * pending freezes the counter. For example, tick 60 always sees the ids that setup published
     * at tick 1. Returns true only at step 100.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        Minecraft.getInstance();
        int tick = ++ticks;

        if (tick == 1) server(LootPileVerification::setup);
        if (tick == 60) {
            // The supply and gun counts match the nine and ten entities that setup spawns. The
            // medkit count depends on the spawn node's output.
            check(supplyIds != null && supplyIds.size() == 9 && medkitIds != null && medkitIds.size() == 10
                            && gunIds != null && gunIds.size() == 10,
                    "Nine mixed supplies, ten medkits, and ten mixed guns reached the client");
            // entities throws if any id is no longer a client-side MapLoot, so every pickup must
            // still be tracked here.
            List<MapLoot> supplies = entities(supplyIds), medkits = entities(medkitIds), guns = entities(gunIds);
            ArrayList<MapLoot> all = new ArrayList<>();
            all.addAll(supplies);
            all.addAll(medkits);
            all.addAll(guns);
            check(all.stream().allMatch(MapLoot::resting), "Every authored pickup froze after its short settle pass");
            check(all.stream().allMatch(LootPileVerification::naturalPose),
                    "Every pickup uses an allowed stable or leaning pose");
            // renderBounds is measured with an identity pose, so minY is the lowest rendered
            // vertex relative to the entity's own Y. It must lie within 0.002 of it.
            check(all.stream().allMatch(loot -> Math.abs(renderBounds(loot).minY) < 0.002),
                    "Renderer places every rotated model directly on its stored support plane");
            // Ten guns cycle through eight specs, so all eight must survive as distinct specs.
            check(guns.stream().map(loot -> ((GunItem) loot.getItem().getItem()).spec).distinct().count() >= 8,
                    "Mixed pile exercises differently sized gun models");
            check(guns.stream().filter(LootPileVerification::elevated).filter(LootPileVerification::angled).count() >= 5,
                    "The mixed weapon heap uses several shallow physical resting angles");
            check(medkits.stream().noneMatch(loot -> Math.abs(loot.restPitch() + 90) < .01D),
                    "No medkit balances on its black handle");
            check(medkits.stream().filter(LootPileVerification::elevated)
                            .noneMatch(loot -> Math.abs(loot.restPitch() - 90) < .01D),
                    "Elevated medkits lie flat instead of standing on another pickup");
            // An empty list also fails, so at least one pipe bomb or molotov must end up off the
            // floor.
            List<MapLoot> elevatedThrowables = supplies.stream().filter(LootPileVerification::throwable)
                    .filter(LootPileVerification::elevated).toList();
            check(!elevatedThrowables.isEmpty() && elevatedThrowables.stream().allMatch(LootPileVerification::angled),
                    "Throwables above the floor lean down instead of standing on their caps");
            check(supported(supplies), "Mixed supply support mismatch: " + geometry(supplies));
            check(supported(medkits), "Medkit support mismatch: " + geometry(medkits));
            check(supported(guns), "Mixed gun support mismatch: " + geometry(guns));
            check(separate(supplies), "Mixed supplies overlap: " + geometry(supplies));
            check(separate(medkits), "Medkits overlap: " + geometry(medkits));
            check(spread(guns), "Mixed guns cross at varied offsets rather than forming a centre tower: " + geometry(guns));
            check(all.stream().allMatch(LootPileVerification::lowPile), "No pickup support chain climbs into the air");
        }

        if (tick == 61) server(LootPileVerification::collectBottomItems);
        if (tick == 75) {
            // tracked drops ids that no longer resolve, so collecting one item per pile leaves
            // nine of each.
            List<MapLoot> medkits = tracked(medkitIds), guns = tracked(gunIds);
            check(medkits.size() == 9 && medkits.stream().allMatch(MapLoot::resting) && supported(medkits) && separate(medkits),
                    "Medkit pile resettles without a floating unsupported layer after its bottom item is taken");
            check(guns.size() == 9 && guns.stream().allMatch(MapLoot::resting) && supported(guns) && spread(guns),
                    "Mixed weapon pile resettles without a floating unsupported layer after its bottom item is taken");
            check(medkits.stream().allMatch(LootPileVerification::lowPile)
                            && guns.stream().allMatch(LootPileVerification::lowPile),
                    "Repacked piles remain limited to one supported layer");
            // The front capture uses the position set by collectBottomItems, 3.5 blocks in -Z from
            // the medkit pile.
            captureRequest = 0;
        }
        if (tick == 80) server(player -> view(player, 1));
        if (tick == 82) captureRequest = 1;
        if (tick == 87) server(player -> view(player, 2));
        if (tick == 89) captureRequest = 2;
        if (tick == 100) {
            // Fails unless frame has saved all three views.
            check(capturedViews == 7, "Front, side, and elevated pile screenshots rendered");
            return true;
        }
        return false;
    }

    /**
     * Runs on the server thread. It lays a 9 by 8 plank floor one block below the player. It then
     * builds a supply pile, a medkit pile and a gun pile five blocks ahead, two blocks apart along
     * X. Only the supply and gun piles are placed directly and settled here. The medkits come from
     * a real item-spawn node.
     */
    private static void setup(ServerPlayer player) {
        var level = player.serverLevel();
        player.setGameMode(GameType.ADVENTURE);
        BlockPos origin = player.blockPosition();
        BlockPos supply = origin.offset(-2, 0, 5);
        BlockPos medkit = origin.offset(0, 0, 5);
        BlockPos gun = origin.offset(2, 0, 5);
        for (int x = -4; x <= 4; x++) for (int z = 0; z <= 7; z++) {
            level.setBlock(origin.offset(x, -1, z), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        place(level, medkit);
        configure(level, medkit, new ItemStack(CombatContent.FIRST_AID.get(), 10));
        // The node must already hold its configured stack; place and configure have to run first.
        CombatRuntime.spawnItem(level, node(level, medkit), 1);

        List<Item> supplyItems = List.of(CombatContent.PIPE_BOMB.get(), CombatContent.PILLS.get(), CombatContent.MOLOTOV.get());
        // i % 3 cycles pipe bomb, pills and molotov, giving three of each.
        for (int i = 0; i < 9; i++) authored(level, supply, new ItemStack(supplyItems.get(i % supplyItems.size())), i);
        List<WeaponSpec> primary = List.of(WeaponSpec.AK47, WeaponSpec.M16, WeaponSpec.SMG, WeaponSpec.SILENCED_SMG,
                WeaponSpec.PUMP_SHOTGUN, WeaponSpec.CHROME_SHOTGUN, WeaponSpec.AUTO_SHOTGUN, WeaponSpec.COMBAT_SHOTGUN);
        // Indices 8 and 9 wrap to AK47 and M16, so those two specs appear twice.
        for (int i = 0; i < 10; i++) authored(level, gun, new ItemStack(CombatContent.gun(primary.get(i % primary.size()))), i);
        LootPilePhysics.settle(level, supply);
        LootPilePhysics.settle(level, gun);

        ArrayList<Integer> supplies = new ArrayList<>(), medkits = new ArrayList<>(), guns = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            // Entities with a negative authoredLayout are skipped; the rest are grouped by the
            // origin they were authored at.
            if (!(entity instanceof MapLoot loot) || loot.authoredLayout() < 0) continue;
            if (supply.equals(loot.authoredOrigin())) supplies.add(loot.getId());
            if (medkit.equals(loot.authoredOrigin())) medkits.add(loot.getId());
            if (gun.equals(loot.authoredOrigin())) guns.add(loot.getId());
        }
        supplyIds = List.copyOf(supplies);
        medkitIds = List.copyOf(medkits);
        gunIds = List.copyOf(guns);
        // 200 ticks of night vision with particles and icon hidden, at amplifier 0.
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 200, 0, false, false));
        // Yaw 0 faces +Z toward the piles; pitch 32 tilts the view down at them.
        player.connection.teleport(origin.getX() + .5D, origin.getY(), origin.getZ() + 1.5D, 0, 32);
    }

    /**
     * Spawns one pickup at the block centre and tags it with its origin and layout index. Guns are
     * initialized before MapLoot.create sees the stack.
     */
    private static void authored(ServerLevel level, BlockPos origin, ItemStack stack, int layout) {
        if (stack.getItem() instanceof GunItem) GunItem.initialize(stack);
        var loot = MapLoot.create(level, stack, origin.getX() + .5D, origin.getY() + .5D, origin.getZ() + .5D);
        loot.authoredPlacement(origin, layout);
        level.addFreshEntity(loot);
    }

    /**
     * Removes the lowest medkit and the lowest gun, then moves the player 3.5 blocks in -Z from
     * the medkit pile for the front screenshot.
     */
    private static void collectBottomItems(ServerPlayer player) {
        MapLoot medkit = collectBottom(player, medkitIds, "medkit");
        collectBottom(player, gunIds, "weapon");
        BlockPos origin = medkit.authoredOrigin();
        player.connection.teleport(origin.getX() + .5D, origin.getY(), origin.getZ() - 3.5D, 0, 32);
    }

    /**
     * View 1 stands 5 blocks in -X and 3.5 in -Z, turned by yaw -54 toward the piles. Any other
     * view switches to spectator, so the player can hover 5 blocks above the pile looking down at
     * pitch 62.
     */
    private static void view(ServerPlayer player, int view) {
        // The collected medkit may no longer resolve, so the first id that still maps to a MapLoot
        // is used.
        MapLoot first = medkitIds.stream().map(player.serverLevel()::getEntity).filter(MapLoot.class::isInstance)
                .map(MapLoot.class::cast).findFirst().orElseThrow();
        BlockPos origin = first.authoredOrigin();
        if (view == 1) player.connection.teleport(origin.getX() - 5D, origin.getY() + .35D, origin.getZ() - 3.5D, -54, 18);
        else {
            player.setGameMode(GameType.SPECTATOR);
            player.connection.teleport(origin.getX() + .5D, origin.getY() + 5D, origin.getZ() - .5D, 0, 62);
        }
    }

    /**
     * Picks the lowest entity by Y. Ties go to the smaller entity id, so the choice is repeatable.
     * The player is moved one block in -Z of it before collect, which must return true.
     */
    private static MapLoot collectBottom(ServerPlayer player, List<Integer> ids, String name) {
        var level = player.serverLevel();
        MapLoot bottom = ids.stream().map(level::getEntity).filter(MapLoot.class::isInstance).map(MapLoot.class::cast)
                .min(Comparator.comparingDouble((MapLoot loot) -> loot.getY()).thenComparingInt(Entity::getId))
                .orElseThrow();
        player.connection.teleport(bottom.getX(), bottom.getY(), bottom.getZ() - 1D, 0, 20);
        check(bottom.collect(player), "Player can collect the bottom " + name + " from the real authored pile");
        return bottom;
    }

    private static void place(ServerLevel level, BlockPos pos) {
        // Full update flags place the itemspawn block whose block entity node() later requires.
        level.setBlock(pos, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Writes an amount of 10 and the serialized stack into the node's tag, and removes the
     * itemSpawnSeed key.
     */
    private static void configure(ServerLevel level, BlockPos pos, ItemStack stack) {
        node(level, pos).edit(tag -> {
            tag.putInt("amount", 10);
            tag.put("customSpawn", stack.save(level.registryAccess()));
            tag.remove("itemSpawnSeed");
        });
    }

    /**
     * Throws with the position when the block entity is missing or of another type.
     */
    private static MapBlockEntity node(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof MapBlockEntity node) return node;
        throw new IllegalStateException("Missing item node at " + pos.toShortString());
    }

    private static List<MapLoot> entities(List<Integer> ids) {
        return ids.stream().map(id -> minecraft().level.getEntity(id))
                .map(entity -> { check(entity instanceof MapLoot, "Authored pickup remains client-tracked: " + entity); return (MapLoot) entity; })
                .toList();
    }

    private static List<MapLoot> tracked(List<Integer> ids) {
        return ids.stream().map(id -> minecraft().level.getEntity(id)).filter(MapLoot.class::isInstance)
                .map(MapLoot.class::cast).toList();
    }

    /**
     * Guns need |pitch| at most 9 and a roll within 11 of 0 or 180. Medkits need right-angle pitch
     * and roll, never pitch -90. A leaning throwable needs |pitch| between 60 and 78 and |roll|
     * between 4 and 10. Everything else, including pills and upright throwables, needs right-angle
     * pitch and roll. Each bound allows 0.01 of slack.
     */
    private static boolean naturalPose(MapLoot loot) {
        if (loot.getItem().getItem() instanceof GunItem) {
            return Math.abs(loot.restPitch()) <= 9.01D && cardinalDistance(loot.restRoll()) <= 11.01D;
        }
        if (loot.getItem().is(CombatContent.FIRST_AID.get())) {
            return multipleOfNinety(loot.restPitch()) && multipleOfNinety(loot.restRoll())
                    && Math.abs(loot.restPitch() + 90) > .01D;
        }
        if (throwable(loot) && !multipleOfNinety(loot.restPitch())) {
            return Math.abs(loot.restPitch()) >= 59.99D && Math.abs(loot.restPitch()) <= 78.01D
                    && Math.abs(loot.restRoll()) >= 3.99D && Math.abs(loot.restRoll()) <= 10.01D;
        }
        return multipleOfNinety(loot.restPitch()) && multipleOfNinety(loot.restRoll());
    }

    private static boolean multipleOfNinety(float angle) {
        // For 180, 2.0 minus round 2 is 0, so it is true. For 45, 0.5 minus round 1 is 0.5, so it
        // is false.
        return Math.abs(angle / 90 - Math.round(angle / 90)) < .0001D;
    }

    /**
     * Distance to the nearest of 0 or 180. For 170 the result is min(170, 10) = 10. For -190 the
     * remainder is -10, abs 10, so the result is 10.
     */
    private static double cardinalDistance(float angle) {
        double wrapped = Math.abs(angle % 180);
        return Math.min(wrapped, 180 - wrapped);
    }

    private static boolean angled(MapLoot loot) {
        return !multipleOfNinety(loot.restPitch()) || !multipleOfNinety(loot.restRoll());
    }

    /**
     * More than 0.025 above the bottom of the origin block counts as resting on something other
     * than the floor.
     */
    private static boolean elevated(MapLoot loot) {
        return loot.getY() > loot.authoredOrigin().getY() + .025D;
    }

    /**
     * A foot above origin Y + 0.46 fails; this caps the pile at a single supported layer.
     */
    private static boolean lowPile(MapLoot loot) {
        return loot.getY() <= loot.authoredOrigin().getY() + .46D;
    }

    private static boolean throwable(MapLoot loot) {
        return loot.getItem().is(CombatContent.PIPE_BOMB.get()) || loot.getItem().is(CombatContent.MOLOTOV.get());
    }

    /**
     * Decides whether an item may carry another. A medkit standing at pitch 90 cannot; guns and
     * pills always can.
     */
    private static boolean loadBearingTop(MapLoot loot) {
        if (loot.getItem().is(CombatContent.FIRST_AID.get())) return Math.abs(loot.restPitch() - 90) > .01D;
        if (!throwable(loot)) return true;
        // A throwable has a flat top only when exactly upright, so any lean rules it out as a platform.
        return Math.abs(Math.abs(loot.restPitch()) - 90) < .01D || Math.abs(Math.abs(loot.restRoll()) - 90) < .01D;
    }

    /**
     * Each item must either touch the floor within 0.025 or rest on another item with a
     * load-bearing top. A non-gun's bottom must be within 0.04 of the other item's top. A gun's
     * bottom may sit anywhere from 0.015 above the other item's bottom to 0.04 above its top.
     */
    private static boolean supported(List<MapLoot> loot) {
        List<RenderBounds> bounds = loot.stream().map(LootPileVerification::worldBounds).toList();
        for (int i = 0; i < bounds.size(); i++) {
            RenderBounds current = bounds.get(i);
            double floor = loot.get(i).authoredOrigin().getY();
            if (Math.abs(current.minY - floor) < .025D) continue;
            boolean supported = false;
            for (int j = 0; j < bounds.size(); j++) {
                if (i == j) continue;
                RenderBounds below = bounds.get(j);
                boolean verticalContact = loot.get(i).getItem().getItem() instanceof GunItem
                        ? current.minY <= below.maxY + .04D && current.minY >= below.minY + .015D
                        : Math.abs(current.minY - below.maxY) < .04D;
                // Guns need a real horizontal overlap rather than the slide margin
                // allowed for other item models.
                double contactTolerance = loot.get(i).getItem().getItem() instanceof GunItem ? -.01D : .015D;
                if (loadBearingTop(loot.get(j)) && horizontalOverlap(current, below, contactTolerance)
                        && verticalContact) {
                    supported = true;
                    break;
                }
            }
            if (!supported) return false;
        }
        return true;
    }

    /**
     * Fails when any pair overlaps by more than 0.02 on all three axes. Each pair is tested once,
     * so the cost is quadratic in the pile size.
     */
    private static boolean separate(List<MapLoot> loot) {
        List<RenderBounds> bounds = loot.stream().map(LootPileVerification::worldBounds).toList();
        for (int i = 0; i < bounds.size(); i++) for (int j = i + 1; j < bounds.size(); j++) {
            RenderBounds a = bounds.get(i), b = bounds.get(j);
            if (horizontalOverlap(a, b, .02D) && a.maxY > b.minY + .02D && a.minY < b.maxY - .02D) return false;
        }
        return true;
    }

    /**
     * Positions are rounded to 1/20 block, so x = 10.52 becomes 210. At least min(5, size)
     * distinct X:Z cells must remain.
     */
    private static boolean spread(List<MapLoot> loot) {
        return loot.stream().map(item -> Math.round(item.getX() * 20D) + ":" + Math.round(item.getZ() * 20D))
                .distinct().count() >= Math.min(5, loot.size());
    }

    /**
     * Strict comparisons, so boxes that only touch edge to edge do not overlap even at zero
     * tolerance.
     */
    private static boolean horizontalOverlap(RenderBounds a, RenderBounds b, double tolerance) {
        return a.maxX > b.minX + tolerance && a.minX < b.maxX - tolerance
                && a.maxZ > b.minZ + tolerance && a.minZ < b.maxZ - tolerance;
    }

    /**
     * Diagnostic text appended to failure messages, one item:layout@x,y,z
     * pose=yaw/pitch/roll=bounds; entry per pickup.
     */
    private static String geometry(List<MapLoot> loot) {
        StringBuilder result = new StringBuilder();
        for (MapLoot item : loot) result.append(item.getItem().getItem()).append('#').append(item.authoredLayout())
                .append("@").append(String.format(Locale.ROOT, "%.3f,%.3f,%.3f",
                        item.getX(), item.getY(), item.getZ()))
                .append(" pose=").append(String.format(Locale.ROOT, "%.1f/%.1f/%.1f",
                        item.restYaw(), item.restPitch(), item.restRoll()))
                .append('=').append(worldBounds(item)).append(';');
        return result.toString();
    }

    /**
     * values holds flat x, y, z triples. renderedPoints throws when it is empty, so the
     * Float.MAX_VALUE seeds never reach the result.
     */
    private static RenderBounds renderBounds(MapLoot loot) {
        List<Float> values = renderedPoints(loot).values;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < values.size(); i += 3) {
            float x = values.get(i), y = values.get(i + 1), z = values.get(i + 2);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
        return new RenderBounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Rotation is already baked into the vertices, so shifting by the entity position gives
     * world-space bounds.
     */
    private static RenderBounds worldBounds(MapLoot loot) {
        RenderBounds b = renderBounds(loot);
        return new RenderBounds(b.minX + loot.getX(), b.minY + loot.getY(), b.minZ + loot.getZ(),
                b.maxX + loot.getX(), b.maxY + loot.getY(), b.maxZ + loot.getZ());
    }

    /**
     * Every render type resolves to the same collector, so all model layers merge into one point
     * set. The fresh PoseStack starts at the identity, and partial tick 0 uses the stored pose.
     */
    private static Points renderedPoints(MapLoot loot) {
        Points points = new Points();
        EntityRenderer<? super MapLoot> renderer = minecraft().getEntityRenderDispatcher().getRenderer(loot);
        renderer.render(loot, loot.getYRot(), 0, new PoseStack(), ignored -> points, 0xF000F0);
        check(!points.values.isEmpty(), "Authored resting pose rendered vertices");
        return points;
    }

    /**
     * Records only vertex positions; colour, texture, light and normal calls are accepted and
     * dropped.
     */
    private static final class Points implements VertexConsumer {
        final List<Float> values = new ArrayList<>();
        public VertexConsumer addVertex(float x, float y, float z) { values.add(x); values.add(y); values.add(z); return this; }
        public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setUv1(int u, int v) { return this; }
        public VertexConsumer setUv2(int u, int v) { return this; }
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    /**
     * The player is looked up by the client player's UUID on the server thread. pending is cleared
     * in finally, so a failing task still lets the next tick run and rethrow the stored failure.
     */
    private static void server(Consumer<ServerPlayer> task) {
        pending = true;
        Minecraft mc = minecraft();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception exception) { failure = exception.toString(); }
            finally { pending = false; }
        });
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Without the lootPileOnly property, requests are never consumed, capturedViews stays 0
        // and the step-100 check fails.
        if (!Boolean.getBoolean("left2mine.lootPileOnly") || captureRequest < 0) return;
        int view = captureRequest;
        // Clearing the request before capturing means each request saves exactly one frame.
        captureRequest = -1;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            String name = view == 0 ? "authored-loot-piles.png"
                    : view == 1 ? "authored-loot-piles-side.png" : "authored-loot-piles-high.png";
            // The image goes next to the file named by left2mine.combatClientReport. A missing
            // property or a write error lands in failure, and the bit is not set.
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name));
            // For example, view 2 sets bit 4, and after views 0, 1 and 2 the mask reaches 7.
            capturedViews |= 1 << view;
        } catch (Exception exception) { failure = exception.toString(); }
    }

    private static Minecraft minecraft() { return Minecraft.getInstance(); }
    private static void check(boolean value, String name) {
        if (!value) throw new IllegalStateException(name);
    }

    private record RenderBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}

    /**
     * Fixed summary line; it does not look at any recorded state.
     */
    static String report() {
        return "PASS: Front, side, and elevated in-game views confirmed low, naturally angled gun and supply piles without chained supports, handle/cap balancing, or post-pickup floating.\n";
    }

    private LootPileVerification() {}
}

/*
 * Checks the map blocks' creative entries, door models and door icons on the client, then sets up
 * a test scene on the integrated server and saves a screenshot of it. `tick` does nothing until
 * the player has lived 80 ticks, then counts its own calls. Call 1 runs every client-side check
 * and queues server work that tests the fake door, builds a lit floor and places a row of doors.
 * Call 20 selects hotbar slot 3. Call 40 requires the server work to have finished, writes
 * doors.png and returns true. A failure on the server thread is stored in `failure` and thrown on
 * the next client tick, and each `check` throws `IllegalStateException` with its label.
 */
package net.alnolia.left2mine.client;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapDoorBlock;

final class CreativeDoorsVerification {
    /**
     * Counts calls made after the 80-tick delay; only counts 1, 20 and 40 do anything.
     */
    private static int ticks;
    /**
     * Volatile because the server thread writes it and the client thread reads it.
     */
    private static volatile String failure;
    private static volatile boolean prepared;

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player.tickCount < 80) return false;
        switch (++ticks) {
            case 1 -> {
                // Tab contents are rebuilt with the permission flag set to true, so that
                // `getDisplayItems` is filled before it is read.
                CreativeModeTabs.tryRebuildTabContents(mc.level.enabledFeatures(), true,
                        mc.level.registryAccess());
                CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("left2mine", "map_blocks"));
                CreativeModeTab search = BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.SEARCH);
                for (var entry : MapBlocks.BY_NAME.entrySet()) {
                    var item = entry.getValue().get().asItem();
                    // The `!=` makes each check an exclusive-or. The four internal names must be
                    // absent from both the map tab and search. Every other map block must be
                    // present in both.
                    boolean internal = Set.of("doorspawn", "saferoomdoornode", "molotovfire", "gamedoor1")
                            .contains(entry.getKey());
                    check(tab.getDisplayItems().stream().anyMatch(stack -> stack.is(item)) != internal,
                            "Creative entry " + entry.getKey());
                    check(search.getDisplayItems().stream().anyMatch(stack -> stack.is(item)) != internal,
                            "Search entry " + entry.getKey());
                }
                check(tab.contains(MapBlocks.NODE_LINKER.get().getDefaultInstance()), "Node linker retained");
                for (var name : MapBlocks.DOORS) {
                    for (var state : MapBlocks.BY_NAME.get(name).get().getStateDefinition().getPossibleStates()) {
                        var model = mc.getBlockRenderer().getBlockModel(state);
                        // An oak door with the same facing, half, hinge, open and powered values
                        // is the reference that each map door state must match.
                        var oak = Blocks.OAK_DOOR.defaultBlockState()
                                .setValue(DoorBlock.FACING, state.getValue(DoorBlock.FACING))
                                .setValue(DoorBlock.HALF, state.getValue(DoorBlock.HALF))
                                .setValue(DoorBlock.HINGE, state.getValue(DoorBlock.HINGE))
                                .setValue(DoorBlock.OPEN, state.getValue(DoorBlock.OPEN))
                                .setValue(DoorBlock.POWERED, state.getValue(DoorBlock.POWERED));
                        var reference = mc.getBlockRenderer().getBlockModel(oak);
                        check(model != mc.getModelManager().getMissingModel(), "No missing door model " + state);
                        // Every random source gets seed 1, so that both models choose the same
                        // variants and their quad lists line up.
                        check(model.getRenderTypes(state, RandomSource.create(1), ModelData.EMPTY)
                                .contains(RenderType.cutout()), "Cutout door " + state);
                        int faces = 0;
                        // Indices 0 to 5 are the six directions, and index 6 passes a null side,
                        // which asks for the quads that are never culled.
                        for (int face = 0; face < 7; face++) {
                            Direction side = face == 6 ? null : Direction.values()[face];
                            var actual = model.getQuads(state, side, RandomSource.create(1));
                            var expected = reference.getQuads(oak, side, RandomSource.create(1));
                            check(actual.size() == expected.size(), "Door face count " + state);
                            faces += actual.size();
                            for (int q = 0; q < actual.size(); q++) {
                                var a = actual.get(q);
                                var b = expected.get(q);
                                check(!a.getSprite().contents().name().getPath().equals("missingno"), "Resolved door texture");
                                int[] av = a.getVertices();
                                int[] bv = b.getVertices();
                                // Each quad holds four vertices, so the stride is a quarter of the
                                // array. Offsets 0 to 2 are the position, and 4 and 5 are the U
                                // and V floats.
                                int stride = av.length / 4;
                                for (int vertex = 0; vertex < 4; vertex++) {
                                    for (int axis = 0; axis < 3; axis++) {
                                        check(Math.abs(Float.intBitsToFloat(av[vertex * stride + axis])
                                                - Float.intBitsToFloat(bv[vertex * stride + axis])) < 1.0e-5,
                                                "Door geometry " + state);
                                    }
                                    for (int axis = 0; axis < 2; axis++) {
                                        float amin = axis == 0 ? a.getSprite().getU0() : a.getSprite().getV0();
                                        float amax = axis == 0 ? a.getSprite().getU1() : a.getSprite().getV1();
                                        float bmin = axis == 0 ? b.getSprite().getU0() : b.getSprite().getV0();
                                        float bmax = axis == 0 ? b.getSprite().getU1() : b.getSprite().getV1();
                                        // UVs are scaled to the sprite's own bounds, so the two
                                        // textures can sit anywhere in the atlas and still must
                                        // have the same orientation. A U equal to the sprite's U1
                                        // maps to 1.0, and one equal to U0 maps to 0.0.
                                        float au = (Float.intBitsToFloat(av[vertex * stride + 4 + axis]) - amin) / (amax - amin);
                                        float bu = (Float.intBitsToFloat(bv[vertex * stride + 4 + axis]) - bmin) / (bmax - bmin);
                                        check(Math.abs(au - bu) < 2.0e-3, "Door UV orientation " + state);
                                    }
                                }
                            }
                        }
                        check(faces > 0, "Door has geometry");
                    }
                }
                // The wooden game door's item must reuse the vanilla oak door item texture.
                var icon = mc.getItemRenderer().getModel(MapBlocks.BY_NAME.get("gamedoor1").get()
                        .asItem().getDefaultInstance(), mc.level, mc.player, 0);
                check(icon.getParticleIcon().contents().name()
                                .equals(net.minecraft.resources.ResourceLocation.withDefaultNamespace("item/oak_door")),
                        "Wooden door inventory icon");
                for (var doorName : new String[] { "saferoomdoor", "gamedoorsaferoom" }) {
                    var stack = MapBlocks.BY_NAME.get(doorName).get().asItem().getDefaultInstance();
                    check(stack.getHoverName().getString().equals(
                                    doorName.equals("saferoomdoor") ? "Saferoom Door" : "Fake Saferoom Door"),
                            "Readable name " + doorName);
                    var doorIcon = mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
                    check(doorIcon != mc.getModelManager().getMissingModel()
                            && doorIcon.getParticleIcon().contents().name()
                            .equals(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("left2mine",
                                    "item/saferoomdooritem")), "Full door icon " + doorName);
                }
                // Only the UUID is captured, and the server player is looked up with it on the
                // server thread.
                var player = mc.player.getUUID();
                // `execute` queues the lambda on the server thread, so it finishes some time after
                // this call. `prepared` and `failure` carry its outcome back to the client.
                mc.getSingleplayerServer().execute(() -> {
                    try {
                        var p = mc.getSingleplayerServer().getPlayerList().getPlayer(player);
                        var level = p.serverLevel();
                        var base = p.blockPosition().above(8);
                        // This clears a box 17 wide, 12 deep and 6 tall, eight blocks above the
                        // player, with a sea lantern floor at y = -1 and air above. Flag 3 updates
                        // neighbours and sends the change to clients.
                        for (int x = -8; x <= 8; x++) {
                            for (int z = -2; z <= 9; z++) {
                                for (int y = -1; y <= 4; y++) {
                                    level.setBlock(base.offset(x, y, z),
                                            (y == -1 ? Blocks.SEA_LANTERN : Blocks.AIR).defaultBlockState(), 3);
                                }
                            }
                        }
                        p.connection.teleport(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
                        // The fake door is tested two blocks ahead, and this happens before the
                        // display row is placed.
                        verifyFakeDoor(p, base.offset(0, 0, 2));

                        // Each door type is placed closed and then open, with one gap column after
                        // each pair. The closed/open pairs land at x = -5 and -4, then -2 and -1,
                        // then 1 and 2, in the row at z + 5.
                        int x = -5;
                        for (var doorName : new String[] { "gamedoor1", "gamedoorsaferoom", "saferoomdoor" }) {
                            for (boolean open : new boolean[] { false, true }) {
                                var pos = base.offset(x++, 0, 5);
                                var door = MapBlocks.BY_NAME.get(doorName).get().defaultBlockState()
                                        .setValue(DoorBlock.FACING, Direction.NORTH)
                                        .setValue(DoorBlock.OPEN, open);
                                level.setBlock(pos, door, 3);
                                // Both halves are set by hand, so the upper half copies every
                                // value of the lower one except HALF.
                                level.setBlock(pos.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
                            }
                            x++;
                        }
                        p.connection.teleport(base.getX() - 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
                        // Set before the hotbar is filled, so the call-40 check only requires the
                        // scene to be built.
                        prepared = true;
                        p.getInventory().setItem(0, new ItemStack(Items.OAK_DOOR));
                        p.getInventory().setItem(1, MapBlocks.BY_NAME.get("saferoomdoor").get()
                                .asItem().getDefaultInstance());
                        p.getInventory().setItem(2, MapBlocks.BY_NAME.get("gamedoorsaferoom").get()
                                .asItem().getDefaultInstance());
                        p.getInventory().setItem(3, MapBlocks.BY_NAME.get("fakewall").get()
                                .asItem().getDefaultInstance());
                        // `broadcastChanges` sends the server-side hotbar to the client before
                        // call 20 selects slot 3.
                        p.inventoryMenu.broadcastChanges();
                    } catch (Exception exception) {
                        failure = exception.toString();
                    }
                });
            }
            // Slot 3 holds the fake wall item, so that item is in hand when the screenshot is
            // taken.
            case 20 -> mc.player.getInventory().selected = 3;
            case 40 -> {
                check(prepared, "Door display ready");
                // The try-with-resources closes the screenshot image. The file goes into the same
                // directory as the report path in the system property.
                try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                    image.writeToFile(java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                            .getParent().resolve("doors.png"));
                } catch (Exception exception) {
                    throw new IllegalStateException(exception);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Places a closed fake saferoom door at `pos`, then runs four tests: clicking toggles both
     * halves, locking keeps it shut, redstone opens it, and removing the redstone closes it. Both
     * halves are removed at the end. Runs on the server thread.
     */
    private static void verifyFakeDoor(ServerPlayer player, net.minecraft.core.BlockPos pos) {
        var level = player.serverLevel();
        var door = MapBlocks.BY_NAME.get("gamedoorsaferoom").get().defaultBlockState();
        level.setBlock(pos, door, 3);
        level.setBlock(pos.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);

        // The held item is copied before the hand is overwritten, so it can be put back as the
        // second test item.
        var held = player.getMainHandItem().copy();
        for (var stack : new ItemStack[] { ItemStack.EMPTY, held }) {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            for (var clicked : new net.minecraft.core.BlockPos[] { pos, pos.above() }) {
                var hit = new BlockHitResult(clicked.getCenter(), Direction.NORTH, clicked, false);
                check(player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                                hit).consumesAction(), "Fake door handles right-click with " + stack);
                // Clicks alternate between the lower and upper half, so the door must be open
                // after the lower click and closed after the upper one. Each hand pass therefore
                // starts and ends closed.
                boolean open = clicked.equals(pos);
                check(level.getBlockState(pos).getValue(DoorBlock.OPEN) == open
                        && level.getBlockState(pos.above()).getValue(DoorBlock.OPEN) == open,
                        "Fake door toggles both halves");
            }
        }
        for (var half : new net.minecraft.core.BlockPos[] { pos, pos.above() }) {
            // Both halves are locked, because the lock is a state property on each half rather
            // than on the door as a whole.
            level.setBlock(half, level.getBlockState(half).setValue(MapDoorBlock.LOCKED, true), 3);
        }
        var hit = new BlockHitResult(pos.getCenter(), Direction.NORTH, pos, false);
        // The result of this click is ignored; only whether the door stays closed is checked.
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND, hit);
        check(!level.getBlockState(pos).getValue(DoorBlock.OPEN), "Locked fake door stays closed");

        for (var half : new net.minecraft.core.BlockPos[] { pos, pos.above() }) {
            level.setBlock(half, level.getBlockState(half).setValue(MapDoorBlock.LOCKED, false), 3);
        }
        // A redstone block on the east side must open both halves and set POWERED on each.
        level.setBlock(pos.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        for (var half : new net.minecraft.core.BlockPos[] { pos, pos.above() }) {
            check(level.getBlockState(half).getValue(DoorBlock.OPEN)
                            && level.getBlockState(half).getValue(DoorBlock.POWERED),
                    "Redstone still opens fake door");
        }
        level.removeBlock(pos.east(), false);
        for (var half : new net.minecraft.core.BlockPos[] { pos, pos.above() }) {
            check(!level.getBlockState(half).getValue(DoorBlock.OPEN)
                            && !level.getBlockState(half).getValue(DoorBlock.POWERED),
                    "Removing redstone closes fake door");
        }
        // The upper half is removed first, then the lower.
        level.removeBlock(pos.above(), false);
        level.removeBlock(pos, false);
    }

    private static void check(boolean condition, String label) {
        if (!condition) throw new IllegalStateException(label);
    }
}

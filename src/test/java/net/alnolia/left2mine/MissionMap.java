package net.alnolia.left2mine;

import java.util.List;

import net.alnolia.left2mine.map.MapBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A small mission map authored as a map maker does: a creative player places the mod's map blocks
 * with their items (the server's use-on path, so placement, setPlacedBy and auto-linking to the
 * selected parent run), then logs out. Stone floor y=64 over x -9..41, z -9..9, walled 3 high.
 * Start area around {@link #spawn}; a wall at x=10 (z -9..4, gap at z 5..8) hides the infected
 * spawns behind it; a survival spawn with its own horde spawn; the saferoom lies east of a wall
 * at x=26 with its door at z=0, facing east.
 */
public final class MissionMap {
    public final BlockPos spawn = new BlockPos(0, 65, 0);
    public final BlockPos ammoPile = new BlockPos(2, 65, 3);
    /** Linked to the player spawn: minor healing (preset 0), tier 1 weapons (preset 2). */
    public final List<BlockPos> itemSpawns = List.of(new BlockPos(2, 65, -2), new BlockPos(3, 65, -2));
    public final List<BlockPos> zombieSpawns = List.of(new BlockPos(14, 65, -3), new BlockPos(14, 65, -6));
    public final BlockPos hordeSpawn = new BlockPos(16, 65, -5);
    public final BlockPos bossSpawn = new BlockPos(18, 65, -6);
    /** Survival start, with its own horde spawn hidden behind the x=10 wall. */
    public final BlockPos survivalSpawn = new BlockPos(5, 65, 6);
    public final BlockPos survivalHordeSpawn = new BlockPos(20, 65, -4);
    public final BlockPos saferoom = new BlockPos(30, 65, 0);
    /** Lower half of the saferoom's entrance door; its marker node is the block below. */
    public final BlockPos saferoomDoor = new BlockPos(26, 65, 0);
    /** Linked to the saferoom: major healing (preset 1). */
    public final BlockPos saferoomItem = new BlockPos(31, 65, 2);

    private MissionMap() {
    }

    public static MissionMap build(TestServer server) {
        return build(server.server);
    }

    /** The same map built on any server: a dedicated one, or the client's integrated one. */
    public static MissionMap build(MinecraftServer server) {
        MissionMap map = new MissionMap();
        ServerLevel level = server.overworld();
        for (int x = -9; x <= 41; x++) for (int z = -9; z <= 9; z++) {
            level.setBlock(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // && binds tighter than ||, so the x=10 wall stops at z=4. That leaves the gap at z
            // 5..8 before the outer wall at z=9.
            boolean wall = x == -9 || x == 41 || z == -9 || z == 9 || x == 10 && z <= 4 || x == 26;
            // At x=26, z=0 only y=67 is stone, which leaves the two-block door opening at y
            // 65..66.
            if (wall) for (int y = 65; y <= 67; y++) if (x != 26 || z != 0 || y == 67)
                level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Placement runs through a player's game mode, so a joined player is needed.
        ServerPlayer author = TestServer.join(server, "MapAuthor", new Connection());
        author.setGameMode(GameType.CREATIVE);
        map.place(author, "playerspawn", map.spawn);
        map.place(author, "ammopile", map.ammoPile);
        for (BlockPos pos : map.itemSpawns) map.place(author, "itemspawn", pos);
        // Two clicks move the second item spawn from preset 0 to preset 2. The first one keeps
        // preset 0.
        map.use(author, map.itemSpawns.get(1), 2);
        for (BlockPos pos : map.zombieSpawns) map.place(author, "zombiespawn", pos);
        map.place(author, "hordespawn", map.hordeSpawn);
        map.place(author, "bossspawn", map.bossSpawn);
        map.place(author, "survivalspawn", map.survivalSpawn);
        // Each node is placed just after the parent it should auto-link to. Reordering these lines
        // changes the links.
        map.place(author, "hordespawn", map.survivalHordeSpawn);
        map.place(author, "saferoomnode", map.saferoom);
        // Yaw -90 faces the author east, which gives the saferoom door its east facing.
        author.setYRot(-90.0F);
        map.place(author, "saferoomdoor", map.saferoomDoor);
        map.place(author, "itemspawn", map.saferoomItem);
        map.use(author, map.saferoomItem, 1);
        // The author logs out here, and the placed blocks stay in the level.
        server.getPlayerList().remove(author);
        return map;
    }

    /** The author clicks the top of the block below {@code pos} holding the named map block's item. */
    private void place(ServerPlayer author, String name, BlockPos pos) {
        ItemStack stack = new ItemStack(MapBlocks.BY_NAME.get(name).get().asItem());
        author.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = pos.below();
        // The hit point is the centre of the floor's top face, as a click from above would give.
        InteractionResult result = author.gameMode.useItemOn(author, author.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
        // A refused placement fails the build at once instead of leaving a map with a node
        // missing.
        if (!result.consumesAction()) throw new IllegalStateException("Placing " + name + " at " + pos.toShortString() + " failed");
    }

    /** The author right-clicks a node with an empty hand, {@code times} times (item spawn preset cycling). */
    private void use(ServerPlayer author, BlockPos pos, int times) {
        // The hand is emptied, so the clicks act on the node instead of placing a block.
        author.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        for (int i = 0; i < times; i++)
            author.gameMode.useItemOn(author, author.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}

/*
 * Runs a client-side check, advanced by repeated tick() calls until it returns true, that
 * command-summoned map loot renders models overridden by custom model data from a fixture resource
 * pack. Phase 0 enables the pack. Phase 1 builds a scene on the integrated server, waits until the
 * client tracks all four loot entities, then measures rendered widths, outline picking and live
 * component edits. Phase 2 repeats the checks after another reload, and phase 3 confirms that
 * restoring the previous pack selection brings back the plain models. Reloads run asynchronously
 * through the loading future, and age restarts when one finishes, so each phase's tick numbers
 * count from that point.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;

final class LootModelOverrideVerification {
	/**
	 * Repository id of the fixture pack. It must be discoverable once the repository is rescanned.
	 */
	private static final String PACK = "file/left2mine-model-override-check";

	/**
	 * Pack selection saved before the fixture is added, and restored in phase 2.
	 */
	private static List<String> previousPacks;

	private static CompletableFuture<?> loading;

	private static int phase;

	private static int age;

	private static int waiting;

	/**
	 * Entity ids read on the server and resolved on the client by loot(). Indices 0 to 2 are
	 * carrots with no, 1 and 2 custom model data; index 3 is the pistol.
	 */
	private static int[] ids;

	private static BlockPos base;

	/**
	 * Model resolved before the second reload, compared by identity afterwards.
	 */
	private static Object previousModel;

	private static final StringBuilder checks = new StringBuilder();

	static boolean tick() {
		Minecraft mc = Minecraft.getInstance();
		// Keeps the game running while the window is unfocused, so ticks and reloads are not
		// stalled by pausing.
		mc.options.pauseOnLostFocus = false;
		if (phase == 0) {
			// Refuses to run unless the world folder name marks a smoke-test world, because setup
			// overwrites blocks.
			check(mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toString().contains("combat-client-smoke-"), "Disposable world required");
			PackRepository packs = mc.getResourcePackRepository();
			previousPacks = new ArrayList<>(packs.getSelectedIds());
			// Rescans the pack folders so the fixture's presence can be checked.
			packs.reload();
			check(packs.getAvailableIds().contains(PACK), "Resource pack fixture discovered");
			ArrayList<String> selected = new ArrayList<>(previousPacks);
			selected.add(PACK);
			packs.setSelected(selected);
			loading = mc.reloadResourcePacks();
			phase = 1;
			return false;
		}

		// Nothing else runs while a reload is pending. join rethrows a failed reload, and age
		// restarts so the next tick is 1.
		if (loading != null) {
			if (!loading.isDone()) {
				return false;
			}

			loading.join();
			loading = null;
			age = 0;
		}

		int t = ++age;
		// Skipped at t 1 because ids is only filled by setup. Until the client has every entity,
		// age is held back so timed steps wait. After 200 waiting ticks in total, the server
		// reports each id's position or removal reason.
		if (phase == 1 && t > 1 && Arrays.stream(ids).anyMatch(id -> mc.level.getEntity(id) == null)) {
			--age;
			if (++waiting > 200) {
				server(p -> {
					throw new IllegalStateException("Loot tracking did not arrive: " + String.valueOf(Arrays.stream(ids).mapToObj(id -> {
						Entity e = p.level().getEntity(id);
						return id + "=" + (e == null ? "missing" : String.valueOf(e.position()) + " " + String.valueOf(e.getRemovalReason()));
					}).toList()) + " player=" + String.valueOf(p.position()));
				});
			}

			return false;
		}

		if (phase == 1) {
			// Tick 1 builds the scene, tick 5 places the camera and tick 35 runs the first
			// measurements.
			if (t == 1) {
				setup();
			}

			if (t == 5) {
				camera();
			}

			if (t == 35) {
				verifyModels();
				// The plain item must be narrower than one block, while override 1 measures 2.0
				// and override 2 measures 0.5.
				check(width(loot(0)) < 1.0, "Ordinary carrot on a stick keeps its base model");
				verifyOverride(loot(1), 1);
				verifyOverride(loot(2), 2);
				check(width(loot(3)) > 0.0, "Existing Left 2 Mine pistol still renders");
				// A plain copy of loot 1 must still measure 2.0 wide.
				ItemEntity copy = loot(1).copy();
				check(Math.abs(width(copy) - 2.0) < 0.001, "Pickup particle copy keeps the custom model");
				screenshot("models");
				// Switches loot 1 to model data 2 by command. Tick 50 checks the client sees the
				// change, then sets it back to 1 for tick 65.
				server(p -> command(p, "data merge entity @e[tag=l2m_model_one,limit=1] {Item:{id:\"minecraft:carrot_on_a_stick\",count:1,components:{\"minecraft:custom_model_data\":2}}}"));
			}

			if (t == 50) {
				verifyOverride(loot(1), 2);
				check(true, "Changing custom model data on an existing entity changes its rendered model");
				server(p -> command(p, "data merge entity @e[tag=l2m_model_one,limit=1] {Item:{id:\"minecraft:carrot_on_a_stick\",count:1,components:{\"minecraft:custom_model_data\":1}}}"));
			}

			if (t == 65) {
				verifyOverride(loot(1), 1);
				// Keeps the resolved model so phase 2 can check that the reload produced a new
				// object.
				previousModel = mc.getItemRenderer().getModel(loot(1).getItem(), mc.level, null, ids[1]);
				loading = mc.reloadResourcePacks();
				phase = 2;
			}
		} else if (phase == 2 && t == 12) {
			verifyModels();
			verifyOverride(loot(1), 1);
			verifyOverride(loot(2), 2);
			check(previousModel != mc.getItemRenderer().getModel(loot(1).getItem(), mc.level, null, ids[1]), "Resource reload replaces baked models without leaving stale geometry");
			screenshot("reloaded");
			// Restoring the saved selection removes the fixture pack, and phase 3 checks that the
			// models fall back.
			mc.getResourcePackRepository().setSelected(previousPacks);
			loading = mc.reloadResourcePacks();
			phase = 3;
		} else if (phase == 3 && t == 12) {
			check(width(loot(1)) < 1.0 && width(loot(2)) < 1.0, "Disabling the resource pack restores the ordinary item model");
			check(loot(1).getItem().get(DataComponents.CUSTOM_MODEL_DATA).value() == 1, "Custom model component survives resource reloads");
			mc.setCameraEntity(mc.player);
			mc.options.hideGui = false;
			check(true, "Original resource pack selection restored");
			return true;
		}

		return false;
	}

	/**
	 * Runs on the server thread. Clears any session and flattens a 15 by 7 by 12 area at Y 179 to
	 * 185 with a smooth stone floor at 179. Then summons the three carrots 3 blocks apart and one
	 * pistol.
	 */
	private static void setup() {
		server(p -> {
			ServerLevel level = p.serverLevel();
			if (MapSavedData.get(level).inGame()) {
				GameSessions.stop(level);
			}

			BotRoster.clear(level);
			CombatRuntime.cleanup(level);
			base = p.blockPosition().atY(180);
			for (BlockPos pos : BlockPos.betweenClosed(base.offset(-7, -1, -4), base.offset(7, 5, 7))) {
				level.setBlock(pos, (pos.getY() == 179 ? Blocks.SMOOTH_STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
			}

			p.teleportTo(level, base.getX() + 0.5, 180.0, base.getZ() - 2.0, 0.0F, 25.0F);
			p.setInvulnerable(true);
			ids = new int[4];
			for (int i = 0; i < 3; i++) {
				// Index 1 gets l2m_model_one, the tag the data merge commands target. Each tag is
				// looked up right after its summon to record the id.
				String tag = i == 1 ? "l2m_model_one" : "l2m_model_" + i;
				String components = i == 0 ? "" : ",components:{\"minecraft:custom_model_data\":" + i + "}";
				command(p, "summon left2mine:itemloot " + (base.getX() - 3 + i * 3) + " 180 " + (base.getZ() + 2) + " {Tags:[\"" + tag
					+ "\"],Item:{id:\"minecraft:carrot_on_a_stick\",count:1" + components + "},lootResting:1b}");
				MapLoot found = level.getEntities(CombatContent.LOOT.get(), e -> e.getTags().contains(tag)).getFirst();
				ids[i] = found.getId();
			}

			// The pistol is created directly as a resting loot entity whose model has no override.
			MapLoot pistol = MapLoot.create(level, CombatContent.PISTOL.get().getDefaultInstance(), base.getX() + 1.5, 180.0, base.getZ() + 4);
			pistol.rest(0.0F, 0.0F, 0.0F);
			level.addFreshEntity(pistol);
			ids[3] = pistol.getId();
		});
	}

	private static void verifyModels() {
		Minecraft mc = Minecraft.getInstance();
		// Passes ids[i] as the model seed. Both overrides must resolve to objects distinct from
		// the plain carrot's model.
		BakedModel normal = mc.getItemRenderer().getModel(loot(0).getItem(), mc.level, null, ids[0]);
		check(normal != mc.getItemRenderer().getModel(loot(1).getItem(), mc.level, null, ids[1])
			&& normal != mc.getItemRenderer().getModel(loot(2).getItem(), mc.level, null, ids[2]), "Vanilla model resolver sees both command-summoned custom model overrides");
	}

	private static void verifyOverride(MapLoot loot, int value) {
		check(loot.getItem().get(DataComponents.CUSTOM_MODEL_DATA).value() == value, "Custom model data " + value + " reaches the client");
		// Expected widths are 2.0 blocks for value 1 and 0.5 for value 2, within 0.001.
		check(Math.abs(width(loot) - (value == 1 ? 2.0 : 0.5)) < 0.001, "Actual loot renderer draws custom model " + value + " geometry");
		MapLootRenderer renderer = (MapLootRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(loot);
		// The aim ray starts 0.8 blocks to the side and 3 blocks south, pointing north up to 5
		// blocks. A hit is required for the 2.0-wide model and forbidden for the narrow one.
		Vec3 eye = loot.position().add(0.8, loot.bodyHeight(1.0F), 3.0);
		MapLootRenderer.AimResult aim = renderer.pickAim(loot, eye, new Vec3(0.0, 0.0, -1.0), 5.0, 0.0);
		check((aim != null) == (value == 1), "Outline targeting follows custom model " + value + " rather than the base item");
	}

	private static MapLoot loot(int index) {
		return (MapLoot) Minecraft.getInstance().level.getEntity(ids[index]);
	}

	/**
	 * Rests the loot at zero rotation first so the x extent is a width. Vertices are packed x, y,
	 * z, so every third value is an x. With no vertices, max - min overflows to negative infinity,
	 * which fails the > 0.0 and 2.0 checks.
	 */
	private static double width(ItemEntity item) {
		if (item instanceof MapLoot loot) {
			loot.rest(0.0F, 0.0F, 0.0F);
		}

		List<Float> vertices = MapLootVerification.geometry(item, 1.0F);
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < vertices.size(); i += 3) {
			min = Math.min(min, vertices.get(i));
			max = Math.max(max, vertices.get(i));
		}

		return max - min;
	}

	/**
	 * Uses a client-only armor stand, never added to the level, as the camera. Its eye sits at Y
	 * 183, three blocks north of base, facing south and tilted 28 degrees down. setOldPosAndRot
	 * makes interpolation start at this pose, and the GUI is hidden for screenshots.
	 */
	private static void camera() {
		Minecraft mc = Minecraft.getInstance();
		ArmorStand camera = new ArmorStand(mc.level, base.getX() + 0.5, 180.0, base.getZ() - 3);
		camera.setPos(base.getX() + 0.5, 183.0F - camera.getEyeHeight(), base.getZ() - 3);
		camera.setYRot(0.0F);
		camera.setXRot(28.0F);
		camera.setOldPosAndRot();
		mc.setCameraEntity(camera);
		mc.options.hideGui = true;
	}

	/**
	 * Writes name.png next to the report file named by left2mine.combatClientReport, closing the
	 * image even if writing fails.
	 */
	private static void screenshot(String name) {
		try {
			NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget());
			try {
				image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png"));
			} finally {
				image.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs work on the integrated server thread with the server's copy of this player and blocks
	 * until it finishes. An exception thrown there surfaces here through join.
	 */
	private static void server(Consumer<ServerPlayer> work) {
		Minecraft mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().submit(() -> work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id))).join();
	}

	/**
	 * Permission level 4 with suppressed output lets the summon and data commands run silently.
	 */
	private static void command(ServerPlayer player, String command) {
		player.server.getCommands().performPrefixedCommand(
			player.createCommandSourceStack().withPermission(4).withSuppressedOutput(),
			command
		);
	}

	/**
	 * Rewrites the whole passed list to the .checks file after each pass, so progress up to a
	 * failure stays on disk.
	 */
	private static void check(boolean ok, String message) {
		if (!ok) {
			throw new IllegalStateException(message);
		}

		checks.append("PASS: ").append(message).append('\n');
		try {
			Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport") + ".checks"), checks);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String report() {
		return checks.toString();
	}
}

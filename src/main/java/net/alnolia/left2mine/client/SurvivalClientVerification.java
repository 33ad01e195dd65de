/*
 * Runs a scripted client-side test of a singleplayer survival session, driven by tick with a
 * counter that increases once per call. The stages cover healing, pills, downing, reviving, final
 * death and the team wipe, each keyed to one tick number. A stage either acts on the client (use
 * key, interaction, camera) or queues work on the integrated server through server. A later tick
 * then checks the result that has synchronized back to the client player. Exceptions thrown on the
 * server thread are stored in failure and rethrown by the next tick, and stages set capture so
 * frame saves a screenshot.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.PistolItem;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SurvivalClientVerification {
    /**
     * Report path from a system property; when unset, frame saves no screenshots, otherwise they
     * go into the same directory as this file.
     */
    private static final String REPORT = System.getProperty("left2mine.combatClientReport");
    /**
     * Volatile because it is written on the server thread and the render thread but read in tick.
     */
    private static volatile String failure;
    /**
     * Shared across stages: created at tick 0, downed at 390, revived by the client at 395 and
     * discarded at 690.
     */
    private static FakePlayer helper;
    private static CommonInfected threat;
    /**
     * Player block position at tick 0, stored as the map respawn; later stages compare the player
     * position against it and reset to it.
     */
    private static BlockPos checkpoint;
    /**
     * Map seed read before the wipe at 420 and compared after it at 480.
     */
    private static int oldSeed;
    /**
     * File name of a pending screenshot; frame consumes it after the next rendered frame.
     */
    private static String capture;
    private static boolean complete;

    /**
     * Stages depend on the state left by earlier ones, and the gaps between tick numbers let
     * packets cross between server and client before the next check; returns true only at 700.
     */
    static boolean tick(int tick) {
        // Surfaces a failure from the server thread or from frame on the caller's thread.
        if (failure != null) throw new IllegalStateException(failure);
        Minecraft mc = Minecraft.getInstance();
        // Setup: health 8 gives the medkit something to heal, a fake helper stands two blocks
        // along +x, and a playerspawn block marks the checkpoint.
        if (tick == 0) server(p -> {
            SurvivorRuntime.reset(p);
            p.setHealth(8);
            p.removeAllEffects(); helper = new FakePlayer(p.serverLevel(),
                new GameProfile(UUID.nameUUIDFromBytes("survivor-helper".getBytes(StandardCharsets.UTF_8)), "ReviveTester"));
            helper.moveTo(p.position().add(2, 0, 0));
            // Sent before addNewPlayer so the client gets the helper's player info entry before
            // the helper spawns.
            p.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(helper)));
            helper.setGameMode(GameType.ADVENTURE); p.serverLevel().addNewPlayer(helper);
            checkpoint = p.blockPosition();
            // Flag 3 updates neighbours and sends the block change to clients.
            p.serverLevel().setBlock(checkpoint, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
            MapSavedData.get(p.serverLevel()).edit(tag -> {
                MapSavedData.putPosition(tag, "respawn", checkpoint); tag.putBoolean("inGame", true);
            });
            give(p, CombatContent.FIRST_AID.get().getDefaultInstance(), 2);
        });
        if (tick == 10) {
            check(mc.player.getMainHandItem().is(CombatContent.FIRST_AID.get()), "Medkit synchronized in original slot");
            textures(CombatContent.FIRST_AID.get().getDefaultInstance(), "firstaid");
            textures(CombatContent.PILLS.get().getDefaultInstance(), "pills");
            use();
        }
        // Releasing 20 ticks after the use began interrupts the medkit before its five-second use
        // completes.
        if (tick == 30) { mc.options.keyUse.setDown(false); mc.gameMode.releaseUsingItem(mc.player); }
        if (tick == 40) { check(mc.player.getHealth() == 8 && !mc.player.getMainHandItem().isEmpty(), "Interrupted medkit neither heals nor consumes"); use(); }
        // Use restarted at tick 40, so 50 ticks in is halfway through 100.
        if (tick == 90) { check(mc.player.isUsingItem(), "Five-second healing remains active halfway"); capture = "survivor-healing.png"; }
        if (tick == 150) {
            mc.options.keyUse.setDown(false);
            // Reached 110 ticks after the use began; 8 health with 12 missing must end at exactly
            // 18.
            check(mc.player.getHealth() == 18 && mc.player.getMainHandItem().isEmpty(), "Completed medkit heals 80% of missing health and consumes once");
            server(p -> { p.setHealth(4); SurvivorRuntime.absorption(p, 0); give(p, CombatContent.PILLS.get().getDefaultInstance(), 3); });
        }
        if (tick == 160) use();
        if (tick == 170) {
            // Pills must leave health at 4 and add 10 absorption, which the expected message
            // counts as fifty display points, i.e. five per health point.
            check(mc.player.getHealth() == 4 && mc.player.getAbsorptionAmount() == 10 && mc.player.getMainHandItem().isEmpty(), "Pills add fifty temporary display points and consume once");
            // Primes the decay counter so a decay step falls within the next ten ticks; tick 180
            // expects absorption to drop from 10 to 9.
            capture = "survivor-pills.png"; server(p -> SurvivorState.data(p).putInt("decayTicks", 399));
        }
        if (tick == 180) {
            check(mc.player.getAbsorptionAmount() == 9, "Temporary health decays through real server ticks");
            server(p -> { p.setHealth(16); SurvivorRuntime.absorption(p, 1); give(p, CombatContent.PILLS.get().getDefaultInstance(), 3); });
        }
        if (tick == 190) use();
        if (tick == 200) {
            // 16 health plus 1 absorption, then pills, gives 16 + 4 = 20, i.e. the 100-point cap
            // instead of 16 + 10.
            check(mc.player.getHealth() == 16 && mc.player.getAbsorptionAmount() == 4, "Pills cap combined health at 100");
            server(p -> { p.setHealth(20); SurvivorRuntime.absorption(p, 0); lethal(p); });
        }
        if (tick == 210) {
            // Downing must leave 1 health and 59 absorption.
            check(SurvivorState.down(mc.player) && mc.player.getHealth() == 1 && mc.player.getAbsorptionAmount() == 59,
                    "Lethal hit creates synchronized sixty-point downed pool");
            check(mc.player.getInventory().selected == 1 && mc.player.getEyeHeight() < 1,
                    "Downed viewpoint lowers and pistol is selected");
            capture = "survivor-downed-first-person.png";
            server(p -> {
                // The position change is made on the server; tick 220 expects the client to still
                // be at the checkpoint centre.
                Vec3 before = p.position(); p.setPos(before.add(1, 0, 0));
                check(!PistolItem.handle(p, new GunAction(1, GunAction.SHOVE)), "Downed shove rejected");
                check(PistolItem.handle(p, new GunAction(1, GunAction.SHOOT)), "Downed pistol still fires");
                p.getInventory().setItem(2, CombatContent.FIRST_AID.get().getDefaultInstance());
                check(CombatContent.FIRST_AID.get().use(p.level(), p, InteractionHand.MAIN_HAND).getResult() == InteractionResult.FAIL, "Downed healing rejected");
                // Round-trips the player through NBT into a fresh fake player to prove the
                // survivor state is saved.
                CompoundTag save = new CompoundTag(); p.saveWithoutId(save);
                FakePlayer restored = new FakePlayer(p.serverLevel(), new GameProfile(UUID.randomUUID(), "RestoredSurvivor"));
                restored.load(save);
                check(SurvivorState.down(restored) && SurvivorState.lives(restored) == 3 && restored.getAbsorptionAmount() == 59,
                    "Player NBT reload preserves downing, lives and pool");
            });
        }
        if (tick == 220) {
            check(mc.player.position().distanceToSqr(checkpoint.getBottomCenter()) < .1, "Server rejects displacement while downed");
            // Setting xRotO as well as the pitch keeps the frame from interpolating from the
            // previous pitch in the screenshot.
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); mc.player.setXRot(60); mc.player.xRotO = 60;
            capture = "survivor-downed-third-person.png";
            server(p -> {
                threat = new CommonInfected(CombatContent.COMMON.get(), p.level());
                // No AI keeps the infected in place, and setTarget makes it an attacker, which
                // must block the revive.
                threat.setNoAi(true); threat.moveTo(p.position().add(1,0,1));
                p.serverLevel().addFreshEntity(threat); threat.setTarget(p);
                check(!SurvivorRuntime.revive(helper, p), "Attacking infected block reviving");
            });
        }
        if (tick == 235) server(p -> { threat.discard(); check(SurvivorRuntime.revive(helper, p), "Clearing infected enables teammate revive"); });
        if (tick == 245) {
            // The revive costs one of three lives and must leave 1 health plus 19 absorption.
            check(!SurvivorState.down(mc.player) && SurvivorState.lives(mc.player) == 2 && mc.player.getHealth() == 1
                && mc.player.getAbsorptionAmount() == 19, "Revive restores temporary health and consumes a life");
            mc.options.setCameraType(CameraType.FIRST_PERSON); mc.player.setXRot(15); mc.player.xRotO = 15;
            server(SurvivalClientVerification::lethal);
        }
        // Priming the bleed counter makes one bleed step land before tick 260: 3 display points at
        // five per health point is 0.6, so absorption goes from 59 to 58.4.
        if (tick == 255) server(p -> SurvivorState.data(p).putInt("bleedTicks", 19));
        if (tick == 260) {
            check(Math.abs(mc.player.getAbsorptionAmount() - 58.4f) < .001,
                "Downed health bleeds three Source points per second");
            // Second revive leaves one life, which tick 270 expects to turn on the shader.
            server(p -> check(SurvivorRuntime.revive(helper, p), "Second revive accepted"));
        }
        if (tick == 270) {
            check(SurvivorState.lives(mc.player) == 1 && mc.gameRenderer.currentEffect() != null,
                "Final life enables original near-death shader");
            capture = "survivor-near-death.png"; server(p -> give(p, CombatContent.FIRST_AID.get().getDefaultInstance(), 2));
        }
        // Checked at 390, 110 ticks later, past the 100-tick medkit use.
        if (tick == 280) use();
        if (tick == 390) {
            mc.options.keyUse.setDown(false);
            check(SurvivorState.lives(mc.player) == 3 && mc.player.getHealth() == 17 && mc.player.getAbsorptionAmount() == 3,
                "Medkit replaces temporary health and restores all lives");
            check(mc.gameRenderer.currentEffect() == null, "Medkit removes near-death shader");
            // Fires the death handler directly for the helper; tick 395 expects the client to see
            // the helper downed.
            server(p -> SurvivorRuntime.death(new LivingDeathEvent(helper, p.damageSources().generic())));
        }
        if (tick == 394) {
            // Yaw -90 faces +x, where the helper stands, and pitch 30 looks down at it.
            mc.player.setYRot(-90); mc.player.yRotO = -90; mc.player.setXRot(30); mc.player.xRotO = 30;
            capture = "survivor-downed-teammate.png";
        }
        if (tick == 395) {
            Player teammate = mc.level.getPlayerByUUID(helper.getUUID());
            check(teammate != null && SurvivorState.down(teammate), "Tracked teammate downed status arrives");
            // Interacts at a point 0.3 above the helper's feet, so the revive goes through the
            // normal interaction packet to the server.
            mc.gameMode.interactAt(mc.player, teammate, new EntityHitResult(teammate, teammate.position().add(0, .3, 0)), InteractionHand.MAIN_HAND);
        }
        if (tick == 400) {
            Player teammate = mc.level.getPlayerByUUID(helper.getUUID());
            check(!SurvivorState.down(teammate) && SurvivorState.lives(teammate) == 2,
                "Real client right-click revives a tracked teammate through the server");
            // With one life left, the lethal hit is the final death.
            server(p -> { SurvivorState.data(p).putInt("lives", 1); lethal(p); });
        }
        if (tick == 410) {
            check(mc.player.isSpectator() && SurvivorState.dead(mc.player),
                "Final lethal hit enters spectator mode without vanilla respawn");
            check(mc.getCameraEntity().getUUID().equals(helper.getUUID()),
                "Connected client camera follows teammate");
            server(p -> {
                check(p.getCamera() == helper, "Dead survivor follows living teammate");
                // The void hit must be refused so vanilla death handling never runs for the dead
                // spectator.
                check(!p.hurt(p.damageSources().fellOutOfWorld(), 100),
                    "Dead spectator cannot enter vanilla death again in the void");
                GameSessions.resetPlayer(p, p.serverLevel(), checkpoint, true);
                // The next stages expect the player to be the last survivor.
                helper.setGameMode(GameType.CREATIVE);
            });
        }
        if (tick == 420) server(p -> { oldSeed = MapSavedData.get(p.serverLevel()).seed(); lethal(p); });
        if (tick == 430) check(SurvivorState.down(mc.player), "Solo last survivor falls before team-wipe delay");
        if (tick == 480) {
            check(mc.screen instanceof SurvivorGameOverScreen, "Team wipe shows original game-over screen");
            check(!SurvivorState.down(mc.player) && SurvivorState.lives(mc.player) == 3 && mc.player.getHealth() == 20,
                "Wipe resets survivor health and lives");
            capture = "survivor-game-over.png";
            server(p -> {
                check(MapSavedData.get(p.serverLevel()).seed() != oldSeed, "Wipe regenerates game seed and restores checkpoint");
                check(!p.hurt(p.damageSources().generic(), 10), "Game-over screen protects reset player");
            });
        }
        if (tick == 690) {
            check(mc.screen == null && !SurvivorState.locked(mc.player) && mc.player.getInventory().selected == 1,
                "Game-over screen closes and releases controls with pistol ready");
            server(p -> { helper.discard(); GameSessions.stop(p.serverLevel());
                check(!SurvivorState.down(p) && SurvivorState.lives(p) == 3, "Stop clears survivor state"); });
        }
        if (tick == 700) { complete = true; return true; }
        return false;
    }

    /**
     * Clearing invulnerableTime stops earlier hits' invulnerability frames from swallowing this
     * one; 100 damage exceeds full health of 20.
     */
    private static void lethal(ServerPlayer player) { player.invulnerableTime = 0; player.hurt(player.damageSources().generic(), 100); }

    /**
     * Every quad of the item model, culled per face and unculled, must use the named item sprite,
     * and there must be at least six quads.
     */
    private static void textures(ItemStack stack, String name) {
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
        int faces = 0;
        ArrayList<Direction> directions = new ArrayList<>(List.of(Direction.values()));
        // The null direction fetches the quads that are not tied to a culling face.
        directions.add(null);
        // A fixed seed keeps the quad selection repeatable for models that choose randomly.
        for (Direction direction : directions) for (BakedQuad quad : model.getQuads(null, direction, RandomSource.create(0))) {
            faces++;
            check(quad.getSprite().contents().name().equals(CombatContent.id("item/" + name)),
                "Healing model uses the original texture in the modern atlas");
        }
        check(faces >= 6, "Healing model has rendered geometry");
    }

    private static void give(ServerPlayer player, ItemStack stack, int slot) {
        // The carried-item packet moves the client hotbar to the slot, and broadcastChanges sends
        // the new slot contents, so client checks see both.
        player.getInventory().setItem(slot, stack); player.getInventory().selected = slot;
        player.connection.send(new ClientboundSetCarriedItemPacket(slot)); player.inventoryMenu.broadcastChanges();
    }

    private static void use() {
        Minecraft mc = Minecraft.getInstance();
        // The key is held only for the medkit, whose use spans many ticks and is later released
        // explicitly; any other item gets the single useItem call alone.
        mc.options.keyUse.setDown(mc.player.getMainHandItem().is(CombatContent.FIRST_AID.get()));
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
    }

    private static void server(Consumer<ServerPlayer> action) {
        // The UUID is read on the client thread; the ServerPlayer is looked up on the server
        // thread where the action runs.
        Minecraft mc = Minecraft.getInstance(); UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            // Failed checks throw IllegalStateException, which is caught here and stored for tick
            // to rethrow.
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception error) { failure = error.toString(); }
        });
    }

    @SubscribeEvent public static void frame(RenderFrameEvent.Post event) {
        if (REPORT == null || capture == null) return;
        // Clearing capture before writing makes each request produce one screenshot.
        String name = capture; capture = null;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(REPORT).resolveSibling(name));
        } catch (Exception error) { failure = error.toString(); }
    }

    /**
     * Reports PASS only after tick reached 700.
     */
    static String report() { return "\nHealing/down/revive/final-death/checkpoint-wipe stages: " + (complete ? "PASS" : "incomplete"); }

    private static void check(boolean value, String text) { if (!value) throw new IllegalStateException(text); }
    private SurvivalClientVerification() {}
}

/*
 * Runs a scripted client-side check that a survivor bot and a FakePlayer human reference look and
 * behave the same while downed, reloading, revived, and held by each special infected kind. tick()
 * is called once per tick and fires each step at a fixed tick number. World changes go to the
 * integrated server through server(), and a later tick inspects the client copies of both
 * entities. Any failed check throws. Passed checks are collected for report(), and screenshots are
 * written by frame() after snapshot() names one.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registers the static name() and frame() handlers for the client dist only. Both handlers do
 * nothing unless the left2mine.botPresentationOnly system property is true.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotPresentationVerification {
    /**
     * Set while a queued server task has not finished. It is volatile because the server thread
     * clears it and the client thread reads it.
     */
    private static volatile boolean pending;
    /**
     * Written by the server thread or by frame() when something throws. The next tick() rethrows
     * it on the client.
     */
    private static volatile String failure;
    /**
     * Counts scripted ticks only. It does not advance while a server task is pending, so step
     * spacing counts ticks after the server work is done.
     */
    private static int ticks;
    /**
     * Consecutive ticks spent waiting on a pending task. It is reset as soon as the task
     * completes.
     */
    private static int waiting;
    /**
     * Name-tag render counts for the bot and for players, gathered by name() and checked at tick
     * 235.
     */
    private static int botNames;
    private static int playerNames;
    /**
     * Screenshots written by frame(). Six snapshot() calls must each produce one.
     */
    private static int frames;
    /**
     * Server-side entities. Their client copies are found by id (remoteBot) or by UUID
     * (getPlayerByUUID).
     */
    private static SurvivorBot bot;
    private static FakePlayer human;
    /**
     * Centre of the fixture floor, at y 160 above the observer's column.
     */
    private static Vec3 base;
    /**
     * Server-side infected spawned by capturePair, one per survivor. release() discards and
     * forgets them before the next kind.
     */
    private static final List<SpecialInfected> captors = new ArrayList<>();
    /**
     * Names of passed checks in the order they ran, joined by report().
     */
    private static final List<String> checks = new ArrayList<>();
    /**
     * Name of the screenshot to take on the next rendered frame. It is null when none is due.
     */
    private static String capture;

    /**
     * Returns true once the script reaches tick 240. Before that it returns false, including on
     * every tick spent waiting for the server.
     */
    static boolean tick() {
        // Surfaces failures from the server thread or the screenshot handler on the calling
        // thread.
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            // A server task that stays pending for more than 600 consecutive ticks fails the run.
            if (++waiting > 600) throw new IllegalStateException("Presentation fixture timed out");
            return false;
        }
        // Each wait gets its own 600-tick budget.
        waiting = 0;
        int tick = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        // Fixes FOV, HUD visibility and camera mode so screenshots and outline line-of-sight
        // checks are repeatable.
        if (tick == 1) {
            mc.options.fov().set(70);
            mc.options.hideGui = false;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            server(p -> {
                ServerLevel level = p.serverLevel();
                // Stops any running session first, so leftover game state does not affect the
                // fixture.
                if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                BotRoster.clear(level);
                CombatRuntime.cleanup(level);
                base = p.blockPosition().atY(160).getBottomCenter();
                // Sets the time to noon and clear weather for consistent lighting in the
                // screenshots.
                level.setDayTime(6000L);
                level.setWeatherParameters(6000, 0, false, false);
                // Builds a 21 by 21 quartz floor (x from -10 to 10, z from -8 to 12) with six air
                // blocks above it. A froglight hangs at height 4 wherever x and z are both
                // multiples of 4, which gives 5 by 6 = 30 lights.
                for (int x=-10; x<=10; x++) for (int z=-8; z<=12; z++) {
                    var pos = BlockPos.containing(base.add(x, 0, z));
                    level.setBlock(pos.below(), Blocks.QUARTZ_BLOCK.defaultBlockState(), 2);
                    for (int y=0; y<6; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
                    if (x % 4 == 0 && z % 4 == 0) level.setBlock(pos.above(4), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), 2);
                }
                SurvivorRuntime.reset(p);
                p.setHealth(20);
                // Adventure mode plus invulnerability keeps the observer from changing the fixture
                // or being hurt. onUpdateAbilities pushes the ability change to the client.
                p.setGameMode(GameType.ADVENTURE);
                p.getAbilities().invulnerable = true;
                p.onUpdateAbilities();
                // Puts the observer 5 blocks behind the base facing +z and slightly down. Both
                // subjects stand 7 blocks ahead, 1.6 blocks either side, facing back with yaw 180.
                p.teleportTo(p.serverLevel(), base.x, base.y, base.z - 5D, 0F, 10F);
                // The map is marked in-game only after the cleanup above, with difficulty 2.
                MapSavedData.get(level).edit(t -> { t.putBoolean("inGame", true); t.putInt("difficulty", 2); });
                // The bot takes roster slot 0 as Ellis, with AI off so it holds its place and
                // pose.
                bot = BotContent.SURVIVOR.get().create(level);
                bot.rosterSlot = 0;
                bot.character(SurvivorCharacter.ELLIS);
                bot.setNoAi(true);
                bot.equip();
                bot.moveTo(base.x - 1.6, base.y, base.z + 2.0, 180F, -15F);
                level.addFreshEntity(bot);
                // The player-info packet goes to the observer before addNewPlayer, so the client
                // has a profile entry when the FakePlayer's spawn arrives.
                human = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "Player reference"));
                human.setGameMode(GameType.ADVENTURE);
                human.moveTo(base.x + 1.6, base.y, base.z + 2.0, 180F, -15F);
                p.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(human)));
                level.addNewPlayer(human);
                // The pistol in hotbar slot 1 is initialized before selection, so its gun state
                // exists for the reload step.
                human.getInventory().setItem(1, CombatContent.PISTOL.get().getDefaultInstance());
                GunItem.initialize(human.getInventory().getItem(1));
                SurvivorActor.select(human, 1);
                // At 1 health, 5 generic damage takes the bot through the real damage path to the
                // downed state. The human is incapacitated directly, and the check needs both to
                // succeed.
                bot.setHealth(1F);
                bot.setOnGround(true);
                bot.hurt(level.damageSources().generic(), 5F);
                check(SurvivorState.down(bot) && SurvivorRuntime.incapacitate(human), "Real damage/incapacitation establishes downed bot and player");
                // Both subjects face the camera with matching body, head and pitch, then sync.
                // Identical inputs are what allow the joint comparison to use a 1e-4 tolerance.
                for (var entity : List.of(bot, human)) {
                    entity.setInvulnerable(true);
                    entity.setYRot(180F);
                    entity.yBodyRot = 180F;
                    entity.yHeadRot = 180F;
                    entity.setXRot(-15F);
                    SurvivorActor.sync(entity);
                }
                // Sends the human's held pistol straight to the observer's connection so the
                // client copy shows it.
                p.connection.send(new ClientboundSetEquipmentPacket(human.getId(), List.of(Pair.of(EquipmentSlot.MAINHAND, human.getMainHandItem().copy()))));
            });
        }
        // Checks run 24 ticks after setup, leaving time for spawn and sync packets to reach the
        // client.
        if (tick == 25) {
            compare("Downed pistol aim", true);
            survivorOutlines("Downed", SurvivorOutlines.SURVIVOR_ORANGE);
            health();
            snapshot("bot-downed-player-comparison");
        }
        // Empties each magazine so the RELOAD action has something to do.
        if (tick == 30) {
            server(p -> {
                for (var entity : List.of(bot, human)) {
                    var stack = entity.getMainHandItem();
                    CompoundTag state = GunItem.state(stack);
                    state.putInt("ammo", 0);
                    // The edited tag is written back as the stack's custom data, which is what the
                    // reload reads.
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
                    check(GunItem.act(entity, GunAction.RELOAD), "Downed reload starts for " + entity.getName().getString());
                    SurvivorActor.sync(entity);
                }
                p.connection.send(new ClientboundSetEquipmentPacket(human.getId(), List.of(Pair.of(EquipmentSlot.MAINHAND, human.getMainHandItem().copy()))));
            });
        }
        if (tick == 40) {
            // Reads reload ticks from the client copies, proving the reload state was synchronized
            // and not only set on the server.
            check(GunItem.reloadTicks(remoteBot().getMainHandItem()) > 0 && GunItem.reloadTicks(mc.level.getPlayerByUUID(human.getUUID()).getMainHandItem()) > 0, "Both reloads synchronized to client");
            compare("Downed reload", true);
            snapshot("bot-downed-reload-comparison");
        }
        // Runs 60 inventory ticks directly on each gun to move its reload forward without waiting
        // in real time.
        if (tick == 50) {
            server(p -> {
                for (var entity : List.of(bot, human)) {
                    var stack = entity.getMainHandItem();
                    for (int i=0; i<60; i++) ((GunItem) stack.getItem()).inventoryTick(stack, p.level(), entity, 1, true);
                }
                p.connection.send(new ClientboundSetEquipmentPacket(human.getId(), List.of(Pair.of(EquipmentSlot.MAINHAND, human.getMainHandItem().copy()))));
                for (var entity : List.of(bot, human)) {
                    // The observer is moved one block north of each subject before calling revive,
                    // so each revive happens from close by.
                    p.teleportTo(entity.getX(), entity.getY(), entity.getZ() - 1D);
                    check(SurvivorRuntime.revive(p, entity), "Human revives " + entity.getName().getString());
                    // 8 health plus 6 absorption gives the health bar a non-zero value for the
                    // revived checks and screenshot.
                    entity.setHealth(8F);
                    SurvivorRuntime.absorption(entity, 6F);
                    SurvivorActor.sync(entity);
                }
                // Returns the observer to the viewing spot so the revived screenshot matches the
                // earlier framing.
                p.teleportTo(p.serverLevel(), base.x, base.y, base.z - 5D, 0F, 10F);
            });
        }
        if (tick == 70) {
            compare("Revived", false);
            health();
            snapshot("bot-revived-normal-hud");
        }
        // Each capture kind follows the same rhythm: spawn on the server, then check about 15 to
        // 20 ticks later on the client.
        if (tick == 80) server(p -> capturePair(SpecialKind.SMOKER));
        if (tick == 100) {
            compare("Smoker dragged", true); captureOutlines("Smoker", SpecialKind.SMOKER);
            snapshot("bot-smoker-player-comparison");
        }
        // Previous captors are discarded before the next kind spawns, so only one pair of infected
        // exists at a time.
        if (tick == 110) server(p -> { release(); capturePair(SpecialKind.HUNTER); });
        if (tick == 130) {
            compare("Hunter pinned", true); captureOutlines("Hunter", SpecialKind.HUNTER);
            snapshot("bot-hunter-player-comparison");
        }
        if (tick == 140) server(p -> { release(); capturePair(SpecialKind.CHARGER); });
        // Straight after capture the charger carries its victim upright. The compare uses
        // pose=false to expect a level forward vector.
        if (tick == 155) compare("Charger carried upright", false);
        if (tick == 160) server(p -> {
            // Switches each charger to action 3 and lays its victim flat (SWIMMING pose) for the
            // pounding phase, which compare then expects face-up.
            for (var infected : captors) {
                action(infected, 3);
                SurvivorActor.pose((LivingEntity) p.level().getEntity(infected.victimId()), Pose.SWIMMING);
            }
        });
        if (tick == 175) {
            compare("Charger pounding", true); captureOutlines("Charger", SpecialKind.CHARGER);
            snapshot("bot-charger-player-comparison");
        }
        if (tick == 185) server(p -> { release(); capturePair(SpecialKind.JOCKEY); });
        if (tick == 205) {
            compare("Jockey upright", false); captureOutlines("Jockey", SpecialKind.JOCKEY);
            // Poses the bot's client model at limbSwing 0 and then 2 with full swing amount. The
            // right leg's X rotation must change by more than 0.1 radians, showing the jockey does
            // not freeze leg animation.
            var remote = remoteBot();
            var model = model(remote);
            model.prepareMobModel(remote, 0F, 1F, 0F); model.setupAnim(remote, 0F, 1F, 20F, 0F, 0F);
            float before = model.rightLeg.xRot;
            model.setupAnim(remote, 2F, 1F, 20F, 0F, 0F);
            check(Math.abs(model.rightLeg.xRot - before) > .1D, "Jockey-controlled bot keeps walking limb motion");
        }
        if (tick == 215) {
            server(p -> { release(); });
        }
        if (tick == 235) {
            compare("Capture released", false);
            // After release, survivors should get a blue outline only when hidden.
            // survivorOutlines blocks line of sight to test that.
            survivorOutlines("Released", SurvivorOutlines.SURVIVOR_BLUE);
            check(botNames > 0 && playerNames > 0, "Both bot and human use nearby name/health rendering");
            // There are exactly six snapshot() calls above, so any missed or failed screenshot
            // shows up here.
            check(frames == 6, "Six in-game visual checkpoints saved");
            server(p -> {
                // Discards both subjects and stops the session once the last checks have passed.
                // The script then idles until tick 240.
                bot.discard();
                human.discard();
                GameSessions.stop(p.serverLevel());
            });
        }
        return tick >= 240;
    }

    /**
     * For each survivor, spawns one infected of the kind with AI off, facing the survivor. A
     * smoker starts 6 blocks away along +z and the others 1 block away. Jockey and charger are put
     * into action 2 before capture, and each capture must succeed.
     */
    private static void capturePair(SpecialKind kind) throws ReflectiveOperationException {
        for (var entity : List.of(bot, human)) {
            var infected = SpecialContent.TYPES.get(kind).get().create(entity.level());
            infected.setNoAi(true);
            infected.moveTo(entity.position().add(0, 0, kind == SpecialKind.SMOKER ? 6D : 1D));
            infected.setYRot(180F);
            infected.yHeadRot = 180F;
            entity.level().addFreshEntity(infected);
            if (kind == SpecialKind.JOCKEY || kind == SpecialKind.CHARGER) action(infected, 2);
            check(infected.capture(entity), kind + " captures " + entity.getName().getString());
            captors.add(infected);
            // Only the smoker runs 15 AI ticks so it actually drags its victim. Its AI is then
            // disabled again and the victim's velocity cleared, so the pose holds for the check.
            if (kind == SpecialKind.SMOKER) {
                infected.setNoAi(false);
                for (int i=0; i<15; i++) infected.tick();
                infected.setNoAi(true);
                entity.setDeltaMovement(Vec3.ZERO);
            }
            SurvivorActor.sync(entity);
        }
    }

    private static void release() {
        for (var infected : captors) infected.discard();
        captors.clear();
    }

    /**
     * For orange, both client copies must glow in that colour. For blue, visible survivors must
     * not glow. Stone is then placed on the client at the block halfway between the observer's eye
     * and each survivor, both must glow blue, and the original blocks are restored.
     */
    private static void survivorOutlines(String state, int colour) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        var entities = List.of(remoteBot(), level.getPlayerByUUID(human.getUUID()));
        if (colour == SurvivorOutlines.SURVIVOR_BLUE) {
            for (var entity : entities) {
                check(!mc.shouldEntityAppearGlowing(entity), state + ": visible survivor has no blue outline for " + entity.getName().getString());
            }
            // Block the line of sight with stone so the hidden-survivor outline shows, then put the old blocks back
            var replaced = new LinkedHashMap<BlockPos, BlockState>();
            for (var entity : entities) {
                var pos = BlockPos.containing(mc.player.getEyePosition().lerp(entity.getBoundingBox().getCenter(), 0.5));
                // putIfAbsent keeps the true original state when both midpoints fall in the same
                // block, so the restore does not write stone back.
                replaced.putIfAbsent(pos, level.getBlockState(pos));
            }
            replaced.keySet().forEach(pos -> level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3));
            for (var entity : entities) {
                check(mc.shouldEntityAppearGlowing(entity), state + ": hidden survivor receives blue outline for " + entity.getName().getString());
                check(entity.getTeamColor() == colour, state + ": hidden survivor outline colour for " + entity.getName().getString());
            }
            replaced.forEach((pos, block) -> level.setBlock(pos, block, 3));
            return;
        }
        for (var entity : entities) {
            boolean glowing = mc.shouldEntityAppearGlowing(entity);
            check(glowing, state + ": survivor outline visibility for " + entity.getName().getString());
            check(entity.getTeamColor() == colour, state + ": survivor outline colour for " + entity.getName().getString());
        }
    }

    /**
     * Both survivors must show the orange captive outline. Each captor must exist on the client,
     * and only non-smoker captors glow, in red.
     */
    private static void captureOutlines(String state, SpecialKind kind) {
        survivorOutlines(state + " captive", SurvivorOutlines.SURVIVOR_ORANGE);
        Minecraft mc = Minecraft.getInstance();
        for (var infected : captors) {
            var entity = mc.level.getEntity(infected.getId());
            check(entity instanceof SpecialInfected, state + ": captor is tracked");
            boolean glowing = mc.shouldEntityAppearGlowing(entity);
            check(glowing == (kind != SpecialKind.SMOKER), state + ": " + (kind == SpecialKind.SMOKER ? "Smoker stays unoutlined" : "captor receives an outline"));
            if (glowing) check(entity.getTeamColor() == SurvivorOutlines.CAPTOR_RED, state + ": captor outline is red");
        }
    }

    /**
     * Calls SpecialInfected's non-public action(int) by reflection to force a capture phase. Any
     * reflection failure propagates to server(), which records it as the failure.
     */
    private static void action(SpecialInfected infected, int value) throws ReflectiveOperationException {
        var method = SpecialInfected.class.getDeclaredMethod("action", int.class);
        method.setAccessible(true);
        method.invoke(infected, value);
    }

    /**
     * Client entity with the server bot's id. It is null if the client is not tracking it, which
     * compare checks before anything else.
     */
    private static SurvivorBot remoteBot() {
        return (SurvivorBot) Minecraft.getInstance().level.getEntity(bot.getId());
    }

    @SuppressWarnings("unchecked")
    private static HumanoidModel<LivingEntity> model(LivingEntity entity) {
        // Casts the entity's renderer to a living renderer and its model to a humanoid model. This
        // throws if either has another type.
        return (HumanoidModel<LivingEntity>) ((LivingEntityRenderer<?, ?>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity)).getModel();
    }

    /**
     * The pose argument selects face-up expectations (no swimming strokes, forward vector pointing
     * up) instead of upright ones.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void compare(String state, boolean pose) {
        var botEntity = remoteBot();
        var playerEntity = Minecraft.getInstance().level.getPlayerByUUID(human.getUUID());
        check(botEntity != null && playerEntity != null, state + ": both entities synchronized");
        check(botEntity.getMainHandItem().is(CombatContent.PISTOL.get()) && playerEntity.getMainHandItem().is(CombatContent.PISTOL.get()), state + ": matching visible pistols");
        for (LivingEntity entity : List.of(botEntity, playerEntity)) {
            var model = model(entity);
            // Models are shared per renderer, so flags left over from the last real render are
            // reset before posing. The arm pose follows reload state: BLOCK while reloading,
            // otherwise BOW_AND_ARROW.
            model.riding = false; model.crouching = false; model.attackTime = 0F;
            model.rightArmPose = GunItem.reloadTicks(entity.getMainHandItem()) > 0
                    ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.BOW_AND_ARROW;
            model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
            model.prepareMobModel(entity, 0F, 0F, 0F);
            // Fixed animation inputs: age 20, head yaw 25, head pitch -15, no limb swing,
            // identical for both entities.
            model.setupAnim(entity, 0F, 0F, 20F, 25F, -15F);
            if (pose) check(model.swimAmount == 0F, state + ": no swimming strokes for " + entity.getName().getString());
        }
        var botModel = model(botEntity);
        var playerModel = model(playerEntity);
        // Joint index i in the message follows this order: 0 head, 1 body, 2 right arm, 3 left
        // arm, 4 right leg, 5 left leg.
        ModelPart[] botParts = {botModel.head, botModel.body, botModel.rightArm, botModel.leftArm, botModel.rightLeg, botModel.leftLeg};
        ModelPart[] playerParts = {playerModel.head, playerModel.body, playerModel.rightArm, playerModel.leftArm, playerModel.rightLeg, playerModel.leftLeg};
        for (int i=0; i<botParts.length; i++) check(
                Math.abs(botParts[i].xRot - playerParts[i].xRot) < 1.0E-4
                && Math.abs(botParts[i].yRot - playerParts[i].yRot) < 1.0E-4
                && Math.abs(botParts[i].zRot - playerParts[i].zRot) < 1.0E-4,
                state + ": matching joint " + i
                + " bot=" + botParts[i].xRot + "," + botParts[i].yRot + "," + botParts[i].zRot
                + " player=" + playerParts[i].xRot + "," + playerParts[i].yRot + "," + playerParts[i].zRot
                + " reload=" + GunItem.reloadTicks(botEntity.getMainHandItem())
                + "/" + GunItem.reloadTicks(playerEntity.getMainHandItem())
                + " action=" + botEntity.action());
        try {
            var botRotation = rotations(botEntity);
            var playerRotation = rotations(playerEntity);
            check(botRotation.equals(playerRotation, 1.0E-4F), state + ": renderer rotation and floor offset match player");
            // Maps the model's forward direction (0,0,-1) through the renderer rotation. Face-up
            // needs Y above 0.9, and upright needs Y within 0.01 of zero.
            Vector3f vector = botRotation.transformDirection(new Vector3f(0, 0, -1));
            check(pose ? vector.y > .9D : Math.abs(vector.y) < .01D, state + ": " + (pose ? "face-up" : "upright") + " orientation");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredMethod only finds setupRotations if the entity's renderer class declares it
     * itself, with the parameter type chosen by entity kind. It is invoked on a fresh PoseStack
     * with fixed arguments, and the resulting matrix is copied out.
     */
    private static Matrix4f rotations(LivingEntity entity) throws ReflectiveOperationException {
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        EntityRenderer<? super LivingEntity> renderer = dispatcher.getRenderer(entity);
        PoseStack pose = new PoseStack();
        var method = renderer.getClass().getDeclaredMethod("setupRotations", entity instanceof SurvivorBot
                ? SurvivorBot.class : AbstractClientPlayer.class, PoseStack.class, float.class, float.class, float.class, float.class);
        method.setAccessible(true);
        method.invoke(renderer, entity, pose, 20F, 180F, 0F, 1F);
        return new Matrix4f(pose.last().pose());
    }

    /**
     * Each client copy must show a non-zero health bar nearby. Moved 11 blocks east of the
     * observer it must hide, and it is then put back. Hiding the GUI must hide both bars, and the
     * GUI flag is restored afterwards.
     */
    private static void health() {
        var mc = Minecraft.getInstance();
        for (var entity : List.of(remoteBot(), mc.level.getPlayerByUUID(human.getUUID()))) {
            check(TeammateHealth.visible(entity) && TeammateHealth.bar(entity).number() > 0, "Normal nearby health bar: " + entity.getName().getString());
            Vec3 old = entity.position();
            entity.setPos(mc.player.position().add(11D, 0D, 0D));
            check(!TeammateHealth.visible(entity), "Normal ten-block health range");
            entity.setPos(old);
        }
        mc.options.hideGui = true;
        check(List.of(remoteBot(), mc.level.getPlayerByUUID(human.getUUID())).stream().noneMatch(TeammateHealth::visible), "F1 hides both teammate health bars");
        mc.options.hideGui = false;
    }

    @SubscribeEvent
    public static void name(RenderNameTagEvent event) {
        // Counts name-tag renders per subject kind, but only during a presentation-only run.
        if (!Boolean.getBoolean("left2mine.botPresentationOnly")) return;
        if (event.getEntity() instanceof SurvivorBot) botNames++;
        else if (event.getEntity() instanceof AbstractClientPlayer) playerNames++;
    }

    private static void snapshot(String name) {
        // Clears chat now and again before the capture so messages do not appear in the image.
        Minecraft.getInstance().gui.getChat().clearMessages(false);
        capture = name;
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Takes at most one screenshot per snapshot() call, because capture is cleared before the
        // file is written.
        if (!Boolean.getBoolean("left2mine.botPresentationOnly") || capture == null) return;
        String name = capture;
        capture = null;
        Minecraft mc = Minecraft.getInstance();
        mc.gui.getChat().clearMessages(false);
        try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            // The PNG is written beside the path in the left2mine.combatClientReport system
            // property. Any error is stored in failure for tick() to throw.
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png"));
            frames++;
        } catch (Exception e) {
            failure = e.toString();
        }
    }

    private static void server(Task task) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        // pending is set before queuing so tick() stops advancing until the server thread clears
        // it in finally, even when the task throws.
        pending = true;
        mc.getSingleplayerServer().execute(() -> {
            try {
                // The task receives the server player that has the client player's UUID.
                task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            } finally {
                pending = false;
            }
        });
    }

    /**
     * Throws with the check's description on failure. Otherwise it records the description for
     * report().
     */
    private static void check(boolean ok, String name) {
        if (!ok) throw new IllegalStateException(name);
        checks.add(name);
    }

    static String report() {
        return "PASS: Bot/player presentation\n" + String.join("\n", checks) + "\n";
    }

    private BotPresentationVerification() {}

    /**
     * Server-side step that may throw checked exceptions, such as reflection errors, which
     * server() records as the failure.
     */
    @FunctionalInterface private interface Task { void accept(ServerPlayer player) throws Exception; }
}

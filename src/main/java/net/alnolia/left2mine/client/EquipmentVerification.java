/*
 * Drives a scripted singleplayer client check of carried-equipment syncing, live skin toggling and
 * death-particle counts, stepping on the tick number the caller passes to tick. Tick 1 saves
 * settings and, on the integrated server, spawns a fake helper player holding five items. Later
 * ticks change its inventory and pose and assert what the client-side copy of that player shows.
 * Server work is queued through server, which stores any exception in failure so the next tick
 * rethrows it on the client. tick requests screenshots through capture, frame writes and counts
 * them, and tick 135 restores settings and requires four captures.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.alnolia.left2mine.combat.CarriedEquipment;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatSettings;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;

/** Live tracked-equipment and particle-setting contracts. */
final class EquipmentVerification {
    /**
     * Read once at class load from a JVM system property; when false, particle and rendered record
     * nothing.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("left2mine.equipmentOnly");
    /**
     * volatile because it is assigned on the server thread inside server and read on the client
     * thread.
     */
    private static volatile FakePlayer helper;
    /**
     * Set from the server thread when a queued action throws; tick rethrows it first thing.
     */
    private static volatile String failure;
    /**
     * Screenshot name requested by tick and consumed by frame; null means no capture is pending.
     */
    private static String capture;
    /**
     * bile and smoke are reset by burst before each spawn round and compared with its expected
     * total.
     */
    private static int captures, bile, smoke;
    private static boolean originalSkins, originalParticles;
    private static ParticleStatus originalVanillaParticles;
    /**
     * Item names drawn on the helper's client copy; being a set, repeated frames of the same item
     * add nothing.
     */
    private static final Set<String> rendered = new HashSet<>();

    static void particle(boolean isSmoke) {
        if (ACTIVE) {
            if (isSmoke) {
                smoke++;
            } else {
                bile++;
            }
        }
    }

    /**
     * Matches by UUID so only the helper's rendered items are recorded, never the local player's.
     */
    static void rendered(AbstractClientPlayer player, ItemStack stack) {
        if (ACTIVE && helper != null && player.getUUID().equals(helper.getUUID())) {
            rendered.add(stack.getItem().toString());
        }
    }

    /** Advances; returns true when the actual singleplayer fixture can exit. */
    static boolean tick(int tick) {
        // Each step keys off one exact tick value, so the caller must pass every value from 1
        // through 135; a skipped value skips that step and its checks.
        var mc = Minecraft.getInstance();
        // Surfaces a failure from a queued server action on the client thread.
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        if (tick == 1) {
            // Saved before anything changes so tick 135 can put them back.
            originalSkins = CombatSettings.RANDOM_SKINS.get();
            originalParticles = CombatSettings.REDUCED_PARTICLES.get();
            originalVanillaParticles = mc.options.particles().get();
            // ALL keeps vanilla's particle setting from trimming the counts that burst checks at
            // tick 75.
            mc.options.particles().set(ParticleStatus.ALL);
            mc.setScreen(null);
            server(p -> {
                helper = new FakePlayer(p.serverLevel(),
                    new GameProfile(UUID.randomUUID(), "EquipmentTester"));
                // Placed three blocks along +Z from the local player, with yaw and body yaw both
                // 0.
                helper.moveTo(p.position().add(0, 0, 3));
                helper.setYRot(0);
                helper.yBodyRot = 0;
                helper.setGameMode(GameType.ADVENTURE);
                helper.getInventory().setItem(0, CombatContent.gun(WeaponSpec.AK47).getDefaultInstance());
                helper.getInventory().setItem(1, CombatContent.PISTOL.get().getDefaultInstance());
                helper.getInventory().setItem(2, CombatContent.FIRST_AID.get().getDefaultInstance());
                helper.getInventory().setItem(3, CombatContent.PILLS.get().getDefaultInstance());
                helper.getInventory().setItem(4, CombatContent.PIPE_BOMB.get().getDefaultInstance());
                // Slot 1 holds the pistol, so the pistol is held and the other four items are the
                // stowed ones checked at tick 35.
                helper.getInventory().selected = 1;
                // The player-info packet is sent before the entity joins the level so the client
                // has the profile when the player entity spawns.
                p.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(helper)));
                p.serverLevel().addNewPlayer(helper);
                // x takes -3, 0 and 3, putting three froglights three blocks up and two ahead as
                // lighting for the screenshots.
                for (int x = -3; x <= 3; x += 3) {
                    p.serverLevel().setBlock(p.blockPosition().offset(x, 3, 2), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), 3);
                }
            });
        }
        if (tick == 35) {
            var player = remote();
            var visible = CarriedEquipmentLayer.visible(player);
            // Expects exactly four stowed items (AK47, first aid, pills, pipe bomb) and no pistol
            // among them.
            check(visible.size() == 4 && visible.stream().noneMatch(s -> s.is(CombatContent.PISTOL.get())),
                "Tracked equipment received; held pistol excluded");
            check(rendered.size() == 4,
                "Four stowed models actually rendered on remote player: " + rendered);
            capture = "equipment-standing";
        }
        if (tick == 45) {
            server(p -> {
                // Selecting slot 0 holds the AK47, freeing the pistol into the stowed set, and
                // clearing slot 3 removes the pills.
                helper.getInventory().selected = 0;
                helper.getInventory().setItem(3, ItemStack.EMPTY);
                helper.setShiftKeyDown(true);
                helper.setPose(Pose.CROUCHING);
                // The main-hand change is sent straight to this client, then the carried-equipment
                // update runs directly with a synthetic post-tick event.
                p.connection.send(new ClientboundSetEquipmentPacket(
                    helper.getId(), List.of(Pair.of(EquipmentSlot.MAINHAND, helper.getMainHandItem().copy()))));
                CarriedEquipment.tick(new PlayerTickEvent.Post(helper));
            });
        }
        if (tick == 65) {
            check(remote().isCrouching(), "Crouching pose synchronized");
            var visible = CarriedEquipmentLayer.visible(remote());
            // Expects three: pistol, first aid and pipe bomb, with the pills removed and the AK47
            // now held.
            check(visible.size() == 3 && visible.stream().anyMatch(s -> s.is(CombatContent.PISTOL.get()))
                && visible.stream().noneMatch(s -> s.is(CombatContent.PILLS.get()) || s.is(CombatContent.gun(WeaponSpec.AK47))),
                "Inventory removal and held weapon switch synchronized: " + visible + "; held=" + remote().getMainHandItem());
            capture = "equipment-crouching";
        }
        if (tick == 75) {
            // Built client-side only to exercise the renderer; it is never added to the level.
            var mob = new CommonInfected(CombatContent.COMMON.get(), mc.level);
            var tag = new CompoundTag();
            // Round-trips the save data with Skin set to 7, so the variant is read the same way a
            // loaded entity's would be.
            mob.addAdditionalSaveData(tag);
            tag.putInt("Skin", 7);
            mob.readAdditionalSaveData(tag);
            var renderer = mc.getEntityRenderDispatcher().getRenderer(mob);
            CombatSettings.RANDOM_SKINS.set(true);
            // With random skins on, variant 7 selects zombie7; switched off, the renderer falls
            // back to zombie0 while mob.skin() still returns 7.
            check(renderer.getTextureLocation(mob).equals(CombatContent.id("textures/entity/mobs/commoninfected/zombie7.png")), "Random skin renderer");
            CombatSettings.RANDOM_SKINS.set(false);
            check(renderer.getTextureLocation(mob).equals(CombatContent.id("textures/entity/mobs/commoninfected/zombie0.png")) && mob.skin() == 7,
                "Default skin toggle leaves saved variant intact");
            CombatSettings.RANDOM_SKINS.set(true);
            check(renderer.getTextureLocation(mob).equals(InfectedVisuals.commonTexture(7)), "Random skin restored live");
            // 250 per kind at full settings; tick 145 expects 100 per kind with the mod's reduced
            // setting on.
            burst(false, 250);
        }
        if (tick == 78) {
            capture = "particles-full";
        }
        if (tick == 95) {
            burst(true, 100);
        }
        if (tick == 98) {
            capture = "particles-reduced";
        }
        if (tick == 115) {
            server(p -> {
                helper.getInventory().clearContent();
                CarriedEquipment.tick(new PlayerTickEvent.Post(helper));
            });
        }
        if (tick == 135) {
            // Clearing the inventory at tick 115 must leave nothing visible on the remote copy.
            check(CarriedEquipmentLayer.visible(remote()).isEmpty(), "Reset clears remote equipment");
            // The mod's own setting is switched off so the expected 100 comes from vanilla
            // DECREASED alone.
            CombatSettings.REDUCED_PARTICLES.set(false);
            mc.options.particles().set(ParticleStatus.DECREASED);
            check(InfectedVisuals.deathParticleCount() == 100, "Vanilla reduced particles still respected");
            CombatSettings.RANDOM_SKINS.set(originalSkins);
            CombatSettings.REDUCED_PARTICLES.set(originalParticles);
            mc.options.particles().set(originalVanillaParticles);
            // All four capture names, set at ticks 35, 65, 78 and 98, must have been written by
            // frame.
            check(captures == 4, "Four client screenshots captured");
            server(p -> helper.discard());
            return true;
        }
        return false;
    }

    /**
     * Looks up the helper's client-side copy by UUID and fails if it is absent or not a client
     * player entity.
     */
    private static AbstractClientPlayer remote() {
        var player = Minecraft.getInstance().level.getPlayerByUUID(helper.getUUID());
        check(player instanceof AbstractClientPlayer, "Remote player tracked");
        return (AbstractClientPlayer) player;
    }

    /**
     * Spawns skins 9 and 10 on either side of the player, each delivered twice from the same
     * packet, so bile and smoke equal expected only if the repeat adds no particles.
     */
    private static void burst(boolean reduced, int expected) {
        var mc = Minecraft.getInstance();
        CombatSettings.REDUCED_PARTICLES.set(reduced);
        bile = smoke = 0;
        // Points the particle engine at the current level before spawning.
        mc.particleEngine.setLevel(mc.level);
        for (int skin : new int[] {9, 10}) {
            var packet = new RagdollNetwork.Spawn(mc.level.dimension().location(), UUID.randomUUID(),
                -1, skin, mc.player.position().add(skin == 9 ? -1 : 1, 0, 2), 0, Vec3.ZERO);
            RagdollClient.spawn(new RagdollNetwork.Spawned(packet));
            RagdollClient.spawn(new RagdollNetwork.Spawned(packet));
        }
        check(bile == expected && smoke == expected,
            "Actual death particle creation and duplicate suppression: " + bile + "/" + smoke + " expected " + expected);
    }

    /**
     * Does nothing unless tick set capture; capture is cleared before writing, so a failed write
     * is not retried and leaves captures short.
     */
    static void frame() throws IOException {
        if (capture == null) {
            return;
        }
        // Written beside the report file named by a system property, which must be set for Path.of
        // to get a path.
        var path = Path.of(System.getProperty("left2mine.combatClientReport"))
            .getParent().resolve(capture + ".png");
        capture = null;
        try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(path);
        }
        captures++;
    }

    /**
     * Runs the action on the integrated server thread with the local player's server entity;
     * exceptions are stored in failure rather than lost on that thread.
     */
    private static void server(Consumer<ServerPlayer> action) {
        var mc = Minecraft.getInstance();
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            }
        });
    }

    /**
     * Fixed text; it is only reached as a pass because every failed check throws first.
     */
    static String report() {
        return "PASS: Remote player tracking, four rendered stowed models, held-item exclusion, weapon switch, inventory removal and reset packets; live random/default skin toggle without changing saved skin; actual Boomer/Smoker particle creation (250/100 each), duplicate death suppression and vanilla reduced setting. Four screenshots captured.\n";
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}

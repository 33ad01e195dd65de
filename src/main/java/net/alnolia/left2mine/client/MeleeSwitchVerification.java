/*
 * Runs a scripted client test when the system property left2mine.meleeSwitchOnly or
 * left2mine.meleePickupOnly is set. Each tick call advances a counter and performs the step
 * scheduled for that count: setup on the integrated server, a pistol-to-axe switch or an axe
 * pickup, clicks, the switch away and back, and checks; it returns true once every check passes at
 * count 140. The event handlers feed shared static state: input injects attack presses, swing
 * counts swings the server accepted, sound counts fireaxe swing sounds, and frame measures first-
 * and third-person weapon travel and takes screenshots. Server work goes through server(), which
 * sets pending so tick waits, and failures from other threads are stored and rethrown by the next
 * tick.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
final class MeleeSwitchVerification {
    /**
     * ticks counts only calls made while no server work is pending; wait counts pending calls
     * across the whole run and is never reset.
     */
    private static int ticks, wait;
    /**
     * Volatile because the server thread clears it.
     */
    private static volatile boolean pending;
    private static boolean screenshot;
    private static boolean initialScreenshot;
    /**
     * Written by the server and render threads, then rethrown by tick on the client tick.
     */
    private static volatile String failure;
    private static volatile int hitTargets;
    /**
     * Each holds the largest distance from the first position sampled in its phase.
     */
    private static double travel, returnTravel, thirdPersonTravel;
    private static int frames, returnFrames;
    private static Vec3 first, returnFirst, thirdPersonFirst;
    private static Vec3 drawStart;
    private static Vec3 thirdPersonDrawStart;
    private static int accepted, swingSounds;
    private static boolean click, holding, staleChecked;
    private static volatile String loadedEquipment;
    private static net.alnolia.left2mine.combat.MapLoot pickup;
    private static final boolean PICKUP = Boolean.getBoolean("left2mine.meleePickupOnly");
    private static final boolean REAL_WORLD = Boolean.getBoolean("left2mine.meleeRealWorld");
    /**
     * The real-world mode uses hotbar slots 1 and 2; otherwise the inventory is cleared and slots
     * 0 and 1 are used.
     */
    private static final int GUN_SLOT = REAL_WORLD ? 1 : 0;
    private static final int AXE_SLOT = REAL_WORLD ? 2 : 1;

    /**
     * Forces the attack key to the holding flag every tick and fires at most one queued click,
     * which is then cleared.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(ClientTickEvent.Pre event) {
        if (!Boolean.getBoolean("left2mine.meleeSwitchOnly") && !PICKUP) return;
        KeyMapping key = Minecraft.getInstance().options.keyAttack;
        key.setDown(holding);
        if (click) { KeyMapping.click(key.getKey()); click = false; }
    }

    @SubscribeEvent public static void swing(net.alnolia.left2mine.combat.MeleeNetwork.Received event) {
        // Swings with a negative combo, such as the cancel message built in tick, are not counted.
        if ((Boolean.getBoolean("left2mine.meleeSwitchOnly") || PICKUP) && event.swing.combo() >= 0) accepted++;
    }

    @SubscribeEvent public static void sound(PlaySoundEvent event) {
        if ((Boolean.getBoolean("left2mine.meleeSwitchOnly") || PICKUP) && event.getSound() != null
                && event.getSound().getLocation().equals(CombatContent.id("fireaxe_swing"))) swingSounds++;
    }

    @SubscribeEvent public static void frame(RenderFrameEvent.Post event) {
        // Samples only while ticks is between 10 and 139 inclusive, and only while a playback is
        // running.
        if (!Boolean.getBoolean("left2mine.meleeSwitchOnly") && !PICKUP || ticks < 10 || ticks > 139) return;
        Minecraft mc = Minecraft.getInstance();
        MeleeVisuals.Playback pose = MeleeVisuals.playback(mc.getTimer().getGameTimeDeltaPartialTick(false));
        if (pose == null) return;
        // Counts below 55 measure the first swing after the switch, counts from 110 measure the
        // return swing, and the frames in between are ignored.
        if (ticks < 55) {
            if (first == null) first = pose.position();
            frames++;
            travel = Math.max(travel, first.distanceTo(pose.position()));
            // Captures one frame between 125 and 250 ms into the swing and writes it next to the
            // file named by left2mine.combatClientReport.
            if (!initialScreenshot && pose.elapsed() > 125 && pose.elapsed() < 250) try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling("melee-switch-initial-first-person.png"));
                initialScreenshot = true;
            } catch (Exception e) { failure = e.toString(); }
        } else if (ticks >= 110) {
            if (returnFirst == null) returnFirst = pose.position();
            returnFrames++;
            returnTravel = Math.max(returnTravel, returnFirst.distanceTo(pose.position()));
            Vec3 grip = MeleeVisuals.thirdPersonGrip();
            if (grip != null) {
                if (thirdPersonFirst == null) thirdPersonFirst = grip;
                thirdPersonTravel = Math.max(thirdPersonTravel, thirdPersonFirst.distanceTo(grip));
            }
        }
        if (ticks >= 110 && !screenshot && pose.elapsed() > 125 && pose.elapsed() < 250) try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling("melee-return-third-person.png"));
                screenshot = true;
        } catch (Exception e) { failure = e.toString(); }
    }

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        // While server work is pending the counter does not advance; more than 100 waiting calls
        // in total end the run.
        if (pending) { if (++wait > 100) throw new IllegalStateException("Switch setup timed out"); return false; }
        Minecraft mc = Minecraft.getInstance();
        int t = ++ticks;
        if (t == 1) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            pending = true;
            server(p -> {
                // Records the selected slot, position and hotbar before anything changes, for the
                // report.
                StringBuilder original = new StringBuilder("selected=").append(p.getInventory().selected).append(" at ")
                        .append(p.blockPosition()).append(" hotbar=");
                for (int i = 0; i < 9; i++) original.append(i).append(':')
                        .append(BuiltInRegistries.ITEM.getKey(p.getInventory().getItem(i).getItem())).append(' ');
                loadedEquipment = original.toString();
                if (!REAL_WORLD) {
                    SurvivorRuntime.reset(p);
                    p.getInventory().clearContent();
                    p.getInventory().setItem(GUN_SLOT, new ItemStack(CombatContent.PISTOL.get()));
                }
                p.getInventory().setItem(AXE_SLOT, new ItemStack(
                        PICKUP ? CombatContent.PISTOL.get() : CombatContent.FIRE_AXE.get()));
                // In pickup mode the pistol is placed in the axe slot and selected, so collecting
                // the loot has to replace the held item.
                SurvivorActor.select(p, PICKUP ? AXE_SLOT : GUN_SLOT);
                net.alnolia.left2mine.combat.WeaponTiming.tick(p);
                p.inventoryMenu.broadcastChanges();
                if (PICKUP) {
                    pickup = net.alnolia.left2mine.combat.MapLoot.create(p.serverLevel(),
                            new ItemStack(CombatContent.FIRE_AXE.get()), p.getX(), p.getY() + 0.5, p.getZ() + 1.0);
                    p.serverLevel().addFreshEntity(pickup);
                }
                p.serverLevel().setDayTime(6000);
                // A target with no AI stands 1.1 blocks along +Z, turned with yaw 180, in reach of
                // the swing.
                net.alnolia.left2mine.combat.CommonInfected target = new net.alnolia.left2mine.combat.CommonInfected(CombatContent.COMMON.get(), p.serverLevel());
                target.moveTo(p.getX(), p.getY(), p.getZ() + 1.1, 180.0F, 0.0F);
                target.setNoAi(true);
                p.serverLevel().addFreshEntity(target);
            });
        }
        if (!PICKUP && t == 5) {
            // The axe must already be synced to the client before the slot switch is sent.
            check(mc.player.getInventory().getItem(AXE_SLOT).is(CombatContent.FIRE_AXE.get()), "Axe reached client before switch");
            select(mc, AXE_SLOT);
        }
        if (!PICKUP && t == 7) {
            // The click lands during the deploy lock, so no playback may start until the draw
            // ends.
            MeleeVisuals.attack();
            check(MeleeVisuals.playback(0) == null, "Early switch click waits for deploy without a canceled animation");
            drawStart = MeleeVisuals.viewModelPosition(0);
            thirdPersonDrawStart = MeleeVisuals.thirdPersonGrip();
        }
        if (!PICKUP && t == 11) {
            check(MeleeVisuals.playback(0) == null && swingSounds == 0, "Early switch click stays queued without a fake sound");
        }
        if (!PICKUP && t == 14) {
            check(!net.alnolia.left2mine.combat.WeaponTiming.ready(mc.player), "Weapon remains locked during the visible draw");
            // Movement of more than 0.02 blocks between counts 7 and 14 shows that the draw
            // animation plays in both views.
            check(drawStart != null && drawStart.distanceTo(MeleeVisuals.viewModelPosition(0)) > 0.02, "First-person axe continues moving during its deploy lock");
            check(thirdPersonDrawStart != null && thirdPersonDrawStart.distanceTo(MeleeVisuals.thirdPersonGrip()) > 0.02,
                    "Third-person axe rises during its deploy lock");
        }
        if (PICKUP && t == 25) server(p -> {
            check(pickup.collect(p), "Real pickup replaces the selected pistol with an axe");
            check(p.getMainHandItem().is(CombatContent.FIRE_AXE.get()), "Server holds the collected axe");
        });
        if (PICKUP && t == 26) {
            check(mc.player.getMainHandItem().is(CombatContent.FIRE_AXE.get()), "Client sees the replacement axe");
            holding = true; click = true;
        }
        if (PICKUP && t == 27) {
            holding = false; mc.options.keyAttack.setDown(false);
            check(MeleeVisuals.playback(0) == null, "Deploy-time click waits without a canceled fake swing");
        }
        if (PICKUP && t == 31) check(accepted == 0 && MeleeVisuals.playback(0) == null
                && swingSounds == 0, "Pickup click remains queued without a fake sound during deploy");
        // Once, while the first swing is playing, feeds in a cancel with combo -1 for the previous
        // attempt number; the current playback has to survive it.
        if (!staleChecked && t >= (PICKUP ? 36 : 12) && t < 55 && MeleeVisuals.playback(0) != null) {
            MeleeVisuals.Playback pose = MeleeVisuals.playback(0);
            MeleeVisuals.received(new net.alnolia.left2mine.combat.MeleeNetwork.Received(
                    new net.alnolia.left2mine.combat.MeleeNetwork.Swing(mc.level.dimension().location(),
                    mc.player.getId(), -1, mc.level.getGameTime(), 0, pose.attempt() - 1)));
            check(MeleeVisuals.playback(0) != null, "Stale cancel cannot erase the queued first swing");
            staleChecked = true;
        }
        // Reads how many targets the server-side melee state hit; -1 means there was no snapshot.
        if (t == (PICKUP ? 54 : 44)) server(p -> {
            net.alnolia.left2mine.combat.MeleeRuntime.Snapshot snapshot = net.alnolia.left2mine.combat.MeleeRuntime.snapshot(p);
            hitTargets = snapshot == null ? -1 : snapshot.targets();
        });
        // The window ends here, with exactly one accepted swing, at most one swing sound, the
        // stale check done, a hit, and at least 3 frames with more than 0.15 blocks of travel plus
        // the screenshot.
        if (t == 55) {
            check(accepted == 1, "Server accepted the post-switch swing exactly once");
            check(swingSounds <= 1, "First damaging swing has no duplicate sound (heard=" + swingSounds + ")");
            check(staleChecked, "Queued first swing rendered and resisted a stale cancel");
            check(hitTargets > 0, "Accepted post-switch swing hit its target");
            check(frames >= 3 && travel > 0.15 && initialScreenshot,
                    "Damaging initial post-switch swing rendered visible weapon motion");
        }
        // Switches away to the gun and back to the axe ten counts later, so the return swing
        // starts from a fresh deploy.
        if (t == 65) select(mc, GUN_SLOT);
        if (t == 75) select(mc, AXE_SLOT);
        // Spawns a fresh target for the return swing.
        if (t == 100) server(p -> {
            net.alnolia.left2mine.combat.CommonInfected target = new net.alnolia.left2mine.combat.CommonInfected(CombatContent.COMMON.get(), p.serverLevel());
            target.moveTo(p.getX(), p.getY(), p.getZ() + 1.1, 180.0F, 0.0F);
            target.setNoAi(true);
            p.serverLevel().addFreshEntity(target);
        });
        if (t == 110) {
            check(MeleeVisuals.playback(0) == null, "Returned axe rested before first click");
            // The return swing is seen from the front third-person camera, so thirdPersonGrip gets
            // sampled; the playback check runs one count later.
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            holding = true; click = true;
        }
        if (t == 111) {
            holding = false; mc.options.keyAttack.setDown(false);
            check(MeleeVisuals.playback(0) != null, "First click after returning to axe starts local animation");
        }
        // Puts a new axe stack into the slot on the server while the return swing plays and syncs
        // it; the checks at 140 run after this.
        if (t == 112) server(p -> { p.getInventory().setItem(AXE_SLOT, new ItemStack(CombatContent.FIRE_AXE.get())); p.inventoryMenu.broadcastChanges(); });
        if (t == 120) server(p -> {
            net.alnolia.left2mine.combat.MeleeRuntime.Snapshot snapshot = net.alnolia.left2mine.combat.MeleeRuntime.snapshot(p);
            hitTargets = snapshot == null ? -1 : snapshot.targets();
        });
        if (t == 140) {
            check(accepted == 2, "Server accepted first attack after returning to axe");
            check(hitTargets > 0, "First return swing damaged a target");
            check(returnFrames >= 3 && returnTravel > 0.15 && thirdPersonTravel > 0.05 && screenshot,
                    "First return swing rendered visible animation in both views: frames=" + returnFrames
                            + " first-person travel=" + returnTravel
                            + " third-person travel=" + thirdPersonTravel);
            return true;
        }
        return false;
    }

    /**
     * Changes the client's selected slot and tells the server, because setting the field alone
     * does not reach the server.
     */
    private static void select(Minecraft mc, int slot) { mc.player.getInventory().selected = slot; mc.getConnection().send(new ServerboundSetCarriedItemPacket(slot)); }

    /**
     * Looks the player up by UUID on the server thread. pending is cleared in finally even when
     * the action throws, so tick resumes and rethrows the stored failure.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.getInstance(); UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); }
            finally { pending = false; }
        });
    }

    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }

    /**
     * Builds the summary from the measured frame counts and travel distances and from the hotbar
     * recorded at setup.
     */
    static String report() {
        return "PASS: " + (PICKUP ? "Real axe pickup replacing the selected pistol" : "Gun-to-axe switch") + " and return, damaging first swing, no duplicate sound event, stale cancel isolation and visible animation (initial " + frames + " first-person frames/" + travel
                + " blocks; return " + returnFrames + " frames/" + returnTravel + " blocks; third-person grip " + thirdPersonTravel + " blocks).\n"
                + "Loaded world: " + loadedEquipment + "\n";
    }

    private MeleeSwitchVerification() {}
}

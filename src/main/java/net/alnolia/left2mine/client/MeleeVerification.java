/*
 * Runs a scripted, step-numbered check of the fire axe in a single-player client. It alternates
 * server-side assertions with client-side input, camera changes and screenshots. Each call to tick
 * advances one step; steps that touch the world hand a lambda to the integrated server through
 * server, and the step counter stays frozen until that lambda finishes. Client event handlers
 * record swing packets, sound ids and the ragdoll spawned for a chosen victim, and later steps
 * check these. Every passed check adds a line to results, which report returns, and the first
 * failed check ends the run with an exception.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.Bullet;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.MeleeNetwork;
import net.alnolia.left2mine.combat.MeleeRuntime;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/**
 * Bidirectional client/server verification fixture. Server assertions execute on Minecraft's server
 * thread; client visuals execute on the render thread and read authoritative synced state.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class MeleeVerification {
    /**
     * Step counter. It only advances on calls where no server task is outstanding, so step numbers
     * are not wall-clock ticks.
     */
    private static int ticks;
    /**
     * Calls spent waiting on the current server task. More than 600 in a row ends the run with a
     * timeout.
     */
    private static int wait;
    /**
     * Set on the render thread by server and cleared on the server thread when the queued action
     * ends, hence volatile.
     */
    private static volatile boolean pending;
    /**
     * Exception text from a server action, written on the server thread and rethrown by the next
     * tick.
     */
    private static volatile String failure;
    /**
     * Holds every entity spawned by common and special and by the tongue step, so clear can
     * discard them together.
     */
    private static final List<LivingEntity> targets = new ArrayList<>();
    /**
     * Collects one PASS line per successful check plus the measured crowd timing.
     */
    private static final StringBuilder results = new StringBuilder();

    /**
     * Arena point on top of the floor, and all spawn offsets and walls are relative to it. The
     * player stands here with yaw 0, facing positive Z, so positive z offsets are in front.
     */
    private static Vec3 origin;
    private static SpecialInfected tank;
    private static SpecialInfected smoker;
    private static SurvivorBot captive;
    /**
     * Tank health sampled before its swing, so step 75 can compare against it.
     */
    private static float tankHealth;
    private static MapLoot loot;
    /**
     * swingPackets is counted by the swing handler; heldStartPackets is its value when the attack
     * key starts being held at step 300.
     */
    private static int swingPackets, heldStartPackets;
    /**
     * Set once step 205 has issued the client-side attack, so step 215 only passes after that
     * input was really sent.
     */
    private static boolean sent;

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Sounds are only recorded in melee-only runs. The set is read at step 385.
        if (Boolean.getBoolean("left2mine.meleeOnly") && event.getSound() != null) {
            axeSounds.add(event.getSound().getLocation().toString());
        }
    }

    /**
     * UUID of the infected spawned at step 350; corpse only records the ragdoll packet for this
     * entity.
     */
    private static UUID impulseVictim;
    private static Vec3 deathPosition, deathForce;
    private static final Set<String> axeSounds = new HashSet<>();

    @SubscribeEvent
    public static void corpse(RagdollNetwork.Spawned event) {
        // Packets for other entities are ignored. If the victim's packet never arrives, both
        // values stay null and the force check at step 385 fails.
        if (event.packet.id().equals(impulseVictim)) {
            deathPosition = event.packet.position();
            deathForce = event.packet.force();
        }
    }

    @SubscribeEvent
    public static void swing(MeleeNetwork.Received event) {
        // Counts authoritative tracking swings during melee-only runs.
        if (Boolean.getBoolean("left2mine.meleeOnly") && event.swing.combo() >= 0) swingPackets++;
    }

    /**
     * Returns true when the script is complete. While a server task is pending it returns false
     * without advancing. A stored failure or a wait of more than 600 calls throws instead.
     */
    static boolean tick() throws Exception {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) { if (++wait > 600) throw new IllegalStateException("Melee fixture timed out"); return false; }
        wait = 0;
        int t = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        boolean viewOnly = Boolean.getBoolean("left2mine.meleeViewOnly");
        // In view-only mode the step-1 setup still runs. The counter then jumps to 350 within the
        // same call, so the second arena is built at once and every gameplay assertion in between
        // is skipped.
        if (viewOnly && t == 2) { ticks = 350; t = 350; }
        if (viewOnly && t == 351) {
            // Step 351 discards the fixture infected and jumps to 410, straight into the
            // screenshot sequence, which ends at 805 with a summary line instead of the pane and
            // side-view steps.
            server(p -> { clear(); MeleeRuntime.clear(p); });
            ticks = 410;
            t = 410;
        }
        if (viewOnly && t == 418) frame("melee-idle-right.png");
        if (viewOnly && t == 805) {
            MeleeVisuals.previewMs = Double.NaN; MeleeVisuals.previewVariant = 0;
            results.append("PASS: Captured idle, both complete swings, variants, draw, shove, mirrored and third-person views for visual review. Gameplay balance assertions were not run.\n");
            return true;
        }
        // Stops any running session and clears bots, combat and survivor state, then sets midday
        // and clear weather. It lays a 13 by 12 stone floor at height 240 with five air blocks
        // above it. Three infected stand 1.1 blocks ahead at x -0.8, 0 and 0.8.
        if (t == 1) server(p -> {
            ServerLevel level = p.serverLevel();
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level); CombatRuntime.cleanup(level); SurvivorRuntime.reset(p);
            level.setDayTime(6000L); level.setWeatherParameters(6000, 0, false, false);
            origin = p.blockPosition().atY(240).getBottomCenter();
            for (int x = -6; x <= 6; x++) for (int z = -5; z <= 6; z++) {
                BlockPos pos = BlockPos.containing(origin).offset(x, 0, z);
                level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            p.teleportTo(level, origin.x, origin.y, origin.z, 0F, 0F);
            p.getInventory().clearContent(); p.getInventory().setItem(0, new ItemStack(CombatContent.PISTOL.get())); equip(p);
            for (double x : new double[]{-0.8, 0, 0.8}) common(p, x, 1.1);
        });
        if (t == 5) server(p -> {
            // GunAction's first value is the hotbar slot being acted on. Slot 0 holds the pistol
            // while slot 1 is selected, so that packet is refused and the slot-1 packet starts the
            // axe. The twenty repeated presses must all fail during recovery.
            check(!GunItem.handle(p, new GunAction(0, GunAction.SHOOT)), "stale hotbar packet rejected");
            check(GunItem.handle(p, new GunAction(1, GunAction.SHOOT)), "axe starts through real weapon packet handler");
            for (int i = 0; i < 20; i++) check(!MeleeRuntime.act(p, GunAction.SHOOT), "spam cannot bypass recovery");
            check(targets.stream().allMatch(LivingEntity::isAlive), "windup causes no instant damage");
            check(MeleeRuntime.snapshot(p).combo() == 0, "combo begins right to left");
        });
        if (t == 7) frame("melee-first-swing.png");
        // Ten steps after the swing starts, the damage must have landed. On failure, the message
        // lists each survivor's offset and health, the view angles and the runtime snapshot.
        if (t == 15) server(p -> {
            check(targets.stream().noneMatch(LivingEntity::isAlive), "sweep clears three separated common infected; "
                    + targets.stream().filter(LivingEntity::isAlive).map(e -> e.position().subtract(p.position()) + " health=" + e.getHealth()).toList()
                    + " view=" + p.getYRot() + "," + p.getXRot() + " " + MeleeRuntime.snapshot(p));
            check(MeleeRuntime.snapshot(p).rays() == 24, "exactly 24 rays per axe swing");
            check(p.serverLevel().getEntitiesOfClass(Bullet.class, p.getBoundingBox().inflate(8)).isEmpty(), "melee spawns no projectile entities");
        });
        if (t == 25) server(p -> {
            check(MeleeRuntime.act(p, GunAction.SHOOT), "second swing accepted");
            check(MeleeRuntime.snapshot(p).combo() == 1, "combo alternates left to right");
        });
        if (t == 28) frame("melee-return-swing.png");

        // The target stands at z 1.45 behind a five-wide, three-high stone wall at z offset 1, so
        // any hit would have to pass through stone.
        if (t == 45) server(p -> { clear(); common(p, 0, 1.45); wall(p, true); check(MeleeRuntime.act(p, GunAction.SHOOT), "wall test swing starts"); });
        if (t == 55) server(p -> { check(targets.getFirst().isAlive(), "solid wall blocks melee rays"); wall(p, false); clear(); });
        if (t == 65) server(p -> { tank = special(p, SpecialKind.TANK, 0, 1.1); tankHealth = tank.getHealth(); check(MeleeRuntime.act(p, GunAction.SHOOT), "Tank test starts"); });
        // Damage must equal five percent of max health however many of the 24 rays hit. For
        // example, a max of 200 and a starting health of 200 must leave 190, within 0.01.
        if (t == 75) server(p -> { check(Math.abs(tank.getHealth() - (tankHealth - tank.getMaxHealth() * 0.05F)) < 0.01, "Tank loses exactly five percent once despite many rays"); clear(); });
        if (t == 85) server(p -> {
            // Switching to slot 0 during windup and back at step 87 must cancel the hit while the
            // server still enforces the swing's cooldown.
            common(p, 0, 1.1); check(MeleeRuntime.act(p, GunAction.SHOOT), "switch-cancel swing starts"); SurvivorActor.select(p, 0);
        });
        if (t == 87) server(p -> { SurvivorActor.select(p, 1); check(!MeleeRuntime.act(p, GunAction.SHOOT), "weapon switch cannot erase server cooldown"); });
        if (t == 95) server(p -> { check(targets.getFirst().isAlive(), "switching during windup cancels damage"); clear(); });
        // After a shove, attacks are refused. Twenty steps later, at 125, an attack is accepted
        // again with the combo back at its right-to-left start.
        if (t == 105) server(p -> { check(MeleeRuntime.act(p, GunAction.SHOVE), "axe shoves with shared rescue behavior"); check(!MeleeRuntime.act(p, GunAction.SHOOT), "shove recovery blocks attack"); });
        if (t == 125) server(p -> { check(MeleeRuntime.act(p, GunAction.SHOOT), "attack recovers after shove"); check(MeleeRuntime.snapshot(p).combo() == 0, "shove resets combo"); });

        if (t == 145) server(p -> {
            captive = BotContent.SURVIVOR.get().create(p.serverLevel()); captive.setNoAi(true);
            // The captive survivor sits 3 blocks left and the Smoker 3 blocks right, both raised
            // 0.225 with gravity off. The tongue therefore crosses in front of the player near z
            // 1, where a level swing sweeps.
            captive.equip(); captive.setNoGravity(true); captive.setPos(origin.add(-3, 0.225, 1)); p.serverLevel().addFreshEntity(captive); targets.add(captive);
            smoker = special(p, SpecialKind.SMOKER, 3, 1); smoker.setNoGravity(true); smoker.setPos(smoker.position().add(0, 0.225, 0));
            check(smoker.capture(captive), "Smoker captures tongue fixture survivor");
            p.setXRot(0); check(MeleeRuntime.act(p, GunAction.SHOOT), "tongue-cut swing starts");
        });
        if (t == 155) server(p -> { check(smoker.victimId() < 0 && !SpecialContent.restrained(captive), "sharp melee cuts crossing tongue and releases survivor"); clear(); });
        if (t == 165) server(p -> {
            // The map is flagged in-game only for this step, so incapacitation and checkpoint
            // revival run their real paths. The flag and survivor state are reset before the step
            // ends.
            MeleeRuntime.clear(p); MapSavedData data = MapSavedData.get(p.serverLevel()); data.edit(tag -> tag.putBoolean("inGame", true));
            check(SurvivorRuntime.incapacitate(p), "actual survivor incapacitation accepts melee loadout");
            check(SurvivorActor.item(p, 1).is(CombatContent.PISTOL.get()), "incapacitation supplies temporary pistol");
            check(!MeleeRuntime.act(p, GunAction.SHOOT), "downed survivors cannot start melee");
            SurvivorRuntime.checkpoint(p); check(SurvivorActor.item(p, 1).is(CombatContent.FIRE_AXE.get()), "revive restores original melee secondary");
            data.edit(tag -> tag.putBoolean("inGame", false)); SurvivorRuntime.reset(p); p.setHealth(20);
            // The pistol is put back in slot 1, so the fire axe dropped as MapLoot one block ahead
            // has to replace it. The loot is not in targets, so clear leaves it alone.
            p.getInventory().setItem(1, new ItemStack(CombatContent.PISTOL.get()));
            loot = MapLoot.create(p.serverLevel(), new ItemStack(CombatContent.FIRE_AXE.get()), origin.x, origin.y, origin.z + 1);
            p.serverLevel().addFreshEntity(loot);
        });
        if (t == 195) server(p -> {
            check(loot.collect(p), "world pickup collects fire axe");
            check(SurvivorActor.item(p, 1).is(CombatContent.FIRE_AXE.get()), "pickup replaces secondary");
            SurvivorActor.select(p, 1); p.inventoryMenu.broadcastChanges();
        });
        if (t == 205) {
            // Runs on the render thread. It checks that the inventory sync reached the client and
            // that the held axe's baked model uses a texture whose path does not contain missing.
            check(mc.player.getMainHandItem().is(CombatContent.FIRE_AXE.get()), "client receives axe inventory");
            BakedModel model = mc.getItemRenderer().getModel(mc.player.getMainHandItem(), mc.level, mc.player, 0);
            check(!model.getParticleIcon().contents().name().getPath().contains("missing"), "axe texture baked successfully");
            frame("melee-idle-right.png"); MeleeVisuals.attack(); sent = true;
        }
        // Requiring sent keeps the check from passing before step 205 has sent the client attack;
        // the sweep must still show 24 rays.
        if (t == 215) server(p -> check(sent && MeleeRuntime.snapshot(p) != null && MeleeRuntime.snapshot(p).rays() == 24, "predicted client input reaches authoritative ray sweep"));

        // Switches to a left-handed main arm for the mirrored idle and swing screenshots. The
        // swing packet count checked at 250 only grows in melee-only runs.
        if (t == 225) mc.options.mainHand().set(HumanoidArm.LEFT);
        if (t == 228) frame("melee-idle-left.png");
        if (t == 230) MeleeVisuals.attack();
        if (t == 233) frame("melee-swing-left.png");
        if (t == 250) { check(swingPackets > 0, "tracking swing packets arrive at client"); mc.options.mainHand().set(HumanoidArm.RIGHT); }

        if (t == 255) server(p -> {
            p.setXRot(0); p.setYRot(0); MeleeRuntime.clear(p);
            // Integer division makes rows of ten. For example, i = 37 gives x = (7 - 4.5) * 0.25 =
            // 0.625 and z = 0.8 + 3 * 0.15 = 1.25. The grid spans x -1.125 to 1.125 and z 0.8 to
            // 2.15.
            for (int i = 0; i < 100; i++) common(p, ((i % 10) - 4.5) * 0.25, 0.8 + (i / 10) * 0.15);
            check(MeleeRuntime.act(p, GunAction.SHOOT), "100-infected crowd swing starts");
        });
        if (t == 265) server(p -> {
            MeleeRuntime.Snapshot s = MeleeRuntime.snapshot(p);
            // A crowd must not change the sweep cost: still 24 rays and five entity queries. The
            // trace time is only reported in milliseconds, not checked.
            check(s.rays() == 24 && s.queries() == 5, "100 nearby infected still use 24 rays and five entity queries");
            results.append("100-infected swing CPU: ").append(s.traceNanos() / 1_000_000.0)
                    .append(" ms across damaging/recovery ticks; hits: ").append(s.targets()).append('\n');
            clear();
        });
        if (t == 275) server(p -> {
            MeleeRuntime.clear(p);
            // The Smoker three blocks ahead captures the player. A pitch of 12 tilts the view down
            // for the swing made during the tongue grace period.
            smoker = special(p, SpecialKind.SMOKER, 0, 3); check(smoker.capture(p), "self-rescue capture starts");
            p.setXRot(12); check(MeleeRuntime.act(p, GunAction.SHOOT), "melee remains usable during tongue grace");
        });
        if (t == 285) server(p -> { check(smoker.victimId() < 0 && !SpecialContent.restrained(p), "axe cuts own Smoker tongue during grace"); clear(); p.setXRot(0); });
        if (t == 290) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (t == 295) frame("melee-third-person.png");
        // Baseline, so step 345 counts only the swing packets that arrive while attack is held
        // from 300 through 334.
        if (t == 300) heldStartPackets = swingPackets;
        if (t >= 300 && t < 335) mc.options.keyAttack.setDown(true);
        if (t == 304) frame("melee-third-person-swing.png");
        if (t == 335) { mc.options.keyAttack.setDown(false); mc.options.setCameraType(CameraType.FIRST_PERSON); }
        if (t == 345) {
            check(swingPackets - heldStartPackets >= 2, "holding attack receives repeated authoritative starts: " + (swingPackets - heldStartPackets));
            server(p -> check(MeleeRuntime.snapshot(p) != null && MeleeRuntime.snapshot(p).rays() == 24, "holding attack repeats full authoritative swings"));
        }

        if (t == 350) server(p -> {
            CombatRuntime.cleanup(p.serverLevel()); SurvivorRuntime.reset(p); p.removeAllEffects(); origin = new Vec3(1600.5, 200, -960.5);
            // Builds the second arena at a fixed location: a 25 by 28 floor of smooth stone with
            // polished andesite lines wherever x or z is a multiple of 5, and eight air blocks
            // above.
            for (int x=-12;x<=12;x++) for (int z=-12;z<=15;z++) { BlockPos pos=BlockPos.containing(origin).offset(x,0,z); p.serverLevel().setBlock(pos.below(),(x%5==0||z%5==0?Blocks.POLISHED_ANDESITE:Blocks.SMOOTH_STONE).defaultBlockState(),2); for(int y=0;y<8;y++) p.serverLevel().setBlock(pos.above(y),Blocks.AIR.defaultBlockState(),2); }
            p.teleportTo(p.serverLevel(), origin.x, origin.y, origin.z, 0, 0); equip(p); MeleeRuntime.clear(p);
            // The victim stands 2.8 blocks ahead, and its UUID lets corpse capture its ragdoll
            // spawn packet.
            common(p, 0, 2.8); impulseVictim = targets.getLast().getUUID();
        });
        if (t == 370) MeleeVisuals.attack();
        if (t == 377) frame("melee-impact.png");
        if (t == 385) {
            check(deathForce != null && deathForce.length() > 500, "axe connects at 2.8 blocks and transmits physical force");
            var body = RagdollClient.corpse(impulseVictim); check(body != null && body.finite(), "melee corpse exists and remains finite");
            // Multiplying by (1, 0, 1) drops the vertical part, so only horizontal drift from the
            // death point counts. A body that falls straight down measures near 0 and fails the
            // 0.15 bound.
            double displacement = body.center().subtract(deathPosition).multiply(1, 0, 1).length();
            check(displacement > 0.15 && displacement < 3, "corpse follows cut instead of dropping vertically: " + displacement);
            check(axeSounds.contains("left2mine:fireaxe_swing") && axeSounds.contains("left2mine:fireaxe_flesh") && axeSounds.contains("left2mine:fireaxe_world"),
                    "all three original axe sound groups play in game");
        }

        // 3.65 blocks is just past reach: step 385 shows a hit at 2.8, so this bounds the axe
        // range from above.
        if (t == 390) server(p -> { clear(); common(p, 0, 3.65); MeleeRuntime.clear(p); MeleeRuntime.act(p, GunAction.SHOOT); });
        // Fifteen steps after the out-of-reach swing the target must still be alive. Combat
        // cleanup then clears any leftovers before the preview sequence.
        if (t == 405) server(p -> { check(targets.getLast().isAlive(), "3.65-block target remains outside axe reach"); clear(); CombatRuntime.cleanup(p.serverLevel()); });
        // Clears chat and shows the HUD, so the following screenshots have no chat lines.
        if (t == 410) { mc.gui.getChat().clearMessages(true); mc.options.hideGui = false; }
        if (t >= 420 && t < 732) {
            // The 312 steps form 104 three-step slots: four views of 26 poses each. Views 0 and 1
            // are first-person and 2 and 3 are third-person front. The combo comes from view
            // parity and the preview time is frame * 37 ms (0 to 925). For t = 500, index is 26,
            // view 1 and frame 0.
            int index = (t - 420) / 3, view = index / 26, frame = index % 26;
            mc.options.setCameraType(view < 2 ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_FRONT);
            MeleeVisuals.previewCombo = view % 2; MeleeVisuals.previewVariant = 0; MeleeVisuals.previewMs = frame * 37.0;
            // Only the last step of each slot saves an image, after the pose has been set on the
            // two earlier steps. For example, (500 - 420) % 3 == 2, so t = 500 writes
            // melee-review-1-00.png.
            if ((t - 420) % 3 == 2) frame(String.format("melee-review-%d-%02d.png", view, frame));
        }
        // Resets previewMs to NaN, as each preview block here ends. Selecting slot 0 now and slot
        // 1 at 745 produces the draw animation captured at 749.
        if (t == 735) { MeleeVisuals.previewMs = Double.NaN; mc.options.setCameraType(CameraType.FIRST_PERSON); mc.options.hideGui = false; server(p -> SurvivorActor.select(p, 0)); }
        if (t == 745) server(p -> SurvivorActor.select(p, 1));
        if (t == 749) frame("melee-draw.png");
        // Right-clicks with the axe, and the image four steps later is saved as the shove.
        if (t == 760) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        if (t == 764) frame("melee-shove.png");
        // Fixes the preview at 185 ms into the first combo swing with the left arm, captured in
        // first person at 783 and third person at 788.
        if (t == 780) { mc.options.mainHand().set(HumanoidArm.LEFT); MeleeVisuals.previewMs = 185.0; MeleeVisuals.previewCombo = 0; }
        if (t == 783) frame("melee-review-left-contact.png");
        if (t == 785) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (t == 788) frame("melee-review-left-third.png");
        if (t == 790) { mc.options.mainHand().set(HumanoidArm.RIGHT); mc.options.setCameraType(CameraType.FIRST_PERSON); }
        // Variants 0, 1 and 2 each get three steps, with screenshots at 797, 800 and 803.
        if (t >= 795 && t < 804) { MeleeVisuals.previewCombo = 0; MeleeVisuals.previewVariant = (t - 795) / 3; MeleeVisuals.previewMs = 185.0; if ((t - 795) % 3 == 2) frame("melee-variant-" + MeleeVisuals.previewVariant + ".png"); }
        if (t == 805) { MeleeVisuals.previewMs = Double.NaN; MeleeVisuals.previewVariant = 0; server(p -> {
            // Places a three-by-three row of glass panes, joined east and west, two blocks ahead.
            // They sit between the player and an infected at 2.55, which is inside the 2.8-block
            // hit distance shown at step 385.
            MeleeRuntime.clear(p); common(p, 0, 2.55); BlockPos pos = BlockPos.containing(origin).offset(0, 0, 2);
            BlockState pane = Blocks.GLASS_PANE.defaultBlockState().setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true);
            for (int x = -1; x <= 1; x++) for (int y = 0; y < 3; y++) p.serverLevel().setBlock(pos.offset(x, y, 0), pane, Block.UPDATE_CLIENTS);
            MeleeRuntime.act(p, GunAction.SHOOT);
        }); }
        if (t == 820) server(p -> {
            check(targets.getLast().isAlive(), "forgiving hull cannot cut through a thin pane");
            BlockPos pos = BlockPos.containing(origin).offset(0, 0, 2);
            // Removes the panes, so the side-view steps start from an open arena.
            for (int x = -1; x <= 1; x++) for (int y = 0; y < 3; y++) p.serverLevel().setBlock(pos.offset(x, y, 0), Blocks.AIR.defaultBlockState(), 2);
            clear();
        });
        // Sets body and head yaw, including the previous-frame values, to 90, so the third-person
        // camera shows the swing in profile. Combo 0 is saved at 830 and combo 1 at 837.
        if (t >= 825 && t < 839) { mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT); MeleeVisuals.previewMs = 200; MeleeVisuals.previewCombo = t < 832 ? 0 : 1; mc.player.yBodyRotO = mc.player.yBodyRot = 90; mc.player.yHeadRotO = mc.player.yHeadRot = 90; if (t == 830 || t == 837) frame("melee-third-side-" + MeleeVisuals.previewCombo + ".png"); }
        if (t == 839) { MeleeVisuals.previewMs = Double.NaN; mc.player.yBodyRotO = mc.player.yBodyRot = 0; mc.player.yHeadRotO = mc.player.yHeadRot = 0; mc.options.setCameraType(CameraType.FIRST_PERSON); }
        if (t == 840) return true;
        return false;
    }

    /**
     * Puts a fire axe in slot 1, selects it and sends the inventory to the client.
     */
    private static void equip(ServerPlayer p) { p.getInventory().setItem(1, new ItemStack(CombatContent.FIRE_AXE.get())); SurvivorActor.select(p, 1); p.inventoryMenu.broadcastChanges(); }
    /**
     * Spawns an AI-less common infected at origin plus (x, 0, z) and tracks it for clear.
     */
    private static void common(ServerPlayer p, double x, double z) { CommonInfected e = CombatContent.COMMON.get().create(p.serverLevel()); e.setNoAi(true); e.setPos(origin.add(x, 0, z)); p.serverLevel().addFreshEntity(e); targets.add(e); }
    private static SpecialInfected special(ServerPlayer p, SpecialKind kind, double x, double z) { SpecialInfected e = SpecialContent.TYPES.get(kind).get().create(p.serverLevel()); e.setNoAi(true); e.setPos(origin.add(x, 0, z)); p.serverLevel().addFreshEntity(e); targets.add(e); return e; }
    /**
     * Discards every tracked entity. Untracked ones, such as the loot, stay in the world.
     */
    private static void clear() { targets.forEach(Entity::discard); targets.clear(); }
    /**
     * Builds or removes a 5-wide, 3-high stone barrier one block ahead of origin.
     */
    private static void wall(ServerPlayer p, boolean add) { for (int x=-2;x<=2;x++) for(int y=0;y<3;y++) p.serverLevel().setBlock(BlockPos.containing(origin).offset(x,y,1),(add?Blocks.STONE:Blocks.AIR).defaultBlockState(),2); }
    /**
     * Queues the action on the integrated server thread for the player with the client's UUID.
     * Exceptions, including failed checks, are stored in failure. pending is cleared in finally,
     * so the next tick sees the outcome even when the action fails.
     */
    private static void server(Consumer<ServerPlayer> action) { pending = true; Minecraft mc = Minecraft.getInstance(); UUID id = mc.player.getUUID(); mc.getSingleplayerServer().execute(() -> { try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); } catch (Exception e) { failure = e.toString(); } finally { pending = false; } }); }
    /**
     * Saves the main render target as a PNG beside the report file named by the
     * left2mine.combatClientReport property, and closes the image afterwards.
     */
    private static void frame(String name) throws Exception { try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) { image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name)); } }
    /**
     * A false condition throws with the message; a true one appends it as a PASS line.
     */
    private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); results.append("PASS: ").append(message).append('\n'); }
    public static String report() { return results.toString(); }
    private MeleeVerification() {}
}

/*
 * Runs a scripted, opt-in client check of the M60 weapon against the integrated server. Progress
 * comes from repeated calls to tick(), which returns true once the last step is done. Each stage
 * is keyed to an exact counter value: it builds a fixture, checks client-side item, model and pose
 * data, simulates fire input, requests screenshots, and asks server() for server-side checks.
 * Shared static state links the stages. A pending server task or screenshot stops the counter, and
 * failure carries exceptions from the server thread or the frame handler back into tick(). check()
 * throws on the first false value and otherwise adds a PASS line that report() returns.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.Bullet;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/** Opt-in M60 render, audio, networking, and damage-integration evidence. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class M60Verification {

    /**
     * Read once at class load: Boolean.getBoolean is true only if the system property equals
     * "true", ignoring case. Both event handlers do nothing when this is false, while tick()
     * itself does not test it.
     */
    private static final boolean ENABLED = Boolean.getBoolean("left2mine.m60Only");
    /**
     * Fixed test position. Chunks around it are forced, a floor is laid under it, and the player
     * and all targets are placed relative to it.
     */
    private static final net.minecraft.world.phys.Vec3 ORIGIN = new net.minecraft.world.phys.Vec3(1_700.5, 200, -960.5);
    /**
     * Paths of every sound the client has played. Duplicates collapse and the set is never
     * cleared, so the check at tick 50 only asks whether a sound was heard at some point.
     */
    private static final java.util.Set<String> sounds = new java.util.HashSet<>();
    /**
     * Holds only the chunks this class forced itself. The cleanup at tick 172 unforces just these
     * and leaves chunks that were already forced.
     */
    private static final java.util.Set<Long> forcedChunks = new java.util.HashSet<>();
    private static final StringBuilder results = new StringBuilder();
    /**
     * Volatile because it is written on the server thread by server() and on the render path by
     * frame(), and read by tick().
     */
    private static volatile String failure;
    /**
     * Set to true on the client thread by server() and cleared on the server thread when the
     * queued task ends.
     */
    private static volatile boolean pending;
    private static int ticks;
    /**
     * Counts consecutive calls spent waiting on a server task. It fails after 600 and is reset
     * once the task finishes.
     */
    private static int wait;
    /**
     * Base file name for the next screenshot. tick() sets it and frame() consumes it, and the
     * counter does not advance until it is null again.
     */
    private static String capture;
    /**
     * Common infected spawned at tick 116, checked at tick 151 and discarded at tick 172.
     */
    private static CommonInfected lastVictim;

    /**
     * Stores only the path part of the sound location, so the namespace is dropped and "m60_fire"
     * can be matched directly.
     */
    @SubscribeEvent
    public static void sound(net.neoforged.neoforge.client.event.sound.PlaySoundEvent event) {
        if (ENABLED && event.getSound() != null) sounds.add(event.getSound().getLocation().getPath());
    }

    /**
     * Captures the finished frame into the report folder. The finally block clears capture even
     * when writing fails, so tick() is not stuck waiting, and the stored failure makes the next
     * tick() throw.
     */
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!ENABLED || capture == null) return;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(folder().resolve(capture + ".png"));
        } catch (Exception e) {
            failure = e.toString();
        } finally {
            capture = null;
        }
    }

    /**
     * The guards run in order. A recorded failure is raised first, and an outstanding screenshot
     * or server task returns false without counting the step. As a result, the tick numbers below
     * count only steps taken after earlier work has finished.
     */
    static boolean tick() throws Exception {
        if (failure != null) throw new IllegalStateException(failure);
        if (capture != null) return false;
        if (pending) {
            if (++wait > 600) throw new IllegalStateException("M60 server fixture timed out");
            return false;
        }
        wait = 0;
        var mc = Minecraft.getInstance();
        // ticks increases only past the guards, so each stage number is reached exactly once.
        int t = ++ticks;
        if (t == 1) {
            Files.createDirectories(folder());
            server(p -> {
                var level = p.serverLevel();
                // Stops any running session and clears bots and combat state so the fixture starts
                // from a known state.
                if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                BotRoster.clear(level);
                SurvivorRuntime.reset(p); CombatRuntime.cleanup(level);
                // Invulnerability keeps the player alive through the damage and drop checks.
                // Unfreezing the tick rate lets queued server work and entity ticks run.
                p.removeAllEffects(); p.setInvulnerable(true); level.getServer().tickRateManager().setFrozen(false);
                // Forces a 5x5 block of chunks around the chunk of ORIGIN. >> 4 turns a block
                // coordinate into a chunk coordinate: x 1700 gives chunk 106, and z -961 gives
                // chunk -61.
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    int cx = (net.minecraft.core.BlockPos.containing(ORIGIN).getX() >> 4) + x;
                    int cz = (net.minecraft.core.BlockPos.containing(ORIGIN).getZ() >> 4) + z;
                    long key = net.minecraft.world.level.ChunkPos.asLong(cx, cz);
                    if (!level.getForcedChunks().contains(key)) { level.setChunkForced(cx, cz, true); forcedChunks.add(key); }
                }
                // Lays a 33 by 37 smooth stone floor one block below ORIGIN and clears ten blocks
                // of air above it. The z range of -5 to 31 covers every target later placed at
                // positive z offsets.
                for (int x = -16; x <= 16; x++) for (int z = -5; z <= 31; z++) {
                    net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(ORIGIN).offset(x, -1, z);
                    level.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState());
                    for (int y = 1; y <= 10; y++) level.setBlockAndUpdate(pos.above(y), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                }
                // Yaw 0 faces +z, which is where all the hitscan targets are placed.
                p.teleportTo(level, ORIGIN.x, ORIGIN.y, ORIGIN.z, 0, 0); level.setDayTime(1000);
                p.getInventory().clearContent();
                // Slot 0 is the M60 primary and slot 1 the pistol secondary. The depletion checks
                // later rely on this layout.
                p.getInventory().setItem(0, CombatContent.gun(WeaponSpec.M60).getDefaultInstance());
                p.getInventory().setItem(1, CombatContent.PISTOL.get().getDefaultInstance());
                SurvivorActor.select(p, 0); WeaponTiming.clear(p); p.inventoryMenu.broadcastChanges();
            });
        }
        // By tick 25 the setup inventory has synced to the client, so the held item can be
        // inspected there.
        if (t == 25) {
            check(GunItem.spec(mc.player.getMainHandItem()) == WeaponSpec.M60, "M60 item reaches the client");
            check(GunItem.ammo(mc.player.getMainHandItem()) == 150 && GunItem.reserve(mc.player.getMainHandItem()) == 0, "One 150-round belt, no reserves");
            check(mc.player.getMainHandItem().getHoverName().getString().equals("M60"), "Translated item name");
            // Each part must resolve to a real baked model with a non-missing particle texture.
            for (var part : GunPresentation.profile("m60").parts()) {
                var model = mc.getModelManager().getModel(net.minecraft.client.resources.model.ModelResourceLocation.standalone(CombatContent.id("item/m60/" + part.name())));
                check(model != mc.getModelManager().getMissingModel(), "Baked " + part.name() + " geometry");
                check(!model.getParticleIcon().contents().name().getPath().contains("missing"), "Baked " + part.name() + " texture");
            }
            // Samples each clip at five fractions of its duration, from 0 to the full length, fits
            // hands to the pose and requires every track value to be finite.
            for (String name : new String[] {"idle", "draw", "fire", "shove"}) {
                var a = GunMotion.asset("m60");
                for (double fraction : new double[] {0, .25, .5, .75, 1}) {
                    var pose = GunHands.fit(WeaponSpec.M60, a.sample(name, a.duration(name) * fraction), null);
                    for (var track : pose.tracks()) check(Double.isFinite(track.position().lengthSqr()) && Float.isFinite(track.rotation().lengthSquared()), "Finite " + name + " pose at " + fraction);
                }
            }
            // Clearing chat keeps messages out of the idle screenshot.
            aim(mc); mc.gui.getChat().clearMessages(true); capture = "m60-idle";
        }
        if (t == 30) {
            // The key stays held from tick 30 until it is released at tick 43. The posted event
            // must come back cancelled with no hand swing.
            mc.options.keyAttack.setDown(true);
            var input = new InputEvent.InteractionKeyMappingTriggered(0, mc.options.keyAttack, net.minecraft.world.InteractionHand.MAIN_HAND);
            NeoForge.EVENT_BUS.post(input);
            check(input.isCanceled() && !input.shouldSwingHand(), "Ordinary held fire replaces melee input");
        }
        if (t == 35) capture = "m60-firing";
        if (t == 43) mc.options.keyAttack.setDown(false);
        if (t == 50) {
            check(sounds.contains("m60_equip") && sounds.contains("m60_fire"), "Native equip and firing sounds reach the client");
            server(p -> {
                var stack = p.getMainHandItem();
                // Rounds fired equal the 150-round default belt minus what remains. The accepted
                // range of 2 to 9 bounds the automatic rate over the hold window.
                int shots = 150 - GunItem.ammo(stack);
                check(shots >= 2 && shots <= 9, "Held trigger fires automatically at bounded cadence: " + shots + " rounds");
                check(GunItem.reserve(stack) == 0, "Firing creates no reserve ammo");
                check(!GunItem.act(p, GunAction.RELOAD) && GunItem.reloadTicks(stack) == 0, "Reload input is rejected");
                int before = GunItem.ammo(stack);
                // refill must return false and leave the ammo count unchanged.
                check(!GunItem.refill(stack) && GunItem.ammo(stack) == before, "Ammo piles cannot refill a partial belt");
                check(p.serverLevel().getEntitiesOfClass(Bullet.class, p.getBoundingBox().inflate(100)).isEmpty(), "M60 bullets use hitscan without bullet entities");
            });
        }
        // Sends a shove for slot 0 straight to the server, without going through key input.
        if (t == 56) { aim(mc); net.neoforged.neoforge.network.PacketDistributor.sendToServer(new GunAction(0, GunAction.SHOVE)); }
        if (t == 60) capture = "m60-shove";
        // The camera returns to first person at tick 82, after this capture.
        if (t == 78) { mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT); capture = "m60-third-person"; }
        if (t == 82) mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        if (t == 86) server(p -> { checkPickups(p); checkBots(p); checkDamage(p); });
        // Runs at ticks 92, 96, 100, 104 and 108. Both 104 and 108 select "shove". The preview
        // times are 0 for idle, 0.4 of the duration for draw, fire and shove at 104, and 0.75 for
        // shove at 108. Including t in the file name keeps the two shove captures apart.
        if (t >= 92 && t <= 108 && (t - 92) % 4 == 0) {
            String name = t == 92 ? "idle" : t == 96 ? "draw" : t == 100 ? "fire" : "shove";
            AnimatedGunVisuals.previewClip = name;
            AnimatedGunVisuals.previewMs = GunMotion.asset("m60").duration(name) * (t == 92 ? 0 : t == 108 ? .75 : .4);
            aim(mc); capture = "m60-pose-" + name + "-" + t;
        }
        // Clearing the preview clip returns the weapon to its normal animation.
        if (t == 110) AnimatedGunVisuals.previewClip = null;
        // A one-round belt and a 1000-health target 14 blocks ahead set up the last-shot depletion
        // check.
        if (t == 116) server(p -> {
            p.getInventory().setItem(0, belt(1));
            SurvivorActor.select(p, 0); WeaponTiming.clear(p); p.inventoryMenu.broadcastChanges();
            lastVictim = common(p, ORIGIN.add(0, 0, 14), 1_000);
        });
        if (t == 139) {
            aim(mc);
            check(GunItem.spec(mc.player.getMainHandItem()) == WeaponSpec.M60 && GunItem.ammo(mc.player.getMainHandItem()) == 1, "Last round reaches client");
            // Fires the single round through the same input event used for held fire.
            NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, mc.options.keyAttack, net.minecraft.world.InteractionHand.MAIN_HAND));
        }
        if (t == 151) server(p -> {
            check(!lastVictim.isAlive(), "Last round still hits with M60 lethal common damage");
            check(p.getInventory().getItem(0).isEmpty(), "Depleted M60 is discarded");
            check(p.getInventory().selected == 1 && p.getMainHandItem().is(CombatContent.PISTOL.get()), "Depletion selects the secondary");
            // The pistol keeps its default 15 rounds, and a shoot action aimed at slot 0 must fail
            // now that slot 0 is empty.
            check(GunItem.ammo(p.getMainHandItem()) == 15 && !GunItem.handle(p, new GunAction(0, GunAction.SHOOT)), "Late primary packets cannot fire the secondary");
        });
        if (t == 163) { check(mc.player.getInventory().getItem(0).isEmpty() && mc.player.getMainHandItem().is(CombatContent.PISTOL.get()), "Client receives empty primary and secondary selection"); capture = "m60-secondary-after-depletion"; }
        // Unforces only the recorded chunks and removes the remaining test entities. check(true)
        // just records the final PASS line.
        if (t == 172) server(p -> { for (long l : forcedChunks) p.serverLevel().setChunkForced(net.minecraft.world.level.ChunkPos.getX(l), net.minecraft.world.level.ChunkPos.getZ(l), false); lastVictim.discard(); p.setInvulnerable(false); check(true, "M60 connected-client checks complete"); });
        // True first at tick 174. The cleanup task queued at 172 therefore has to finish, because
        // pending blocks the counter, before completion is reported.
        return t > 173;
    }

    /**
     * Builds a belt holding the given number of rounds. An extra "authoredField" key is added so
     * the save/load check can confirm that unrelated custom data survives.
     */
    private static net.minecraft.world.item.ItemStack belt(int rounds) {
        var stack = CombatContent.gun(WeaponSpec.M60).getDefaultInstance();
        GunItem.initialize(stack); var tag = GunItem.state(stack); tag.putInt("ammo", rounds); tag.putString("authoredField", "preserved");
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
        return stack;
    }

    /**
     * pickupAge is changed by saving the loot to a tag, overwriting that key and loading the tag
     * back into the same entity, before the entity is rested on the ground and spawned.
     */
    private static MapLoot pickup(ServerPlayer p, net.minecraft.world.item.ItemStack stack, net.minecraft.world.phys.Vec3 pos) {
        var loot = MapLoot.create(p.serverLevel(), stack, pos.x, pos.y, pos.z);
        var tag = new net.minecraft.nbt.CompoundTag(); loot.saveWithoutId(tag); tag.putInt("pickupAge", 100); loot.load(tag);
        loot.rest(0, 0, 90); loot.setOnGround(true); p.serverLevel().addFreshEntity(loot); return loot;
    }

    private static void checkPickups(ServerPlayer p) {
        var stack = belt(73);
        // Round-trips the stack through registry-aware NBT to simulate persistence.
        var saved = net.minecraft.world.item.ItemStack.parseOptional(p.registryAccess(), (net.minecraft.nbt.CompoundTag) stack.save(p.registryAccess()));
        check(GunItem.ammo(saved) == 73 && GunItem.reserve(saved) == 0 && GunItem.state(saved).getString("authoredField").equals("preserved"), "Partial belt and custom data survive save/load");
        var loot = pickup(p, saved, ORIGIN.add(1, 0, 0));
        check(MapLoot.slot(loot.getItem()) == 0 && loot.collect(p), "Map pickup equips the M60 in the primary slot");
        check(GunItem.ammo(p.getMainHandItem()) == 73, "Picking up a used M60 preserves its remaining belt");
        check(MapLoot.dropCarried(p.serverLevel(), p.getMainHandItem(), ORIGIN.x - 1, ORIGIN.y, ORIGIN.z, false), "M60 can be dropped before depletion");
        // orElseThrow fails the stage if no matching loot is found. The exception reaches failure
        // through server().
        var dropped = p.serverLevel().getEntitiesOfClass(MapLoot.class, p.getBoundingBox().inflate(3)).stream().filter(e -> e.getItem().is(CombatContent.gun(WeaponSpec.M60)) && GunItem.ammo(e.getItem()) == 73).findFirst().orElseThrow();
        check(GunItem.reserve(dropped.getItem()) == 0, "Dropped M60 keeps its partial belt and zero reserves");
        dropped.discard();
    }

    private static void checkBots(ServerPlayer p) {
        // The bot is created and ticked directly, but it is never added to the level.
        var bot = BotContent.SURVIVOR.get().create(p.level()); bot.setPos(ORIGIN.add(2, 0, 0));
        bot.inventory.set(1, CombatContent.PISTOL.get().getDefaultInstance()); SurvivorActor.select(bot, 1);
        // Sets tickCount so that tickCount plus the entity id is a multiple of 20. For example, id
        // 7 gives 13, and 13 + 7 = 20.
        var loot = pickup(p, belt(150), bot.position().add(.5, 0, 0)); bot.tickCount = Math.floorMod(-bot.getId(), 20);
        bot.brain.tick();
        check(bot.inventory.get(0).isEmpty() && !bot.action().equals("pickup") && !loot.collect(bot), "Bot ignores M60 pickup with an empty primary slot");
        bot.inventory.set(0, belt(150)); SurvivorActor.select(bot, 0); WeaponTiming.clear(bot);
        check(!GunItem.act(bot, GunAction.SHOOT) && GunItem.ammo(bot.inventory.get(0)) == 150, "Bot cannot fire an inherited M60");
        // A second brain tick, after the M60 is placed in slot 0, must switch the bot to its
        // secondary in slot 1.
        bot.brain.tick();
        check(bot.selected == 1, "Bot uses secondary when inheriting the M60");
        check(net.alnolia.left2mine.bot.BotRules.upgrade(WeaponSpec.M60, 150, WeaponSpec.SMG), "Bot may replace inherited M60 with an ordinary primary");
        bot.brain.cancel(); bot.discard(); loot.discard();
    }

    /**
     * Spawns a common infected with AI disabled and its max and current health set to the given
     * value.
     */
    private static CommonInfected common(ServerPlayer p, net.minecraft.world.phys.Vec3 pos, float health) {
        var mob = CombatContent.COMMON.get().create(p.level()); mob.setNoAi(true);
        mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(health);
        mob.setHealth(health); mob.setPos(pos); p.serverLevel().addFreshEntity(mob); return mob;
    }

    private static void checkDamage(ServerPlayer p) {
        // The map's difficulty is saved first and restored at the end, since each loop pass
        // overwrites it.
        var map = MapSavedData.get(p.serverLevel()); int previous = map.difficulty();
        for (int difficulty = 0; difficulty < 4; difficulty++) {
            int d = difficulty; map.edit(tag -> tag.putInt("difficulty", d));
            var mob = common(p, ORIGIN.add(8, 0, 6), 1_000);
            // Traces from 0.6 above the target's feet along +z. For difficulty 0 to 3, a single
            // hit must kill a 1000-health common.
            var result = net.alnolia.left2mine.combat.Hitscan.trace(p, WeaponSpec.M60, mob.position().add(0, .6, 0), new net.minecraft.world.phys.Vec3(0, 0, 10));
            check(result.hits() == 1 && !mob.isAlive(), "Common body hit is lethal on difficulty " + difficulty);
            mob.discard();
        }
        var tank = net.alnolia.left2mine.combat.SpecialContent.TYPES.get(net.alnolia.left2mine.combat.SpecialKind.TANK).get().create(p.level());
        tank.setNoAi(true); tank.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(2_000); tank.setHealth(2_000);
        tank.setPos(ORIGIN.add(8, 0, 10)); p.serverLevel().addFreshEntity(tank);
        net.alnolia.left2mine.combat.Hitscan.trace(p, WeaponSpec.M60, tank.position().add(0, .6, 0), new net.minecraft.world.phys.Vec3(0, 0, 10));
        // A tank with 2000 health must end at exactly 1950 after one trace, within 0.01.
        check(Math.abs(tank.getHealth() - 1_950) < .01, "Tank receives 50 damage rather than common instant-kill");
        tank.discard(); map.edit(tag -> tag.putInt("difficulty", previous));
    }

    /**
     * Sets both the current and previous rotations so the rendered frame does not blend in the old
     * view direction.
     */
    private static void aim(Minecraft mc) { mc.player.setYRot(0); mc.player.yRotO = 0; mc.player.setXRot(0); mc.player.xRotO = 0; }
    /**
     * Screenshots go into the directory that contains the report file named by the
     * "left2mine.combatClientReport" property.
     */
    private static Path folder() { return Path.of(System.getProperty("left2mine.combatClientReport")).getParent(); }
    /**
     * Looks up the player by UUID on the server thread. Any exception, including a failed check,
     * is stored in failure, and pending is cleared in finally so the next tick() can raise it.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> action) {
        pending = true; var mc = Minecraft.getInstance(); var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> { try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); } catch (Exception e) { failure = e.toString(); } finally { pending = false; } });
    }
    /**
     * Throws with the check's name on the first false value, so no PASS line is written for it.
     */
    private static void check(boolean value, String name) { if (!value) throw new IllegalStateException(name); results.append("PASS: ").append(name).append('\n'); }
    static String report() { return results.toString(); }
    private M60Verification() {}
}

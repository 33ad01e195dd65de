/*
 * Drives a scripted client-side check of how weapon and item sounds are positioned, and records
 * every sound from the mod's namespace that the client plays. Each call to tick moves a step
 * counter forward. At chosen steps it queues work on the integrated server through server(), or
 * asserts on the recorded sounds. While a queued task is outstanding, pending holds the counter
 * still, and extra gates wait for reload cues or weapon equips to settle. Any exception from a
 * server task is stored in failure and rethrown on the next tick. Once the counter reaches 75,
 * tick returns true and report gives the summary text.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotRules;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.Flashlight;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class WeaponAudioVerification {
    /**
     * Maps each fire sound path to the position where its bot shooter stood. It is filled inside a
     * server-thread task and read on the client, hence the concurrent map.
     */
    private static final Map<String, Vec3> expected = new ConcurrentHashMap<>();
    /**
     * Recorded sound instances, grouped by resource path only, so the checks look them up by bare
     * names such as "m16rifle_clip_in".
     */
    private static final Map<String, List<SoundInstance>> heard = new HashMap<>();
    /**
     * Set by the step-1 server task once every weapon has been tried; step 30 requires it.
     */
    private static volatile boolean ready;
    /**
     * Text of an exception raised inside a server task, rethrown by the next tick call.
     */
    private static volatile String failure;
    private static int ticks;
    /**
     * True from the moment server() queues a task until that task finishes, even when it throws.
     */
    private static boolean pending;
    /**
     * Counts calls spent blocked on pending; the run fails after 600 of them.
     */
    private static int waiting;
    /**
     * Counts calls spent waiting for a weapon equip to settle before steps 35 and 46; it is reset
     * once the counter advances.
     */
    private static int equipWait;
    /**
     * Counts calls spent waiting for the two M16 insert cues before step 40; it is never reset, so
     * the whole run gets 100.
     */
    private static int reloadWait;
    private static SurvivorBot movingBot;
    private static MapLoot supply;
    private static SoundInstance ownReload;
    private static SoundInstance remoteReload;
    private static Vec3 start;
    private static Vec3 botStart;

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Boolean.getBoolean is true only when that JVM system property equals "true", so
        // recording is off unless it is set.
        if (Boolean.getBoolean("left2mine.weaponAudioOnly") && event.getSound() != null) {
            var sound = event.getSound();
            if (sound.getLocation().getNamespace().equals("left2mine")) {
                heard.computeIfAbsent(sound.getLocation().getPath(), k -> new ArrayList<>()).add(sound);
            }
        }
    }

    /**
     * Returns false while a gate holds or an earlier step is still running on the server, and true
     * from step 75 on; it throws IllegalStateException on any failed check or timeout.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            if (++waiting > 600) throw new IllegalStateException("Audio fixture timed out");
            return false;
        }
        waiting = 0;
        var mc = Minecraft.getInstance();
        // A counter of 39 means step 40 is next; step 40 needs both the local and the remote
        // insert cue, so the counter waits here until two have been recorded.
        if (ticks == 39 && heard.getOrDefault("m16rifle_clip_in", List.of()).size() < 2) {
            if (++reloadWait > 100) throw new IllegalStateException("M16 reload insert cues did not arrive");
            return false;
        }
        // Before step 35 (local shot) the M16 must be in hand, and before step 46 the combat
        // shotgun. The gate also needs at least deployTicks + 2 waiting calls and
        // WeaponTiming.ready. For example, a deployTicks of 10 means 12 calls.
        if (ticks == 34 || ticks == 45) {
            var gun = ticks == 34 ? WeaponSpec.M16 : WeaponSpec.COMBAT_SHOTGUN;
            if (++equipWait > 200) throw new IllegalStateException("Audio fixture equip did not settle");
            if (GunItem.spec(mc.player.getMainHandItem()) != gun
                || equipWait < gun.ammo.deployTicks() + 2
                || !WeaponTiming.ready(mc.player)) return false;
        }
        equipWait = 0;
        // The counter only moves once no gate above has returned.
        int t = ++ticks;
        // Step 1 resolves each weapon's fire sound event and its clip resource. The fixed seed 0
        // makes the same clip variant get picked on every run.
        if (t == 1) {
            for (var gun : WeaponSpec.values()) {
                var event = mc.getSoundManager().getSoundEvent(CombatContent.id(gun.fireSound));
                check(event != null, "Fire sound event loads: " + gun);
                var clip = event.getSound(RandomSource.create(0L));
                check(mc.getResourceManager().getResource(clip.getPath()).isPresent(),
                    "Fire sound clip loads: " + gun);
            }
            var id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    var level = p.serverLevel();
                    // Stops any running session and clears bots and combat state, so that leftover
                    // entities add no sounds to the counts.
                    if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                    BotRoster.clear(level);
                    CombatRuntime.cleanup(level);
                    for (var gun : WeaponSpec.values()) {
                        // Even ordinals stand 8 blocks toward -x and odd ones 8 blocks toward +x,
                        // so the shooters are spread out.
                        var position = p.position().add(gun.ordinal() % 2 == 0 ? -8 : 8, 0, 0);
                        var bot = BotContent.SURVIVOR.get().create(level);
                        // With AI off, the bot does only what this code tells it to do.
                        bot.setNoAi(true);
                        bot.setPos(position);
                        bot.equip();
                        bot.inventory.set(gun.slot(), new ItemStack(CombatContent.gun(gun)));
                        SurvivorActor.select(bot, gun.slot());
                        level.addFreshEntity(bot);
                        // Weapons that bots may use must fire, and their spawn point is stored as
                        // the expected origin. Any other weapon must refuse the shot.
                        if (BotRules.usesWeapon(gun)) {
                            expected.put(gun.fireSound, position);
                            check(GunItem.act(bot, GunAction.SHOOT), "Bot fires audio fixture shot: " + gun);
                        } else {
                            check(!GunItem.act(bot, GunAction.SHOOT), "Bot rejects player-only weapon: " + gun);
                        }
                        // The bot is removed at once, so step 30 compares against the stored spawn
                        // point rather than the live entity.
                        bot.discard();
                    }
                    ready = true;
                } catch (Exception e) {
                    failure = e.toString();
                }
            });
        }
        // Step 30 requires exactly one recording per expected gunshot, within 0.25 blocks of its
        // shooter, world-positioned and with linear attenuation.
        if (t == 30) {
            check(ready, "Server checked all bot weapon actions");
            for (var entry : expected.entrySet()) {
                var clips = heard.getOrDefault(entry.getKey(), List.of());
                check(clips.size() == 1, "One remote gunshot for " + entry.getKey());
                var sound = clips.getFirst();
                check(position(sound).distanceTo(entry.getValue()) < .25,
                    "Shooter position retained for " + entry.getKey());
                check(!sound.isRelative() && sound.getAttenuation() == SoundInstance.Attenuation.LINEAR,
                    "World positioning and distance attenuation for " + entry.getKey());
            }
            // Clears the recordings so later counts cover only what follows.
            heard.clear();
            server(p -> {
                var level = p.serverLevel();
                // Builds an arena at y 180 above the player's column, with the bot 8 blocks toward
                // +x.
                start = p.blockPosition().atY(180).getBottomCenter();
                botStart = start.add(8, 0, 0);
                // Lays a 29 by 9 stone floor (x from -12 to 16, z from -4 to 4) with four air
                // blocks above each cell. Flag 2 sends each change to clients without neighbour
                // updates.
                for (int x = -12; x <= 16; x++) {
                    for (int z = -4; z <= 4; z++) {
                        var cell = BlockPos.containing(start).offset(x, 0, z);
                        level.setBlock(cell.below(), Blocks.STONE.defaultBlockState(), 2);
                        for (int y = 0; y < 4; y++) {
                            level.setBlock(cell.above(y), Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                }
                p.teleportTo(level, start.x, start.y, start.z, 0, 0);
                p.setGameMode(GameType.ADVENTURE);
                p.getInventory().clearContent();
                SurvivorRuntime.reset(p);
                p.setHealth(10);
                MapSavedData.get(level).edit(tag -> tag.putBoolean("inGame", true));
                give(p, WeaponSpec.M16);
                // The pills lie 5 blocks toward -x, where the player is teleported at step 40 and
                // picks them up at step 65.
                supply = MapLoot.create(level, new ItemStack(CombatContent.PILLS.get()), start.x - 5, start.y, start.z);
                level.addFreshEntity(supply);
                movingBot = BotContent.SURVIVOR.get().create(level);
                movingBot.setNoAi(true);
                movingBot.setPos(botStart);
                movingBot.equip();
                movingBot.inventory.set(0, new ItemStack(CombatContent.gun(WeaponSpec.M16)));
                SurvivorActor.select(movingBot, 0);
                level.addFreshEntity(movingBot);
                // This bot shot is the single positional M16 shot that step 40 expects alongside
                // the local one.
                check(GunItem.act(movingBot, GunAction.SHOOT), "Remote bot fires once");
            });
        }
        // Step 35 fires the local player's M16 through the client input path, which gives the
        // predicted, listener-relative shot.
        if (t == 35) CombatClient.Input.shoot(mc);
        if (t == 38) {
            server(p -> {
                check(GunItem.act(p, GunAction.RELOAD), "Local player's actual server reload starts; ready="
                    + WeaponTiming.ready(p) + ", state=" + GunItem.state(p.getMainHandItem()));
                check(GunItem.act(movingBot, GunAction.RELOAD), "Remote reload starts");
            });
        }
        // Step 40 expects exactly two M16 fire recordings: one relative (local) and one positional
        // (bot). An echoed server copy of the local shot would make three.
        if (t == 40) {
            var fire = heard.getOrDefault(WeaponSpec.M16.fireSound, List.of());
            check(fire.size() == 2 && fire.stream().filter(SoundInstance::isRelative).count() == 1,
                "Local predicted shot plays once with no echoed server copy, alongside one positional remote shot");
            personal(WeaponSpec.M16.fireSound);
            personal(WeaponSpec.M16.equipSound);
            var reload = heard.getOrDefault("m16rifle_clip_in", List.of());
            check(reload.size() == 2, "One native M16 insert cue per character");
            // The relative insert cue is taken to be the player's own and the other one the bot's.
            // orElseThrow fails the run if either is missing.
            ownReload = reload.stream().filter(SoundInstance::isRelative).findFirst().orElseThrow();
            remoteReload = reload.stream().filter(s -> s != ownReload).findFirst().orElseThrow();
            personal("m16rifle_clip_in");
            check(remoteReload instanceof EntityBoundSoundInstance,
                "Remote native reload cue follows its character");
            // Moves the player 5 blocks toward -x and the bot 3 blocks toward +z, so that step 45
            // can tell whether each cue moved with its owner.
            server(p -> {
                p.teleportTo(p.serverLevel(), start.x - 5, start.y, start.z, 90, 0);
                movingBot.setPos(botStart.add(0, 0, 3));
            });
        }
        if (t == 45) {
            personal("m16rifle_clip_in");
            // The remote cue must now sit at the bot's position as the client sees it. Since the
            // bot moved 3 blocks, it must also be more than 2 blocks from botStart.
            follows(remoteReload, mc.level.getEntity(movingBot.getId()));
            check(position(remoteReload).distanceTo(botStart) > 2,
                "Remote native reload follows movement while the local cue remains at the listener");
            // Both cues must still be active, so the movement check saw sounds that were still
            // playing.
            check(mc.getSoundManager().isActive(ownReload) && mc.getSoundManager().isActive(remoteReload),
                "Both reload clips are still playing during the movement check");
            // The equip gate at counter 45 then holds step 46 until the shotgun is ready in hand.
            server(p -> give(p, WeaponSpec.COMBAT_SHOTGUN));
        }
        // Step 50 checks the shotgun equip cue, then selects a first aid kit in slot 2 and turns
        // the flashlight on through a client-to-server packet.
        if (t == 50) {
            personal(WeaponSpec.COMBAT_SHOTGUN.equipSound);
            server(p -> {
                p.getInventory().setItem(2, new ItemStack(CombatContent.FIRST_AID.get()));
                SurvivorActor.select(p, 2);
                p.inventoryMenu.broadcastChanges();
            });
            PacketDistributor.sendToServer(new Flashlight.Toggle(true));
        }
        // Step 55 checks the first aid equip cue and the flashlight cue, then selects pills in
        // slot 3.
        if (t == 55) {
            personal("equipmisc");
            bound("flashlight");
            server(p -> {
                p.getInventory().setItem(3, new ItemStack(CombatContent.PILLS.get()));
                SurvivorActor.select(p, 3);
                p.inventoryMenu.broadcastChanges();
            });
        }
        // Step 60 checks the pills deploy cue, then uses the pills through the client's normal
        // use-item path.
        if (t == 60) {
            personal("pills_deploy");
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        }
        // Step 65 checks the pills use cue, then picks up the pills placed at step 30.
        if (t == 65) {
            bound("pills_use");
            server(p -> check(supply.collect(p), "Actual item pickup succeeds"));
        }
        // Step 70 checks the pickup cue, removes the bot and stops the session that step 30 marked
        // as in game.
        if (t == 70) {
            bound("item_pickup");
            server(p -> {
                movingBot.discard();
                GameSessions.stop(p.serverLevel());
            });
        }
        // Steps 71 to 75 only count up before the run reports completion.
        return t >= 75;
    }

    private static Vec3 position(SoundInstance sound) {
        return new Vec3(sound.getX(), sound.getY(), sound.getZ());
    }

    /**
     * Passes when any recording of id is relative, has no attenuation and sits at (0, 0, 0), that
     * is, it plays at the listener. The message lists every recorded path.
     */
    private static void personal(String id) {
        check(heard.getOrDefault(id, List.of()).stream().anyMatch(s ->
            s.isRelative() && s.getAttenuation() == SoundInstance.Attenuation.NONE
                && position(s).equals(Vec3.ZERO)),
            "Personal sound stays at listener origin: " + id + "; heard=" + heard.keySet());
    }

    /**
     * Passes when any recording of id is bound to an entity and not relative.
     */
    private static void bound(String id) {
        check(heard.getOrDefault(id, List.of()).stream().anyMatch(s ->
            s instanceof EntityBoundSoundInstance && !s.isRelative()),
            "World cue follows its actor: " + id + "; heard=" + heard.keySet());
    }

    /**
     * A null owner, meaning the client does not know the entity, fails the first check.
     */
    private static void follows(SoundInstance sound, Entity owner) {
        check(owner != null && position(sound).distanceTo(owner.position()) < .25,
            "Sound follows current character coordinates");
        check(!sound.isRelative() && sound.getAttenuation() == SoundInstance.Attenuation.LINEAR,
            "Attached reload keeps positional attenuation");
    }

    /**
     * Initializes the gun stack, puts it in the weapon's own slot and selects it. broadcastChanges
     * then pushes the inventory to the client.
     */
    private static void give(ServerPlayer p, WeaponSpec gun) {
        var stack = new ItemStack(CombatContent.gun(gun));
        GunItem.initialize(stack);
        p.getInventory().setItem(gun.slot(), stack);
        SurvivorActor.select(p, gun.slot());
        p.inventoryMenu.broadcastChanges();
    }

    /**
     * Marks pending before queuing, so tick waits. The finally block clears it even when the
     * action throws, and the stored failure is then rethrown. The player is looked up on the
     * server by UUID each time.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true;
        var mc = Minecraft.getInstance();
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            } finally {
                pending = false;
            }
        });
    }

    /**
     * Returns fixed text; it does not look at the recorded results.
     */
    static String report() {
        return "PASS: All remote gunshots retain world positioning and attenuation. "
            + "Local predicted fire plays once at listener origin without a server echo; "
            + "weapon/medkit/pills and native combat-shotgun equip cues are listener-relative. "
            + "Local and remote magazine reloads remain active and follow their moving owners. Flashlight, pills use and "
            + "pickup cues use entity-bound positional playback. Native shotgun reload cues are covered by ShotgunVerification. "
            + "Pack mono formats are checked by WeaponAudioTest.\n";
    }

    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    private WeaponAudioVerification() {
    }
}

/*
 * Drives a scripted client check of the bile jar: the caller invokes tick() once per step until it
 * returns true, and each numbered step either acts on the client or passes a lambda to the
 * integrated server through server(). While a server lambda is queued, pending stalls tick() so
 * later steps never read fields it has not yet assigned. Exceptions from server lambdas, the
 * director hook or screenshots are stored in failure and rethrown by the next tick(). The event
 * hooks collect sound paths, drawn coatings and screenshots, and run the director while audit is
 * set; they and coated() do nothing unless the left2mine.bileBombOnly property is true.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.BileCloud;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BileBombVerification {
    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("left2mine.bileBombOnly");
    /**
     * Paths of sound locations passed to the sound engine; tick 250 requires the break and equip
     * sounds here.
     */
    private static final Set<String> sounds = ConcurrentHashMap.newKeySet();
    /**
     * Ids of entities whose coating layer actually drew, so tick 61 proves rendering rather than
     * just effect state.
     */
    private static final Set<Integer> coated = ConcurrentHashMap.newKeySet();
    /**
     * True from server() scheduling until the lambda's finally block runs; tick() returns false
     * meanwhile without advancing the step counter.
     */
    private static volatile boolean pending;
    /**
     * Lets director() run the common director each level tick, from tick 145 until tick 205.
     */
    private static volatile boolean audit;
    /**
     * First error message from another thread or hook; tick() throws it as an
     * IllegalStateException.
     */
    private static volatile String failure;
    /**
     * tick advances only on calls not stalled by pending; captures must reach four, from the
     * requests at steps 20, 28, 61 and 140.
     */
    private static int tick, captures, targetId;
    /**
     * Pending screenshot name; frame() writes it on the next rendered frame and clears it.
     */
    private static String capture;
    /**
     * Entities are created on the server thread; client steps use only their ids to find the
     * client copies through mc.level.getEntity.
     */
    private static SpecialInfected target;
    private static CommonInfected attacker, covered, near, expiring;
    private static ThrownWeapon jar;
    private static BileCloud cloud;
    private static SurvivorBot pickupBot;
    private static MapLoot pickup;
    private static BlockPos base;
    /**
     * Health snapshots compared at the following step to detect who was attacked.
     */
    private static float targetHealth, playerHealth;

    /**
     * Called by BileCoatingLayer each time it draws the coating.
     */
    public static void coated(net.minecraft.world.entity.LivingEntity entity) { if (ACTIVE) coated.add(entity.getId()); }

    /**
     * Returns true once every check through step 250 passes; any failed check throws
     * IllegalStateException with its message.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        Minecraft mc = Minecraft.getInstance(); int t = ++tick;
        // Resets combat, bots and survivor state and leaves a mortal adventure-mode player at 20
        // health with natural regeneration off, so later health comparisons see only combat
        // damage.
        if (t == 1) server(p -> {
            ServerLevel level = p.serverLevel(); CombatRuntime.cleanup(level); BotRoster.clear(level); SurvivorRuntime.reset(p);
            p.removeAllEffects(); p.setHealth(20); p.setGameMode(GameType.ADVENTURE); p.setInvulnerable(false);
            p.getAbilities().invulnerable = false; p.onUpdateAbilities(); level.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, level.getServer());
            base = p.blockPosition();
            // Lays a stone floor and clears five blocks of air above it over x -12..12 and z
            // -4..23 (25 by 28 columns); flag 2 sends the change to clients.
            for (int x = -12; x <= 12; x++) for (int z = -4; z <= 23; z++) { level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2); for (int y = 0; y < 5; y++) level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2); }
            level.setDayTime(6000);
            // Places nine froglights three blocks up, at x in {-3, 0, 3} and z in {-2, 1, 4}.
            for (int x = -3; x <= 3; x += 3) for (int z = -2; z <= 4; z += 3) level.setBlock(base.offset(x, 3, z), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), 3);
            // Marks a running game with seed 813, director and panic off and no horde spawns; step
            // 205 changes the seed to 814 to prove a cloud from the old seed is discarded.
            MapSavedData.get(level).edit(tag -> { tag.putBoolean("inGame", true); tag.putInt("gameSeed", 813); tag.putBoolean("survivalInGame", false); tag.putBoolean("directorEnabled", false); tag.putBoolean("directorCadenceWaitingForExit", false); tag.putInt("lurkingCount", 0); tag.putBoolean("readyToPanic", false); tag.putBoolean("inPanicEvent", false); MapSavedData.putPositions(tag, "hordeList", java.util.List.of()); });
            net.alnolia.left2mine.session.DirectorFeatures.set(level, "horde", false);
            p.teleportTo(level, base.getX()+.5, base.getY(), base.getZ()+.5, 0, 0); give(p);
            // Smoker without AI three blocks ahead on +z, so the thrown jar can hit it; its id is
            // kept for client lookup.
            target = new SpecialInfected(SpecialContent.TYPES.get(SpecialKind.SMOKER).get(), level, SpecialKind.SMOKER); target.setPos(p.position().add(0, 0, 3)); target.setNoAi(true); level.addFreshEntity(target); targetId = target.getId();
        });
        // The baked model must be neither the missing model nor use another particle sprite than
        // item/bilejar before the held-jar screenshot is requested.
        if (t == 20) { var stack = mc.player.getMainHandItem(); check(stack.is(CombatContent.BILE_BOMB.get()), "Bile jar occupies throwable slot"); var model = mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0); check(model != mc.getModelManager().getMissingModel() && model.getParticleIcon().contents().name().equals(CombatContent.id("item/bilejar")), "Reviewed jar and texture baked"); capture = "bilejar-held"; }
        // Moves the smoker aside and switches to third-person front for the step 28 screenshot;
        // step 30 moves it back and restores first person before the throw.
        if (t == 25) { server(p -> target.setPos(p.position().add(4, 0, 3))); mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT); }
        if (t == 28) capture = "bilejar-third-person";
        if (t == 30) { server(p -> target.setPos(p.position().add(0, 0, 3))); mc.options.setCameraType(CameraType.FIRST_PERSON); }
        // Uses the item through the client game mode, so the real client-to-server use path throws
        // the jar.
        if (t == 35) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        if (t == 55) server(p -> {
            check(p.getMainHandItem().isEmpty(), "Actual client throw consumes one jar");
            // A twenty-second coat is 400 ticks, and more than 380 left allows up to 20 ticks
            // between impact and this step.
            check(target.hasEffect(SpecialContent.INFECTED_BILE) && target.getEffect(SpecialContent.INFECTED_BILE).getDuration() > 380, "Swept projectile hits infected and applies twenty-second coating");
            check(target.getHealth() == target.getMaxHealth() && !p.hasEffect(SpecialContent.BILE) && p.getHealth() == 20, "Splash itself causes no damage or survivor bile");
            // getFirst throws on an empty list if no cloud spawned, and server() turns that into
            // failure; the cloud's Y must lie within 0.1 of the player's.
            cloud = p.serverLevel().getEntitiesOfClass(BileCloud.class, p.getBoundingBox().inflate(20)).getFirst(); check(Math.abs(cloud.getY()-p.getY()) < .1, "Entity impact attracts at a reachable floor position"); check(!CombatContent.BILE_BOMB.get().use(p.level(), p, InteractionHand.MAIN_HAND).getResult().consumesAction(), "Empty hand cannot create duplicate jars"); targetHealth = target.getHealth();
            // Common with AI aimed at the player and in panic, to see whether the bile lure
            // overrides its player target.
            attacker = common(p, 4, 3, false); attacker.setTarget(p); attacker.setPanic(true);
        });
        // Consumption and the coating must both reach the client, and the coated id proves the
        // layer drew.
        if (t == 61) { check(mc.player.getMainHandItem().isEmpty(), "Consumption synchronized to client"); Entity remote = mc.level.getEntity(targetId); check(BileVisuals.active((net.minecraft.world.entity.LivingEntity) remote) && coated.contains(targetId), "Tracking client renders green infected coating"); purple(remote); capture = "bilejar-coated"; }
        if (t == 98) server(p -> {
            // Health below the snapshot from step 55 shows the lured common damaged the coated
            // smoker, while the player stays at 20.
            check(target.getHealth() < targetHealth, "Real common AI approaches and attacks coated special");
            check(attacker.alerted() && !attacker.attackingSurvivors() && !attacker.pressuring(p) && p.getHealth() == 20, "Bile-lured common stays alerted but counts as neither a music attacker nor pressure on its stored survivor target");
            // Places the common one block from the player and gives the player 80 ticks of
            // survivor bile, so step 125 expects it to switch to the player.
            targetHealth = target.getHealth(); playerHealth = p.getHealth(); attacker.setPos(p.position().add(0, 0, 1)); attacker.getNavigation().stop(); p.addEffect(new MobEffectInstance(SpecialContent.BILE, 80, 0, false, false));
        });
        if (t == 125) server(p -> {
            // The long message records positions, immunity and state so a failure can be diagnosed
            // from the report.
            check(p.getHealth() < playerHealth && target.getHealth() == targetHealth && attacker.attackingSurvivors() && attacker.pressuring(p), "Boomer-biled survivor takes priority and counts as both a music attacker and real survivor pressure: player health=" + p.getHealth() + "/" + playerHealth + ", infected health=" + target.getHealth() + "/" + targetHealth + ", counted=" + attacker.attackingSurvivors() + ", pressuring=" + attacker.pressuring(p) + ", distance=" + attacker.distanceTo(p) + ", sight=" + attacker.hasLineOfSight(p) + ", immunity=" + p.getAbilities().invulnerable + "/" + p.invulnerableTime + ", state=" + net.alnolia.left2mine.survival.SurvivorState.data(p) + ", common=" + attacker.position() + ", survivor=" + p.position());
            p.removeEffect(SpecialContent.BILE); p.setHealth(20); CombatRuntime.cleanup(p.serverLevel());
            // Stone wall x -2..2, four high at z 5, between the player and the mob at z 6.2.
            for (int x = -2; x <= 2; x++) for (int y = 0; y < 4; y++) p.serverLevel().setBlock(base.offset(x, y, 5), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 2);
            // covered stands behind the wall; near at x 2.2, z 4 stays on the player's side of it.
            covered = common(p, 0, 6.2, true); near = common(p, 2.2, 4, true);
            // Jar at eye height three blocks out moving three blocks per tick toward the wall at z
            // 5, so it reaches the wall before it can fall to the floor.
            jar = CombatContent.BILE_BOMB_ENTITY.get().create(p.level()); jar.setOwner(p); jar.setPos(p.getEyePosition().add(0, 0, 3)); jar.setDeltaMovement(0, 0, 3); p.serverLevel().addFreshEntity(jar);
        });
        if (t == 132) server(p -> {
            check(jar.isRemoved(), "Swept collision shatters on wall before floor landing");
            check(!covered.hasEffect(SpecialContent.INFECTED_BILE) && near.hasEffect(SpecialContent.INFECTED_BILE), "Splash coats nearby exposed infected and respects wall cover");
            // Exactly one cloud counts because the cleanup at step 125 removed the first throw's
            // cloud.
            check(p.serverLevel().getEntitiesOfClass(BileCloud.class, p.getBoundingBox().inflate(20)).size() == 1, "One impact produces exactly one cloud");
        });
        // Clearing the coat on the server here is checked on the client at step 140.
        if (t == 136) { purple(mc.level.getEntity(near.getId())); check(!mc.shouldEntityAppearGlowing(mc.level.getEntity(covered.getId())), "Uncoated enemy behind cover remains unoutlined"); server(p -> near.removeEffect(SpecialContent.INFECTED_BILE)); }
        if (t == 140) { Entity e = mc.level.getEntity(near.getId()); check(!BileVisuals.active((net.minecraft.world.entity.LivingEntity) e) && !mc.shouldEntityAppearGlowing(e), "Coating and purple outline removal reach viewing client"); capture = "bilejar-splash"; }
        if (t == 145) server(p -> {
            CombatRuntime.cleanup(p.serverLevel());
            // Removes the wall and builds a wider one at z 9 between the player and the horde
            // spawn at z 14.
            for (int x = -2; x <= 2; x++) for (int y = 0; y < 4; y++) p.serverLevel().removeBlock(base.offset(x, y, 5), false);
            for (int x = -4; x <= 4; x++) for (int y = 0; y < 4; y++) p.serverLevel().setBlock(base.offset(x, y, 9), Blocks.STONE.defaultBlockState(), 2);
            BlockPos spawn = base.offset(0, 0, 14); p.serverLevel().setBlock(spawn, net.alnolia.left2mine.map.MapBlocks.BY_NAME.get("hordespawn").get().defaultBlockState(), 3);
            MapSavedData.get(p.serverLevel()).edit(tag -> { MapSavedData.putPositions(tag, "hordeList", java.util.List.of(spawn)); tag.putInt("lurkingCount", 0); tag.putInt("hordeCount", 0); });
            // Ownerless cloud at (3, 0, 5); setting audit starts director ticks so jar
            // reinforcements can spawn from the listed spawn.
            cloud = BileCloud.splash(p.serverLevel(), p.position().add(3, 0, 5), null); audit = true;
            // A 20-tick coat, so the outline is present at step 155 and has lapsed by step 180.
            expiring = common(p, -2, 3, true); expiring.addEffect(new MobEffectInstance(SpecialContent.INFECTED_BILE, 20, 0, false, false));
        });
        if (t == 155) purple(mc.level.getEntity(expiring.getId()));
        if (t == 180) { Entity e = mc.level.getEntity(expiring.getId()); check(!BileVisuals.active((net.minecraft.world.entity.LivingEntity) e) && !mc.shouldEntityAppearGlowing(e), "Natural coating expiry clears purple outline on viewing client"); server(p -> expiring.discard()); }
        if (t == 205) server(p -> {
            // Every common within 40 blocks must be in panic, proving the reinforcements spawned
            // aggressive while the director and hordes stayed off.
            audit = false; var mobs = p.serverLevel().getEntitiesOfClass(CommonInfected.class, p.getBoundingBox().inflate(40));
            check(!mobs.isEmpty() && mobs.stream().allMatch(CommonInfected::panic), "Jar reinforcement credits spawn aggressive commons with Director and automatic hordes disabled");
            check(!MapSavedData.get(p.serverLevel()).booleanValue("directorEnabled") && !net.alnolia.left2mine.session.DirectorFeatures.enabled(MapSavedData.get(p.serverLevel()).fields("disabledDirectorFeatures"), "horde"), "Jar does not enable ambient Director");
            // Reloads the cloud's saved data with age set to 399 into a fresh cloud; one tick must
            // remove it, so the saved age ends its life at 400 ticks.
            var saved = cloud.saveWithoutId(new CompoundTag()); saved.putInt("age", 399); var restored = CombatContent.BILE_CLOUD.get().create(p.level()); restored.load(saved); restored.tick();
            check(restored.isRemoved(), "Saved lifetime expires at twenty seconds");
            // The cloud is created under seed 813, and changing the seed to 814 must make its next
            // tick discard it.
            var stale = BileCloud.splash(p.serverLevel(), p.position().add(4, 0, 0), null); MapSavedData.get(p.serverLevel()).edit(tag -> tag.putInt("gameSeed", 814)); stale.tick(); check(stale.isRemoved(), "Old-seed cloud discards on campaign reset");
            CombatRuntime.cleanup(p.serverLevel()); check(!BileCloud.active(p.serverLevel()), "Explicit cleanup removes remaining clouds");
            // Bot without AI two blocks off on x and z, with a jar dropped as map loot at its
            // feet.
            pickupBot = new SurvivorBot(BotContent.SURVIVOR.get(), p.level()); pickupBot.equip(); pickupBot.setNoAi(true); pickupBot.moveTo(p.position().add(2, 0, 2)); p.serverLevel().addFreshEntity(pickupBot);
            pickup = MapLoot.create(p.serverLevel(), CombatContent.BILE_BOMB.get().getDefaultInstance(), pickupBot.getX(), pickupBot.getY(), pickupBot.getZ()); p.serverLevel().addFreshEntity(pickup);
        });
        if (t == 240) server(p -> {
            // Slot 4 is the throwable slot, matching where give() puts the jar.
            check(pickup.collect(pickupBot) && pickupBot.inventory.get(4).is(CombatContent.BILE_BOMB.get()), "Bot collects settled bile jar in throwable slot"); pickupBot.discard(); give(p);
            // A 5-tick pin must make use() decline without consuming the jar.
            p.addEffect(new MobEffectInstance(SpecialContent.PINNED, 5, 0, false, false)); check(!CombatContent.BILE_BOMB.get().use(p.level(), p, InteractionHand.MAIN_HAND).getResult().consumesAction() && !p.getMainHandItem().isEmpty(), "Restrained throw rejected without consuming"); p.removeEffect(SpecialContent.PINNED);
            SurvivorRuntime.incapacitate(p); check(!CombatContent.BILE_BOMB.get().use(p.level(), p, InteractionHand.MAIN_HAND).getResult().consumesAction(), "Downed throw rejected"); SurvivorRuntime.reset(p);
        });
        // Returning true ends the run after the audio and screenshot-count checks.
        if (t == 250) { check(sounds.contains("bilejar_break") && sounds.contains("equipmisc"), "Native impact and deploy sounds reach sound engine"); check(captures == 4, "Four real rendered screenshots"); return true; }
        return false;
    }

    private static CommonInfected common(ServerPlayer p, double x, double z, boolean noAi) { var mob = new CommonInfected(CombatContent.COMMON.get(), p.level()); mob.setPos(p.position().add(x, 0, z)); mob.setNoAi(noAi); p.serverLevel().addFreshEntity(mob); return mob; }
    /**
     * Puts a jar in slot 4 and selects it; broadcastChanges sends the inventory to the client.
     */
    private static void give(ServerPlayer p) { p.getInventory().setItem(4, CombatContent.BILE_BOMB.get().getDefaultInstance()); net.alnolia.left2mine.bot.SurvivorActor.select(p, 4); p.inventoryMenu.broadcastChanges(); }

    @SubscribeEvent public static void director(LevelTickEvent.Post event) {
        // Errors go to failure so the next tick() rethrows them.
        if (ACTIVE && audit && event.getLevel() instanceof ServerLevel level) try { net.alnolia.left2mine.session.CommonDirector.tick(level, CombatRuntime.participants(level)); } catch (Exception e) { failure = e.toString(); }
    }
    @SubscribeEvent public static void sound(PlaySoundEvent event) { if (ACTIVE && event.getSound() != null) sounds.add(event.getSound().getLocation().getPath()); }
    @SubscribeEvent public static void frame(RenderFrameEvent.Post event) {
        if (!ACTIVE || capture == null) return;
        // capture is cleared before writing, so each request yields at most one file, named after
        // it and placed beside the left2mine.combatClientReport path.
        String name = capture; capture = null; try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) { image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png")); captures++; } catch (Exception e) { failure = e.toString(); }
    }
    /**
     * Looks the player up by UUID on the server thread; the finally block clears pending even when
     * the action throws.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> action) { pending = true; var mc = Minecraft.getInstance(); var id = mc.player.getUUID(); mc.getSingleplayerServer().execute(() -> { try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); } catch (Exception e) { failure = e.toString(); } finally { pending = false; } }); }
    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * The entity must glow on this client with the bile purple team colour from SurvivorOutlines.
     */
    private static void purple(Entity enemy) { var mc = Minecraft.getInstance(); check(enemy != null && mc.shouldEntityAppearGlowing(enemy), "Coated infected is outlined on tracking client"); check(enemy.getTeamColor() == SurvivorOutlines.BILE_PURPLE, "Coated infected outline matches native bile glow RGB 0.79, 0.07, 0.72"); }
    /**
     * Summary text for the report once tick() has returned true.
     */
    static String report() { return "PASS: Reviewed jar/texture in first/third person; actual client throw and single consumption; swept infected/wall impacts; twenty-second infected coating; purple common/special outlines on tracking client and removal on explicit clearing/natural expiry; cover and survivor exclusion; real common infighting and biled-survivor priority; aggressive reinforcements with Director/hordes disabled; persisted expiry, seed reset and cleanup; bot pickup; restraint/downed rejection; native impact/equip audio. Four rendered screenshots.\n"; }
    private BileBombVerification() {}
}

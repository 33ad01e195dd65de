/*
 * Runs a tick-driven client scenario that checks per-bot invincibility. It covers glow, name and
 * health visibility, damage, enemy targeting and capture, persistence through an entity save and
 * reload, and turning the mode off. `tick()` is called once per client tick and walks a fixed
 * schedule keyed by `age`. World changes run on the integrated server through `server()`, which
 * blocks the client thread until they finish, so both sides see a consistent state at each step.
 * Static fields carry the base position, the four bot entity ids and the spawned enemies between
 * steps. Every `check` either throws or appends a PASS line that is saved to disk immediately.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Combat-client coverage for the per-bot invincibility mode. */
final class BotInvincibleVerification {
    /**
     * `age` is the schedule position and `waiting` counts ticks spent waiting for client tracking.
     * `waiting` is never reset, so the 240-tick limit covers the whole run.
     */
    private static int age, waiting;
    private static BlockPos base;
    /**
     * Slots follow the tag order in `setup`: 0 plain roam, 1 plain follow, 2 invincible roam, 3
     * invincible follow.
     */
    private static final int[] ids = new int[4];
    private static final List<LivingEntity> enemies = new ArrayList<>();
    private static CommonInfected common;
    private static SpecialInfected captor;
    private static final StringBuilder checks = new StringBuilder();

    /**
     * Returns true only once, at tick 86, after restoring the player camera and GUI. Any earlier
     * return of false asks the caller to keep ticking.
     */
    static boolean tick() {
        Minecraft mc = Minecraft.getInstance();
        mc.options.pauseOnLostFocus = false;
        int t = ++age;
        if (t == 1) setup();
        // Until the client can see all four bots, `age` is rolled back so the same step repeats
        // next tick. This keeps later steps from looking up entities that are not yet tracked.
        if (t > 1 && Arrays.stream(ids).anyMatch(id -> mc.level.getEntity(id) == null)) {
            age--;
            if (++waiting > 240) throw new IllegalStateException("NPC tracking timed out");
            return false;
        }
        if (t == 5) camera();
        if (t == 25) {
            check(!hiddenGlow(0), "Roaming bot has no through-wall glow");
            // Only the follow-mode ordinary bot is expected to glow behind the wall. Roaming bots
            // and any invincible bot are not.
            check(hiddenGlow(1), "Ordinary follow bot retains its teammate outline");
            check(!hiddenGlow(2) && !hiddenGlow(3), "Invincible bots have no glow in either mode");
            check(nameVisible(bot(0)) && nameVisible(bot(1))
                    && TeammateHealth.visible(bot(0)) && TeammateHealth.visible(bot(1)),
                    "Ordinary bots retain names and health displays");
            check(!nameVisible(bot(2)) && !nameVisible(bot(3))
                    && !TeammateHealth.visible(bot(2)) && !TeammateHealth.visible(bot(3)),
                    "Invincible bots hide names and health displays");
            screenshot("enabled");
            // `damageAndEnemies` also makes bot 1 invincible, so from tick 50 on bots 1, 2 and 3
            // are all protected.
            server(BotInvincibleVerification::damageAndEnemies);
        }
        if (t == 50) server(p -> {
            for (LivingEntity enemy : enemies) {
                // Non-Mob enemies pass trivially; for mobs, the current target must not be any of
                // the three invincible bots.
                check(!(enemy instanceof Mob mob) || Arrays.stream(new int[]{ids[1], ids[2], ids[3]})
                        .noneMatch(id -> mob.getTarget() != null && mob.getTarget().getId() == id),
                        "Enemy ignores invincible NPC: " + enemy.getType());
            }
            check(captor.victimId() != ids[1]
                    && !SpecialContent.restrained((LivingEntity) p.level().getEntity(ids[1])),
                    "Enabling invincibility releases an existing capture");
            for (LivingEntity enemy : enemies) enemy.discard();
            SurvivorBot original = (SurvivorBot) p.level().getEntity(ids[3]);
            // `saveWithoutId` leaves out the entity type key, so "id" is added by hand for
            // `loadEntityRecursive` to know what to build.
            var saved = original.saveWithoutId(new CompoundTag());
            saved.putString("id", "left2mine:survivor_bot");
            original.discard();
            SurvivorBot copy = (SurvivorBot) EntityType.loadEntityRecursive(saved, p.serverLevel(), e -> e);
            check(copy != null && p.serverLevel().addFreshEntity(copy)
                    && copy.saveWithoutId(new CompoundTag()).getBoolean("invincible"),
                    "Invincibility persists through saved entity reload");
            // The reloaded bot is a new entity with a new numeric id, so slot 3 must be updated or
            // later `bot(3)` lookups would return null.
            ids[3] = copy.getId();
            // Undoes the moves at the end of `damageAndEnemies`, bringing the player and bot 0
            // back beside the others in front of the camera.
            p.teleportTo(p.serverLevel(), base.getX() + 0.5, 180, base.getZ() - 6, 0, 10);
            p.setDeltaMovement(Vec3.ZERO);
            SurvivorBot normal = (SurvivorBot) p.level().getEntity(ids[0]);
            normal.setPos(base.getX() - 4, 180, base.getZ());
            normal.setDeltaMovement(Vec3.ZERO);
        });
        if (t == 65) {
            check(!hiddenGlow(3) && !nameVisible(bot(3)) && !TeammateHealth.visible(bot(3)),
                    "Reloaded invincible state reaches the client");
            screenshot("reloaded");
            // Clears the flag with the same NBT path used to set it, addressed by tag because the
            // entity id changed on reload.
            server(p -> command(p,
                    "data merge entity @e[tag=decorative_follow,limit=1] {invincible:0b}"));
        }
        if (t == 80) {
            // Once the flag is cleared, bot 3 is an ordinary follow bot again, so it should show
            // its name and health and glow through the wall.
            check(nameVisible(bot(3)) && TeammateHealth.visible(bot(3)) && hiddenGlow(3),
                    "Disabling invincibility restores follow-bot name, health and outline");
            check(!hiddenGlow(0), "Roaming bot still has no outline after invincibility is disabled elsewhere");
            server(p -> {
                SurvivorBot target = (SurvivorBot) p.level().getEntity(ids[3]);
                float health = target.getHealth();
                // `hurt` must return true and the health must drop; a 1-point hit is enough to see
                // the change.
                check(target.hurt(p.damageSources().generic(), 1) && target.getHealth() < health,
                        "Disabling invincibility restores damage");
                check(common.canAttack(target), "Disabling invincibility restores normal enemy eligibility");
            });
            screenshot("disabled");
        }
        if (t == 86) {
            mc.setCameraEntity(mc.player);
            mc.options.hideGui = false;
            return true;
        }
        return false;
    }

    /**
     * Runs entirely on the server. It throws before touching any blocks if the world folder name
     * lacks the disposable marker.
     */
    private static void setup() {
        server(p -> {
            ServerLevel level = p.serverLevel();
            check(level.getServer().getWorldPath(LevelResource.ROOT).toString()
                    .contains("combat-client-smoke-"), "Disposable world required");
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            base = p.blockPosition().atY(180);
            level.setDayTime(6000);
            level.setWeatherParameters(6000, 0, false, false);
            // Clears a box from x-10 to x+90, y 179 to 185 and z-10 to z+12 around the player.
            // Layer 179 becomes a quartz floor and everything above it becomes air. Flag 2 sends
            // the change to clients.
            for (BlockPos pos : BlockPos.betweenClosed(base.offset(-10, -1, -10),
                    base.offset(90, 5, 12))) {
                level.setBlock(pos, (pos.getY() == 179 ? Blocks.QUARTZ_BLOCK : Blocks.AIR)
                        .defaultBlockState(), 2);
            }
            SurvivorRuntime.reset(p);
            p.setGameMode(GameType.ADVENTURE);
            p.setInvulnerable(true);
            p.teleportTo(level, base.getX() + 0.5, 180, base.getZ() - 6, 0, 10);
            String[] tags = {"plain_roam", "plain_follow", "decorative_roam", "decorative_follow"};
            // Bots stand 3 blocks apart at x-4, x-1, x+2 and x+5. For i=3 the NBT is
            // {NoAI:1b,character:ellis,Tags:[decorative_follow],mode:follow,invincible:1b}: odd
            // indices follow and indices 2 and up are invincible.
            for (int i = 0; i < 4; i++) {
                String data = "{NoAI:1b,character:ellis,Tags:[" + tags[i] + "]"
                        + (i % 2 == 1 ? ",mode:follow" : "") + (i >= 2 ? ",invincible:1b" : "") + "}";
                command(p, "summon left2mine:survivor_bot " + (base.getX() - 4 + i * 3)
                        + " 180 " + base.getZ() + " " + data);
                // The lambda needs an effectively final copy of the tag. `getFirst` throws if the
                // summon produced no bot.
                String selectedTag = tags[i];
                ids[i] = level.getEntities(BotContent.SURVIVOR.get(),
                        b -> b.getTags().contains(selectedTag)).getFirst().getId();
            }
        });
    }

    /**
     * Called on the server thread at tick 25. It leaves the spawned enemies in `enemies`, and the
     * Hunter holding bot 1 in `captor`, for the tick 50 checks.
     */
    private static void damageAndEnemies(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        SurvivorBot protectedBot = (SurvivorBot) level.getEntity(ids[2]);
        float health = protectedBot.getHealth();
        for (DamageSource damage : List.of(
                level.damageSources().generic(), level.damageSources().magic(),
                level.damageSources().fall(), level.damageSources().onFire(),
                level.damageSources().fellOutOfWorld(), level.damageSources().playerAttack(player))) {
            // Each source deals 1000 damage. `hurt` must return false, the health must stay
            // exactly the same and the bot must not enter the down state.
            check(!protectedBot.hurt(damage, 1_000) && protectedBot.getHealth() == health
                    && !SurvivorState.down(protectedBot),
                    "Invincible NPC rejects damage: " + damage.getMsgId());
        }

        SurvivorBot normal = (SurvivorBot) level.getEntity(ids[0]);
        common = new CommonInfected(CombatContent.COMMON.get(), level);
        common.setPos(protectedBot.position().add(0, 0, 4));
        level.addFreshEntity(common);
        enemies.add(common);
        check(common.canAttack(normal) && !common.canAttack(protectedBot),
                "Vanilla enemy eligibility distinguishes ordinary and invincible bots");
        // `setTarget` is called and then read back, so this checks that targeting itself rejects
        // the bot, not just the `canAttack` query.
        common.setTarget(protectedBot);
        check(common.getTarget() == null, "Common infected rejects an invincible target");

        // Each special kind is spawned, pointed at the protected bot, and must end with no target
        // and a failed capture.
        for (SpecialKind kind : SpecialKind.values()) {
            SpecialInfected special = SpecialContent.TYPES.get(kind).get().create(level);
            special.setPos(protectedBot.position().add(3, 0, 3));
            special.setTarget(protectedBot);
            level.addFreshEntity(special);
            enemies.add(special);
            check(special.getTarget() == null && !special.capture(protectedBot),
                    kind + " cannot target or capture the invincible NPC");
        }

        SurvivorBot patient = (SurvivorBot) level.getEntity(ids[1]);
        common.setTarget(patient);
        captor = SpecialContent.TYPES.get(SpecialKind.HUNTER).get().create(level);
        captor.setPos(patient.position());
        level.addFreshEntity(captor);
        enemies.add(captor);
        // Bot 1 is captured while still ordinary. The command on the next line then makes it
        // invincible, and tick 50 checks that the capture was released.
        check(captor.capture(patient), "Ordinary NPC can be captured before enabling the mode");
        command(player, "data merge entity @e[tag=plain_follow,limit=1] {invincible:1b}");
        protectedBot.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                SpecialContent.BILE, 200, 0, true, false));

        // Moves bot 0 to x+80 and the player to x+75, so both stand 80 blocks away from the
        // protected bots.
        normal.setPos(base.getX() + 80, 180, base.getZ());
        normal.setDeltaMovement(Vec3.ZERO);
        player.teleportTo(level, base.getX() + 75, 180, base.getZ(), -90, 0);
    }

    private static SurvivorBot bot(int index) {
        // Reads the client-side entity, so it reflects what was synced rather than server state.
        return (SurvivorBot) Minecraft.getInstance().level.getEntity(ids[index]);
    }

    /** Temporarily walls off the bots from the camera and asks whether the given bot still glows. */
    private static boolean hiddenGlow(int index) {
        Minecraft mc = Minecraft.getInstance();
        HashMap<BlockPos, BlockState> old = new HashMap<>();
        // The wall spans x-9 to x+9 and 4 blocks high at z-3. That puts it between the camera at
        // z-7 and the bots at z, so any glow seen must be the through-wall kind.
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-9, 0, -3), base.offset(9, 3, -3))) {
            old.put(pos.immutable(), mc.level.getBlockState(pos));
            mc.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        }
        // The original blocks are saved first and restored right after the query, so the client
        // world looks unchanged for later screenshots.
        boolean result = mc.shouldEntityAppearGlowing(bot(index));
        old.forEach((pos, state) -> mc.level.setBlock(pos, state, 2));
        return result;
    }

    /**
     * Calls `MobRenderer.shouldShowName` by reflection, since it is not public. `invoke` goes
     * through the bot's own renderer, so an override there is the one tested. Any reflection
     * failure becomes an `IllegalStateException`.
     */
    private static boolean nameVisible(SurvivorBot bot) {
        try {
            var method = net.minecraft.client.renderer.entity.MobRenderer.class
                    .getDeclaredMethod("shouldShowName", net.minecraft.world.entity.Mob.class);
            method.setAccessible(true);
            return (boolean) method.invoke(Minecraft.getInstance()
                    .getEntityRenderDispatcher().getRenderer(bot), bot);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void camera() {
        Minecraft mc = Minecraft.getInstance();
        mc.options.hideGui = false;
        mc.options.fov().set(70);
        // The armor stand is never added to the level; it only serves as a fixed view entity.
        ArmorStand camera = new ArmorStand(mc.level, base.getX() + 0.5, 180, base.getZ() - 7);
        // Sets the stand's eyes at y 182, two blocks above the floor surface, looking south at the
        // bot row with yaw 0 and a 2-degree downward pitch.
        camera.setPos(base.getX() + 0.5, 182 - camera.getEyeHeight(), base.getZ() - 7);
        camera.setYRot(0);
        camera.setXRot(2);
        // Copies the current position and rotation into the previous-tick values so rendering does
        // not blend in from the constructor's values.
        camera.setOldPosAndRot();
        mc.setCameraEntity(camera);
    }

    private static void screenshot(String name) {
        // Captures the main render target as it stands now and closes the image afterward. It
        // writes into the same folder as `checks.txt`.
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(folder().resolve(name + ".png"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks the player up by UUID on the server, because server code needs the `ServerPlayer`, not
     * the client player. `join` blocks until done and rethrows any failed `check` on the client
     * thread.
     */
    private static void server(Consumer<ServerPlayer> work) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer()
                .submit(() -> work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)))
                .join();
    }

    private static void command(ServerPlayer player, String text) {
        // Runs at permission level 4 with output suppressed, so commands like `summon` and `data
        // merge` work in adventure mode without chat noise.
        player.server.getCommands().performPrefixedCommand(
                player.createCommandSourceStack().withPermission(4).withSuppressedOutput(), text);
    }

    private static Path folder() {
        // Output goes next to the file named by the `left2mine.combatClientReport` system
        // property; without that property, `Path.of` throws.
        return Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
    }

    private static void check(boolean ok, String text) {
        if (!ok) throw new IllegalStateException(text);
        checks.append("PASS: ").append(text).append('\n');
        // The whole log is rewritten after every pass, so passes recorded before a later failure
        // stay on disk.
        try { Files.writeString(folder().resolve("checks.txt"), checks); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String report() {
        return checks.toString();
    }
}

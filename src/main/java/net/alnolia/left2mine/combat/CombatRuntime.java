/*
 * Runs the server side of a map game on the overworld. It equips players, stamps each one with the
 * session seed and wipes per-level combat state and entities when a game is torn down. Each tick
 * it spawns loot at active item nodes, deactivates horde spawn nodes that players can see, then
 * runs the pacing, common and special directors and a wandering horde spawner. Shared state lives
 * in MapSavedData (inGame, seed, the activeList and bossList position lists) and in each map
 * node's tag ("active", "itemSpawnSeed"). A player's persistent seed stamp lets login tell current
 * equipment from equipment left over from another game.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;
import net.alnolia.left2mine.session.CommonDirector;
import net.alnolia.left2mine.session.DirectorBalance;
import net.alnolia.left2mine.session.DirectorPacing;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.HordeSpawnBias;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.session.SpecialDirector;
import net.alnolia.left2mine.survival.HealingItem;

public final class CombatRuntime {
  /**
   * Persistent-data key for the game seed a player was last equipped for.
   */
  private static final String PLAYER_SEED = "left2mineEquipmentSeed";

  public static void equip(ServerPlayer player, int seed) {
    // Buffered shots, melee and chainsaw state are cleared first, so nothing from a previous
    // loadout fires or swings after the swap.
    GunItem.clearBuffered(player);
    MeleeRuntime.clear(player);
    ChainsawRuntime.clear(player);
    ItemStack pistol = new ItemStack(CombatContent.PISTOL.get());
    GunItem.initialize(pistol);
    player.getInventory().setItem(1, pistol);
    player.getInventory().selected = 1;
    // Changing selected on the server alone does not move the client's hotbar cursor, so the
    // packet keeps both sides on slot 1.
    player.connection.send(new ClientboundSetCarriedItemPacket(1));
    CombatContent.GUNS.values().forEach(gun -> player.getCooldowns().removeCooldown(gun.get()));
    markEquipmentSession(player, seed);
  }

  /** Resets joining players who are not equipped for the running game, or still carry a stamp from a finished one. */
  public static void login(PlayerEvent.PlayerLoggedInEvent event) {
    // This runs before the creative check, so creative players also lose stale queued shots.
    clearQueuedShots(event.getEntity());
    if (!(event.getEntity() instanceof ServerPlayer player) || player.isCreative()) return;
    ServerLevel level = player.server.getLevel(Level.OVERWORLD);
    MapSavedData data = MapSavedData.get(level);
    // A missing stamp reads as 0, so outside a seed-0 game an unstamped player is reset to the
    // respawn position. Outside a game, any stamp at all sends the player back to world spawn.
    if (data.inGame() && !equippedForSession(player, data.seed())) {
      GameSessions.resetPlayer(player, level, data.position("respawn"), true);
    } else if (!data.inGame() && player.getPersistentData().contains(PLAYER_SEED)) {
      GameSessions.resetPlayer(player, level, level.getSharedSpawnPos(), false);
    }
  }

  public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    clearQueuedShots(event.getEntity());
  }

  private static void clearQueuedShots(Player player) {
    if (player instanceof ServerPlayer serverPlayer) GunItem.clearBuffered(serverPlayer);
    // Only the main inventory list is scanned. Stacks without either queued key are skipped, which
    // leaves their component untouched, and edited stacks get the tag written back as a new
    // CUSTOM_DATA component.
    for (ItemStack stack : player.getInventory().items) {
      if (stack.getItem() instanceof GunItem) {
        CompoundTag state = GunItem.state(stack);
        if (!state.contains("queuedShot") && !state.contains("queuedShotHeld")) continue;
        state.remove("queuedShot"); state.remove("queuedShotHeld");
        stack.set(DataComponents.CUSTOM_DATA,
            CustomData.of(state));
      }
    }
  }

  public static boolean equippedForSession(ServerPlayer player, int seed) {
    // An absent key reads as 0, so a player without a stamp matches only a seed of 0.
    return player.getPersistentData().getInt(PLAYER_SEED) == seed;
  }

  public static void markEquipmentSession(ServerPlayer player, int seed) {
    player.getPersistentData().putInt(PLAYER_SEED, seed);
  }

  public static void clearEquipmentStamp(ServerPlayer player) {
    player.getPersistentData().remove(PLAYER_SEED);
  }

  public static void cleanup(ServerLevel level) {
    Carryables.clear(level);
    ShotLagCompensation.clear(level);
    GunItem.clearBuffered(level);
    MeleeRuntime.clear(level);
    ChainsawRuntime.clear(level);
    InfectedPaths.clear(level);
    AmbushRoutes.clear(level);
    SurvivorPressure.clear(level);
    RagdollNetwork.clear(level);
    // Matches are collected first and discarded afterwards, so entities are not removed while
    // level.getAllEntities() is being iterated.
    ArrayList<Entity> remove = new ArrayList<>();
    for (Entity entity : level.getAllEntities()) {
      if (entity instanceof SpecialInfected
          || entity instanceof CommonInfected
          || entity instanceof Bullet
          || entity instanceof LauncherGrenade
          || entity instanceof MapLoot
          || entity instanceof ThrownWeapon
          || entity instanceof BileCloud
          || entity instanceof CarryableEntity)
        remove.add(entity);
    }
    remove.forEach(Entity::discard);
    // Molotov fire nodes in loaded chunks are removed as blocks, not entities, so they need this
    // separate pass.
    for (var node : MapRuntime.loadedNodes(level))
      if (MapRuntime.is(node.getBlockState(), "molotovfire")) level.removeBlock(node.getBlockPos(), false);
  }
  public static List<ServerPlayer> participants(ServerLevel level) {
    // Only alive players who are neither creative nor spectators take part in director and
    // visibility checks.
    return level.players().stream().filter(player -> !player.isCreative() && !player.isSpectator() && player.isAlive()).toList();
  }
  public static void tick(LevelTickEvent.Post event) {
    if (!(event.getLevel() instanceof ServerLevel level)
        || level != level.getServer().overworld()
        || Boolean.getBoolean("left2mine.verification.freezeRuntime")
        || Boolean.getBoolean("left2mine.verification.freezeCombat")) return;
    MapSavedData data = MapSavedData.get(level);
    if (!data.inGame()) return;
    List<ServerPlayer> players = participants(level);
    if (players.isEmpty()) return;
    // While this flag is set, node deactivation, ambush observation and all directors are skipped,
    // but item nodes still spawn loot.
    boolean patrol = data.booleanValue("directorCadenceWaitingForExit");
    if (!patrol) {
      deactivateVisibleNodes(level, players);
      AmbushRoutes.observe(level);
    }
    // Party size for item nodes comes from the count of valid survivor bots; nodes with amount 0
    // use it.
    int bots = (int) SurvivorActor.team(level).stream().filter(SurvivorActor::valid).count();
    for (var node : MapRuntime.loadedNodes(level, "itemspawn")) if (!node.isRemoved() && node.flag("active")) spawnItem(level, node, bots);
    // In survival mode, loot still spawns before the round starts, but no director runs until
    // survivalStarted is set.
    if (data.booleanValue("survivalInGame") && !data.booleanValue("survivalStarted")) return;
    if (patrol) return;
    DirectorPacing.tick(level);
    CommonDirector.tick(level, players);
    SpecialDirector.tick(level, players);
    spawnWanderer(level, data, players);
  }

  public static void spawnItem(ServerLevel level, MapBlockEntity node, int party) {
    int gameSeed = MapSavedData.get(level).seed();
    // A node stamped with this game's seed has already spawned, so it is only switched off. Seeds
    // of 0 or less are never stamped, so such nodes spawn again whenever they are active.
    if (gameSeed > 0 && node.number("itemSpawnSeed") == gameSeed) {
      node.edit(tag -> tag.putBoolean("active", false));
      return;
    }
    var custom = node.configuration().getCompound("customSpawn");
    String customId = custom.getString("id");
    int placed = 0;
    // An empty or air id falls through to the typed spawn. A custom item that parses empty, or is
    // neither loot-slotted nor carryable, returns without calling finishItemSpawn, so the node
    // keeps its flags.
    if (!customId.isEmpty() && !customId.equals("minecraft:air")) {
      ItemStack item = ItemStack.parseOptional(level.registryAccess(), custom);
      if (!item.isEmpty() && (MapLoot.slot(item) >= 0 || item.getItem() instanceof CarryableItem)) {
        int configuredAmount = (int) node.number("amount");
        int amount = configuredAmount == 0 ? party : configuredAmount;
        // nextInt(10) gives 0 to 9, so each copy appears with probability (chance+1)/10. For
        // example, count 3 gives 40%, count 0 gives 10%, count 9 or more always spawns, and a
        // negative count never spawns.
        int chance = Math.min(10, custom.getInt("count"));
        for (int index = 0; index < Math.min(64, amount); index++)
          if (level.random.nextInt(10) <= chance) {
            ItemStack spawned = item.copyWithCount(1);
            if (spawned.getItem() instanceof GunItem) GunItem.initialize(spawned);
            placed = spawnLoot(level, node, spawned, placed);
          }
        finishItemSpawn(level, node, gameSeed);
      }
      return;
    }
    int type = (int) node.number("type");
    // Types outside 0 to 8 return without deactivating the node. Type 3 reaches the final else
    // branch below with the seven-gun list.
    if (type < 0 || type > 8) return;
    int configuredAmount = (int)node.number("amount"); int amount = configuredAmount == 0 ? party : configuredAmount;
    for (int index = 0; index < Math.min(64, amount); index++) {
      if (type >= 2) {
        if (type == 8) {
          // One roll in twenty gives a chainsaw; otherwise a melee weapon is picked uniformly.
          Item melee = level.random.nextInt(20) == 0
              ? CombatContent.CHAINSAW.get()
              : CombatContent.MELEE.get(level.random.nextInt(CombatContent.MELEE.size())).get();
          placed = spawnLoot(level, node, melee.getDefaultInstance(), placed);
        } else if (type == 7) {
          placed = spawnLoot(level, node, CarryableKind.values()[level.random.nextInt(CarryableKind.values().length)].item().getDefaultInstance(), placed);
        } else if (type == 4) {
          placed = spawnLoot(level, node, GrenadeKind.values()[level.random.nextInt(GrenadeKind.values().length)].item().getDefaultInstance(), placed);
        } else if (type == 6) {
          var choices = new ArrayList<Item>();
          choices.add(CombatContent.PISTOL.get());
          choices.add(CombatContent.gun(WeaponSpec.MAGNUM));
          CombatContent.MELEE.forEach(weapon -> choices.add(weapon.get()));
          // A pistol, a magnum or any melee weapon is picked with equal odds per entry, so melee
          // dominates when there are many melee weapons.
          placed = spawnLoot(level, node, choices.get(level.random.nextInt(choices.size())).getDefaultInstance(), placed);
        } else if (type == 5) {
          var special = List.of(CombatContent.gun(WeaponSpec.M60), CombatContent.gun(WeaponSpec.GRENADE_LAUNCHER), CombatContent.CHAINSAW.get());
          placed = spawnLoot(level, node, special.get(level.random.nextInt(special.size())).getDefaultInstance(), placed);
        } else {
          // Type 2 picks from four SMGs and shotguns. Every other type reaching this branch (3)
          // picks from seven rifles and shotguns.
          var choices = type == 2 ? List.of(WeaponSpec.SMG, WeaponSpec.SILENCED_SMG, WeaponSpec.CHROME_SHOTGUN, WeaponSpec.PUMP_SHOTGUN)
              : List.of(WeaponSpec.AK47, WeaponSpec.M16, WeaponSpec.COMBAT_RIFLE, WeaponSpec.HUNTING_RIFLE,
                  WeaponSpec.SNIPER_RIFLE, WeaponSpec.COMBAT_SHOTGUN, WeaponSpec.AUTO_SHOTGUN);
          placed = spawnLoot(level, node, CombatContent.gun(choices.get(level.random.nextInt(choices.size()))).getDefaultInstance(), placed);
        }
      } else {
        // temporary is rolled once per iteration, so both items in a pair are the same kind. Type
        // 0 gives a kit for roll 0, two temporaries for rolls 1 and 2, and one temporary
        // otherwise. Type 1 gives a kit plus a temporary for rolls 0 and 1, a lone temporary for
        // roll 2, and a lone kit otherwise.
        int roll = level.random.nextInt(10);
        Supplier<HealingItem> temporary = level.random.nextBoolean() ? CombatContent.PILLS : CombatContent.ADRENALINE;
        if (type == 0) {
          placed = spawnLoot(level, node, (roll == 0 ? CombatContent.FIRST_AID : temporary).get().getDefaultInstance(), placed);
          if (roll == 1 || roll == 2) placed = spawnLoot(level, node, temporary.get().getDefaultInstance(), placed);
        } else {
          placed = spawnLoot(level, node, (roll == 2 ? temporary : CombatContent.FIRST_AID).get().getDefaultInstance(), placed);
          if (roll <= 1) placed = spawnLoot(level, node, temporary.get().getDefaultInstance(), placed);
        }
      }
    }
    finishItemSpawn(level, node, gameSeed);
  }
  private static void finishItemSpawn(ServerLevel level, MapBlockEntity node, int gameSeed) {
    // The pile is settled before the node is switched off and stamped, so this game's seed marks
    // it as done.
    LootPilePhysics.settle(level, node.getBlockPos());
    node.edit(tag -> {
      tag.putBoolean("active", false);
      if (gameSeed > 0) tag.putInt("itemSpawnSeed", gameSeed);
    });
  }
  /**
   * placed is one running index shared by carryables and loot at a node. It drives both layouts,
   * and each call returns it plus one.
   */
  private static int spawnLoot(ServerLevel level, MapBlockEntity node, ItemStack item, int placed) {
    if (item.getItem() instanceof CarryableItem) {
      BlockPos origin = node.getBlockPos();
      // Golden-angle spiral: radius 0.4·√placed puts index 0 at the centre, index 1 at 0.4 and
      // index 4 at 0.8 blocks, with no two items sharing a direction.
      double angle = placed * 2.399963229728653;
      double radius = placed == 0 ? 0 : 0.4 * Math.sqrt(placed);
      CarryableEntity entity = CarryableEntity.create(level, item, new Vec3(
          origin.getX() + 0.5 + Math.cos(angle) * radius,
          origin.getY() + 0.05,
          origin.getZ() + 0.5 + Math.sin(angle) * radius));
      entity.setYRot(level.random.nextFloat() * 360);
      level.addFreshEntity(entity);
      return placed + 1;
    }
    if (item.getItem() instanceof GunItem) GunItem.initialize(item);
    BlockPos node_position = node.getBlockPos();
    double offsetX;
    double offsetZ;
    if (item.getItem() instanceof GunItem || item.is(CombatContent.FIRST_AID.get())) {
      // Guns and first aid kits sit on a tight 3x3 grid around the node centre.
      offsetX = ((placed % 3) - 1) * 0.025;
      // The grid repeats every nine items. For example, index 0 lands at (-0.025, -0.025) and
      // index 4 at the centre.
      offsetZ = (((placed / 3) % 3) - 1) * 0.025;
    } else {
      // The spiral start is rotated by a multiple of π/8 taken from the node position's hash, so
      // neighbouring nodes do not lay out identically. The radius cycles from 0.18 to 0.34 in five
      // steps (index 0 → 0.18, index 4 → 0.34, index 5 → 0.18).
      double angle = placed * 2.399963229728653 + Math.floorMod(node_position.hashCode(), 16) * Math.PI / 8;
      double radius = 0.18 + 0.16 * ((placed % 5) / 4.0);
      offsetX = Math.cos(angle) * radius;
      offsetZ = Math.sin(angle) * radius;
    }
    MapLoot loot = MapLoot.create(level, item,
        node_position.getX() + 0.5 + offsetX,
        node_position.getY() + 0.5,
        node_position.getZ() + 0.5 + offsetZ);
    loot.authoredPlacement(node_position, placed);
    level.addFreshEntity(loot);
    placed++;
    return placed;
  }

  private static void spawnWanderer(ServerLevel level, MapSavedData data, List<ServerPlayer> players) {
    float intensity = DirectorPacing.wandererPressure(level);
    // Spawn chance is intensity squared; for example, pressure 0.5 gives a 25% chance per tick.
    if (level.random.nextFloat() >= intensity * intensity) return;
    var active = new ArrayList<>(data.positions("activeList"));
    if (active.isEmpty()) return;
    int live = 0;
    // && binds tighter than ||, so every SpecialInfected counts, while common infected count only
    // when managed, alive and not panicking.
    for (Entity entity : level.getAllEntities())
      if (entity instanceof SpecialInfected
          || entity instanceof CommonInfected mob && mob.managed() && mob.isAlive() && !mob.panic()) live++;
    int survivors = DirectorBalance.survivors(level);
    int liveCap = DirectorBalance.count(250, survivors);
    if (live >= liveCap) return;
    BlockPos spawn = null;
    int selectedIndex = -1;
    // Nodes are scanned circularly from a random start, and the first loaded one within 50 blocks
    // of any player is chosen.
    int first = level.random.nextInt(active.size());
    for (int i = 0; i < active.size(); i++) {
      int index = (first + i) % active.size();
      BlockPos candidate = active.get(index);
      if (!level.hasChunkAt(candidate)) continue;
      if (players.stream().anyMatch(player -> player.distanceToSqr(candidate.getCenter()) < 2500)) {
        spawn = candidate;
        selectedIndex = index;
        break;
      }
    }
    if (spawn == null) return;
    // A stale entry (not a map node, not a zombie spawn, or already inactive) is dropped from
    // activeList without spawning.
    if (!(level.getBlockEntity(spawn) instanceof MapBlockEntity node) || !MapRuntime.is(node.getBlockState(), "zombiespawn") || !node.flag("active")) {
      active.remove(selectedIndex);
      updateActive(data, active);
      return;
    }
    // If the node is visible, or a calm common infected is already nearby, nothing spawns, but the
    // node is still deactivated and removed below.
    if (!visible(level, spawn, players)) {
      // The clearance radius shrinks with difficulty and widens when pacing pressure is low.
      int difficulty = data.difficulty();
      // For example, difficulty 2 at intensity 0.5 gives 4 × 2 = 8 blocks horizontally (1 block
      // vertically). Intensity 1 keeps the base of 5, 4, 3 or 2 blocks, and intensity 0 triples
      // it.
      double viewDistance = (difficulty >= 1 && difficulty <= 4 ? 6 - difficulty : 5)
          * (1 + (1 - intensity) * 2);
      List<CommonInfected> nearbyActive = level.getEntitiesOfClass(CommonInfected.class,
          new AABB(spawn).inflate(viewDistance, 1, viewDistance), Entity::isAlive);
      // A spawn goes ahead when no living common infected is in range, or when any in range is
      // panicking.
      if (nearbyActive.isEmpty() || nearbyActive.stream().anyMatch(CommonInfected::panic)) {
        // The group never pushes the live count past the cap.
        int group = Math.min(liveCap - live,
            DirectorBalance.commonGroup(survivors, level.random.nextBoolean()));
        for (int index = 0; index < group; index++) {
          CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), level);
          mob.manage(data.seed());
          boolean placedMob = false;
          int firstDirection = level.random.nextInt(8);
          // The leader gets one try at a random point near the block centre (0.375 to 0.625). Each
          // follower gets up to eight tries on a 1.25-block ring, stepping 45° from a random
          // direction.
          int attempts = index == 0 ? 1 : 8;
          for (int ring = 0; ring < attempts; ring++) {
            double angle = (firstDirection + ring) * Math.PI / 4;
            double x = index == 0 ? 0.375 + level.random.nextDouble() * 0.25 : 0.5 + Math.sin(angle) * 1.25;
            double z = index == 0 ? 0.375 + level.random.nextDouble() * 0.25 : 0.5 + Math.cos(angle) * 1.25;
            mob.moveTo(spawn.getX() + x, spawn.getY(), spawn.getZ() + z,
                level.random.nextFloat() * 360, 0);
            if (!level.noCollision(mob) || !level.getWorldBorder().isWithinBounds(mob.getBoundingBox())) continue;
            // Followers must also stand out of sight, have a block collision 0.1 below them and
            // not overlap any living non-spectator entity.
            if (index > 0 && (visible(level, mob.blockPosition(), players)
                || !level.getBlockCollisions(mob, mob.getBoundingBox().move(0, -0.1, 0)).iterator().hasNext()
                || !level.getEntities(mob, mob.getBoundingBox(), candidate -> candidate.isAlive() && !candidate.isSpectator()).isEmpty())) continue;
            placedMob = level.addFreshEntity(mob);
            break;
          }
          // If the leader cannot be placed, the method returns and the node stays active for a
          // later tick; a follower that fails is simply skipped.
          if (!placedMob && index == 0) return;
        }
      }
    }
    node.edit(tag -> tag.putBoolean("active", false));
    active.remove(selectedIndex);
    updateActive(data, active);
  }

  public static boolean visible(ServerLevel level, BlockPos pos, List<ServerPlayer> players) {
    for (ServerPlayer player : players) {
      // Only players within 70 blocks are checked. Sight lines go to the block's base centre and
      // to 1.7 above it, and the first clear line returns true.
      if (player.distanceToSqr(pos.getCenter()) >= 4900) continue;
      for (double height : new double[] {0, 1.7}) {
        Vec3 target = new Vec3(
            pos.getX() + 0.5, pos.getY() + height, pos.getZ() + 0.5);
        if (CombatSight.visible(level, player.getEyePosition(), target, player)) return true;
      }
    }
    return false;
  }

  public static void deactivateVisibleNodes(ServerLevel level, List<ServerPlayer> players) {
    MapSavedData data = MapSavedData.get(level);
    for (String listId : List.of("activeList", "bossList")) {
      ArrayList<BlockPos> positions = new ArrayList<>(data.positions(listId));
      ArrayList<BlockPos> witnessedHordes = new ArrayList<>();
      // Unloaded positions and positions whose block no longer matches the list's spawn kind stay
      // in the list untouched; only observed nodes are removed.
      boolean changed = positions.removeIf(pos -> {
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof MapBlockEntity node)
            || !MapRuntime.is(node.getBlockState(), listId.equals("bossList") ? "bossspawn" : "zombiespawn")) return false;
        boolean observed = false;
        for (ServerPlayer player : players) {
          // Observation reaches 50 blocks, which is shorter than the 70-block range used by
          // visible.
          if (player.distanceToSqr(pos.getCenter()) >= 2500) continue;
          for (double height : new double[] {0.0, 1.7}) {
            Vec3 target = new Vec3(
                pos.getX() + 0.5, pos.getY() + height, pos.getZ() + 0.5);
            // Only trace once the chunks on both diagonal offsets of the target are loaded.
            if (!CombatSight.chunksLoaded(level, player.getEyePosition(), target.add(0.5, 0, 0.5))
                || !CombatSight.chunksLoaded(level, player.getEyePosition(), target.add(-0.5, 0, -0.5))) continue;
            if (CombatSight.visible(level, player.getEyePosition(), target, player)) {
              observed = true;
              break;
            }
          }
          if (observed) break;
        }
        if (observed) {
          node.edit(tag -> tag.putBoolean("active", false));
          // Seen horde spawns feed ambush routing and the spawn bias record.
          if (listId.equals("activeList")) {
            AmbushRoutes.markSeen(level, node);
            witnessedHordes.add(pos);
          }
        }
        return observed;
      });
      // Saved data is written only when something was removed. For bossList the witnessed list
      // stays empty, so only horde sightings reach the spawn bias record.
      if (changed) data.edit(tag -> {
        MapSavedData.putPositions(tag, listId, positions);
        HordeSpawnBias.record(tag, witnessedHordes, level.getGameTime());
      });
    }
  }

  private static void updateActive(MapSavedData data, List<BlockPos> active) {
    // Replaces the whole stored activeList with the caller's edited copy.
    data.edit(tag -> MapSavedData.putPositions(tag, "activeList", active));
  }

  private CombatRuntime() {}
}

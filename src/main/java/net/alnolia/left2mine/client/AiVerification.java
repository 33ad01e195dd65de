/*
 * Runs an in-world self-test of special-infected AI on a real server player, returning a PASS
 * string or throwing IllegalStateException with the first failed expectation. Each scenario builds
 * a mob through mob, ticks it by hand, checks player health, mob state or hitbox, then discards
 * it. Difficulty, position, motion and invulnerability are saved first and put back in finally,
 * with health reset to 20, even when a check fails.
 */
package net.alnolia.left2mine.client;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.InfectedHitboxes;
import net.alnolia.left2mine.combat.SpecialAiRules;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;

final class AiVerification {
	static String run(ServerPlayer p) {
		var data = MapSavedData.get(p.serverLevel());
		int difficulty = data.configuration().getInt("difficulty");
		Vec3 origin = p.position();
		boolean invulnerable = p.getAbilities().invulnerable;
		try {
			// Difficulty is pinned to 2 so the expected damage totals do not depend on the saved
			// map setting.
			data.edit(t -> t.putInt("difficulty", 2));
			p.getAbilities().invulnerable = false;
			p.setAbsorptionAmount(0);
			p.setHealth(20);
			var hunter = mob(p, SpecialKind.HUNTER, origin.add(1, 0, 0), -100, 0);
			// Clearing invulnerableTime every tick removes the player's hurt cooldown, so every
			// attack the mob makes can land; 21 ticks must cost exactly 1.5 health.
			for (int i = 0; i < 21; i++) { p.invulnerableTime = 0; hunter.tick(); }
			check(Math.abs(p.getHealth() - 18.5) < 1.0e-3,
					"Hunter claws hit every ten ticks during shove recovery");
			hunter.discard();
			p.setHealth(20);
			var boomer = mob(p, SpecialKind.BOOMER, origin.add(1, 0, 0), 0, 100);
			for (int i = 0; i < 41; i++) { p.invulnerableTime = 0; boomer.tick(); }
			check(Math.abs(p.getHealth() - 18) < 1.0e-3,
					"Boomer claws use common damage and forty-tick cadence");
			boomer.discard();
			p.setHealth(20);
			var smoker = mob(p, SpecialKind.SMOKER, origin.add(1, 0, 0), 0, 0);
			for (int i = 0; i < 5; i++) { p.invulnerableTime = 0; smoker.tick(); }
			check(Math.abs(p.getHealth() - 20) < 1.0e-3 && smoker.action() == 1,
					"Ready Smoker reserves its attack for tongue windup instead of clawing");
			smoker.discard();
			p.getAbilities().invulnerable = true;
			// The Smoker is placed 35 blocks along Z with the player invulnerable, so only the
			// grab is tested; after 40 ticks the player must be its victim.
			smoker = mob(p, SpecialKind.SMOKER, origin.add(0, 0, 35), 0, 0);
			for (int i = 0; i < 40; i++) smoker.tick();
			check(smoker.victimId() == p.getId(),
					"Smoker can charge and grab beyond the port's thirty-block cutoff");
			smoker.discard();
			var wanderer = mob(p, SpecialKind.WITCH, origin.add(0, 0, 11), 0, 0);
			var persisted = new net.minecraft.nbt.CompoundTag();
			wanderer.addAdditionalSaveData(persisted);
			persisted.putInt("AngerLevel", 400);
			wanderer.readAdditionalSaveData(persisted);
			// Yaw 180 turns the player away from the Witch placed 11 blocks along +Z, and the
			// flashlight flag is cleared, so neither facing nor the flashlight can be what keeps
			// anger at 400.
			p.setYRot(180);
			p.getPersistentData().putBoolean("left2mineFlashlight", false);
			for (int i = 0; i < 10; i++) wanderer.tick();
			check(wanderer.anger() == 400, "Nearby visible survivor prevents Witch anger decay even facing away");
			check(Math.abs(InfectedHitboxes.body(wanderer).getYsize() - 1.1) < 1.0e-3
					&& Math.abs(wanderer.getBbHeight() - 1.8) < 1.0e-3,
					"Calm Witch has a seated shooting box and shared walking clearance");
			// Rewriting AttackState through the same save tag changes the state while keeping
			// anger; after 220 ticks the Witch must still not be removed.
			persisted.putInt("AttackState", 3);
			wanderer.readAdditionalSaveData(persisted);
			for (int i = 0; i < 220; i++) wanderer.tick();
			check(!wanderer.isRemoved(), "Visible fleeing Witch does not vanish on a fixed timer");
			wanderer.discard();
			// The targets cover zero distance, level ground, and 4 blocks above and below; every
			// pounce vector must have a finite length.
			for (Vec3 target : new Vec3[] {origin, origin.add(6, 0, 0), origin.add(6, 4, 0),
					origin.add(6, -4, 0)}) {
				Vec3 velocity = SpecialAiRules.pounce(origin, target);
				check(Double.isFinite(velocity.lengthSqr()), "Finite legacy pounce at differing heights");
			}
			return "PASS: Hunter/Boomer cooldown claws, ready Smoker tongue priority, long-range tongue,"
					+ " Witch anger persistence/seated hitbox/flee lifetime, finite legacy pounce.";
		} finally {
			data.edit(t -> t.putInt("difficulty", difficulty));
			p.setPos(origin);
			p.setHealth(20);
			p.setDeltaMovement(Vec3.ZERO);
			p.getAbilities().invulnerable = invulnerable;
			p.onUpdateAbilities();
		}
	}

	/**
	 * Configures a fresh mob by a save-data round trip: current fields are written out,
	 * PounceTicks and SpecialCooldown are overwritten, then read back. The mob is not added to the
	 * level here, so callers tick it directly, and no gravity keeps it from falling.
	 */
	private static SpecialInfected mob(ServerPlayer p, SpecialKind kind, Vec3 pos, int pounceTicks,
			int cooldown) {
		SpecialInfected mob = SpecialContent.TYPES.get(kind).get().create(p.serverLevel());
		mob.setPos(pos); mob.setNoGravity(true); mob.tickCount = 401;
		var data = new net.minecraft.nbt.CompoundTag(); mob.addAdditionalSaveData(data);
		data.putInt("PounceTicks", pounceTicks); data.putInt("SpecialCooldown", cooldown);
		mob.readAdditionalSaveData(data); mob.setTarget(p); return mob;
	}
	private static void check(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}
	private AiVerification() {}
}

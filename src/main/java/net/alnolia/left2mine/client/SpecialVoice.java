package net.alnolia.left2mine.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialSoundRules;

/**
 * A mob voice that follows its mob and ends on its own when the sound rules say so.
 */
final class SpecialVoice extends AbstractTickableSoundInstance {
	private final SpecialInfected mob;
	private final String suffix;

	SpecialVoice(SpecialInfected mob, String suffix, float volume, SoundSource source) {
		super(CombatContent.weaponSound(mob.kind.id() + "_" + suffix), source, RandomSource.create());
		this.mob = mob;
		this.suffix = suffix;
		this.volume = volume;
		// Sets the start position at once, so the first frame is not played from the origin.
		position();
	}

	private void position() {
		x = mob.getX();
		y = mob.getY();
		z = mob.getZ();
	}

	@Override
	public void tick() {
		// Follow the mob while it is present and the voice is still allowed; otherwise stop.
		if (Minecraft.getInstance().level != mob.level() || mob.isRemoved()
				|| SpecialSoundRules.stopVoice(suffix, mob.isAlive(), mob.action(), mob.anger())
				|| SpecialSoundRules.stopActionVoice(mob.kind, suffix, mob.action())) {
			stop();
			return;
		}
		position();
	}
}

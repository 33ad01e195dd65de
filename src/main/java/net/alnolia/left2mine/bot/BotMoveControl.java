/*
 * Overrides movement for a bot in the "retreat" action, so it keeps its facing and strafes toward
 * the wanted position instead of turning.
 */
package net.alnolia.left2mine.bot;

import net.minecraft.world.entity.ai.control.MoveControl;

final class BotMoveControl extends MoveControl {
	private final SurvivorBot bot;

	BotMoveControl(SurvivorBot bot) {super(bot);this.bot=bot;}

	@Override public void tick() {
		if(!bot.action().equals("retreat")||!SurvivorActor.able(bot)||operation!=Operation.MOVE_TO&&operation!=Operation.JUMPING){bot.setXxa(0.0f);super.tick();return;}
		// While retreating, keep the current facing and strafe toward the wanted position.
		float yaw=bot.getYRot();
		double dx=wantedX-bot.getX(),dz=wantedZ-bot.getZ();
		super.tick();
		bot.setYRot(yaw);
		double horizontal=Math.sqrt(dx*dx+dz*dz);
		if(horizontal<1.0E-3){bot.setXxa(0.0f);bot.setZza(0.0f);return;}
		double rad=Math.toRadians(yaw),sin=Math.sin(rad),cos=Math.cos(rad);
		float speed=bot.getSpeed();
		// Converts the world offset into the bot's frame: at yaw 0, a target toward +x gives full
		// strafe and zero forward input.
		bot.setXxa((float)((dx*cos+dz*sin)/horizontal)*speed);
		bot.setZza((float)((dz*cos-dx*sin)/horizontal)*speed);
	}
}

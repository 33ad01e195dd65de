/*
 * Drives a survivor bot's movement. It paths toward points, holds a formation slot beside a
 * survivor, teleports the bot back behind that survivor when it falls behind, steps away from
 * threats, sidesteps for a clear shot and opens doors. toward plans paths in capped segments on a
 * per-bot timer and reports a result. trackRegroup combines that result with its stuck and far
 * counters to decide when to call regroup. Retreat, clear-shot and escape skip the navigator and
 * set the move control's wanted position directly, after checking spots with safe, danger and
 * supportedStep.
 */
package net.alnolia.left2mine.bot;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.ChargerMovement;
import net.alnolia.left2mine.combat.CombatSight;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.InfectedHitboxes;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapDoorBlock;
import net.alnolia.left2mine.session.MapRuntime;

public final class BotLegs {
	private final SurvivorBot bot;
	/**
	 * NONE means no new path was requested this call, because of the timer, a nearby running goal
	 * or unloaded chunks; trackRegroup leaves failedFollowPaths unchanged for it.
	 */
	private enum PathAttempt {NONE, SUCCESS, FAILED}
	private Vec3 last=Vec3.ZERO;
	private Vec3 goal=Vec3.ZERO;
	private Vec3 lastSurvivorPosition=Vec3.ZERO;
	/**
	 * Counts ticks without progress in steps of 20, sampled against last every 20 ticks.
	 */
	private int stuck;
	/**
	 * Consecutive trackRegroup calls while more than 24 blocks (576 squared) from the survivor.
	 */
	private int far;
	private int failedFollowPaths;
	private long nextPath;
	private UUID regroupTarget;
	private long lastFollowTick;
	private long nextRegroup;
	private Vec3 retreatGoal;
	private long nextRetreatCheck;

	public BotLegs(SurvivorBot bot) {this.bot=bot;}
	public void stop() {bot.getNavigation().stop();retreatGoal=null;nextRetreatCheck=0;}
	String recoveryState() {return "failedPaths=" + failedFollowPaths + ", stuck=" + stuck + ", far=" + far;}

	/**
	 * Uses speed 1.15 beyond 10 blocks (100 squared), otherwise 1.0.
	 */
	public void toward(Vec3 pos,double distance) {toward(pos,distance,bot.distanceToSqr(pos)>100.0?1.15:1.0);}
	private PathAttempt toward(Vec3 pos,double distance,double speed) {if(!bot.roam.allows(pos)){stop();return PathAttempt.FAILED;}
		// While on or leaving a climbable with a non-climbable target, arrival is never accepted,
		// so the bot keeps pathing off the ladder.
		boolean climb=(bot.onClimbable()||bot.leavingClimb())&&!BotNavigation.climbable(bot.level(),BlockPos.containing(pos));
		if(!climb&&bot.distanceToSqr(pos)<distance*distance&&Math.abs(bot.getY()-pos.y)<1.0){stop();return PathAttempt.SUCCESS;}
		var navigation=bot.getNavigation();navigation.setSpeedModifier(speed);
		long now=bot.level().getGameTime();
		// Keeps the running path when the new target is within 3 blocks (9 squared) of the last
		// goal, so small drift does not restart planning.
		if(now<nextPath||(!navigation.isDone()&&goal.distanceToSqr(pos)<=9.0))return PathAttempt.NONE;
		// The replan delay is 20 ticks beyond 14 blocks and 40 otherwise, plus id mod 7 so bots
		// stagger; for example, bot id 10 at 20 blocks waits 23 ticks.
		nextPath=now+(bot.distanceToSqr(pos)>196.0?20:40)+Math.floorMod(bot.getId(),7);
		// Long routes are planned in segments of at most 28 blocks.
		Vec3 target=pos,delta=pos.subtract(bot.position());
		if(delta.length()>28.0)target=bot.position().add(delta.normalize().scale(28.0));
		// Pathing waits until the box spanning the bot and the segment end, padded 16 blocks
		// sideways and 4 vertically, is loaded.
		Vec3 low=new Vec3(Math.min(bot.getX(),target.x),Math.min(bot.getY(),target.y),Math.min(bot.getZ(),target.z));
		Vec3 high=new Vec3(Math.max(bot.getX(),target.x),Math.max(bot.getY(),target.y),Math.max(bot.getZ(),target.z));
		if(!CombatSight.chunksLoaded(bot.level(),low.add(-16,-4,-16),high.add(16,4,16)))return PathAttempt.NONE;
		// A route that cannot reach is still followed, so the bot moves partway before the attempt
		// counts as failed.
		var route=navigation.createPath(target.x,target.y,target.z,1);if(route!=null)navigation.moveTo(route,speed);
		// Stores the full target rather than the segment end, because the reuse check compares
		// against it.
		goal=pos;
		if(route!=null&&route.canReach())return PathAttempt.SUCCESS;
		// A failed attempt shortens the retry to at most 20 plus id mod 3 ticks.
		nextPath=Math.min(nextPath,now+20+Math.floorMod(bot.getId(),3));
		return PathAttempt.FAILED;
	}
	public void follow(LivingEntity survivor,boolean combat) {if(bot.roaming()){bot.roam.tick();return;}
		// The slot sits 3 blocks from the survivor at an angle of spawnPhase times pi/8 measured
		// against the survivor's yaw, which spreads bots around it.
		double angle=BotRoster.spawnPhase(bot.rosterSlot)*Math.PI/8.0-Math.toRadians(survivor.getYRot());
		Vec3 slot=survivor.position().add(Math.sin(angle)*3.0,0.0,Math.cos(angle)*3.0),move=slot;
		// Falls back to the survivor's own position beyond 14 blocks, at a height difference of 1
		// block or more, or while either is climbing.
		if(bot.distanceToSqr(survivor)>196.0||Math.abs(bot.getY()-survivor.getY())>=1.0||bot.onClimbable()||survivor.onClimbable())move=survivor.position();
		else if(!safe(move)||!CombatSight.visible(bot.level(),survivor.getEyePosition(),move.add(0.0,bot.getEyeHeight(),0.0),bot))move=survivor.position();
		// A dangerous slot falls back to the survivor; if that is dangerous too, the bot stops.
		if(danger(move))move=survivor.position();
		if(danger(move)){stop();return;}
		// In combat, speed depends on the distance to the slot; otherwise it depends on the
		// distance to the survivor.
		var result=toward(move,2.0,BotRules.followSpeed(bot.distanceToSqr(combat?move:survivor.position()),combat));
		trackRegroup(survivor,result);}

	public void approach(LivingEntity survivor,double distance) {double distanceSqr=bot.distanceToSqr(survivor);
		var result=toward(survivor.position(),distance,BotRules.followSpeed(distanceSqr,false));
		trackRegroup(survivor,result);
	}

	private void trackRegroup(LivingEntity survivor,PathAttempt result) {long now=bot.level().getGameTime();
		// Counters reset when the target changes, when more than 5 ticks have passed since the
		// last call, or when the survivor has moved over 3 blocks from the stored baseline.
		if(!survivor.getUUID().equals(regroupTarget)||now-lastFollowTick>5||survivor.position().distanceToSqr(lastSurvivorPosition)>9.0){failedFollowPaths=0;stuck=0;far=0;last=bot.position();lastSurvivorPosition=survivor.position();}
		regroupTarget=survivor.getUUID();lastFollowTick=now;
		double distanceSqr=bot.distanceToSqr(survivor),verticalDistance=survivor.getY()-bot.getY();
		if(!BotRules.separated(distanceSqr,verticalDistance)){failedFollowPaths=0;stuck=0;far=0;last=bot.position();return;}
		if(result==PathAttempt.SUCCESS)failedFollowPaths=0;
		else if(result==PathAttempt.FAILED)failedFollowPaths++;
		far=distanceSqr>576.0?far+1:0;
		// Moving less than 0.5 block (0.25 squared) between samples adds 20 to stuck; any larger
		// move clears it.
		if(bot.tickCount%20==0){stuck=bot.distanceToSqr(last)<0.25?stuck+20:0;last=bot.position();}
		if(bot.climbingRecently()){failedFollowPaths=0;stuck=0;far=0;return;}
		var route=bot.getNavigation().getPath();
		// A reachable, unfinished path that the navigator does not report as stuck, with stuck
		// under 40, counts as progress, so no teleport happens.
		if(stuck<40&&route!=null&&route.canReach()&&!route.isDone()&&!bot.getNavigation().isStuck())return;
		if(now<nextRegroup||!BotRules.regroup(distanceSqr,verticalDistance,far,stuck,failedFollowPaths))return;
		// Regroup attempts are at least 10 ticks apart; a successful regroup pushes the next one
		// to 40 ticks.
		nextRegroup=now+10;
		regroup(survivor);
	}

	/**
	 * Jumps every tick in water; every 5 ticks it opens closed, hand-openable doors in the 3x2x3
	 * area at its feet, skipping saferoom doors and doors whose LOCKED property is true.
	 */
	public void tick() {if(bot.isInWater())bot.getJumpControl().jump();if(bot.tickCount%5!=0)return;for(var pos:BlockPos.betweenClosed(bot.blockPosition().offset(-1,0,-1),bot.blockPosition().offset(1,1,1))){var state=bot.level().getBlockState(pos);if(state.getBlock() instanceof DoorBlock door&&!MapRuntime.is(state,"saferoomdoor")&&(!state.hasProperty(MapDoorBlock.LOCKED)||!state.getValue(MapDoorBlock.LOCKED))&&door.type().canOpenByHand()&&!state.getValue(DoorBlock.OPEN))door.setOpen(bot,bot.level(),state,pos,true);}}
	/**
	 * An unloaded chunk counts as danger, as does a team hazard at that exact point.
	 */
	public boolean danger(Vec3 pos) {var world=(ServerLevel)bot.level();var at=BlockPos.containing(pos);if(!world.hasChunkAt(at)||BotTeam.get(world).hazard(pos,0.0,bot))return true;
		var state=world.getBlockState(at);return MapRuntime.is(state,"molotovfire")||state.is(Blocks.FIRE)||state.is(Blocks.SOUL_FIRE)||state.is(Blocks.LAVA)||state.is(Blocks.MAGMA_BLOCK)||world.getBlockState(at.below()).is(Blocks.MAGMA_BLOCK);
	}
	/**
	 * A spot is safe only if roaming allows it, it is not dangerous, and the bot's box moved there
	 * lies inside the world border, hits nothing, has a block within 0.2 below and sits in a
	 * fluid-free block.
	 */
	public boolean safe(Vec3 pos) {if(!bot.roam.allows(pos))return false;var level=bot.level();var box=bot.getBoundingBox().move(pos.subtract(bot.position()));return!danger(pos)&&level.getWorldBorder().isWithinBounds(box)&&level.noCollision(bot,box)&&level.getBlockCollisions(bot,box.move(0.0,-0.2,0.0)).iterator().hasNext()&&level.getFluidState(BlockPos.containing(pos)).isEmpty();
	}
	/**
	 * Returns false off the ground. With a null anchor, withinTeam is always false, so no goal is
	 * ever kept.
	 */
	public boolean retreatFrom(LivingEntity threat,LivingEntity anchor) {bot.getNavigation().stop();if(!bot.onGround())return false;double separation=anchor==null?0.0:horizontalDistanceSquared(bot.position(),anchor.position());
		if(retreatGoal!=null&&!withinTeam(anchor,separation,retreatGoal)){retreatGoal=null;nextRetreatCheck=0;}
		long now=bot.level().getGameTime();
		// Searches again every 8 ticks, or once the bot is within 0.6 block of its goal.
		if(now>=nextRetreatCheck||(retreatGoal!=null&&bot.distanceToSqr(retreatGoal)<0.36)){nextRetreatCheck=now+8;retreatGoal=null;
			// Beyond 10 blocks from the anchor, the bot heads toward the anchor instead of
			// directly away from the threat.
			boolean regroup=separation>100.0;
			Vec3 away=(regroup?anchor.position().subtract(bot.position()):bot.position().subtract(threat.position())).multiply(1,0,1);
			if(away.lengthSqr()<1e-4)away=Vec3.directionFromRotation(0,bot.getYRot()+180);
			away=away.normalize();
			// Tries 3 blocks, then 1.5, sweeping from straight ahead outward to straight back; the
			// ground is found by a ray from 1.1 above the spot to 1.1 below.
			search:for(double distance:new double[]{3.0,1.5})for(double direction:new double[]{0.0,Math.PI/4,-Math.PI/4,Math.PI/2,-Math.PI/2,3*Math.PI/4,-3*Math.PI/4,Math.PI}){Vec3 raw=bot.position().add(away.yRot((float)direction).scale(distance));if(!withinTeam(anchor,separation,raw)||!CombatSight.chunksLoaded(bot.level(),raw.add(0,1.1,0),raw.add(0,-1.1,0)))continue;var ground=bot.level().clip(new ClipContext(raw.add(0,1.1,0),raw.add(0,-1.1,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.ANY,bot));if(ground.getType()==HitResult.Type.MISS)continue;
			// The spot must be more than 1 squared block farther from the threat than the bot
			// currently is; when regrouping, that baseline is capped at 16, so any spot beyond
			// about 4.1 blocks passes. Spots within 6 blocks of another tank that is nearer the
			// spot than the bot are rejected.
			var pos=ground.getLocation().add(0,0.01,0);double danger=regroup?Math.min(16.0,threat.distanceToSqr(bot)):threat.distanceToSqr(bot);if(!(threat.distanceToSqr(pos)<=danger+1.0)&&safe(pos)&&supportedStep(pos)&&!BotTeam.get((ServerLevel)bot.level()).specials.stream().anyMatch(special->special.kind==SpecialKind.TANK&&special!=threat&&special.distanceToSqr(pos)<36.0&&special.distanceToSqr(pos)<special.distanceToSqr(bot))){retreatGoal=pos;break search;}}}
		// The kept goal is rechecked every call before moving toward it at speed 1.0.
		if(retreatGoal!=null&&withinTeam(anchor,separation,retreatGoal)&&safe(retreatGoal)&&supportedStep(retreatGoal)){bot.getMoveControl().setWantedPosition(retreatGoal.x,retreatGoal.y,retreatGoal.z,1.0);return true;}
		// Without a goal, the bot holds position and loses horizontal velocity.
		retreatGoal=null;bot.getMoveControl().setWantedPosition(bot.getX(),bot.getY(),bot.getZ(),0.0);bot.setDeltaMovement(0.0,bot.getDeltaMovement().y,0.0);return false;
	}

	private static double horizontalDistanceSquared(Vec3 first,Vec3 second) {return first.subtract(second).horizontalDistanceSqr();}
	private static boolean withinTeam(LivingEntity anchor,double separation,Vec3 pos){return anchor!=null&&BotRules.tankRetreatWithinTeam(separation,horizontalDistanceSquared(pos,anchor.position()));}
	/**
	 * Checks witches along the ray out to at least 32 blocks.
	 */
	public boolean clearOfWitches(Vec3 start,Vec3 end) {var ray=end.subtract(start);if(ray.lengthSqr()<1e-4)return true;var axis=ray.normalize();var far=start.add(axis.scale(Math.max(32.0,ray.length())));
		// Margin growth per block is the tangent of the gun spread plus 8 degrees, capped at 60,
		// times sqrt 2; a spread of 2 gives about 0.25.
		double half=Math.tan(Math.toRadians(Math.min(60.0,GunItem.spread(bot.getMainHandItem())+8.0f)))*Math.sqrt(2.0);
		// Only visible, live witches that the rules forbid attacking can block the shot.
		for(var special:BotTeam.get((ServerLevel)bot.level()).specials){if(special.kind!=SpecialKind.WITCH||BotRules.mayAttack(special.kind,special.action())||!special.isAlive()||special.isRemoved()||!bot.hasLineOfSight(special))continue;
			// The hitbox grows with distance: at 10 blocks with a spread of 2, it is inflated by
			// about 0.15 + 2.5 = 2.65.
			double along=special.position().subtract(start).dot(axis);if(along<0||along>Math.max(32.0,ray.length()))continue;var box=InfectedHitboxes.projectile(special).inflate(0.15+along*half);
			if(box.contains(start)||box.clip(start,far).isPresent())return false;}
		return true;
	}

	/**
	 * Tests sidesteps of 1.25 and 2.5 blocks to either side, perpendicular to the horizontal aim.
	 */
	public boolean clearShot(Vec3 target) {if(!SurvivorActor.able(bot)||!bot.onGround())return false;Vec3 forward=target.subtract(bot.getEyePosition()).multiply(1,0,1).normalize();Vec3 side=new Vec3(-forward.z,0,forward.x);
		for(double offset:new double[]{1.25,-1.25,2.5,-2.5}){Vec3 pos=bot.position().add(side.scale(offset));if(!safe(pos)||!supportedStep(pos))continue;Vec3 eye=pos.add(0,bot.getEyeHeight(),0);if(!CombatSight.visible(bot.level(),eye,target,bot)||!clearOfWitches(eye.add(0,-0.1,0),target))continue;
			// Other able survivors block the shot if their boxes, inflated by 0.3, contain the eye
			// or cross the line to the target.
			boolean blocked=BotTeam.get((ServerLevel)bot.level()).survivors.stream().filter(body->body!=bot&&SurvivorActor.able(body)).anyMatch(body->body.getBoundingBox().inflate(0.3).contains(eye)||body.getBoundingBox().inflate(0.3).clip(eye,target).isPresent());
			if(blocked)continue;stop();bot.getMoveControl().setWantedPosition(pos.x,pos.y,pos.z,1.0);return true;}
		return false;
	}

	/**
	 * Rejects the move if ChargerMovement.carry changes it by 0.1 block or more (0.01 squared).
	 * Each half-block sample along the way must be free of danger and have a block within 0.5
	 * below.
	 */
	private boolean supportedStep(Vec3 pos) {var move=pos.subtract(bot.position());if(ChargerMovement.carry(bot,move,1.1).subtract(move).lengthSqr()>0.01)return false;
		for(double step=0.5;step<move.length();step+=0.5){var at=bot.position().add(move.normalize().scale(step));if(danger(at)||!bot.level().getBlockCollisions(bot,bot.getBoundingBox().move(at.subtract(bot.position())).move(0,-0.5,0)).iterator().hasNext())return false;}
		return true;
	}

	/**
	 * Scans 16 directions at radii 2, 4 and 6 and keeps the nearest safe, supported spot. Unlike
	 * supportedStep, it does not check the intermediate samples for danger.
	 */
	public void escape() {Vec3 best=null;double score=Double.MAX_VALUE;for(int i=0;i<16;i++)for(int radius=2;radius<=6;radius+=2){Vec3 pos=bot.position().add(Math.sin(i*Math.PI/8)*radius,0,Math.cos(i*Math.PI/8)*radius);if(safe(pos)&&bot.distanceToSqr(pos)<score){Vec3 move=pos.subtract(bot.position());var carried=ChargerMovement.carry(bot,move,1.1);boolean supported=true;for(double step=0.5;step<move.length();step+=0.5){var probe=bot.getBoundingBox().move(move.normalize().scale(step)).move(0,-0.5,0);if(!bot.level().getBlockCollisions(bot,probe).iterator().hasNext()){supported=false;break;}}
		if(supported&&carried.subtract(move).lengthSqr()<0.01){best=pos;score=bot.distanceToSqr(pos);}}}if(best!=null){stop();bot.getMoveControl().setWantedPosition(best.x,best.y,best.z,1.15);}}

	/**
	 * Refuses when roaming, when the bot cannot act or the survivor is not valid, or within 100
	 * ticks of being injured.
	 */
	public boolean regroup(LivingEntity survivor) {if(bot.roaming())return false;if(!SurvivorActor.able(bot)||!SurvivorActor.valid(survivor)||bot.level().getGameTime()-bot.lastInjured<100)return false;
		// The bot must not be seen by a player before it vanishes from its current spot.
		var level=(ServerLevel)bot.level();var body=bot.getBoundingBox().inflate(0.1);if(watched(body))return false;Vec3 behind=Vec3.directionFromRotation(0,survivor.getYRot()+180);
		// Candidate spots lie behind the survivor at 1.5 to 6 blocks, up to 60 degrees either side
		// of straight back.
		for(double distance:new double[]{1.5,2.5,3.5,4.5,6.0})for(int degrees:new int[]{0,15,-15,30,-30,45,-45,60,-60}){Vec3 direction=behind.yRot((float)Math.toRadians(degrees));Vec3 from=survivor.position().add(direction.scale(distance)).add(0,1.5,0);
			if(!CombatSight.chunksLoaded(level,from,from.add(0,-4,0)))continue;var floor=level.clip(new ClipContext(from,from.add(0,-4,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.ANY,bot));if(floor.getType()==HitResult.Type.MISS)continue;
			// The spot must be within 1.5 blocks of the survivor's height and safe, visible from
			// the survivor's eyes, free of other living entities and unseen by any player.
			Vec3 feet=floor.getLocation().add(0,0.02,0);if(Math.abs(feet.y-survivor.getY())>1.5||!safe(feet)||level.clip(new ClipContext(survivor.getEyePosition(),feet.add(0,1,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,survivor)).getType()!=HitResult.Type.MISS)continue;var box=bot.getBoundingBox().move(feet.subtract(bot.position())).inflate(0.1);if(!level.getEntities(bot,box,entity->entity instanceof LivingEntity living&&living.isAlive()).isEmpty()||watched(box))continue;
			// Clears the recovery counters and sets nextPath to 0, so the next toward call plans
			// at once.
			stop();bot.teleportTo(feet.x,feet.y,feet.z);bot.setDeltaMovement(Vec3.ZERO);failedFollowPaths=0;stuck=0;far=0;last=feet;nextPath=0;nextRegroup=level.getGameTime()+40;return true;}
		return false;
	}

	/**
	 * Checks every non-removed player's camera against 15 points: the center and four corners at
	 * three heights.
	 */
	private boolean watched(net.minecraft.world.phys.AABB box) {var level=(ServerLevel)bot.level();var center=box.getCenter();for(var player:level.players()){if(player.isRemoved())continue;var viewer=player.getCamera();var eye=viewer.getEyePosition();var view=viewer.getLookAngle();
		// A dot product of at least -0.25 counts any point within about 104 degrees of the view
		// direction, so even points beside a player count as seen.
		for(double y:new double[]{box.minY+0.1,center.y,box.maxY-0.1})for(var point:new Vec3[]{new Vec3(center.x,y,center.z),new Vec3(box.minX,y,box.minZ),new Vec3(box.minX,y,box.maxZ),new Vec3(box.maxX,y,box.minZ),new Vec3(box.maxX,y,box.maxZ)}){if(view.dot(point.subtract(eye).normalize())>=-0.25&&CombatSight.visible(level,eye,point,viewer))return true;}}
		return false;
	}
}

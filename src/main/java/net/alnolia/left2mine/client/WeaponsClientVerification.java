/*
 * Runs a client-driven weapon test one tick at a time, where the caller passes a rising tick
 * counter and gets true once every check has passed. Server checks are queued at tick 1. Each
 * reloadable gun then gets a 75-tick window to equip it, check its model and HUD, fire, count
 * shots and reload. Two grenade steps follow: a pipe bomb, then a Molotov. Work that needs the
 * integrated server goes through server(). Server and client share the static fields, and a server
 * failure is stored and rethrown on the next client tick; frame() saves screenshots named in
 * capture, and sound() records mod sounds.
 */
package net.alnolia.left2mine.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MolotovFire;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.dev.WeaponVerification;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.session.MapRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class WeaponsClientVerification {
	/**
	 * Paths of left2mine sounds heard on the client, filled only when the weaponsOnly property is
	 * set; checks look up fire, equip, beep and detonation sounds here.
	 */
	private static final Set<String> sounds = new HashSet<>();
	/**
	 * Set by a server-thread task that threw; volatile so the client thread sees it and tick
	 * rethrows it.
	 */
	private static volatile String failure;
	private static volatile boolean mechanics;
	private static volatile boolean grenadeChecks;
	/**
	 * Screenshot name for the next frame() call, which clears it so each request yields one image.
	 */
	private static String capture;
	private static CommonInfected lured;
	private static CommonInfected protectedMob;
	private static ThrownWeapon bomb;
	private static BlockPos bombPos;
	private static BlockPos firePos;
	/**
	 * Squared distance from the lured mob to the bomb at spawn, the baseline for the approach
	 * check.
	 */
	private static double lureStart;

	static boolean tick(int tick) {
		var mc=Minecraft.getInstance();
		// Rethrown first so a server-side failure stops the run before any further step is
		// scheduled.
		if (failure!=null) throw new IllegalStateException(failure);
		// Queued once; the 29 ticks before gun tests start give the server task time to finish and
		// set mechanics.
		if (tick==1) server(player->{WeaponVerification.run(player);mechanics=true;});
		if (tick<30) return false;
		check(mechanics,"Server weapon checks completed");
		// The weaponStart property skips earlier guns; with start 0, tick 105 gives index 1 and
		// phase 0, and tick 137 gives index 1 and phase 32.
		int first=Integer.getInteger("left2mine.weaponStart",0);
		int index=first+(tick-30)/75,phase=(tick-30)%75;
		// Only reloadable specs get gun windows; the array is rebuilt each tick, so its order must
		// stay stable across calls.
		WeaponSpec[] reloadable=Arrays.stream(WeaponSpec.values()).filter(WeaponSpec::reloadable).toArray(WeaponSpec[]::new);
		if (index<reloadable.length) {
			var spec=reloadable[index];
			if (phase==0) server(player->equip(player,CombatContent.gun(spec).getDefaultInstance(),spec.slot()));
			// Phase 22 leaves 22 ticks for the equip and slot packets to reach the client.
			if (phase==22) {
				check(mc.player.getMainHandItem().is(CombatContent.gun(spec))&&CombatHud.visible(),spec.id+" equipped with ammo HUD");
				var model=mc.getItemRenderer().getModel(mc.player.getMainHandItem(),mc.level,mc.player,0);
				check(model!=mc.getModelManager().getMissingModel(),spec.id+" model loads");
				// Every quad of the model, sampled with a fixed seed and no block state or side,
				// must use a real sprite rather than the missing texture.
				for (var face:model.getQuads(null,null,RandomSource.create(1))) check(!face.getSprite().contents().name().equals(MissingTextureAtlasSprite.getLocation()),spec.id+" texture loads");
				// Pitch is levelled so each screenshot shows the same view.
				mc.player.setXRot(0);mc.player.xRotO=0;capture=spec.id+"-idle";
			}
			if (phase==23) {
				mc.options.keyAttack.setDown(true);
				// The attack key mapping event is posted by hand; a gun handler must cancel it and
				// suppress the swing, or melee would run instead of firing.
				var event=new InputEvent.InteractionKeyMappingTriggered(0,mc.options.keyAttack,InteractionHand.MAIN_HAND);
				NeoForge.EVENT_BUS.post(event);
				check(event.isCanceled()&&!event.shouldSwingHand(),spec.id+" firing replaces melee");
				check(GunVisuals.sample(mc.getTimer().getGameTimeDeltaPartialTick(false)).kick()>0,spec.id+" visual recoil");
				capture=spec.id+"-firing";
			}
			// The trigger is held from phase 23 to 35, twelve ticks, before release.
			if (phase==35) mc.options.keyAttack.setDown(false);
			if (phase==40) {
				// Shots fired are the full magazine minus the rounds left; with a magazine of 15
				// and 14 left, fired is 1.
				int fired=spec.ammo.magazine()-GunItem.ammo(mc.player.getMainHandItem());
				// Automatic shotguns must fire exactly 2 in the hold window, other automatics at
				// least 2, and semi-automatics 1, proving a held trigger does not refire.
				check(spec.automaticShotgun()?fired==2:spec.ammo.automatic()?fired>=2:fired==1,spec.id+" held-trigger fire mode: "+fired);
				check(sounds.contains(spec.fireSound),spec.id+" original shot sound");
				if (spec!=WeaponSpec.PISTOL) check(sounds.contains(spec.equipSound),spec.id+" original equip sound");
				// Reload is requested from the server; phase 48, eight ticks later, expects it in
				// progress with the pose nearly complete.
				PacketDistributor.sendToServer(new GunAction(spec.slot(),GunAction.RELOAD));
			}
			if (phase==48) {
				check(GunItem.reloadTicks(mc.player.getMainHandItem())>0&&GunVisuals.reloadProgress(0)>.9,spec.id+" reload pose");
				capture=spec.id+"-reloading";
			}
			return false;
		}
		// Ticks since the gun windows ended; with start 0 and 10 reloadable guns, the grenade step
		// begins at tick 780.
		int grenadeTick=tick-30-(reloadable.length-first)*75;
		if (grenadeTick==0) server(player->{
			equip(player,CombatContent.PIPE_BOMB.get().getDefaultInstance(),4);
			check(CombatContent.PIPE_BOMB.get().use(player.level(),player,InteractionHand.MAIN_HAND).getResult().consumesAction()&&player.getMainHandItem().isEmpty(),"Throwing consumes one pipe bomb");
			// Takes the nearest-listed thrown entity within 3 blocks; if none exists getFirst
			// throws, which server() records as the failure.
			bomb=player.serverLevel().getEntitiesOfClass(ThrownWeapon.class,player.getBoundingBox().inflate(3)).getFirst();
			bombPos=player.blockPosition().offset(4,0,4);
			// The bomb is pinned 4 blocks out on both axes and stopped, so distances and the wall
			// layout are fixed.
			bomb.setPos(bombPos.getBottomCenter());
			bomb.setDeltaMovement(Vec3.ZERO);
			// The lured mob keeps its AI and targets the player, so it only nears the bomb if the
			// lure overrides that target.
			lured=mob(player,bombPos.offset(2,0,0),false);
			lured.setTarget(player);
			lureStart=lured.distanceToSqr(bomb);
			protectedMob=mob(player,bombPos.offset(0,0,4),true);
			// A stone wall 5 wide and 4 tall at z+2 stands between the bomb and the AI-less
			// protected mob; flag 3 updates neighbours and clients.
			for (int x=-2;x<=2;x++) for (int y=0;y<4;y++) player.serverLevel().setBlock(bombPos.offset(x,y,2),Blocks.STONE.defaultBlockState(),3);
		});
		if (grenadeTick==50) server(player->check(bomb.isAlive()&&lured.distanceToSqr(bomb)<lureStart,"Infected approach live pipe bomb"));
		if (grenadeTick==135) {
			check(sounds.contains("beep"),"Pipe bomb beeps reach client");
			server(player->{
				check(bomb.isRemoved()&&!lured.isAlive(),"Pipe bomb fuse detonates and kills nearby infected");
				// The centre wall block must still be stone, showing the blast breaks no terrain.
				check(protectedMob.isAlive()&&player.serverLevel().getBlockState(bombPos.offset(0,0,2)).is(Blocks.STONE),"Explosion respects wall cover and map terrain");
				// Removed so it cannot interfere with the Molotov checks.
				protectedMob.discard();
				equip(player,CombatContent.MOLOTOV.get().getDefaultInstance(),4);
				check(CombatContent.MOLOTOV.get().use(player.level(),player,InteractionHand.MAIN_HAND).getResult().consumesAction()&&player.getMainHandItem().isEmpty(),"Throwing consumes one Molotov");
				var molotov=player.serverLevel().getEntitiesOfClass(ThrownWeapon.class,player.getBoundingBox().inflate(3)).getFirst();
				firePos=player.blockPosition().offset(-3,0,5);
				// Dropped from one block above firePos with downward speed so it lands and bursts
				// at a known spot.
				molotov.setPos(firePos.getBottomCenter().add(0,1,0));
				molotov.setDeltaMovement(new Vec3(0,-.5,0));
			});
		}
		if (grenadeTick==155) {
			check(sounds.contains("molotov_detonate"),"Original Molotov detonation sound");
			capture="molotov-fire";
			server(player->{
				var fires=MapRuntime.loadedNodes(player.serverLevel()).stream().filter(node->MapRuntime.is(node.getBlockState(),"molotovfire")).toList();
				// Fire node count must be above 4 and at most 41.
				check(fires.size()>4&&fires.size()<=41,"Molotov spreads over a bounded floor area: "+fires.size());
				var victim=mob(player,firePos,true);
				MolotovFire.touch(victim);
				// tickCount is set before each of 30 burn calls so every call sees a different
				// entity tick.
				for (int i=0;i<30;i++){victim.tickCount=i;MolotovFire.burn(victim);}
				check(victim.getHealth()<victim.getMaxHealth(),"Molotov damages infected");
				victim.discard();
				// A save-and-load round trip of the first fire node must keep its timeToDisappear
				// value.
				var saved=fires.getFirst().saveWithFullMetadata(player.registryAccess());
				var loaded=BlockEntity.loadStatic(fires.getFirst().getBlockPos(),fires.getFirst().getBlockState(),saved,player.registryAccess());
				check(loaded instanceof MapBlockEntity fire&&fire.number("timeToDisappear")==fires.getFirst().number("timeToDisappear"),"Fire lifetime survives block entity reload");
			});
		}
		// 310 ticks after the spread check, no fire node may remain; only then is grenadeChecks
		// set.
		if (grenadeTick==465) server(player->{check(MapRuntime.loadedNodes(player.serverLevel()).stream().noneMatch(node->MapRuntime.is(node.getBlockState(),"molotovfire")),"Temporary fire expires");grenadeChecks=true;});
		// Finishing needs both tick 475 and the server flag, so a late server task delays success
		// instead of skipping it.
		return grenadeTick>=475&&grenadeChecks;
	}

	/**
	 * Spawns a common infected at the block's bottom centre; noAi decides whether it can move or
	 * react.
	 */
	private static CommonInfected mob(ServerPlayer player,BlockPos pos,boolean noAi) {
		var mob=new CommonInfected(CombatContent.COMMON.get(),player.level());
		mob.setPos(pos.getBottomCenter());
		mob.setNoAi(noAi);
		player.serverLevel().addFreshEntity(mob);
		return mob;
	}

	private static void equip(ServerPlayer player,ItemStack stack,int slot) {
		// Guns are initialized before placement so their ammo data exists when the slot syncs.
		if (stack.getItem() instanceof GunItem) GunItem.initialize(stack);
		player.getInventory().setItem(slot,stack);
		player.getInventory().selected=slot;
		// The slot packet and broadcastChanges keep the client's selected slot and inventory
		// matching the server's.
		player.connection.send(new ClientboundSetCarriedItemPacket(slot));
		player.inventoryMenu.broadcastChanges();
	}

	static void frame() throws IOException {
		if (capture==null) return;
		var name=capture;
		capture=null;
		try (var image=Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
			// Images go beside the file named by the combatClientReport property, as name.png.
			image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name+".png"));
		}
	}

	/**
	 * Runs the action later on the integrated server thread, finding the player by UUID there; any
	 * exception becomes the failure text.
	 */
	private static void server(Consumer<ServerPlayer> action) {
		var mc=Minecraft.getInstance();
		var id=mc.player.getUUID();
		mc.getSingleplayerServer().execute(()->{try{action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));}catch(Exception e){failure=e.toString();}});
	}

	@SubscribeEvent
	public static void sound(PlaySoundEvent event) {
		if (Boolean.getBoolean("left2mine.weaponsOnly")&&event.getSound()!=null&&event.getSound().getLocation().getNamespace().equals("left2mine")) sounds.add(event.getSound().getLocation().getPath());
	}

	static String report() {
		// The client gun list skips weaponStart entries from all specs, not just the reloadable
		// ones.
		return "PASS: Ten guns: mounted L4D2 script/native values, GainRange falloff, Source centre-weighted shot cones, symmetric viewport/FOV-scaled spread crosshairs, exact shotgun centre pellets, source bloom recovery, 72-shell tier-one reserves, 0.875-second pump cadence, fractional shotgun start/insert/end phases, final pump timing, dual click/held tier-two cadence, transparent glass/iron-bar shots, legacy stack conversion, native hitscan damage and zero bullet entities, deploy locks, fractional server cadence/buffering, reserves, magazine/shell reloads, interruption, refill, save/reload, custom and tiered spawn nodes, primary/grenade pickup slots and ammo-pile interaction.\n"
				+ "Client firing modes, models/textures, HUD, recoil and sounds: "+Arrays.stream(WeaponSpec.values()).skip(Integer.getInteger("left2mine.weaponStart",0)).map(gun->gun.id).toList()+".\n"
			+ "Pipe bomb consumption/lure/fuse/cover; Molotov consumption/spread/damage/save/expiry; downed throw rejection.\n";
	}

	private static void check(boolean condition,String message) {if (!condition) throw new IllegalStateException(message);}

	private WeaponsClientVerification(){}
}

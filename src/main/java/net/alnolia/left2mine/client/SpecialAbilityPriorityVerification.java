/*
 * Server-side scripted test that runs only when the left2mine.specialAbilityPriorityOnly system
 * property is true and the client has polled tick() once. It advances one step per level tick
 * against the first player. The first six checks run with each READY kind at point blank, which
 * must start its ability without punching. Next, a Charger on cooldown must punch, and a ready
 * Charger facing a pinned survivor must punch instead of capturing. With a free fake survivor
 * present, capture kinds must retarget to it, while area kinds must pick the pinned one and start
 * their ability. Map settings changed in prepare are restored by cleanup on success or failure.
 */
package net.alnolia.left2mine.client;

import static net.alnolia.left2mine.combat.SpecialAiRules.hunterWindup;
import static net.alnolia.left2mine.combat.SpecialContent.TYPES;
import static net.alnolia.left2mine.combat.SpecialKind.*;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine", value=Dist.CLIENT)
public final class SpecialAbilityPriorityVerification {
    private static final SpecialKind[] READY = {CHARGER, JOCKEY, SPITTER, SMOKER, BOOMER, HUNTER};
    private static final SpecialKind[] CAPTURE = {CHARGER, JOCKEY, SMOKER, HUNTER};
    private static final SpecialKind[] AREA = {SPITTER, BOOMER};
    /**
     * started is set by the client's first tick() call; the server handler does nothing before
     * that.
     */
    private static volatile boolean started, done;
    private static volatile String failure;
    /**
     * Phase 0 prepares, phases 1 to 6 index READY[phase-1], phases 7 to 10 are the special cases,
     * and any later phase finishes.
     */
    private static int phase, age;
    private static boolean hadPanic, panic;
    /**
     * retarget walks CAPTURE in phase 9, then is reset and reused to walk AREA in phase 10.
     */
    private static int difficulty, retarget;
    private static SpecialInfected mob;
    private static FakePlayer freeTarget;

    static boolean tick() { started=true;if(failure!=null)throw new IllegalStateException(failure);return done; }

    @SubscribeEvent public static void server(LevelTickEvent.Post e) {
        if(!Boolean.getBoolean("left2mine.specialAbilityPriorityOnly")||!started||
            done||failure!=null||!(e.getLevel()instanceof ServerLevel level)||level.players().isEmpty())return;
        // Any exception records the failure and still runs cleanup, so the map settings are
        // restored.
        try{run(level,level.players().getFirst());}
        catch(Exception ex){failure=ex.toString();cleanup(level);}
    }

    private static void run(ServerLevel level, ServerPlayer p) {
        // Preparation uses a whole tick of its own.
        if(phase==0){prepare(level,p);phase=1;return;}
        p.invulnerableTime=0;
        if(phase<=READY.length){
            // Spawning uses a tick; the checks begin on the next one.
            if(mob==null){spawn(level,p,READY[phase-1],0);return;}
            age++;check(!mob.swinging,mob.kind+" punched while its signature ability was ready");
            // Any nonzero action counts as the ability starting; it must appear by age 8.
            if(mob.action()!=0){mob.discard();mob=null;phase++;age=0;return;}
            check(age<=8,mob.kind+" did not choose its ready signature ability at point-blank range");
            return;
        }
        if(phase==READY.length+1){
            // A cooldown of 40 keeps the charge unavailable, so a punch within 3 ticks is
            // expected.
            if(mob==null){spawn(level,p,CHARGER,40);return;}
            age++;if(mob.swinging){mob.discard();mob=null;phase++;age=0;return;}
            check(age<=3,"Charger did not retain punch fallback while charge was cooling down");
            return;
        }
        if(phase==READY.length+2){
            if(mob==null){
                // Pinned for 100 ticks, long enough for the short punch window.
                p.addEffect(new MobEffectInstance(SpecialContent.PINNED,100,0,true,false));
                spawn(level,p,CHARGER,0);return;
            }
            age++;
            check(mob.action()==0,"Charger tried to capture a survivor who was already restrained");
            if(mob.swinging){p.removeEffect(SpecialContent.PINNED);mob.discard();mob=null;phase++;age=0;return;}
            check(age<=3,"Ready Charger did not use its allowed punch fallback against a restrained survivor");
            return;
        }
        if(phase==READY.length+3){
            if(freeTarget==null){
                // The 200-tick pin must cover both the capture and area phases.
                p.addEffect(new MobEffectInstance(SpecialContent.PINNED,200,0,true,false));
                freeTarget=new FakePlayer(level,new GameProfile(UUID.randomUUID(),"AbilityTarget"));
                freeTarget.setGameMode(GameType.ADVENTURE);
                freeTarget.setPos(p.position().add(3,0,0));
                level.addNewPlayer(freeTarget);BotTeam.invalidate(level);
            }
            // Each capture kind is checked one tick after spawning.
            if(mob==null){spawn(level,p,CAPTURE[retarget],0);return;}
            check(mob.getTarget()==freeTarget,
                mob.kind+" kept targeting an existing captive while a free survivor was available");
            mob.discard();mob=null;age=0;
            if(++retarget==CAPTURE.length){retarget=0;phase++;}
            return;
        }
        if(phase==READY.length+4){
            // The area special starts aimed at the free target; one tick later it must have
            // switched to the pinned player and started its ability.
            if(mob==null){spawn(level,p,AREA[retarget],0);mob.setTarget(freeTarget);return;}
            check(mob.getTarget()==p,
                mob.kind+" did not prioritise the existing captive for its area ability");
            check(mob.action()!=0,
                mob.kind+" selected the captive but did not start its ready area ability");
            mob.discard();mob=null;age=0;
            if(++retarget==AREA.length){
                p.removeEffect(SpecialContent.PINNED);removeFreeTarget(level);phase++;
            }
            return;
        }
        cleanup(level);done=true;
    }

    private static void prepare(ServerLevel level,ServerPlayer p){
        // Records whether inPanicEvent existed, so cleanup can remove it rather than write false.
        var cfg=MapSavedData.get(level).configuration();hadPanic=cfg.contains("inPanicEvent");
        panic=cfg.getBoolean("inPanicEvent");difficulty=cfg.getInt("difficulty");
        MapSavedData.get(level).edit(c->{c.putBoolean("inPanicEvent",true);c.putInt("difficulty",2);});
        // A 9×9 stone floor is laid just below y 160 and the player is teleported onto it; flag 2
        // sends the changes to clients.
        Vec3 c=p.blockPosition().atY(160).getBottomCenter();BlockPos floor=BlockPos.containing(c).below();
        for(int x=-4;x<=4;x++)for(int z=-4;z<=4;z++)
            level.setBlock(floor.offset(x,0,z),Blocks.STONE.defaultBlockState(),2);
        p.teleportTo(level,c.x,c.y,c.z,0,0);p.setInvulnerable(false);p.setHealth(20);
        SurvivorRuntime.reset(p);
    }
    /**
     * Cooldown is set by a save and load round trip: SpecialCooldown is overwritten, and for a
     * Hunter PounceTicks is set to the wind-up for difficulty 2, matching the difficulty forced in
     * prepare.
     */
    private static void spawn(ServerLevel level,ServerPlayer p,SpecialKind kind,int cooldown){
        p.setHealth(20);p.invulnerableTime=0;
        mob=TYPES.get(kind).get().create(level);check(mob!=null,"Could not create "+kind);
        mob.setPos(p.getX()+.9,p.getY(),p.getZ());mob.setOnGround(true);mob.setTarget(p);
        mob.setSilent(true);CompoundTag t=new CompoundTag();mob.addAdditionalSaveData(t);
        t.putInt("SpecialCooldown",cooldown);
        if(kind==HUNTER)t.putInt("PounceTicks",hunterWindup(2));
        mob.readAdditionalSaveData(t);level.addFreshEntity(mob);age=0;
    }
    /**
     * Removes the pin from every player in the level, not only the test subject.
     */
    private static void cleanup(ServerLevel level){
        if(mob!=null){mob.discard();mob=null;}removeFreeTarget(level);
        for(ServerPlayer player:level.players())player.removeEffect(SpecialContent.PINNED);
        MapSavedData.get(level).edit(c->{
            if(hadPanic)c.putBoolean("inPanicEvent",panic);else c.remove("inPanicEvent");
            c.putInt("difficulty",difficulty);
        });
    }
    private static void removeFreeTarget(ServerLevel level){
        // BotTeam is invalidated after the fake player leaves, as it was after it joined.
        if(freeTarget==null)return;level.removePlayerImmediately(freeTarget,Entity.RemovalReason.DISCARDED);
        freeTarget=null;BotTeam.invalidate(level);
    }
    private static void check(boolean c,String m){if(!c)throw new IllegalStateException(m);}
    static String report(){return "PASS: Focused connected-client game verified point-blank signature abilities start without an intervening punch; cooldown and lone restrained targets retain melee fallback; capture specials prefer free survivors, while ready Spitter and Boomer abilities prioritise existing captives.\n";}
    private SpecialAbilityPriorityVerification(){}
}

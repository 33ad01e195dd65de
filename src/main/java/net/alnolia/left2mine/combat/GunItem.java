/*
 * Runs a server-side firearm whose live state (magazine, reserve, fire clocks, spread, reload
 * phase, burst, scope) sits in the stack's CUSTOM_DATA tag. Player input enters through handle,
 * which passes carryables, chainsaws, supply items and melee items to their own runtimes, and
 * passes gun actions to act to fire, reload, shove or toggle the scope. inventoryTick then
 * advances that state once per server tick. It counts down fire clocks in half-milliseconds, eases
 * spread, finishes magazine or shell reloads, re-sends reload motion after a shove, steps bursts
 * and releases queued shots. Shots pressed too early are flagged in the tag, and their client view
 * is kept per player in two weak maps until the clock allows them. Readers call initialize first
 * so the tag is in format 3 before they use it.
 */
package net.alnolia.left2mine.combat;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.alnolia.left2mine.bot.BotRules;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.survival.SurvivorState;

public class GunItem extends Item {
    /**
     * Values stored under "shellReloadPhase". A shell reload starts in SHELL_START, moves to
     * SHELL_INSERT while shells remain to load, and finishes after one SHELL_END interval.
     */
    private static final int SHELL_START=1, SHELL_INSERT=2, SHELL_END=3;
    /**
     * The stack is compared by reference, and the slot, game tick and dimension are checked before
     * the stored client view is used. A switched item, a dimension change or a stale entry
     * therefore discards the view.
     */
    private record BufferedShot(ItemStack stack, int slot, long tick,
                                ResourceKey<Level> dimension, ShotView view) {}
    /**
     * Holds one pending early-pressed shot per player. Weak keys mean entries for player objects
     * that are no longer referenced elsewhere can be collected.
     */
    private static final Map<ServerPlayer,BufferedShot> BUFFERED=new WeakHashMap<>();
    /**
     * Holds the latest client aim sent for the remaining rounds of a running burst. tickBurst
     * takes the entry out when it fires the next round.
     */
    private static final Map<ServerPlayer,BufferedShot> BURST_AIM=new WeakHashMap<>();

    public static void clearBuffered(ServerPlayer player){
        BUFFERED.remove(player);
        BURST_AIM.remove(player);
    }

    /**
     * Players are matched by identity of their current level, so only entries for players standing
     * in that level are dropped.
     */
    public static void clearBuffered(ServerLevel level){
        BUFFERED.keySet().removeIf(player->player.level()==level);
        BURST_AIM.keySet().removeIf(player->player.level()==level);
    }

    /**
     * The pending entry is removed whether or not it is used. With no entry, the action still runs
     * with a null view. If an entry exists but its stack, slot or dimension differs, or its age is
     * outside 0..5 ticks, no shot is fired. Example: buffered at tick 100 and released at 105
     * gives age 5 and fires, while 106 drops it.
     */
    private static void fireBuffered(ServerPlayer player, ItemStack stack, int slot, int action){
        BufferedShot pending=BUFFERED.remove(player);
        long age=pending==null?-1:player.level().getGameTime()-pending.tick;
        if(pending!=null&&(pending.stack!=stack||pending.slot!=slot||!pending.dimension.equals(player.level().dimension())||age<0||age>5))return;
        // Going back through handle repeats the selected-slot check and the routing by held item.
        handle(player,new GunAction(slot,action,-1,pending==null?null:pending.view));
    }

    public final WeaponSpec spec;
    public GunItem(Properties properties,WeaponSpec spec){super(properties);this.spec=spec;}

    /**
     * Edits to the returned tag take effect only after they are written back with save.
     */
    public static CompoundTag state(ItemStack stack){return stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();}
    /**
     * Non-gun stacks fall back to the pistol spec, so the static readers below never fail on other
     * items.
     */
    public static WeaponSpec spec(ItemStack stack){return stack.getItem() instanceof GunItem gun?gun.spec:WeaponSpec.PISTOL;}
    /**
     * A missing key means a full magazine, and a stored value is clamped to 0..magazine. reserve
     * below applies the same rule to "storage".
     */
    public static int ammo(ItemStack stack){CompoundTag t=state(stack);int max=spec(stack).ammo.magazine();return t.contains("ammo")?Mth.clamp(t.getInt("ammo"),0,max):max;}
    public static int reserve(ItemStack stack){CompoundTag t=state(stack);int max=spec(stack).ammo.reserve();return t.contains("storage")?Mth.clamp(t.getInt("storage"),0,max):max;}
    /**
     * The upper bound is the largest of the empty-magazine initial reload, the per-reload ticks
     * and the finish ticks, so any stored value larger than the longest possible reload is cut
     * down.
     */
    public static int reloadTicks(ItemStack stack){WeaponSpec w=spec(stack);return Mth.clamp(state(stack).getInt("reloadTicks"),0,Math.max(Math.max(w.initialReloadTicks(0),w.ammo.reloadTicks()),w.ammo.reloadFinishTicks()));}
    public static float spread(ItemStack stack){return spread(state(stack),spec(stack));}
    /**
     * Without a stored value, the weapon's standing spread is used.
     */
    private static float spread(CompoundTag t,WeaponSpec w){return t.contains("spread")?FirearmAccuracy.bounded(t.getFloat("spread")):w.handling.standSpread();}
    /**
     * Rounds the half-millisecond clock up to whole ticks. Example: 150 becomes (150+99)/100 = 2,
     * while a negative remainder such as -50 gives 0.
     */
    public static int fireTicks(ItemStack stack){return Math.max(0,(state(stack).getInt("fireClock")+99)/100);}
    public static float targetSpread(LivingEntity player){return FirearmAccuracy.target(spec(player.getMainHandItem()),player.onGround(),player.isCrouching(),sourceSpeed(player),state(player.getMainHandItem()).getBoolean("scoped"));}
    /**
     * Works out a movement speed for accuracy and caches it in the entity's persistent data under
     * "gunAccuracyMotion". Only the first call in a game tick computes it; later calls in the same
     * tick return the cached value. A sample is measured only when the previous call was exactly
     * one tick earlier. Otherwise the baseline position is reset and the speed is 0.
     */
    private static double sourceSpeed(LivingEntity player){
        CompoundTag data=player.getPersistentData();
        CompoundTag state=data.getCompound("gunAccuracyMotion");
        long now=player.level().getGameTime();
        if(state.contains("tick")&&state.getLong("tick")==now)return state.getDouble("speed");
        double instant=0;
        boolean consecutive=state.contains("movingTick")&&state.contains("tick")&&now-state.getLong("tick")==1;
        if(consecutive){
            double dx=player.getX()-state.getDouble("x"),dy=player.getY()-state.getDouble("y"),dz=player.getZ()-state.getDouble("z");
            double sourceDistance=Math.sqrt(dx*dx+dy*dy+dz*dz);
            long idle=now-state.getLong("movingTick");
            if(sourceDistance>1.0E-6){
                // Server players use their known movement vector instead of the position delta.
                // Either length, in blocks per tick, is multiplied by 20 and 40. Example: 0.1
                // block per tick gives 80.
                double distance=player instanceof ServerPlayer serverPlayer?serverPlayer.getKnownMovement().length():sourceDistance;
                instant=distance*20*40;
                state.putLong("movingTick",now);
                state.putDouble("movingSpeed",instant);
                state.putDouble("x",player.getX());
                state.putDouble("y",player.getY());
                state.putDouble("z",player.getZ());
            }else if(idle<=1){
                instant=state.getDouble("movingSpeed");
            }
        }else{
            state.putLong("movingTick",now);
            state.putDouble("movingSpeed",0);
            state.putDouble("x",player.getX());
            state.putDouble("y",player.getY());
            state.putDouble("z",player.getZ());
        }
        state.putLong("tick",now);
        state.putDouble("speed",instant);
        // Writing the compound back also covers the first call, where getCompound returns a fresh
        // tag that is not yet stored in the data.
        data.put("gunAccuracyMotion",state);
        return instant;
    }

    private static void save(ItemStack stack,CompoundTag tag){stack.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));}

    /**
     * Format 3 marks a stack whose keys are already written out. Such a stack only loses leftover
     * bloom keys, and it is saved only if one was present. Any other stack has ammo and storage
     * written from their clamped defaults, and every transient key is reset.
     */
    public static void initialize(ItemStack stack){
        CompoundTag tag=state(stack);
        if(tag.getInt("gunFormat")==3){
            if(tag.contains("bloom")||tag.contains("bloomShotTime")){tag.remove("bloom");tag.remove("bloomShotTime");save(stack,tag);}
            return;
        }
        // ammo and reserve are read before the format is set, so an existing in-range value
        // survives the migration.
        tag.putInt("ammo",ammo(stack));
        tag.putInt("storage",reserve(stack));
        tag.putInt("gunFormat",3);
        tag.putInt("reloadTicks",0);
        tag.putInt("fireTicks",0);
        tag.putInt("fireClock",0);
        tag.putInt("heldFireClock",0);
        tag.remove("bloom");
        tag.remove("bloomShotTime");
        tag.remove("spread");
        tag.remove("spreadTarget");
        tag.remove("shellPump");
        tag.remove("shellReloadClock");
        tag.remove("shellReloadPhase");
        tag.remove("queuedShot");
        tag.remove("queuedShotHeld");
        clearBurst(tag);
        clearReloadMotion(tag);
        tag.remove("scoped");
        save(stack,tag);
    }

    @Override public void inventoryTick(ItemStack stack,Level level,Entity owner,int slot,boolean selected){
        if(level.isClientSide)return;
        initialize(stack);
        // The working copy is compared with "before" at the end, so the stack is written only when
        // some key actually changed.
        CompoundTag before=state(stack), tag=before.copy();
        // Because of operator precedence, the scope drops when the item is not selected, or when a
        // living holder is dead, restrained or down.
        if(!selected||owner instanceof LivingEntity holder&&(!holder.isAlive()||SpecialContent.combatRestrained(holder)||SurvivorState.down(holder)))tag.remove("scoped");
        if(!selected){
            tag.remove("queuedShot");
            tag.remove("queuedShotHeld");
            clearBurst(tag);
            // The burst aim is removed only when it belongs to this exact stack, so a different
            // gun held in the same player's hand keeps its entry.
            if(owner instanceof ServerPlayer heldServer){BufferedShot aim=BURST_AIM.get(heldServer);if(aim!=null&&aim.stack==stack)BURST_AIM.remove(heldServer);}
            if(owner instanceof ServerPlayer player){
                BufferedShot pending=BUFFERED.get(player);
                if(pending!=null&&pending.slot==slot)clearBuffered(player);
            }
        }

        // Every tick consumes 100 half-milliseconds.  Rounding up prevents
        // a queued shot from resolving before its cycle has elapsed.
        boolean queued=tag.getBoolean("queuedShot");
        boolean queuedHeld=tag.getBoolean("queuedShotHeld");
        int primaryClock=tag.getInt("fireClock");
        int heldClock=tag.getInt("heldFireClock");
        // A clock with a shot queued on it keeps falling below zero and is only clamped once
        // nothing waits on it. fireShot then credits the negative remainder. Example: a clock of
        // 30 with a queued shot becomes -70, and the next cycle is 70 half-milliseconds shorter.
        if(primaryClock>0||queued&&!queuedHeld)primaryClock-=100;
        if(heldClock>0||queued&&queuedHeld)heldClock-=100;
        if(primaryClock<=0&&(!queued||queuedHeld))primaryClock=0;
        if(heldClock<=0&&(!queued||!queuedHeld))heldClock=0;
        tag.putInt("fireClock",primaryClock);
        tag.putInt("fireTicks",Math.max(0,(primaryClock+99)/100));
        tag.putInt("heldFireClock",heldClock);

        // Only a selected gun held by a living entity aims toward the movement-based target.
        // Otherwise the spread relaxes toward the standing spread, in steps of 0.05.
        float target=selected&&owner instanceof LivingEntity living?targetSpread(living):spec.handling.standSpread();
        tag.putFloat("spread",FirearmAccuracy.recover(spec,spread(tag,spec),target,0.05));
        tag.putFloat("spreadTarget",target);

        // Read from the stack, which still holds the state from before this tick, rather than from
        // the working copy.
        int reload=reloadTicks(stack);
        if(reload>0){
            // Switching away cancels the reload outright, and no rounds are loaded.
            if(!selected){
                tag.putInt("reloadTicks",0);
                clearShellReload(tag);
                clearReloadMotion(tag);
            }else if(spec.ammo.shells()){
                tickShellReload(stack,tag,level,owner);
            }else{
                // Magazine reloads load everything on the tick where the counter was 1. Example:
                // magazine 15, ammo 4, reserve 6 gives load = min(11, 6) = 6, so ammo becomes 10
                // and storage 0. Infinite weapons fill all 11 and leave storage untouched.
                tag.putInt("reloadTicks",reload-1);
                if(reload==1){
                    int load=Math.min(spec.ammo.magazine()-ammo(stack),spec.infinite()?spec.ammo.magazine():reserve(stack));
                    tag.putInt("ammo",Math.min(spec.ammo.magazine(),ammo(stack)+load));
                    if(!spec.infinite())tag.putInt("storage",reserve(stack)-load);
                }
            }
        }

        // After a shove, "resumeReloadMotion" counts 4, 3, 2, 1. At 1 the stored reload motion is
        // re-sent with its original start time, so the client can resume partway through.
        // Deselecting or a finished reload cancels it.
        int resume=tag.getInt("resumeReloadMotion");
        if(resume>0){
            if(!selected||reloadTicksFrom(tag)==0){
                tag.remove("resumeReloadMotion");
                if(reloadTicksFrom(tag)==0)clearReloadMotion(tag);
            }else if(resume==1&&owner instanceof LivingEntity living){
                tag.remove("resumeReloadMotion");
                GunMotionNetwork.sendAt(living,reloadAction(tag),tag.getInt("reloadMotionDuration"),tag.getLong("reloadMotionStart"));
            }else{
                tag.putInt("resumeReloadMotion",resume-1);
            }
        }
        // Once no reload is running and no resume is pending, the stored motion data is dropped.
        if(reloadTicksFrom(tag)==0&&tag.getInt("resumeReloadMotion")==0)clearReloadMotion(tag);
        // Only write CUSTOM_DATA back when something changed.
        if(!tag.equals(before))save(stack,tag);
        // Runs after the save above and writes the stack itself. It receives the same working tag,
        // so the queue check below sees its changes.
        if(tag.getInt("burstRounds")>0&&owner instanceof LivingEntity living)tickBurst(living,stack,tag,slot,selected);

        // The queued shot waits on the clock of the trigger that queued it. When that clock
        // reaches zero, the flags are cleared and saved. Only a selected server player then
        // replays the buffered shot; for any other holder the flags are just cleared.
        int queuedActionId=tag.getBoolean("queuedShotHeld")?GunAction.SHOOT_HELD:GunAction.SHOOT;
        int queuedClock=queuedActionId==GunAction.SHOOT_HELD?tag.getInt("heldFireClock"):tag.getInt("fireClock");
        if(tag.getBoolean("queuedShot")&&queuedClock<=0){tag.remove("queuedShot");tag.remove("queuedShotHeld");save(stack,tag);if(selected&&owner instanceof ServerPlayer player)fireBuffered(player,stack,slot,queuedActionId);}
    }

    /**
     * Slots outside the hotbar range 0..8, or different from the currently selected slot, are
     * rejected before any routing.
     */
    public static boolean handle(ServerPlayer player,GunAction action){
        if(action.slot()!=player.getInventory().selected||action.slot()<0||action.slot()>8)return false;
        // A carryable in hand accepts only throw or shove, and it returns whether that runtime
        // acted.
        if(player.getMainHandItem().getItem() instanceof CarryableItem)return action.action()==GunAction.CARRY_THROW?Carryables.startThrow(player):action.action()==GunAction.SHOVE&&Carryables.shove(player);
        if(player.getMainHandItem().getItem() instanceof ChainsawItem)return ChainsawRuntime.act(player,action.action());
        if(SupplyActions.canShove(player.getMainHandItem()))return action.action()==GunAction.SHOVE&&SupplyActions.shove(player);
        // Action 4 carries the client's aim for the remaining rounds of a burst.
        if(action.action()==GunAction.BURST_AIM){
            ItemStack stack=player.getMainHandItem();
            // The aim is accepted only for a gun whose spec fires more than one round, while a
            // burst is still running, and with a valid view. The entry is stamped with the current
            // tick so tickBurst can reject it after 3 ticks.
            if(stack.getItem() instanceof GunItem gun&&gun.spec.burstRounds()!=1&&state(stack).getInt("burstRounds")>0&&action.view()!=null&&action.view().valid()){
                BURST_AIM.put(player,new BufferedShot(stack,action.slot(),player.level().getGameTime(),player.level().dimension(),action.view()));
                return true;
            }
            return false;
        }
        if(player.getMainHandItem().getItem() instanceof MeleeItem)return MeleeRuntime.handle(player,action);
        return act(player,action.action(),action.view());
    }

    /**
     * Public entry without a client view, for callers that are not answering a client packet.
     */
    public static boolean act(LivingEntity player,int action){return act(player,action,null);}
    private static boolean act(LivingEntity player,int action,ShotView view){
        if(player.getMainHandItem().getItem() instanceof ChainsawItem)return ChainsawRuntime.act(player,action);
        if(player.getMainHandItem().getItem() instanceof MeleeItem)return MeleeRuntime.act(player,action);
        // Restraint, recovery ticks, a downed shove, death, spectating, non-gun items and
        // WeaponTiming all block any action before the stack is touched.
        if(SpecialContent.combatRestrained(player)||SurvivorState.data(player).getInt("recoveryTicks")>0)return false;
        if(SurvivorState.down(player)&&action==GunAction.SHOVE)return false;
        if(!player.isAlive()||player.isSpectator()||!(player.getMainHandItem().getItem() instanceof GunItem))return false;
        if(!WeaponTiming.ready(player))return false;
        ItemStack stack=player.getMainHandItem();
        initialize(stack);
        WeaponSpec weapon=spec(stack);
        // Bots fire only the weapons BotRules allows, though they can always shove. Downed
        // survivors are limited to infinite weapons.
        if(player instanceof SurvivorBot&&!BotRules.usesWeapon(weapon)&&action!=GunAction.SHOVE)return false;
        if(SurvivorState.down(player)&&!weapon.infinite())return false;
        CompoundTag tag=state(stack);
        // Players are gated by the item cooldown that a shove sets, and bots by the
        // "botShoveUntil" game-time deadline.
        if(player instanceof Player person&&person.getCooldowns().isOnCooldown(stack.getItem())||player.getPersistentData().getLong("botShoveUntil")>player.level().getGameTime())return false;

        // 0 fires, 3 fires on a held trigger, 1 reloads, 2 shoves, 5 toggles the scope.
        boolean changed=switch(action){
            case GunAction.SHOOT,GunAction.SHOOT_HELD->{
                if(view!=null&&!view.valid())yield false;
                // A magazine reload blocks firing. A shell reload does not, because fireShot
                // clears it and interrupts the reload.
                if(player.swinging||!weapon.ammo.shells()&&reloadTicks(stack)>0)yield false;
                boolean heldTrigger=action==GunAction.SHOOT_HELD;
                String ownClock=heldTrigger?"heldFireClock":"fireClock";
                // Presses made while this trigger's clock is still running are queued only on
                // automatic weapons, or within one tick (100 half-milliseconds) of the cycle
                // ending. Otherwise the press is dropped. Both cases yield false, so nothing is
                // broadcast.
                if(tag.getInt(ownClock)>0){
                    // Pressing while the cycle is still running queues the shot.
                    if(weapon.ammo.automatic()||tag.getInt(ownClock)<=100){
                        tag.putBoolean("queuedShot",true);
                        tag.putBoolean("queuedShotHeld",heldTrigger);
                        save(stack,tag);
                        // The buffered entry records the currently selected slot, which
                        // fireBuffered later checks against inventoryTick's slot.
                        if(player instanceof ServerPlayer serverPlayer)BUFFERED.put(serverPlayer,new BufferedShot(stack,serverPlayer.getInventory().selected,player.level().getGameTime(),player.level().dimension(),view));
                    }
                    yield false;
                }
                // Pressing fire with an empty magazine starts a reload instead, subject to
                // reload's own conditions.
                if(ammo(stack)==0)yield reload(player,stack,tag);
                // Resolve the shot view before any state changes.
                ShotLagCompensation.View shot=player instanceof ServerPlayer shooter?ShotLagCompensation.resolve(shooter,view):ShotLagCompensation.current(player);
                if(shot==null)yield false;
                yield fireShot(player,stack,tag,weapon,shot,heldTrigger);
            }
            case GunAction.RELOAD->reload(player,stack,tag);
            case GunAction.SHOVE->{
                tag.remove("scoped");
                if(!ShoveRules.ready(player))yield false;
                ShoveRules.begin(player);
                tag.remove("queuedShot");
                tag.remove("queuedShotHeld");
                clearBurst(tag);
                if(player instanceof ServerPlayer serverPlayer)clearBuffered(serverPlayer);
                // Animated weapons schedule a resume when the reload has more than 14 ticks left,
                // the same length as the shove motion sent below, or when a shell reload is in
                // progress.
                if(weapon.animated()&&(reloadTicks(stack)>14||weapon.ammo.shells()&&reloadTicks(stack)>0))tag.putInt("resumeReloadMotion",4);
                save(stack,tag);
                int cooldown=ShoveRules.BASE_INTERVAL;
                if(player instanceof Player person){
                    for(ItemStack item:person.getInventory().items)if(item.getItem() instanceof GunItem)person.getCooldowns().addCooldown(item.getItem(),cooldown);
                }else player.getPersistentData().putLong("botShoveUntil",player.level().getGameTime()+cooldown);
                performShove(player);
                GunMotionNetwork.send(player,GunMotionNetwork.Action.SHOVE,14);
                yield true;
            }
            case GunAction.ZOOM->{
                // Only sniper weapons toggle the scope, and not during a reload.
                if(!weapon.sniper()||reloadTicks(stack)>0)yield false;
                tag.putBoolean("scoped",!tag.getBoolean("scoped"));
                save(stack,tag);
                yield true;
            }
            default->false;
        };
        if(!changed)return false;
        // The changed stack reaches the client through the inventory menu for server players and
        // through syncState for bots.
        if(player instanceof ServerPlayer serverPlayer)serverPlayer.inventoryMenu.broadcastChanges();
        else if(player instanceof SurvivorBot bot)bot.syncState();
        return true;
    }

    public static void performShove(LivingEntity player){ShoveRuntime.start(player);}

    /**
     * A reload starts only when the weapon is reloadable, the magazine is not full, no reload or
     * burst is running, and there is reserve or the weapon is infinite. It then cancels queued
     * shots, buffered aims, the scope and any shell state.
     */
    private static boolean reload(LivingEntity player,ItemStack stack,CompoundTag tag){
        WeaponSpec weapon=spec(stack);
        if(!weapon.reloadable()||ammo(stack)==weapon.ammo.magazine()||reloadTicks(stack)>0||tag.getInt("burstRounds")>0||!weapon.infinite()&&reserve(stack)==0)return false;
        tag.remove("queuedShot");
        tag.remove("queuedShotHeld");
        if(player instanceof ServerPlayer serverPlayer)clearBuffered(serverPlayer);
        tag.remove("scoped");
        clearShellReload(tag);
        // The initial reload time depends on the rounds still loaded, and an empty magazine also
        // picks the RELOAD_EMPTY motion below.
        int ticks=weapon.initialReloadTicks(ammo(stack));
        tag.putInt("reloadTicks",ticks);
        // Shell reloads track their own half-millisecond clock, starting in the START phase.
        // tickShellReload converts it back into reloadTicks.
        if(weapon.ammo.shells()){tag.putInt("shellReloadPhase",SHELL_START);tag.putInt("shellReloadClock",weapon.shellReload.startHalfMillis());}
        if(weapon.animated()){
            GunMotionNetwork.Action action=ammo(stack)==0?GunMotionNetwork.Action.RELOAD_EMPTY:GunMotionNetwork.Action.RELOAD;
            // Clearing a pending resume makes startReloadMotion send the new motion at once.
            tag.remove("resumeReloadMotion");
            startReloadMotion(player,stack,tag,action,ticks);
        }else {
            save(stack,tag);
            // Non-animated shell weapons play the equip sound at quarter volume; other
            // non-animated weapons play the reload sound at full volume.
            play(player.level(),player,weapon.ammo.shells()?weapon.equipSound:weapon.reloadSound,weapon.ammo.shells()?0.25f:1);
        }
        return true;
    }

    /**
     * Reads the working tag being edited rather than the stack, so changes not yet saved are seen.
     */
    private static int reloadTicksFrom(CompoundTag tag){return Math.max(0,tag.getInt("reloadTicks"));}

    private static void clearBurst(CompoundTag tag){
        tag.remove("burstRounds");
        tag.remove("burstClock");
        tag.remove("burstPitchError");
        tag.remove("burstYawError");
        tag.remove("burstBiled");
    }

    /**
     * Stores a bot's aim error and its current bile status for the remaining burst rounds, but
     * only while a burst is running. tickBurst cancels the burst if the bot's bile status later
     * differs.
     */
    public static void burstBotAim(SurvivorBot actor,float pitchError,float yawError){
        ItemStack stack=actor.getMainHandItem();
        CompoundTag tag=state(stack);
        if(tag.getInt("burstRounds")>0){
            tag.putFloat("burstPitchError",pitchError);
            tag.putFloat("burstYawError",yawError);
            tag.putBoolean("burstBiled",actor.hasEffect(SpecialContent.BILE));
            save(stack,tag);
        }
    }

    /**
     * Cancels the burst on any condition that would also block act, on deselection, on a bot brain
     * refusing to continue, or on an empty magazine. Otherwise "burstClock" drops by 100 each tick
     * and a round fires at zero or below.
     */
    private static void tickBurst(LivingEntity actor,ItemStack stack,CompoundTag tag,int slot,boolean selected){
        WeaponSpec weapon=spec(stack);
        boolean cancelled=!selected||weapon.burstRounds()==1||!actor.isAlive()||actor.isSpectator()||
                !WeaponTiming.ready(actor)||SpecialContent.combatRestrained(actor)||SurvivorState.down(actor)||
                SurvivorState.data(actor).getInt("recoveryTicks")>0||actor.getPersistentData().getLong("botShoveUntil")>actor.level().getGameTime()||
                actor instanceof SurvivorBot bot&&(!bot.brain.mayContinueBurst()||bot.hasEffect(SpecialContent.BILE)!=tag.getBoolean("burstBiled"))||
                actor instanceof Player person&&person.getCooldowns().isOnCooldown(stack.getItem());
        if(cancelled||ammo(stack)==0){clearBurst(tag);save(stack,tag);if(actor instanceof ServerPlayer serverPlayer)BURST_AIM.remove(serverPlayer);return;}
        int clock=tag.getInt("burstClock")-100;
        tag.putInt("burstClock",clock);
        if(clock>0){save(stack,tag);return;}
        ShotLagCompensation.View shot=ShotLagCompensation.current(actor);
        // Bots fire along their current view plus the stored pitch and yaw errors.
        if(actor instanceof SurvivorBot)shot=new ShotLagCompensation.View(shot.origin(),shot.pitch()+tag.getFloat("burstPitchError"),shot.yaw()+tag.getFloat("burstYawError"),shot.targets());
        if(actor instanceof ServerPlayer serverPlayer){
            BufferedShot buffered=BURST_AIM.remove(serverPlayer);
            long age=buffered==null?-1:actor.level().getGameTime()-buffered.tick;
            // A server player's client aim replaces the current view only for the same stack, slot
            // and dimension, and when it is no older than 3 ticks. The entry is consumed either
            // way.
            if(buffered!=null&&buffered.stack==stack&&buffered.slot==slot&&buffered.dimension.equals(actor.level().dimension())&&age>=0&&age<=3){
                ShotLagCompensation.View resolved=ShotLagCompensation.resolve(serverPlayer,buffered.view);
                if(resolved!=null)shot=resolved;
            }
        }
        // Each burst round widens the spread like a normal shot.
        float burstSpread=spread(tag,weapon);
        // The round uses the spread from before this shot, and only the stored value widens.
        tag.putInt("ammo",ammo(stack)-1);
        tag.putFloat("spread",FirearmAccuracy.afterShot(weapon,burstSpread));
        int roundsLeft=tag.getInt("burstRounds")-1;
        // The next clock adds the cycle to the leftover so timing does not drift. Example: with a
        // 150 cycle, 50 becomes -50 and fires, then the next clock is 100, which reaches 0 a tick
        // later. The burst ends when rounds or ammo run out.
        if(roundsLeft>0&&tag.getInt("ammo")!=0){
            tag.putInt("burstRounds",roundsLeft);
            tag.putInt("burstClock",clock+weapon.ammo.cycleHalfMillis());
        }else clearBurst(tag);
        save(stack,tag);
        Hitscan.fire(actor,burstSpread,shot);
        GunMotionNetwork.send(actor,tag.getInt("ammo")==0?GunMotionNetwork.Action.FIRE_LAST:GunMotionNetwork.Action.FIRE,weapon.fireMotionTicks());
        actor.level().playSound(actor instanceof Player playerSource?playerSource:null,actor.getX(),actor.getY(),actor.getZ(),CombatContent.weaponSound(weapon.fireSound),SoundSource.PLAYERS,weapon.fireVolume(),weapon.firePitch(actor.getRandom().nextFloat()));
        if(actor instanceof ServerPlayer serverPlayer)serverPlayer.inventoryMenu.broadcastChanges();
        else if(actor instanceof SurvivorBot bot)bot.syncState();
    }

    private static boolean fireShot(LivingEntity actor,ItemStack stack,CompoundTag tag,WeaponSpec weapon,ShotLagCompensation.View shot,boolean heldTrigger){
        // Captured before the spread widens, so this shot flies with the pre-shot accuracy.
        float shotSpread=spread(tag,weapon);
        tag.putInt("ammo",ammo(stack)-1);
        // At most 99 half-milliseconds of overshoot carry into the next cycle.
        String ownClock=heldTrigger?"heldFireClock":"fireClock";
        // Example: a clock left at -70 after a queued shot gives -70 plus the cycle. Anything
        // below -99 is treated as -99.
        int nextClock=Math.max(-99,tag.getInt(ownClock))+weapon.triggerCycleHalfMillis(heldTrigger);
        tag.putInt(ownClock,nextClock);
        // The other trigger's clock is set to its own full cycle, so alternating between pressed
        // and held fire still waits a cycle.
        tag.putInt(heldTrigger?"fireClock":"heldFireClock",weapon.triggerCycleHalfMillis(!heldTrigger));
        // Whole-tick view of fireClock; the clocks themselves drive timing.
        tag.putInt("fireTicks",Math.max(0,(tag.getInt("fireClock")+99)/100));
        tag.putFloat("spread",FirearmAccuracy.afterShot(weapon,spread(tag,weapon)));
        // Firing ends any reload in progress and its motion data. Only shell reloads can reach
        // this point while reloading.
        tag.putInt("reloadTicks",0);
        clearShellReload(tag);
        clearReloadMotion(tag);
        tag.remove("queuedShot");
        tag.remove("queuedShotHeld");
        if(weapon.burstRounds()>1){
            // Remaining burst rounds are capped by the ammo left, and the first one is due one
            // cycle later in tickBurst.
            tag.putInt("burstRounds",Math.min(weapon.burstRounds()-1,tag.getInt("ammo")));
            tag.putInt("burstClock",weapon.ammo.cycleHalfMillis());
        }
        save(stack,tag);
        if(actor instanceof ServerPlayer serverPlayer)clearBuffered(serverPlayer);
        // The view and spread are applied only after the stack is saved.
        if(weapon==WeaponSpec.GRENADE_LAUNCHER)LauncherGrenade.fire(actor,shotSpread,shot);else Hitscan.fire(actor,shotSpread,shot);
        // Dual pistols alternate hands: an even remaining count plays FIRE_LEFT, an odd one plays
        // FIRE, and the last round plays FIRE_LAST_LEFT.
        GunMotionNetwork.Action motion=weapon==WeaponSpec.DUAL_PISTOL?tag.getInt("ammo")==0?GunMotionNetwork.Action.FIRE_LAST_LEFT:tag.getInt("ammo")%2==0?GunMotionNetwork.Action.FIRE_LEFT:GunMotionNetwork.Action.FIRE:tag.getInt("ammo")==0?GunMotionNetwork.Action.FIRE_LAST:GunMotionNetwork.Action.FIRE;
        GunMotionNetwork.send(actor,motion,weapon.fireMotionTicks());
        actor.level().playSound(actor instanceof Player playerSource?playerSource:null,actor.getX(),actor.getY(),actor.getZ(),CombatContent.weaponSound(weapon.fireSound),SoundSource.PLAYERS,weapon.fireVolume(),weapon.firePitch(actor.getRandom().nextFloat()));
        // An emptied M60 is removed from its held slot. If that was slot 0 and slot 1 holds an
        // item, selection moves to slot 1 before WeaponTiming is ticked.
        if(weapon==WeaponSpec.M60&&ammo(stack)==0){int holster=SurvivorActor.selected(actor);SurvivorActor.item(actor,holster,ItemStack.EMPTY);if(holster==0&&!SurvivorActor.item(actor,1).isEmpty())SurvivorActor.select(actor,1);WeaponTiming.tick(actor);}
        return true;
    }

    /**
     * Each tick takes 100 half-milliseconds off the shell clock. If the clock is missing, it is
     * rebuilt from reloadTicks. When the clock expires, the END phase finishes the reload. Any
     * other phase loads one shell if there is room and storage, then schedules either the next
     * insert or the end phase.
     */
    private static void tickShellReload(ItemStack stack,CompoundTag tag,Level level,Entity owner){
        WeaponSpec weapon=spec(stack);
        // ammo and storage are read raw from the tag here, not through the clamped readers.
        int shellClock=(tag.contains("shellReloadClock")?tag.getInt("shellReloadClock"):reloadTicksFrom(tag)*100)-100;
        if(shellClock>0){setShellClock(tag,shellClock);return;}
        int phase=tag.getInt("shellReloadPhase");
        if(phase==SHELL_END){
            tag.putInt("reloadTicks",0);
            clearShellReload(tag);
            if(!weapon.animated())play(level,owner,"pumpshotgun_pump",1);
            return;
        }
        int ammo=tag.getInt("ammo"), storage=tag.getInt("storage");
        if(ammo<weapon.ammo.magazine()&&storage>0){
            tag.putInt("ammo",ammo+1);
            tag.putInt("storage",storage-1);
            if(!weapon.animated())play(level,owner,weapon.reloadSound,1);
        }
        boolean continuing=tag.getInt("ammo")<weapon.ammo.magazine()&&tag.getInt("storage")>0;
        if(continuing){
            tag.putInt("shellReloadPhase",SHELL_INSERT);
            tag.remove("shellPump");
            // The next interval is added to the expired clock, which is zero or below, so
            // overshoot shortens the next phase.
            setShellClock(tag,shellClock+weapon.shellReload.insertHalfMillis());
        }else{
            tag.putInt("shellReloadPhase",SHELL_END);
            tag.putBoolean("shellPump",true);
            setShellClock(tag,shellClock+weapon.shellReload.endHalfMillis());
        }
        // Animated weapons get a new motion for each phase, lasting the phase's reloadTicks.
        if(weapon.animated()&&owner instanceof LivingEntity living)startReloadMotion(living,stack,tag,continuing?GunMotionNetwork.Action.RELOAD_LOOP:GunMotionNetwork.Action.RELOAD_END,reloadTicksFrom(tag));
    }

    private static void setShellClock(CompoundTag tag,int remainingHalfMillis){
        tag.putInt("shellReloadClock",remainingHalfMillis);
        // reloadTicks is kept at least 1 so the reload stays active until the END phase is
        // handled. Example: 250 gives 3 and -20 gives 1.
        tag.putInt("reloadTicks",Math.max(1,(remainingHalfMillis+99)/100));
    }
    private static void clearShellReload(CompoundTag tag){tag.remove("shellPump");tag.remove("shellReloadClock");tag.remove("shellReloadPhase");}

    private static GunMotionNetwork.Action reloadAction(CompoundTag tag){
        GunMotionNetwork.Action[] actions=GunMotionNetwork.Action.values();
        int ordinal=tag.getInt("reloadMotionAction");
        // A missing, out-of-range or non-reload ordinal falls back to RELOAD.
        return ordinal>=0&&ordinal<actions.length&&actions[ordinal].reload()?actions[ordinal]:GunMotionNetwork.Action.RELOAD;
    }

    /**
     * The action, start tick and duration are saved so inventoryTick can replay the motion from
     * its original start after a shove.
     */
    private static void startReloadMotion(LivingEntity actor,ItemStack stack,CompoundTag tag,GunMotionNetwork.Action action,int ticks){
        tag.putInt("reloadMotionAction",action.ordinal());
        tag.putLong("reloadMotionStart",actor.level().getGameTime());
        tag.putInt("reloadMotionDuration",ticks);
        save(stack,tag);
        // While a resume is pending after a shove, inventoryTick sends the motion later.
        if(tag.getInt("resumeReloadMotion")==0)GunMotionNetwork.send(actor,action,ticks);
    }

    private static void clearReloadMotion(CompoundTag tag){
        tag.remove("reloadMotionAction");
        tag.remove("reloadMotionStart");
        tag.remove("reloadMotionDuration");
        tag.remove("resumeReloadMotion");
    }

    /**
     * A null player source means every nearby client hears the sound, including the owner, at
     * pitch 1.
     */
    private static void play(Level level,Entity owner,String id,float volume){level.playSound(null,owner,CombatContent.weaponSound(id),SoundSource.PLAYERS,volume,1);}

    /**
     * Only specs marked for ammo-pile refill qualify. The method returns false when the reserve is
     * already full, and otherwise restores it to the spec maximum.
     */
    public static boolean refill(ItemStack stack){
        if(stack.getItem() instanceof GunItem gun&&gun.spec.ammoPileRefill()){
            initialize(stack);
            if(reserve(stack)==gun.spec.ammo.reserve())return false;
            CompoundTag tag=state(stack);
            tag.putInt("storage",gun.spec.ammo.reserve());
            save(stack,tag);
            return true;
        }
        return false;
    }

    /**
     * Returning false stops a held gun from attacking blocks.
     */
    @Override public boolean canAttackBlock(BlockState state,Level level,BlockPos pos,Player player){return false;}

    /**
     * Infinite weapons cannot be dropped by the player.
     */
    @Override public boolean onDroppedByPlayer(ItemStack stack,Player player){return !spec.infinite();}

    @Override public boolean hasCustomEntity(ItemStack stack){return true;}

    /**
     * On the server, the dropped stack becomes a MapLoot entity carrying a copy of the stack and
     * the original motion. Dual pistols first try a split drop. On the client, null keeps the
     * default entity.
     */
    @Override public Entity createEntity(Level level,Entity original,ItemStack stack){
        if(level instanceof ServerLevel serverLevel){if(spec==WeaponSpec.DUAL_PISTOL){MapLoot split=MapLoot.splitVanillaDrop(serverLevel,original,stack);if(split!=null)return split;}
            MapLoot loot=MapLoot.create(serverLevel,stack.copy(),original.getX(),original.getY(),original.getZ());
            loot.setDeltaMovement(original.getDeltaMovement());
            return loot;
        }
        return null;
    }

    /**
     * Right-click is a shove. The off hand passes. The client fails early when the shove is not
     * ready. The server routes the shove through handle and resyncs the shove state on failure,
     * while the client predicts the shove and, for animated weapons, posts Shoved.
     */
    @Override public InteractionResultHolder<ItemStack> use(Level level,Player player,InteractionHand hand){
        if(hand!=InteractionHand.MAIN_HAND)return InteractionResultHolder.pass(player.getItemInHand(hand));
        if(level.isClientSide&&!ShoveRules.ready(player))return InteractionResultHolder.fail(player.getMainHandItem());
        if(player instanceof ServerPlayer server&&!handle(server,new GunAction(player.getInventory().selected,GunAction.SHOVE))){ShoveRules.sync(server);return InteractionResultHolder.fail(player.getMainHandItem());}
        if(level.isClientSide){ShoveRules.predict(player);if(spec.animated())NeoForge.EVENT_BUS.post(new GunMotionNetwork.Shoved());}
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand),level.isClientSide);
    }

    /**
     * Only a slot change or a different item replays the equip animation. Data-only changes, which
     * inventoryTick makes often, therefore do not trigger it.
     */
    @Override public boolean shouldCauseReequipAnimation(ItemStack oldStack,ItemStack newStack,boolean slotChanged){return slotChanged||!oldStack.is(newStack.getItem());}

    @Override public void appendHoverText(ItemStack stack,TooltipContext context,List<Component> tooltip,TooltipFlag flag){
        // The M60, infinite weapons and other guns each use their own key, all passing current
        // ammo, magazine size and reserve.
        tooltip.add(Component.translatable(spec==WeaponSpec.M60?"tooltip.left2mine.m60":spec.infinite()?"tooltip.left2mine.pistol":"tooltip.left2mine.gun",ammo(stack),spec.ammo.magazine(),reserve(stack)));
    }
}

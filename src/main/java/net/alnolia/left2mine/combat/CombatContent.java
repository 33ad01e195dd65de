/*
 * Registers the mod's combat content under the "left2mine" namespace: items, entity types, sound
 * events and a creative tab, each queued on a DeferredRegister whose suppliers are bound only
 * after the registry events run. Class initialization queues the entries, because static fields
 * and static blocks run in textual order; this places PISTOL before GUNS copies it and queues all
 * sounds before any static method runs. register(bus) is then called from mod setup. It adds the
 * creative tab, attaches the four registers to the mod bus, and hooks network, attribute and
 * game-bus listeners. Other code reaches content through the public suppliers, gun(spec) and
 * weaponSound(name).
 */
package net.alnolia.left2mine.combat;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.alnolia.left2mine.survival.HealingItem;
import net.alnolia.left2mine.survival.SurvivorNetwork;

public final class CombatContent {
    /**
     * Each register only collects entries during class initialization. It creates them once
     * register(bus) has attached it to the mod bus and the matching registry event fires, so a
     * supplier is not bound before then.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("left2mine");
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "left2mine");
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "left2mine");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "left2mine");

    /**
     * Declared before GUNS so that guns() finds it already assigned; if it were declared below
     * GUNS, the map's pistol slot would hold null.
     */
    public static final Supplier<PistolItem> PISTOL = ITEMS.register("pistol",
            () -> new PistolItem(new Item.Properties().stacksTo(1)));

    /** One gun item per weapon spec; the pistol reuses {@link #PISTOL}. */
    public static final java.util.Map<WeaponSpec,
            Supplier<? extends GunItem>> GUNS = guns();

    /**
     * Walks every WeaponSpec constant, so the EnumMap holds an entry for each and gun() never
     * looks up a missing key. The pistol maps to the existing PISTOL supplier rather than a second
     * registration, and every other spec registers a GunItem under spec.id. The map is read-only
     * and its values iterate in enum declaration order, which sets the order the creative tab
     * lists guns.
     */
    private static java.util.Map<WeaponSpec,
            Supplier<? extends GunItem>> guns() {
        EnumMap<WeaponSpec, Supplier<? extends GunItem>> result =
                new EnumMap<>(WeaponSpec.class);
        for (WeaponSpec spec :
                WeaponSpec.values()) {
            result.put(spec, spec == WeaponSpec.PISTOL ? PISTOL
                    : ITEMS.register(spec.id, () -> new GunItem(new Item.Properties().stacksTo(1), spec)));
        }
        return java.util.Collections.unmodifiableMap(result);
    }

    /** The item backing a weapon spec. */
    public static GunItem gun(WeaponSpec spec) {
        // Resolves the registered item, so it is usable only once item registration has run.
        return GUNS.get(spec).get();
    }

    /**
     * Each melee item is registered under its own name with the matching MeleeSpec. MELEE lists
     * the same six suppliers in the order the creative tab shows them.
     */
    public static final Supplier<MeleeItem> FIRE_AXE = ITEMS.register("fireaxe", () -> new MeleeItem(MeleeSpec.FIRE_AXE));
    public static final Supplier<MeleeItem> BASEBALL_BAT = ITEMS.register("baseball_bat", () -> new MeleeItem(MeleeSpec.BASEBALL_BAT));
    public static final Supplier<MeleeItem> KATANA = ITEMS.register("katana", () -> new MeleeItem(MeleeSpec.KATANA));
    public static final Supplier<MeleeItem> MACHETE = ITEMS.register("machete", () -> new MeleeItem(MeleeSpec.MACHETE));
    public static final Supplier<MeleeItem> FRYING_PAN = ITEMS.register("fryingpan", () -> new MeleeItem(MeleeSpec.FRYING_PAN));
    public static final Supplier<MeleeItem> ELECTRIC_GUITAR = ITEMS.register("electricguitar", () -> new MeleeItem(MeleeSpec.ELECTRIC_GUITAR));
    public static final java.util.List<Supplier<MeleeItem>> MELEE =
            java.util.List.of(FIRE_AXE, BASEBALL_BAT, KATANA, MACHETE, FRYING_PAN, ELECTRIC_GUITAR);

    public static final Supplier<ChainsawItem> CHAINSAW =
            ITEMS.register("chainsaw", ChainsawItem::new);

    public static final Map<CarryableKind, Supplier<CarryableItem>>
            CARRYABLES = carryables();

    /**
     * Registers one CarryableItem per CarryableKind under kind.id. As with guns(), every constant
     * gets an entry and the read-only map iterates in enum order.
     */
    private static Map<CarryableKind, Supplier<CarryableItem>>
            carryables() {
        EnumMap<CarryableKind, Supplier<CarryableItem>> result =
                new EnumMap<>(CarryableKind.class);
        for (CarryableKind kind :
                CarryableKind.values()) {
            result.put(kind, ITEMS.register(kind.id, () -> new CarryableItem(kind)));
        }
        return java.util.Collections.unmodifiableMap(result);
    }

    /**
     * Each build() id repeats the namespace and path used for registration. clientTrackingRange is
     * measured in chunks, and updateInterval(1) sends position updates every tick.
     */
    public static final Supplier<EntityType<CarryableEntity>>
            CARRYABLE_ENTITY = ENTITIES.register("carryable",
            () -> EntityType.Builder.<CarryableEntity>of(
                    CarryableEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.0F).clientTrackingRange(8).updateInterval(1)
                    .build("left2mine:carryable"));

    /**
     * The pipe bomb's item and thrown entity both pass true, and the molotov's item and entity
     * both pass false, so each item and entity pair shares the same flag.
     */
    public static final Supplier<GrenadeItem> PIPE_BOMB =
            ITEMS.register("pipebomb", () -> new GrenadeItem(true));

    public static final Supplier<GrenadeItem> MOLOTOV =
            ITEMS.register("molotov", () -> new GrenadeItem(false));

    /**
     * The bile jar passes GrenadeKind.BILE_BOMB rather than a boolean, both here and in
     * BILE_BOMB_ENTITY. The item and the entity can share the name "bilejar" because they sit in
     * different registries.
     */
    public static final Supplier<GrenadeItem> BILE_BOMB =
            ITEMS.register("bilejar", () -> new GrenadeItem(GrenadeKind.BILE_BOMB));

    /**
     * The cloud, like the acid pool, sends position updates every 5 ticks; the thrown and
     * projectile types send them every tick.
     */
    public static final Supplier<EntityType<BileCloud>> BILE_CLOUD = ENTITIES.register(
            "bile_cloud",
            () -> EntityType.Builder.<BileCloud>of(
                    BileCloud::new, MobCategory.MISC)
                    .sized(0.1F, 0.1F)
                    .clientTrackingRange(8)
                    .updateInterval(5)
                    .build("left2mine:bile_cloud"));

    public static final Supplier<EntityType<ThrownWeapon>> BILE_BOMB_ENTITY =
            ENTITIES.register("bilejar", () -> EntityType.Builder.of(
                    (EntityType<ThrownWeapon> type, Level level) ->
                            new ThrownWeapon(type, level, GrenadeKind.BILE_BOMB), MobCategory.MISC)
                    .sized(0.01F, 0.01F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("left2mine:bilejar"));

    public static final Supplier<EntityType<SpitProjectile>> SPIT_ENTITY =
            ENTITIES.register("spitter_spit", () -> EntityType.Builder.of(SpitProjectile::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("left2mine:spitter_spit"));

    public static final Supplier<EntityType<AcidPool>> ACID_ENTITY =
            ENTITIES.register("spitter_acid", () -> EntityType.Builder.of(AcidPool::new, MobCategory.MISC)
                    .sized(0.1F, 0.1F)
                    .clientTrackingRange(8)
                    .updateInterval(5)
                    .build("left2mine:spitter_acid"));

    public static final Supplier<EntityType<ThrownWeapon>> PIPE_BOMB_ENTITY =
            ENTITIES.register("pipebomb", () -> EntityType.Builder.of(
                    (EntityType<ThrownWeapon> type, Level level) -> new ThrownWeapon(type, level, true),
                    MobCategory.MISC)
                    .sized(0.01F, 0.01F)
                    .clientTrackingRange(5)
                    .updateInterval(1)
                    .build("left2mine:pipebomb"));

    public static final Supplier<EntityType<ThrownWeapon>> MOLOTOV_ENTITY =
            ENTITIES.register("molotov", () -> EntityType.Builder.of(
                    (EntityType<ThrownWeapon> type, Level level) -> new ThrownWeapon(type, level, false),
                    MobCategory.MISC)
                    .sized(0.01F, 0.01F)
                    .clientTrackingRange(5)
                    .updateInterval(1)
                    .build("left2mine:molotov"));

    public static final Supplier<HealingItem> FIRST_AID =
            ITEMS.register("firstaid", () -> new HealingItem(true));
    public static final Supplier<HealingItem> PILLS =
            ITEMS.register("pills", () -> new HealingItem(false));
    public static final Supplier<HealingItem> ADRENALINE =
            ITEMS.register("adrenaline", () -> new HealingItem(HealingItem.Kind.ADRENALINE));

    /**
     * The only MONSTER-category type here, and the only one given default attributes, through the
     * EntityAttributeCreationEvent listener in register(). No updateInterval is set, so the
     * builder's default applies.
     */
    public static final Supplier<EntityType<CommonInfected>> COMMON =
            ENTITIES.register("commoninfected", () -> EntityType.Builder
                    .<CommonInfected>of(CommonInfected::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(5)
                    .build("left2mine:commoninfected"));

    /**
     * Registered under the path "projectile", not "bullet", so lookups by id must use that path.
     */
    public static final Supplier<EntityType<Bullet>> BULLET =
            ENTITIES.register("projectile", () -> EntityType.Builder.<Bullet>of(Bullet::new, MobCategory.MISC)
                    .sized(0.02F, 0.02F)
                    .clientTrackingRange(4)
                    .updateInterval(1)
                    .build("left2mine:projectile"));

    public static final Supplier<EntityType<LauncherGrenade>> LAUNCHER_GRENADE = ENTITIES.register(
            "launcher_grenade",
            () -> EntityType.Builder.<LauncherGrenade>of(LauncherGrenade::new, MobCategory.MISC)
                    .sized(0.12F, 0.12F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("left2mine:launcher_grenade"));

    public static final Supplier<EntityType<MapLoot>> LOOT =
            ENTITIES.register("itemloot", () -> EntityType.Builder.<MapLoot>of(MapLoot::new, MobCategory.MISC)
                    .sized(0.65F, 0.65F)
                    .clientTrackingRange(4)
                    .updateInterval(1)
                    .build("left2mine:itemloot"));

    /**
     * Sound fields are assigned in textual order, with the melee static block below running
     * between them. Each call queues one SoundEvent whose id equals its name in the mod namespace.
     */
    public static final Supplier<SoundEvent> FIRE = sound("pistol_fire");
    public static final Supplier<SoundEvent> RELOAD = sound("pistol_reload");
    public static final Supplier<SoundEvent> EQUIP = sound("pistol_equip");

    public static final Supplier<SoundEvent> AXE_SWING = sound("fireaxe_swing");
    public static final Supplier<SoundEvent> AXE_FLESH = sound("fireaxe_flesh");
    public static final Supplier<SoundEvent> AXE_WORLD = sound("fireaxe_world");
    public static final Supplier<SoundEvent> BAT_SWING = sound("baseball_bat_swing");
    public static final Supplier<SoundEvent> BAT_FLESH = sound("baseball_bat_flesh");
    public static final Supplier<SoundEvent> BAT_WORLD = sound("baseball_bat_world");
    static {
        // Katana / machete / frying pan / electric guitar: swing + flesh + world, each registered
        // under the weapon id (e.g. "katana_swing").
        for (MeleeSpec spec : java.util.List.of(MeleeSpec.KATANA, MeleeSpec.MACHETE,
                MeleeSpec.FRYING_PAN, MeleeSpec.ELECTRIC_GUITAR)) {
            // Four specs times three cues queue twelve events. Their suppliers are discarded, so
            // these sounds are reached only by id, for example through weaponSound.
            for (String cue : java.util.List.of("swing", "flesh", "world")) {
                sound(spec.id() + "_" + cue);
            }
        }
    }
    public static final Supplier<SoundEvent> SHOVE_SWING = sound("shove_swing");
    public static final Supplier<SoundEvent> SHOVE_INFECTED = sound("shove_infected");
    public static final Supplier<SoundEvent> SHOVE_SURVIVOR = sound("shove_survivor");
    public static final Supplier<SoundEvent> SHOVE_WORLD = sound("shove_world");
    public static final Supplier<SoundEvent> AMBIENT = sound("common_ambient");
    public static final Supplier<SoundEvent> RAGE = sound("common_ambient_rage");
    public static final Supplier<SoundEvent> DEATH = sound("common_death");
    public static final Supplier<SoundEvent> BANDAGING = sound("bandaging");
    public static final Supplier<SoundEvent> PILLS_USE = sound("pills_use");
    public static final Supplier<SoundEvent> PILLS_DEPLOY = sound("pills_deploy");
    public static final Supplier<SoundEvent> MISC_DEPLOY = sound("equipmisc");
    public static final Supplier<SoundEvent> PICKUP = sound("item_pickup");
    public static final Supplier<SoundEvent> ADRENALINE_DEPLOY = sound("adrenaline_deploy");
    public static final Supplier<SoundEvent> ADRENALINE_CAP = sound("adrenaline_cap");
    public static final Supplier<SoundEvent> ADRENALINE_OPEN = sound("adrenaline_open");
    public static final Supplier<SoundEvent> ADRENALINE_INJECT = sound("adrenaline_inject");
    public static final Supplier<SoundEvent> BILE_BOMB_BREAK = sound("bilejar_break");
    public static final Supplier<SoundEvent> GAME_START = sound("game_start");
    public static final Supplier<SoundEvent> SAFEROOM_MUSIC = sound("saferoom");
    public static final Supplier<SoundEvent> MENU_MUSIC = sound("menu_music");
    public static final Supplier<SoundEvent> PLAYER_DEATH = sound("death_music");
    public static final Supplier<SoundEvent> WIPE = sound("game_lose1");
    public static final Supplier<SoundEvent> GAME_OVER = sound("game_lose2");
    public static final Supplier<SoundEvent> VICTORY = sound("game_win");
    public static final Supplier<SoundEvent> HORDE_SOUND = sound("horde_sound");
    public static final Supplier<SoundEvent> HORDE_WARNING = sound("horde_germ");
    public static final Supplier<SoundEvent> RICOCHET = sound("ric");
    public static final Supplier<SoundEvent> FLASHLIGHT = sound("flashlight");
    public static final Supplier<SoundEvent> BEEP = sound("beep");

    public static final Supplier<SoundEvent> MOLOTOV_DETONATE = sound("molotov_detonate");
    public static final Supplier<SoundEvent> FIRE_LOOP = sound("fire_loop");
    public static final Supplier<SoundEvent> GASCAN_IGNITE = sound("gascan_ignite");

    /** A single weapon's sound event, looked up by its registered id. */
    public static SoundEvent weaponSound(String name) {
        // Reads straight from the built-in sound registry, so it covers any name queued through
        // sound(), including names with no field. It works only after sound registration has
        // completed.
        return BuiltInRegistries.SOUND_EVENT.get(id(name));
    }

    private static Supplier<SoundEvent> sound(String name) {
        // createVariableRangeEvent makes the audible range grow with playback volume.
        // DeferredRegister rejects a name queued twice, so each name may pass through here only
        // once.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(id(name)));
    }

    public static ResourceLocation id(String path) {
        // Builds the left2mine:path location used for every id in this class and for weaponSound
        // lookups.
        return ResourceLocation.fromNamespaceAndPath("left2mine", path);
    }

    public static void register(IEventBus bus) {
        // The tab is added to TABS before TABS is attached to the bus. Its icon and displayItems
        // lambdas run later, when the tab is built, by which time the suppliers they read are
        // bound.
        TABS.register("combat", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.left2mine.combat"))
                .icon(() -> PISTOL.get().getDefaultInstance())
                .displayItems((p, out) -> {
                    // Guns come first in WeaponSpec order, with the pistol at its enum position,
                    // followed by the chainsaw, melee weapons, throwables, healing items and
                    // carryables.
                    GUNS.values().forEach(gun -> out.accept(gun.get()));
                    out.accept(CHAINSAW.get());
                    MELEE.forEach(m -> out.accept(m.get()));
                    out.accept(PIPE_BOMB.get());
                    out.accept(MOLOTOV.get());
                    out.accept(BILE_BOMB.get());
                    out.accept(FIRST_AID.get());
                    out.accept(PILLS.get());
                    out.accept(ADRENALINE.get());
                    CARRYABLES.values().forEach(item -> out.accept(item.get()));
                }).build());

        net.alnolia.left2mine.survival.Adrenaline.register(bus);
        SpecialContent.register(bus);

        // Attaching a register to the mod bus makes it listen for the registry event that creates
        // its entries.
        ITEMS.register(bus);
        ENTITIES.register(bus);
        SOUNDS.register(bus);
        TABS.register(bus);
        // These listeners go on the mod bus, which carries setup events such as payload and
        // attribute registration; the game-bus listeners come after them.
        bus.addListener(PlayerFeedback::register);
        bus.addListener(MeleeNetwork::register);
        bus.addListener(ChainsawNetwork::register);
        bus.addListener(GunMotionNetwork::register);
        bus.addListener(SupplyMotionNetwork::register);
        bus.addListener(ShoveRules::register);
        bus.addListener(BulletImpact::register);
        bus.addListener(Flashlight::register);
        bus.addListener(SurvivorNetwork::register);
        bus.addListener((EntityAttributeCreationEvent e) ->
                e.put(COMMON.get(), CommonInfected.attributes().build()));
        // The registrar version "3" is part of the network handshake, so client and server must
        // use the same value. GunAction travels only from client to server. enqueueWork moves
        // handling from the network thread onto the server's main thread, and the ServerPlayer
        // check skips any context without a server player.
        bus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("3")
                .playToServer(GunAction.TYPE, GunAction.CODEC, (payload, context) ->
                        context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer player) {
                                GunItem.handle(player, payload);
                            }
                        })));
        // Game-bus listeners for tick, login and dimension-change events; these fire during play
        // rather than during mod setup.
        NeoForge.EVENT_BUS.addListener(CombatRuntime::tick);
        NeoForge.EVENT_BUS.addListener(CombatRuntime::login);
        NeoForge.EVENT_BUS.addListener(CombatRuntime::dimension);
        NeoForge.EVENT_BUS.addListener(ShoveRules::login);
        NeoForge.EVENT_BUS.addListener(ShoveRules::dimension);
        NeoForge.EVENT_BUS.addListener(PlayerFeedback::knockback);
        NeoForge.EVENT_BUS.addListener(PlayerFeedback::damage);
        NeoForge.EVENT_BUS.addListener(PlayerFeedback::tick);
    }

    /**
     * The class only holds static registrations, so it is never instantiated.
     */
    private CombatContent() {
    }

    static {
        // The HashSet merges any name added more than once below, so each is queued once. It
        // cannot see names registered elsewhere in the class, which is why the pistol names are
        // removed explicitly before registration.
        java.util.HashSet<String> names = new java.util.HashSet<>();
        // Horde music cues.
        names.addAll(java.util.List.of("horde_intro", "horde_action", "horde_danger_intro", "horde_danger_a",
                "horde_danger_b"));
        // Three names per drum number from 1 to 11: for i = 3 this adds horde_drums_3,
        // horde_drums_3_a and horde_drums_3_b, 33 names in all.
        for (int i = 1; i <= 11; i++) {
            names.add("horde_drums_" + i);
            names.add("horde_drums_" + i + "_a");
            names.add("horde_drums_" + i + "_b");
        }
        // Five sets times three variants gives 15 names, such as horde_danger_organ_intro.
        for (String set : java.util.List.of("dark_carnival", "swamp_fever", "hard_rain", "the_parish", "organ")) {
            for (String v : java.util.List.of("intro", "a", "b")) {
                names.add("horde_danger_" + set + "_" + v);
            }
        }
        names.addAll(java.util.List.of("horde_drums_classic", "horde_drums_classic_a", "horde_drums_classic_b",
                "horde_action_classic", "horde_danger_classic"));
        // Weapon cues from the spec table; the pistol's are registered above.
        for (WeaponSpec spec : WeaponSpec.values()) {
            if (spec == WeaponSpec.PISTOL) {
                continue;
            }
            // Each non-pistol spec adds its fire, equip and reload names; specs that share a name
            // are merged by the set.
            names.add(spec.fireSound);
            names.add(spec.equipSound);
            names.add(spec.reloadSound);
        }
        names.addAll(java.util.List.of(
                "magnum_clip_in", "magnum_clip_locked", "magnum_slide_back", "magnum_slide_forward",
                "pistol_clip_out", "pistol_clip_in", "pistol_clip_locked", "pistol_slide_back", "pistol_slide_forward",
                "dual_pistol_clip_out", "dual_pistol_clip_in"));
        names.add("pumpshotgun_pump");
        names.addAll(java.util.List.of("chainsaw_start", "chainsaw_idle", "chainsaw_cut", "chainsaw_stop",
                "chainsaw_gore"));
        names.add("chromeshotgun_pump");
        names.add("autoshotgun_bolt_back");
        names.add("autoshotgun_bolt_forward");
        names.add("combatshotgun_bolt_back");
        names.add("combatshotgun_bolt_forward");
        names.addAll(java.util.List.of("grenadelauncher_shell_out", "grenadelauncher_shell_in",
                "grenadelauncher_action_closed", "grenadelauncher_explode"));
        names.addAll(java.util.List.of("ak47_clip_in", "ak47_clip_locked", "ak47_slide_back", "ak47_slide_forward"));
        names.addAll(java.util.List.of("m16rifle_clip_in", "m16rifle_clip_locked", "m16rifle_slide_back",
                "m16rifle_slide_forward", "m16rifle_bolt_catch"));
        names.addAll(java.util.List.of("scarrifle_clip_in", "scarrifle_clip_locked", "scarrifle_slide_back",
                "scarrifle_slide_forward", "scarrifle_push_button"));
        names.addAll(java.util.List.of("huntingrifle_clip_in", "huntingrifle_clip_locked", "huntingrifle_bolt_back",
                "huntingrifle_bolt_forward", "huntingrifle_push_button", "huntingrifle_zoom", "sniperrifle_clip_in",
                "sniperrifle_bolt_back", "sniperrifle_bolt_forward", "sniperrifle_zoom"));
        names.addAll(java.util.List.of("silencedsubmachinegun_clip_in", "silencedsubmachinegun_clip_locked",
                "silencedsubmachinegun_slide_back", "silencedsubmachinegun_slide_forward",
                "submachinegun_clip_in", "submachinegun_clip_locked", "submachinegun_slide_back",
                "submachinegun_slide_forward"));
        names.addAll(java.util.List.of("jockey_idle", "jockey_warn", "jockey_leap", "jockey_ride", "jockey_miss",
                "jockey_death", "jockey_bacteria", "jockey_music", "charger_carry_music"));
        names.addAll(java.util.List.of("charger_melee", "charger_punch"));
        names.addAll(java.util.List.of("spitter_idle", "spitter_warn", "spitter_spit", "spitter_death",
                "spitter_bacteria", "spitter_acid"));
        names.addAll(java.util.List.of("charger_idle", "charger_warn", "charger_charge", "charger_hit",
                "charger_pound", "charger_death", "charger_music", "charger_bacteria",
                "hunter_death", "hunter_pounce", "hunter_stalk", "hunter_shred", "hunter_bacteria", "hunter_music",
                "boomer_explode", "boomer_idle", "boomer_alert", "boomer_vomit", "boomer_bacteria", "boomer_music",
                "smoker_death", "smoker_explode", "smoker_lurk", "smoker_spotprey", "smoker_warn",
                "smoker_launchtongue", "smoker_bacteria", "smoker_music",
                "tank_angry", "tank_death", "tank_hit", "tank_idle", "tank_step", "tank_music",
                "witch_angry", "witch_cry", "witch_cryangry", "witch_die", "witch_flee", "witch_music1", "witch_music2"));
        // Drops the three names already queued by FIRE, RELOAD and EQUIP in case a list above
        // supplied them, since a second registration of the same name is rejected.
        names.remove("pistol_fire");
        names.remove("pistol_reload");
        names.remove("pistol_equip");
        // HashSet iteration order is unspecified, so these sounds are queued in no fixed order;
        // they are still looked up by id.
        names.forEach(CombatContent::sound);
        // Queues one sound for each pairing of a character and a speech event that
        // BotSpeech.supports accepts, named survivor_<character id>_<event>. Unsupported pairs get
        // no sound.
        for (net.alnolia.left2mine.bot.SurvivorCharacter character : net.alnolia.left2mine.bot.SurvivorCharacter.values()) {
            for (String event : net.alnolia.left2mine.bot.BotSpeech.EVENTS) {
                if (net.alnolia.left2mine.bot.BotSpeech.supports(character, event)) {
                    sound("survivor_" + character.id() + "_" + event);
                }
            }
        }
        // Dialogue sounds go straight through sound() rather than through the name set, so they
        // are not merged with the names above.
        net.alnolia.left2mine.bot.BotDialogue.soundEvents().forEach(CombatContent::sound);
    }
}

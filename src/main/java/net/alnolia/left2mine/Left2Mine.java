/*
 * Mod entry point whose constructor wires every subsystem at load time. Registry, payload, config
 * and ticket-controller hooks go onto the mod event bus passed in by the loader. Command
 * registration, map runtime clearing and the optional verification hooks go onto the game bus,
 * NeoForge.EVENT_BUS. One common and four client config specs are registered here. A client-only
 * migration touches the combat client file before that file's spec is registered.
 */
package net.alnolia.left2mine;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.alnolia.left2mine.blood.BloodNetwork;
import net.alnolia.left2mine.blood.BloodSettings;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.combat.CarriedEquipment;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatEffects;
import net.alnolia.left2mine.combat.CombatSettings;
import net.alnolia.left2mine.combat.JockeySteering;
import net.alnolia.left2mine.combat.SpecialSoundNetwork;
import net.alnolia.left2mine.dev.CombatVerification;
import net.alnolia.left2mine.dev.LegacyMapVerification;
import net.alnolia.left2mine.dev.SessionVerification;
import net.alnolia.left2mine.dev.SpecialMapVerification;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.maps.MapBrowserSettings;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;
import net.alnolia.left2mine.ragdoll.RagdollSettings;
import net.alnolia.left2mine.session.DirectorSettings;
import net.alnolia.left2mine.session.HordeMusicDirector;
import net.alnolia.left2mine.session.MapChunkLoaders;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.session.MissionCommands;
import net.alnolia.left2mine.session.MissionNetwork;
import net.alnolia.left2mine.session.SessionCommands;
import net.alnolia.left2mine.session.SessionMusic;
import net.alnolia.left2mine.session.SurvivalMode;

import org.slf4j.Logger;

@Mod(Left2Mine.MOD_ID)
public final class Left2Mine {
    public static final String MOD_ID = "left2mine";
    private static final Logger LOGGER = LogUtils.getLogger();

    public Left2Mine(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(CarriedEquipment::register);
        modContainer.registerConfig(ModConfig.Type.COMMON, DirectorSettings.SPEC,
                "left2mine-director.toml");
        if (FMLEnvironment.dist.isClient()) {
            // Runs only on the client distribution and before the combat client spec below is
            // registered under the same file name, so whatever it changes in that file is in place
            // when the spec is bound to it.
            CombatSettings.migrateGunfireLighting(
                    FMLPaths.CONFIGDIR.get().resolve("left2mine-combat-client.toml"));
        }
        modContainer.registerConfig(ModConfig.Type.CLIENT, CombatSettings.SPEC,
                "left2mine-combat-client.toml");

        modContainer.registerConfig(ModConfig.Type.CLIENT, MapBrowserSettings.SPEC,
                "left2mine-maps-client.toml");

        // No file name is given, so NeoForge uses its default name built from the mod id and the
        // config type.
        modContainer.registerConfig(ModConfig.Type.CLIENT, RagdollSettings.SPEC);

        modEventBus.addListener(RagdollNetwork::register);

        modContainer.registerConfig(ModConfig.Type.CLIENT, BloodSettings.SPEC,
                "left2mine-blood-client.toml");

        // Takes the bus itself rather than adding one listener, because it attaches both the
        // particle register and a payload handler listener.
        BloodNetwork.register(modEventBus);

        modEventBus.addListener(MissionNetwork::register);

        modEventBus.addListener(SessionMusic::register);
        modEventBus.addListener(HordeMusicDirector::register);

        modEventBus.addListener(SpecialSoundNetwork::register);

        modEventBus.addListener(JockeySteering::register);

        modEventBus.addListener(SurvivalMode::register);

        // The typed lambda parameter tells addListener which event type it handles; without it the
        // listener's event type cannot be inferred.
        modEventBus.addListener((RegisterTicketControllersEvent event) -> event.register(MapChunkLoaders.TICKETS));

        MapBlocks.register(modEventBus);

        BotContent.register(modEventBus);

        CombatEffects.register(modEventBus);

        CombatContent.register(modEventBus);

        // Commands and map runtime clearing are game events, so these listeners go on
        // NeoForge.EVENT_BUS rather than the mod bus.
        NeoForge.EVENT_BUS.addListener(SessionCommands::register);
        NeoForge.EVENT_BUS.addListener(MissionCommands::register);
        NeoForge.EVENT_BUS.addListener(MapRuntime::clear);

        // Verification hooks are only attached when their system property is set.
        if (System.getProperty("left2mine.verification.source") != null)
            NeoForge.EVENT_BUS.addListener(LegacyMapVerification::run);
        // Each of the remaining harnesses needs both a start and a tick listener, added together
        // under one property.
        if (System.getProperty("left2mine.sessionVerification.phase") != null) {
            NeoForge.EVENT_BUS.addListener(SessionVerification::start);
            NeoForge.EVENT_BUS.addListener(SessionVerification::tick);
        }
        if (System.getProperty("left2mine.combatVerification.phase") != null) {
            NeoForge.EVENT_BUS.addListener(CombatVerification::start);
            NeoForge.EVENT_BUS.addListener(CombatVerification::tick);
        }
        if (System.getProperty("left2mine.specialMapVerification.phase") != null) {
            NeoForge.EVENT_BUS.addListener(SpecialMapVerification::start);
            NeoForge.EVENT_BUS.addListener(SpecialMapVerification::tick);
        }

        LOGGER.info("Left 2 Mine loaded");
    }
}

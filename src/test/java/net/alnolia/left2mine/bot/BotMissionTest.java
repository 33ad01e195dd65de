/*
 * Drives survivor bots through a mission on a fresh server: a built map, one joined player whose
 * connection records chat, a chosen player count and the director turned off. Infected are then
 * spawned near the bots and the server is ticked until they die or a tick limit runs out. The
 * death sources gathered from the event bus tell which bot killed them and with what, and kill
 * counts are read back from the mission roster in the map's saved configuration.
 */
package net.alnolia.left2mine.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MeleeDamage;
import net.alnolia.left2mine.combat.ShotDamage;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

class BotMissionTest {
    /**
     * System chat lines sent to the joined player, in the order they arrive; the connection in
     * mission fills it.
     */
    private final List<String> chat = new ArrayList<>();
    /**
     * The damage source of each living death the event bus reports, so getLast is the most recent
     * kill.
     */
    private final List<DamageSource> deaths = new ArrayList<>();

    /** A player on the map (bots only act while one is online), the director off, the bots seated. */
    private List<SurvivorBot> mission(TestServer test, int players) {
        MissionMap.build(test);
        // Registered on the global event bus, so it records the death of every living entity on
        // the server, not only infected.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> deaths.add(event.getSource()));
        // Overriding send captures what the server sends this player without any real network
        // client.
        test.join("Hero", new Connection() {
            @Override
            public void send(Packet<?> packet) {
                if (packet instanceof ClientboundSystemChatPacket message) chat.add(message.content().getString());
            }
        });
        test.run("left2mine playercount " + players);
        test.run("left2mine start normal");
        test.run("left2mine director disable");
        // A few ticks let the start seat the bots before they are collected from the level.
        test.tick(5);
        List<SurvivorBot> bots = new ArrayList<>();
        for (Entity entity : test.overworld().getAllEntities()) if (entity instanceof SurvivorBot bot) bots.add(bot);
        return bots;
    }

    private static <T extends LivingEntity> T spawn(ServerLevel level, T mob, double x, double z) {
        // Places the mob at height 65 on the given column, facing yaw 0 and pitch 0, then adds it
        // to the level.
        mob.moveTo(x, 65, z, 0, 0);
        level.addFreshEntity(mob);
        return mob;
    }

    private static int stat(ServerLevel level, LivingEntity actor, String key) {
        // Sums the stat over every roster entry whose name matches the bot's character display
        // name, so an actor with no entry gives 0; the cast means actor must be a SurvivorBot.
        var roster = MapSavedData.get(level).configuration().getCompound("missionPlayers");
        return roster.getAllKeys().stream().map(roster::getCompound)
                .filter(entry -> entry.getString("name").equals(((SurvivorBot) actor).character().displayName))
                .mapToInt(entry -> entry.getCompound("stats").getInt(key)).sum();
    }

    @Test
    void botsShootInfectedDeadAndTheKillsAreCounted() {
        try (TestServer test = TestServer.fresh("bot-shooting")) {
            ServerLevel level = test.overworld();
            List<SurvivorBot> bots = mission(test, 4);
            // A player count of 4 with one player joined leaves three places for bots.
            assertEquals(3, bots.size());
            CommonInfected common = spawn(level, new CommonInfected(CombatContent.COMMON.get(), level), 8.5, 0.5);
            // Ticks one at a time, for at most 100 ticks, stopping as soon as the common infected
            // dies.
            for (int i = 0; i < 100 && common.isAlive(); i++) test.tick(1);
            ShotDamage shot = assertInstanceOf(ShotDamage.class, deaths.getLast(), "killed by a bot's hitscan shot");
            SurvivorBot shooter = assertInstanceOf(SurvivorBot.class, shot.getEntity());
            ItemStack gun = shooter.getMainHandItem();
            assertTrue(GunItem.ammo(gun) < GunItem.spec(gun).ammo.magazine(), "the shot used ammunition");
            // Two more ticks before the roster is read, so the kill has reached the saved stats.
            test.tick(2);
            assertEquals(1, stat(level, shooter, "commonKilled"));
            var empty = GunItem.state(gun);
            // Sets ammo to 0 in the gun's state tag and stores it back as custom data, so the bot
            // finds an empty magazine and has up to 200 ticks to fill it.
            empty.putInt("ammo", 0);
            gun.set(DataComponents.CUSTOM_DATA, CustomData.of(empty));
            for (int i = 0; i < 200 && GunItem.ammo(gun) < GunItem.spec(gun).ammo.magazine(); i++) test.tick(1);
            assertEquals(GunItem.spec(gun).ammo.magazine(), GunItem.ammo(gun), "an emptied gun is reloaded");

            SpecialInfected hunter = spawn(level, new SpecialInfected(SpecialContent.TYPES.get(SpecialKind.HUNTER).get(),
                    level, SpecialKind.HUNTER), 8.5, -2.5);
            for (int i = 0; i < 300 && hunter.isAlive(); i++) test.tick(1);
            // The killer is whoever dealt the last death, which need not be the shooter above; the
            // chat line and the stat are checked for that entity.
            LivingEntity killer = (LivingEntity) deaths.getLast().getEntity();
            assertTrue(chat.contains(killer.getDisplayName().getString() + " killed Hunter."), chat::toString);
            test.tick(2);
            assertEquals(1, stat(level, killer, "huntersKilled"));
        }
    }

    @Test
    void closeInfectedAreShovedAndCutDownWithMelee() {
        try (TestServer test = TestServer.fresh("bot-melee")) {
            ServerLevel level = test.overworld();
            // A player count of 2 with one player joined; the first bot collected is the one
            // tested.
            SurvivorBot bot = mission(test, 2).getFirst();
            // A katana in inventory slot 1 gives the bot a melee weapon to swing.
            bot.inventory.set(1, new ItemStack(CombatContent.KATANA.get()));
            // Spawned 1.4 blocks east of the bot, within arm's length.
            CommonInfected common = spawn(level, new CommonInfected(CombatContent.COMMON.get(), level), bot.getX() + 1.4, bot.getZ());
            boolean shoved = false;
            for (int i = 0; i < 100 && common.isAlive(); i++) {
                test.tick(1);
                // Slowness seen on any tick counts as the shove; the flag is ORed so a later tick
                // cannot clear it.
                shoved |= common.hasEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
            assertTrue(shoved, "the bot shoved the infected at arm's length");
            // The last death must come from a melee swing by this very bot, not from a shot.
            MeleeDamage swing = assertInstanceOf(MeleeDamage.class, deaths.getLast());
            assertEquals(bot, swing.getEntity());
        }
    }
}

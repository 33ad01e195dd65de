package net.alnolia.left2mine.bot;

import net.alnolia.left2mine.MissionMap;
import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.combat.*;
import net.alnolia.left2mine.map.MapSavedData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import org.junit.jupiter.api.Test;

class ScratchSurvTest {
    @Test
    void scratch() {
        try (TestServer test = TestServer.fresh("scratch-surv")) {
            MissionMap map = MissionMap.build(test);
            var hero = test.join("Hero", new Connection() { @Override public void send(Packet<?> p) { if (p instanceof ClientboundSystemChatPacket c) System.out.println("CHAT " + c.content().getString()); } });
            test.run("left2mine playercount 2");
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) -> System.out.println("DEATH " + e.getEntity() + " by " + e.getSource().getClass().getSimpleName() + " " + e.getSource().getEntity()));
            System.out.println(test.run("left2mine start normal"));
            test.run("left2mine director disable");
            test.tick(5);
            SurvivorBot bot = null;
            for (Entity e : test.overworld().getAllEntities()) if (e instanceof SurvivorBot b) bot = b;
            System.out.println("BOT " + bot + " inv " + bot.inventory);
            CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), test.overworld());
            mob.moveTo(8.5, 65, 0.5, 0, 0);
            test.overworld().addFreshEntity(mob);
            for (int i = 0; i < 60 && mob.isAlive(); i++) test.tick(1);
            System.out.println("mob " + mob.isAlive());
            test.run("left2mine bots status").forEach(System.out::println);
            // melee
            bot.inventory.set(1, new ItemStack(CombatContent.KATANA.get()));
            CommonInfected mob2 = new CommonInfected(CombatContent.COMMON.get(), test.overworld());
            mob2.moveTo(bot.getX() + 1.5, 65, bot.getZ(), 0, 0);
            test.overworld().addFreshEntity(mob2);
            for (int i = 0; i < 80 && mob2.isAlive(); i++) { test.tick(1); if (i % 5 == 0) test.run("left2mine bots status").forEach(System.out::println); }
            System.out.println("mob2 " + mob2.isAlive() + " " + mob2.position() + " bot " + bot.position());
            // special
            SpecialInfected hunter = new SpecialInfected(SpecialContent.TYPES.get(SpecialKind.HUNTER).get(), test.overworld(), SpecialKind.HUNTER);
            hunter.moveTo(8.5, 65, 0.5, 0, 0);
            test.overworld().addFreshEntity(hunter);
            for (int i = 0; i < 200 && hunter.isAlive(); i++) test.tick(1);
            System.out.println("hunter " + hunter.isAlive());
            test.run("left2mine bots status").forEach(System.out::println);
            test.tick(2);
            System.out.println(MapSavedData.get(test.overworld()).configuration().getCompound("missionPlayers"));
        }
    }
}

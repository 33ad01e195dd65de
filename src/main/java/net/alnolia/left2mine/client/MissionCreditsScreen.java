package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.session.MissionNetwork;
import net.alnolia.left2mine.session.MissionStats;

import org.lwjgl.glfw.GLFW;

/**
 * Scrolling mission credits, opened with the victory music when the mission results arrive: the
 * cast, the mission statistics and the fallen. Escape votes to skip; the credits close when the
 * server says the vote is over, or on their own once the last line has held at the centre.
 * Line markup: "[C]" centres a name, "[S]" splits a label from its value, plain text is a heading.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class MissionCreditsScreen extends Screen {
    /**
     * Line spacing in pixels. render, lineY and the end tick in tick() all assume it.
     */
    private static final int LINE = 12;
    /** Scroll speed in pixels per tick. */
    private static final float SPEED = 1.25F;
    /** Ticks the last line stays at the centre before the credits end by themselves. */
    private static final int HOLD = 100;
    /** Labels of MissionStats.KEYS, in the same order. */
    private static final List<String> LABELS = List.of("Deaths", "Incapacitations", "Medkits Used",
            "Pills Used", "Adrenaline Used", "Pipe Bombs Used", "Molotovs Used", "Bile Bombs Used",
            "Common Infected Killed", "Hunters Killed", "Boomers Killed", "Smokers Killed", "Chargers Killed",
            "Jockeys Killed", "Spitters Killed", "Tank Damage", "Witch Damage", "Revives");
    /**
     * Indexed by difficulty - 1. Any value outside 1 to 4 is shown as the raw number.
     */
    private static final List<String> DIFFICULTIES = List.of("Easy", "Normal", "Hard", "Expert");

    /**
     * Ties vote packets and repeats of the results to this screen.
     */
    final UUID id;
    final List<String> lines;
    int votes, voters, ticks;
    private boolean voted;

    MissionCreditsScreen(CompoundTag result) {
        super(Component.empty());
        // results() drops packets without an id before this constructor runs.
        id = result.getUUID("id");
        lines = lines(result);
    }

    @SubscribeEvent
    public static void results(MissionNetwork.ReceivedResults event) {
        CompoundTag result = event.packet.data();
        Minecraft mc = Minecraft.getInstance();
        // A repeat of the credits already on screen (sent again on login) leaves them running.
        if (!result.hasUUID("id") || mc.screen instanceof MissionCreditsScreen open
                && open.id.equals(result.getUUID("id"))) return;
        // Music starts only for new credits, so a repeat does not restart it.
        GameMusic.play(CombatContent.VICTORY.get(), 1.0F);
        mc.setScreen(new MissionCreditsScreen(result));
    }

    @SubscribeEvent
    public static void votes(MissionNetwork.ReceivedVotes event) {
        MissionNetwork.Votes packet = event.packet;
        Minecraft mc = Minecraft.getInstance();
        // Counts for another result id, or arriving with no credits open, are dropped.
        if (!(mc.screen instanceof MissionCreditsScreen credits) || !credits.id.equals(packet.id())) return;
        credits.votes = packet.votes();
        credits.voters = packet.voters();
        // A close from the server ends the credits without sending a CreditAction.
        if (packet.close()) mc.setScreen(null);
    }

    private static List<String> lines(CompoundTag result) {
        List<CompoundTag> cast = new ArrayList<>();
        // The cast order as sent sets the order of the Survivors list and breaks ties in the
        // rankings.
        result.getList("players", Tag.TAG_COMPOUND).forEach(entry -> cast.add((CompoundTag) entry));
        List<String> lines = new ArrayList<>();
        lines.add("The Survivors");
        for (CompoundTag member : cast) {
            // Deceased wins over bot.
            String role = member.getBoolean("deceased") ? "Deceased" : member.getBoolean("bot") ? "Bot" : "Survivor";
            lines.add(member.getString("name") + "[S]" + role);
        }
        lines.add("");
        lines.add("Mission Statistics");
        lines.add("Total Mission Time[S]" + time(result.getLong("duration")));
        int difficulty = result.getInt("difficulty");
        lines.add("Difficulty[S]" + (difficulty >= 1 && difficulty <= DIFFICULTIES.size()
                ? DIFFICULTIES.get(difficulty - 1) : String.valueOf(difficulty)));
        lines.add("Restarts[S]" + result.getInt("restarts"));
        // Each statistic lists everyone who scored, highest first; the label goes on the first line.
        for (int i = 0; i < MissionStats.KEYS.size(); i++) {
            // LABELS.get(i) pairs with KEYS by index. LABELS holds 18 labels, and a longer KEYS
            // list throws here.
            String key = MissionStats.KEYS.get(i);
            // A missing stats tag or key reads as 0, so such members count as not scoring. The
            // stream sort is stable, so equal scores keep cast order.
            Comparator<CompoundTag> score = Comparator.comparingInt(m -> m.getCompound("stats").getInt(key));
            List<CompoundTag> ranked = cast.stream().filter(m -> m.getCompound("stats").getInt(key) > 0)
                    .sorted(score.reversed()).toList();
            // When nobody scored above 0, the label still shows once, with 0.
            if (ranked.isEmpty()) lines.add(LABELS.get(i) + "[S]0");
            for (int r = 0; r < ranked.size(); r++) lines.add((r == 0 ? LABELS.get(i) : "") + "[S]"
                    + ranked.get(r).getCompound("stats").getInt(key) + " - " + ranked.get(r).getString("name"));
        }
        List<String> fallen = cast.stream().filter(m -> m.getBoolean("deceased"))
                .map(m -> m.getString("name")).toList();
        if (!fallen.isEmpty()) {
            lines.add("");
            lines.add("In Memory Of");
            fallen.forEach(name -> lines.add("[C]" + name));
        }
        // The returned list cannot be modified.
        return List.copyOf(lines);
    }

    /** Game ticks as m:ss, or h:mm:ss from an hour on. */
    private static String time(long ticks) {
        // Integer division drops partial seconds. 1500 ticks is 75 s, shown as "1:15"; 73200 ticks
        // is 3660 s, shown as "1:01:00".
        long seconds = ticks / 20;
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Final y of line index out of count, given its scrolled y: once the last line would rise above
     * the centre (height / 2 - 6) every line stops, so the last one holds there.
     */
    static int lineY(int y, int index, int count, int height) {
        // last does not depend on index: it is always top + (count - 1) * LINE. Every line
        // therefore gets the same offset, and the block stops as one. Example: height 240, 10
        // lines, top 0 gives last 108 and centre 114, so each line moves down 6.
        int last = y + (count - 1 - index) * LINE;
        return y + Math.max(0, height / 2 - 6 - last);
    }

    @Override
    public void tick() {
        ticks++;
        // The tick at which the last line reaches the centre, plus the hold.
        if (ticks >= Math.round((height / 2F + 56 + (lines.size() - 1) * LINE) / SPEED) + HOLD) {
            PacketDistributor.sendToServer(new MissionNetwork.CreditAction(id, true));
            // Once closed, this screen no longer ticks, so the CreditAction goes out once.
            Minecraft.getInstance().setScreen(null);
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key != GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(key, scan, modifiers);
        // One skip vote per viewer; the server also ignores repeats.
        if (!voted) PacketDistributor.sendToServer(new MissionNetwork.CreditAction(id, false));
        voted = true;
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Keeps Escape from closing the screen, so keyPressed turns it into a vote instead.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the credits.
        return false;
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partial) {
        gui.fill(0, 0, width, height, 0xFF000000);
        // Lines start 50 pixels below the bottom edge. The partial tick smooths the scroll between
        // ticks.
        int top = Math.round(height + 50 - (ticks + partial) * SPEED);
        for (int i = 0; i < lines.size(); i++) {
            int y = lineY(top + i * LINE, i, lines.size(), height);
            // A line up to LINE pixels above the top is still drawn, so it leaves the edge
            // smoothly.
            if (y < -LINE || y > height) continue;
            String line = lines.get(i);
            int split = line.indexOf("[S]");
            // [C] is checked before [S], so a centred name is never split.
            if (line.startsWith("[C]")) {
                gui.drawCenteredString(font, line.substring(3), width / 2, y, 0xFFFFFF);
            } else if (split >= 0) {
                String label = line.substring(0, split);
                // The label is right-aligned and the value left-aligned about the centre, 12
                // pixels apart.
                gui.drawString(font, label, width / 2 - 6 - font.width(label), y, 0xAAAAAA);
                gui.drawString(font, line.substring(split + 3), width / 2 + 6, y, 0xFFFFFF);
            } else {
                gui.drawCenteredString(font, line, width / 2, y, 0xFFAA00);
            }
        }
        gui.drawCenteredString(font, (voted ? "Voted to skip" : "Esc: vote to skip") + " (" + votes + "/"
                + voters + ")", width / 2, height - 12, 0x808080);
    }
}

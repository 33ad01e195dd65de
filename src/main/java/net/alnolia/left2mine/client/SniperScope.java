/*
 * Client-side sniper scope. The bound key sends a ZOOM action for the selected slot, and the scope
 * counts as active only while the held sniper's "scoped" state flag and the other conditions in
 * active() hold. While active, the configured FOV is replaced by a narrower fixed angle, mouse
 * sensitivity is scaled down to match, and render draws a circular mask with a crosshair. tick
 * plays the zoom sound on each change of the active state.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.survival.SurvivorState;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "left2mine", value=Dist.CLIENT)
public final class SniperScope {
    /**
     * Defaults to the middle mouse button, as pick block does; pick() cancels pick block when both
     * share a key while a sniper is held.
     */
    static final KeyMapping KEY = new KeyMapping("key.left2mine.scope",KeyConflictContext.IN_GAME,
        InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE,"key.categories.left2mine");
    private static boolean wasScoped;
    /**
     * The tangent of a 40° view's half-angle is scaled by 0.75: tan 20° ≈ 0.364, times 0.75 ≈
     * 0.273, atan ≈ 15.26°, doubled ≈ 30.5°.
     */
    private static final double SCOPE_FOV=Math.toDegrees(2*Math.atan(
        Math.tan(Math.toRadians(40.0)/2)*0.75));
    /**
     * Last configured FOV seen by fov(), used by turn(); 70 until the first event.
     */
    private static double unscopedFov=70.0;

    /**
     * Reload in progress, combat restraint, being down, a non-first-person camera or a non-sniper
     * item each turn the scope off, even with the flag set.
     */
    static boolean active(){
        Minecraft mc=Minecraft.getInstance();return mc.player!=null&&
            mc.options.getCameraType().isFirstPerson()&&mc.player.isAlive()&&
            !mc.player.isSpectator()&&mc.player.getMainHandItem().getItem()instanceof GunItem g&&
            g.spec.sniper()&&GunItem.state(mc.player.getMainHandItem()).getBoolean("scoped")&&
            GunItem.reloadTicks(mc.player.getMainHandItem())==0&&
            !SpecialContent.combatRestrained(mc.player)&&!SurvivorState.down(mc.player);
    }
    @SubscribeEvent public static void tick(ClientTickEvent.Post e){
        // Drains every queued click, sending one ZOOM each; nothing is toggled locally.
        Minecraft mc=Minecraft.getInstance();while(KEY.consumeClick())
            if(mc.player!=null&&mc.screen==null&&mc.options.getCameraType().isFirstPerson()&&
                mc.player.getMainHandItem().getItem()instanceof GunItem g&&g.spec.sniper())
                PacketDistributor.sendToServer(new GunAction(mc.player.getInventory().selected,GunAction.ZOOM));
        // Edge detection against the previous tick, so the sound plays once per change.
        boolean scoped=active();if(scoped!=wasScoped&&mc.player!=null&&
            mc.player.getMainHandItem().getItem()instanceof GunItem g&&g.spec.sniper())
            PlayerAudio.play(CombatContent.weaponSound(g.spec.id+"_zoom"),.5f);
        wasScoped=scoped;
    }
    @SubscribeEvent public static void pick(InputEvent.InteractionKeyMappingTriggered e){
        if(e.isPickBlock()&&Minecraft.getInstance().player!=null&&
            Minecraft.getInstance().player.getMainHandItem().getItem()instanceof GunItem g&&
            g.spec.sniper()&&Minecraft.getInstance().options.keyPickItem.getKey().equals(KEY.getKey())){
            e.setCanceled(true);e.setSwingHand(false);
        }
    }
    @SubscribeEvent public static void fov(ViewportEvent.ComputeFov e){
        // The configured value is stored before it is overridden, so the sensitivity ratio uses
        // the player's own FOV.
        if(e.usedConfiguredFov()){unscopedFov=e.getFOV();if(active())e.setFOV(SCOPE_FOV);}
    }
    @SubscribeEvent public static void turn(CalculatePlayerTurnEvent e){
        if(!active())return;
        // Ratio of half-angle tangents; at 70° this is 0.273 / 0.700 ≈ 0.39.
        double angular=Math.tan(Math.toRadians(SCOPE_FOV)/2)/Math.tan(Math.toRadians(unscopedFov)/2);
        double gain=0.2f+e.getMouseSensitivity()*0.6f;
        // Vanilla turns at the cube of 0.6·s+0.2, so scaling that gain by the cube root scales
        // turning by angular. For s=0.5: gain 0.5, times 0.731 ≈ 0.366, giving sensitivity
        // (0.366-0.2)/0.6 ≈ 0.28.
        e.setMouseSensitivity((gain*Math.cbrt(angular)-0.2f)/0.6f);
    }

    static void render(GuiGraphics g){
        // r is half the height, so the circle touches the top and bottom edges.
        int w=g.guiWidth(),h=g.guiHeight(),cx=w/2,cy=h/2,r=h/2;
        // inset is half the circle's chord width on row y; everything outside the chord is filled
        // black.
        for(int y=0;y<h;y++){int dy=y-cy,inset=(int)Math.sqrt(Math.max(0,r*r-dy*dy));
            g.fill(0,y,cx-inset,y+1,0xFF000000);g.fill(cx+inset,y,w,y+1,0xFF000000);}
        // Dark hairlines run from the circle edge to a small gap around the centre pixel, which is
        // white (-1 is 0xFFFFFFFF).
        int line=0xFF101010;g.fill(cx-r,cy,cx-2,cy+1,line);g.fill(cx+3,cy,cx+r,cy+1,line);
        g.fill(cx,cy-r,cx+1,cy-2,line);g.fill(cx,cy+3,cx+1,cy+r,line);g.fill(cx,cy,cx+1,cy+1,-1);
    }
    private SniperScope(){}
}

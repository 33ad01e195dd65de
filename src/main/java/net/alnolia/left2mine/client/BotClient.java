/*
 * Registers the client rendering for survivor bots: two player-shaped model layers, wide-armed and
 * slim-armed, each baked at 64 by 64, and a renderer that picks one per bot from its character.
 * The model sets arm poses from the held item and the revive action before and after the standard
 * player animation. The renderer adds held item, dual pistol, bile coating and carried equipment
 * layers, skips drawing when GunPerformanceStage.showBots() is false, and hands rotation to
 * SurvivorClient for downed bots.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunItem;

@EventBusSubscriber(modid="left2mine",value=Dist.CLIENT,bus=EventBusSubscriber.Bus.MOD)
public final class BotClient {
    private static final ModelLayerLocation WIDE_LAYER=new ModelLayerLocation(CombatContent.id("survivor_bot"),"wide");
    private static final ModelLayerLocation SLIM_LAYER=new ModelLayerLocation(CombatContent.id("survivor_bot"),"slim");
    @SubscribeEvent public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event){
        event.registerLayerDefinition(WIDE_LAYER,()->LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE,false),64,64));
        event.registerLayerDefinition(SLIM_LAYER,()->LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE,true),64,64));
    }
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event){
        event.registerEntityRenderer(BotContent.SURVIVOR.get(),Renderer::new);
    }

    private static final class Model extends PlayerModel<SurvivorBot> {
        Model(ModelPart part,boolean slim){super(part,slim);}
        /**
         * Arm poses are set before super.setupAnim because the player model reads them there;
         * later item checks override earlier ones, so a gun aims like a bow, or blocks while
         * reloading, while first aid and adrenaline replace that pose.
         */
        @Override public void setupAnim(SurvivorBot bot,float swing,float amount,float age,float yaw,float pitch){
            rightArmPose=bot.getMainHandItem().getItem() instanceof GunItem
                ?(GunItem.reloadTicks(bot.getMainHandItem())>0?ArmPose.BLOCK:ArmPose.BOW_AND_ARROW):ArmPose.EMPTY;
            if(bot.getMainHandItem().is(CombatContent.FIRST_AID.get())){
                var healingPose=SurvivorClient.MEDKIT_POSE.getArmPose(bot,InteractionHand.MAIN_HAND,bot.getMainHandItem());
                rightArmPose=healingPose==null?ArmPose.ITEM:healingPose;
            }
            if(bot.getMainHandItem().is(CombatContent.ADRENALINE.get()))
                rightArmPose=bot.isUsingItem()?ArmPose.BLOCK:ArmPose.ITEM;
            crouching=bot.isCrouching();
            leftArmPose=ArmPose.EMPTY;
            super.setupAnim(bot,swing,amount,age,yaw,pitch);
            // The revive pose is applied after super.setupAnim so it overwrites the computed
            // rotations, raising both arms to about -1.55 radians, nearly level in front.
            if(bot.action().equals("revive")){
                body.xRot=.25f;head.xRot=.4f;rightArm.xRot=leftArm.xRot=-1.55f;
                rightArm.yRot=-.1f;leftArm.yRot=.1f;
            } else if(!crouching) body.xRot=0;
            // Overlay parts copy the final limb rotations last so sleeves, pants and jacket follow
            // any revive or crouch changes.
            leftPants.copyFrom(leftLeg);rightPants.copyFrom(rightLeg);
            leftSleeve.copyFrom(leftArm);rightSleeve.copyFrom(rightArm);jacket.copyFrom(body);
        }
    }

    private BotClient(){}

    private static final class Renderer extends MobRenderer<SurvivorBot,Model> {
        /**
         * The wide model is the one passed to the super constructor.
         */
        private final Model wide=model;
        private final Model slim;

        Renderer(EntityRendererProvider.Context ctx){
            super(ctx,new Model(ctx.bakeLayer(WIDE_LAYER),false),.4f);
            slim=new Model(ctx.bakeLayer(SLIM_LAYER),true);
            addLayer(new ItemInHandLayer<>(this,ctx.getItemInHandRenderer()));
            addLayer(new DualPistolLayer<>(this));
            addLayer(new BileCoatingLayer<>(this,this::getTextureLocation));
            addLayer(new RenderLayer<>(this){
                @Override public void render(PoseStack pose,MultiBufferSource buffers,int light,
                                             SurvivorBot bot,float swing,float amount,float partial,
                                             float age,float yaw,float pitch){
                    CarriedEquipmentLayer.renderCarried(pose,buffers,light,bot,getParentModel().body);
                }
            });
        }

        @Override public void render(SurvivorBot bot,float yaw,float partial,PoseStack pose,
                                     MultiBufferSource buffers,int light){
            if(!GunPerformanceStage.showBots()) return;
            // Swapping model before super.render means the attached layers, which read the parent
            // model, use the same wide or slim body.
            model=bot.character().slim()?slim:wide;
            super.render(bot,yaw,partial,pose,buffers,light);
        }

        /**
         * Invincible bots never show a name tag.
         */
        @Override protected boolean shouldShowName(SurvivorBot bot){return !bot.invincible()&&super.shouldShowName(bot);}

        @Override public ResourceLocation getTextureLocation(SurvivorBot bot){
            return CombatContent.id("textures/entity/survivors/"+bot.character().id()+".png");
        }

        @Override protected void setupRotations(SurvivorBot bot,PoseStack pose,float age,float yaw,float partial,float scale){
            // rotateDowned returns true when it has applied its own downed rotation; only
            // otherwise does the default rotation run.
            if(!SurvivorClient.rotateDowned(bot,pose,yaw)) super.setupRotations(bot,pose,age,yaw,partial,scale);
        }
    }
}

// Stand-in for Minecraft DefaultAttributes: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.CommonHooks;

public class DefaultAttributes {
    private static Map<EntityType<? extends LivingEntity>, AttributeSupplier> suppliers;

    public static AttributeSupplier getSupplier(final EntityType<? extends LivingEntity> type) {
        if (suppliers == null) {
            // Only four types are built here; Minecraft's table covers every vanilla living type.
            suppliers = Map.of(EntityType.PLAYER, Player.createAttributes().build(),
                    EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build(),
                    EntityType.ZOMBIE, Zombie.createAttributes().build(),
                    EntityType.COW, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0)
                            .add(Attributes.MOVEMENT_SPEED, 0.2).build());
        }
        final AttributeSupplier supplier = suppliers.get(type);
        return supplier != null ? supplier : CommonHooks.getAttributesView().get(type);
    }
}

// Stand-in for Minecraft FoodData: only the members this mod calls.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    /** Exhaustion drains saturation then food; with natural regeneration on, a fed player heals. */
    public void tick(final Player player) {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) {
                saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            } else {
                // Unlike the game, food drops even on peaceful difficulty, and an empty bar never
                // deals starvation damage here.
                foodLevel = Math.max(foodLevel - 1, 0);
            }
        }
        final boolean regen = player.level().getGameRules().getBoolean(GameRules.RULE_NATURAL_REGENERATION);
        final boolean hurt = player.getHealth() > 0.0F && player.getHealth() < player.getMaxHealth();
        // At full food with saturation, the game heals min(saturation, 6)/6 and adds that much
        // exhaustion, whereas this stub heals a flat 1 for 6 exhaustion.
        if (regen && hurt && foodLevel >= 18 && ++tickTimer >= (saturationLevel > 0.0F && foodLevel >= 20 ? 10 : 80)) {
            player.heal(1.0F);
            addExhaustion(6.0F);
            tickTimer = 0;
        } else if (!regen || !hurt || foodLevel < 18) {
            tickTimer = 0;
        }
    }

    public void addExhaustion(final float exhaustion) {
        exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F);
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(final int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(final float saturation) {
        saturationLevel = saturation;
    }

    public void setExhaustion(final float exhaustion) {
        exhaustionLevel = exhaustion;
    }

    public void addAdditionalSaveData(final CompoundTag tag) {
        tag.putInt("foodLevel", foodLevel);
        tag.putInt("foodTickTimer", tickTimer);
        tag.putFloat("foodSaturationLevel", saturationLevel);
        tag.putFloat("foodExhaustionLevel", exhaustionLevel);
    }

    public void readAdditionalSaveData(final CompoundTag tag) {
        if (tag.contains("foodLevel", Tag.TAG_ANY_NUMERIC)) {
            foodLevel = tag.getInt("foodLevel");
            tickTimer = tag.getInt("foodTickTimer");
            saturationLevel = tag.getFloat("foodSaturationLevel");
            exhaustionLevel = tag.getFloat("foodExhaustionLevel");
        }
    }
}

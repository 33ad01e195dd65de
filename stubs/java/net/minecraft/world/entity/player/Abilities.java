// Stand-in for Minecraft Abilities: only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;

    public float getFlyingSpeed() {
        return flyingSpeed;
    }

    public void setFlyingSpeed(final float flyingSpeed) {
        this.flyingSpeed = flyingSpeed;
    }

    /**
     * Unlike Minecraft, which also writes flySpeed and walkSpeed, the flying speed is not saved,
     * so it returns to 0.05 after a reload.
     */
    public void addSaveData(final CompoundTag tag) {
        final CompoundTag abilities = new CompoundTag();
        abilities.putBoolean("invulnerable", invulnerable);
        abilities.putBoolean("flying", flying);
        abilities.putBoolean("mayfly", mayfly);
        abilities.putBoolean("instabuild", instabuild);
        abilities.putBoolean("mayBuild", mayBuild);
        tag.put("abilities", abilities);
    }

    public void loadSaveData(final CompoundTag tag) {
        if (tag.contains("abilities", Tag.TAG_COMPOUND)) {
            final CompoundTag abilities = tag.getCompound("abilities");
            invulnerable = abilities.getBoolean("invulnerable");
            flying = abilities.getBoolean("flying");
            mayfly = abilities.getBoolean("mayfly");
            instabuild = abilities.getBoolean("instabuild");
            if (abilities.contains("mayBuild", Tag.TAG_BYTE)) {
                mayBuild = abilities.getBoolean("mayBuild");
            }
        }
    }
}

// Stand-in for Minecraft DamageEffects: only the members this mod calls.
package net.minecraft.world.damagesource;

public enum DamageEffects {
    HURT,
    THORNS,
    DROWNING,
    BURNING,
    POKING,
    FREEZING
}

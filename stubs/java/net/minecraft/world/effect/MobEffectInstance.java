// Stand-in for Minecraft MobEffectInstance: only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(final Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(final Holder<MobEffect> effect, final int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(final Holder<MobEffect> effect, final int duration, final int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(final Holder<MobEffect> effect, final int duration, final int amplifier,
            final boolean ambient, final boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(final Holder<MobEffect> effect, final int duration, final int amplifier,
            final boolean ambient, final boolean visible, final boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.clamp(amplifier, 0, 255);
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(final MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean is(final Holder<MobEffect> other) {
        return effect.value() == other.value();
    }

    /** Takes the stronger or longer of the two; true when something changed. */
    public boolean update(final MobEffectInstance other) {
        boolean changed = false;
        // A weaker effect that lasts longer is simply dropped here; Minecraft keeps it as a hidden
        // effect that takes over when this one ends.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.isInfiniteDuration()
                || !isInfiniteDuration() && other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        // Ambient is copied whenever any of the three flags differ, unlike Minecraft, which
        // changes it only when the new effect is not ambient or amplifier or duration changed.
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /** One tick of the effect; false once it has run out. */
    public boolean tick(final LivingEntity entity, final Runnable onUpdate) {
        // onUpdate is never run in this stub; Minecraft runs it when a hidden weaker effect takes
        // over at the end of this one.
        if (duration == 0) {
            return false;
        }
        if (effect.value().shouldApplyEffectTickThisTick(isInfiniteDuration() ? 0 : duration, amplifier)
                && !effect.value().applyEffectTick(entity, amplifier)) {
            entity.removeEffect(effect);
        }
        if (!isInfiniteDuration()) {
            duration--;
        }
        return duration != 0;
    }

    public void onEffectAdded(final LivingEntity entity) {
        effect.value().onEffectAdded(entity, amplifier);
    }

    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.MOB_EFFECT.getKey(effect.value())));
        tag.putInt("duration", duration);
        tag.putByte("amplifier", (byte) amplifier);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        tag.putBoolean("show_icon", showIcon);
        return tag;
    }

    public static MobEffectInstance load(final CompoundTag tag) {
        final ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        final MobEffect effect = id == null ? null : BuiltInRegistries.MOB_EFFECT.get(id);
        if (effect == null) {
            return null;
        }
        return new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect), tag.getInt("duration"),
                tag.getByte("amplifier") & 0xFF, tag.getBoolean("ambient"), tag.getBoolean("show_particles"),
                tag.getBoolean("show_icon"));
    }

    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}

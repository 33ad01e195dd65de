// Stand-in for Minecraft WeighedSoundEvents: only the members this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();

    public int getWeight() {
        int weight = 0;
        for (final Sound sound : list) weight += sound.getWeight();
        return weight;
    }

    public Sound getSound(final RandomSource random) {
        final int weight = getWeight();
        if (list.isEmpty() || weight == 0) return SoundManager.EMPTY_SOUND;
        int pick = random.nextInt(weight);
        for (final Sound sound : list) {
            pick -= sound.getWeight();
            if (pick < 0) return sound;
        }
        return SoundManager.EMPTY_SOUND;
    }

    public void addSound(final Sound sound) { list.add(sound); }
}

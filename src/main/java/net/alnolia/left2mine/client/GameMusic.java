/*
 * Owns every 2D soundtrack cue: one current track plus a separate horde-warning sound that can
 * overlap it, both played as non-positional MUSIC-source sounds. Session cues from the server pass
 * through cue(), which drops cues for other dimensions and, after a defeat, everything except
 * START and STOP. context() runs before each entry point and stops all music whenever the client
 * level object changes, so sounds never outlive the world they were cued for. On the title screen
 * with no level, tick() starts looping menu music. Vanilla music from the minecraft namespace is
 * suppressed so it cannot compete.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.session.SessionMusic;

/** Exclusive 2D soundtrack owner for menu, game-start, safe-room, horde-warning and defeat music. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class GameMusic {
  private static ClientLevel level;
  private static SoundInstance current;
  private static SoundInstance warning;
  private static boolean menu;
  private static boolean defeat;

  static boolean defeatActive() {
    return defeat;
  }

  /**
   * stop() clears the defeat flag, so defeat must be set after it; the inner play() then calls
   * context() again, but the level is unchanged so nothing is stopped.
   */
  public static void playDefeat(SoundEvent event) {
    context();
    stop();
    defeat = true;
    play(event, 1F);
  }

  /**
   * Compares by reference, so any change, including to or from null, stops everything before the
   * new level is recorded.
   */
  private static void context() {
    var next = Minecraft.getInstance().level;
    if (level != next) {
      stop();
      level = next;
    }
  }

  /**
   * The horde warning is matched by sound location and only replaces the previous warning, leaving
   * the current track playing; any other event stops both the warning and the current track and
   * ends menu mode.
   */
  public static SoundInstance play(SoundEvent event, float volume) {
    context();
    if (event.getLocation().equals(CombatContent.HORDE_WARNING.get().getLocation())) {
      stopWarning();
      warning = sound(event, volume, false);
      Minecraft.getInstance().getSoundManager().play(warning);
      return warning;
    }
    stopWarning();
    if (current != null) Minecraft.getInstance().getSoundManager().stop(current);
    menu = false;
    current = sound(event, volume, false);
    Minecraft.getInstance().getSoundManager().play(current);
    return current;
  }

  private static void stopWarning() {
    if (warning != null) Minecraft.getInstance().getSoundManager().stop(warning);
    warning = null;
  }

  /**
   * The final true makes the position relative to the listener; with zero offsets and no
   * attenuation the track sounds the same wherever the player stands.
   */
  private static SoundInstance sound(SoundEvent event, float volume, boolean loop) {
    return new SimpleSoundInstance(
        event.getLocation(),
        SoundSource.MUSIC,
        volume,
        1F,
        RandomSource.create(),
        loop,
        0,
        SoundInstance.Attenuation.NONE,
        0D,
        0D,
        0D,
        true);
  }

  /**
   * Stops every MUSIC-source sound, not just the two tracked instances, then resets all flags.
   */
  public static void stop() {
    HordeMusic.clear();
    SpecialAmbience.clear();
    Minecraft.getInstance().getSoundManager().stop(null, SoundSource.MUSIC);
    warning = null;
    current = null;
    menu = false;
    defeat = false;
  }

  @SubscribeEvent
  public static void cue(SessionMusic.Received event) {
    context();
    if (level == null || !level.dimension().location().equals(event.cue.dimension())) return;
    // A START cue clears defeat just below, so a new game can resume normal cues.
    if (defeat && event.cue.kind() != SessionMusic.Kind.STOP && event.cue.kind() != SessionMusic.Kind.START) return;
    if (event.cue.kind() == SessionMusic.Kind.START) defeat = false;
    switch (event.cue.kind()) {
      case START -> play(CombatContent.GAME_START.get(), 0.75F);
      case SAFEROOM -> {
        HordeMusic.clear();
        SpecialAmbience.clear();
        play(CombatContent.SAFEROOM_MUSIC.get(), 0.75F);
      }
      // This reaches play()'s warning branch, so the horde warning overlays the current track at
      // double volume.
      case HORDE -> play(CombatContent.HORDE_WARNING.get(), 2F);
      // Panic ends only the warning; the current track keeps playing.
      case PANIC -> stopWarning();
      case STOP -> stop();
    }
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    context();
    var mc = Minecraft.getInstance();
    // The menu flag makes this fire once per return to the title screen rather than every tick.
    if (mc.level == null && mc.screen instanceof TitleScreen && !menu) {
      stop();
      menu = true;
      current = sound(CombatContent.MENU_MUSIC.get(), 1F, true);
      mc.getSoundManager().play(current);
    }
    // Restarts menu music after it stops, but not while the music or master volume is zero.
    if (menu
        && current != null
        && !mc.getSoundManager().isActive(current)
        && mc.options.getSoundSourceVolume(SoundSource.MUSIC) > 0F
        && mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0F)
      mc.getSoundManager().play(current);
  }

  @SubscribeEvent
  public static void vanilla(PlaySoundEvent event) {
    var sound = event.getSound();
    if (sound != null
        && sound.getSource() == SoundSource.MUSIC
        && sound.getLocation().getNamespace().equals("minecraft")) event.setSound(null);
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    // Resetting level to null means the next context() treats any later level as a change.
    stop();
    level = null;
  }

  static SoundInstance current() {
    return current;
  }

  static SoundInstance warning() {
    return warning;
  }

  private GameMusic() {}
}

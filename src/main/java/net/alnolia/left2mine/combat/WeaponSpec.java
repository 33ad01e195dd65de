/*
 * Fixed table of weapon stats. Each constant bundles ammo and timing data, an optional
 * shell-by-shell reload, spread and recoil inputs, per-shot damage and penetration values, sound
 * ids and a muzzle offset. The methods derive category flags, fire rate and reload timing either
 * from which constant they are called on or from these records. Half-millisecond timings become
 * ticks through (x + 99) / 100, which is a ceiling division by 100 because a 50 ms tick is 100
 * half-milliseconds.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.phys.Vec3;

/**
 * Handling, shot, and timing table for every weapon.
 *
 * <p>Cycle and shell-reload timings are in half-milliseconds and rounded up to ticks.</p>
 */
public enum WeaponSpec {
    /**
     * Ammo arguments in order are magazine, reserve, cycle, reload, empty reload, deploy,
     * automatic, shells and reload finish. The pistols' reserve of 0 pairs with infinite() being
     * true for them.
     */
    PISTOL("pistol",
            new Ammo(15, 0, 350, 34, 40, 10, false, false, 0),
            null,
            new Handling(2.0f, 0.5f, 1.5f, 3.0f, 3.0f, 30.0f, 1.0f, 5.0f, 0.0f, 0.0f),
            new Shot(1, 36.0f, 1.0f, 2500.0f, 0.75f, 0.0f, 2, 30.0f, 0.0f, 0.0f),
            "pistol_fire", "pistol_equip", "pistol_reload", new Vec3(8.0, 11.85, 24.42)),
    DUAL_PISTOL("dual_pistol",
            new Ammo(30, 0, 150, 47, 50, 13, false, false, 0),
            null,
            new Handling(2.0f, 0.5f, 1.5f, 3.0f, 3.0f, 30.0f, 1.0f, 5.0f, 0.0f, 0.0f),
            new Shot(1, 36.0f, 1.0f, 2500.0f, 0.75f, 0.0f, 2, 30.0f, 0.0f, 0.0f),
            "dual_pistol_fire", "dual_pistol_equip", "pistol_reload", new Vec3(8.0, 11.85, 24.42)),
    MAGNUM("magnum",
            new Ammo(8, 0, 600, 34, 40, 10, false, false, 0),
            null,
            new Handling(4.0f, 0.5f, 1.25f, 3.0f, 3.0f, 30.0f, 2.0f, 5.0f, 0.0f, 0.0f),
            new Shot(1, 80.0f, 3.0f, 3500.0f, 0.75f, 0.0f, 2, 50.0f, 0.0f, 0.0f),
            "magnum_fire", "magnum_equip", "magnum_clip_out", new Vec3(8.0, 11.9, 27.82)),
    AK47("ak47",
            new Ammo(40, 360, 260, 48, 48, 20, true, false, 0),
            null,
            new Handling(2.0f, 0.5f, 1.0f, 3.0f, 6.0f, 35.0f, 1.6f, 7.0f, 0.0f, 0.0f),
            new Shot(1, 58.0f, 2.0f, 3000.0f, 0.97f, 1500.0f, 2, 50.0f, 0.0f, 0.0f),
            "ak47_fire", "ak47_equip", "ak47_clip_out", new Vec3(8.0, 9.91625, 31.7475)),
    M16("m16rifle",
            new Ammo(50, 360, 175, 44, 44, 20, true, false, 0),
            null,
            new Handling(1.2f, 0.05f, 0.4f, 1.5f, 5.0f, 30.0f, 0.75f, 5.0f, 0.0f, 0.0f),
            new Shot(1, 33.0f, 2.25f, 3000.0f, 0.97f, 1500.0f, 2, 50.0f, 0.0f, 0.0f),
            "m16rifle_fire", "m16rifle_equip", "m16rifle_clip_out", new Vec3(8.0, 9.55, 31.01)),
    COMBAT_RIFLE("scarrifle",
            new Ammo(60, 360, 140, 66, 66, 20, true, false, 0),
            null,
            new Handling(1.0f, 0.05f, 0.35f, 1.25f, 4.0f, 25.0f, 0.6f, 4.0f, 0.0f, 0.0f),
            new Shot(1, 44.0f, 2.0f, 3000.0f, 0.97f, 1500.0f, 2, 50.0f, 0.0f, 0.0f),
            "scarrifle_fire", "scarrifle_equip", "scarrifle_clip_out", new Vec3(8.0, 10.435064935, 32.0)),
    HUNTING_RIFLE("huntingrifle",
            new Ammo(15, 150, 500, 63, 76, 20, true, false, 0),
            null,
            new Handling(1.5f, 0.0f, 0.1f, 1.5f, 3.0f, 15.0f, 1.0f, 8.0f, 0.0f, 0.0f),
            new Shot(1, 90.0f, 3.0f, 8192.0f, 1.0f, 0.0f, 2, 50.0f, 0.0f, 8192.0f),
            "huntingrifle_fire", "huntingrifle_equip", "huntingrifle_clip_out", new Vec3(8.0, 12.0, 31.5)),
    SNIPER_RIFLE("sniperrifle",
            new Ammo(30, 180, 500, 67, 67, 20, true, false, 0),
            null,
            new Handling(1.5f, 0.05f, 0.5f, 1.5f, 5.0f, 15.0f, 1.0f, 8.0f, 0.0f, 0.0f),
            new Shot(1, 90.0f, 3.0f, 8192.0f, 1.0f, 0.0f, 2, 50.0f, 0.0f, 8192.0f),
            "sniperrifle_fire", "sniperrifle_equip", "sniperrifle_clip_out", new Vec3(8.0, 12.0, 31.5)),
    SMG("submachinegun",
            new Ammo(50, 650, 125, 45, 45, 20, true, false, 0),
            null,
            new Handling(0.9f, 0.7f, 1.0f, 1.7f, 3.0f, 30.0f, 0.32f, 5.0f, 0.0f, 0.0f),
            new Shot(1, 20.0f, 1.5f, 2500.0f, 0.84f, 0.0f, 2, 30.0f, 0.0f, 0.0f),
            "smg_fire", "submachinegun_equip", "submachinegun_clip_out", new Vec3(8.0, 8.77, 17.955)),
    SILENCED_SMG("silencedsubmachinegun",
            new Ammo(50, 650, 125, 45, 45, 20, true, false, 0),
            null,
            new Handling(1.0f, 0.85f, 1.2f, 1.7f, 3.0f, 30.0f, 0.4f, 5.0f, 0.0f, 0.0f),
            new Shot(1, 25.0f, 1.5f, 2200.0f, 0.84f, 900.0f, 2, 30.0f, 0.0f, 0.0f),
            "silenced_smg_fire", "silencedsubmachinegun_equip",
            "silencedsubmachinegun_clip_out", new Vec3(8.0, 9.37, 25.32)),
    /**
     * The four shotgun constants are the only ones that pass a ShellReload and set shells to true.
     */
    PUMP_SHOTGUN("pumpshotgun",
            new Ammo(8, 72, 1000, 10, 10, 20, false, true, 12),
            new ShellReload(950, 1000, 1200),
            new Handling(4.0f, 0.0f, 0.8f, 2.5f, 1.5f, 5.0f, 1.0f, 5.0f, 5.0f, 7.5f),
            new Shot(10, 25.0f, 3.0f, 3000.0f, 0.7f, 0.0f, 2, 30.0f, 500.0f, 300.0f),
            "pumpshotgun_fire", "pumpshotgun_equip", "pumpshotgun_load_shell", new Vec3(8.0, 10.835, 31.45)),
    CHROME_SHOTGUN("chromeshotgun",
            new Ammo(8, 72, 1000, 10, 10, 20, false, true, 12),
            new ShellReload(950, 1000, 1200),
            new Handling(4.0f, 0.0f, 0.8f, 2.5f, 1.5f, 5.0f, 1.0f, 5.0f, 3.0f, 5.0f),
            new Shot(8, 31.0f, 3.0f, 3000.0f, 0.7f, 0.0f, 2, 30.0f, 500.0f, 300.0f),
            "chromeshotgun_fire", "chromeshotgun_equip", "chromeshotgun_load_shell", new Vec3(8.0, 10.835, 31.45)),
    AUTO_SHOTGUN("autoshotgun",
            new Ammo(10, 90, 300, 8, 8, 20, true, true, 14),
            new ShellReload(900, 750, 1350),
            new Handling(3.0f, 0.0f, 0.8f, 2.5f, 1.5f, 5.0f, 20.0f, 5.0f, 4.0f, 8.5f),
            new Shot(11, 23.0f, 3.0f, 3000.0f, 0.7f, 0.0f, 2, 30.0f, 500.0f, 300.0f),
            "autoshotgun_fire", "autoshotgun_equip", "autoshotgun_load_shell", new Vec3(8.0, 9.92, 31.56)),
    COMBAT_SHOTGUN("combatshotgun",
            new Ammo(10, 90, 300, 8, 8, 20, true, true, 14),
            new ShellReload(900, 750, 1400),
            new Handling(3.0f, 0.0f, 0.75f, 2.5f, 1.5f, 5.0f, 22.0f, 6.0f, 3.5f, 8.0f),
            new Shot(9, 28.0f, 3.0f, 3000.0f, 0.7f, 0.0f, 2, 30.0f, 500.0f, 300.0f),
            "combatshotgun_fire", "combatshotgun_equip", "combatshotgun_load_shell", new Vec3(8.0, 11.25, 31.02)),
    /**
     * The Shot has zero penetration layers, unlike the other weapons.
     */
    GRENADE_LAUNCHER("grenadelauncher",
            new Ammo(1, 30, 1000, 67, 67, 20, false, false, 0),
            null,
            new Handling(1.2f, 0.05f, 0.4f, 1.5f, 5.0f, 30.0f, 0.75f, 5.0f, 0.0f, 0.0f),
            new Shot(1, 400.0f, 1.0f, 3000.0f, 1.0f, 0.0f, 0, 0.0f, 0.0f, 0.0f),
            "grenadelauncher_fire", "grenadelauncher_equip", "grenadelauncher_latch_open", new Vec3(8.0, 12.0, 32.0)),
    /**
     * Reload timings are zero and reloadable() is false for this constant, and its reload sound
     * repeats the equip sound.
     */
    M60("m60",
            new Ammo(150, 0, 220, 0, 0, 20, true, false, 0),
            null,
            new Handling(2.0f, 0.5f, 1.0f, 3.0f, 6.0f, 35.0f, 1.6f, 7.0f, 0.0f, 0.0f),
            new Shot(1, 50.0f, 2.5f, 3000.0f, 0.97f, 1500.0f, 2, 50.0f, 0.0f, 0.0f),
            "m60_fire", "m60_equip", "m60_equip", new Vec3(8.0, 12.0, 32.0));

    public final String id;
    public final Ammo ammo;
    /**
     * Null for every non-shotgun; initialReloadTicks checks it first.
     */
    public final ShellReload shellReload;
    public final Handling handling;
    public final Shot shot;
    public final String fireSound;
    public final String equipSound;
    public final String reloadSound;
    public final Vec3 muzzle;

    WeaponSpec(String id,
               Ammo ammo,
               ShellReload shellReload,
               Handling handling,
               Shot shot,
               String fireSound,
               String equipSound,
               String reloadSound,
               Vec3 muzzle) {
        this.id = id;
        this.ammo = ammo;
        this.shellReload = shellReload;
        this.handling = handling;
        this.shot = shot;
        this.fireSound = fireSound;
        this.equipSound = equipSound;
        this.reloadSound = reloadSound;
        this.muzzle = muzzle;
    }

    public boolean infinite() {
        return this == PISTOL || this == DUAL_PISTOL || this == MAGNUM;
    }

    /**
     * True for every constant.
     */
    public boolean animated() {
        return true;
    }

    public boolean specialWeapon() {
        return this == GRENADE_LAUNCHER || this == M60;
    }

    /**
     * True for every constant except the three pistols, the grenade launcher and the M60.
     */
    public boolean ammoPileRefill() {
        return !infinite() && !specialWeapon();
    }

    public boolean reloadable() {
        return this != M60;
    }

    public boolean sniper() {
        return this == HUNTING_RIFLE || this == SNIPER_RIFLE;
    }

    /**
     * The combat rifle fires three rounds per trigger pull; all others fire one.
     */
    public int burstRounds() {
        return this == COMBAT_RIFLE ? 3 : 1;
    }

    /**
     * Fixed per constant, independent of the ammo cycle.
     */
    public int fireMotionTicks() {
        return switch (this) {
            case M60 -> 15;
            case SMG, SILENCED_SMG, M16 -> 10;
            case PUMP_SHOTGUN, CHROME_SHOTGUN -> 19;
            default -> 20;
        };
    }

    /**
     * Follows the Ammo shells flag, which is true for the four shotgun constants.
     */
    public boolean shotgun() {
        return ammo.shells();
    }

    public boolean automaticShotgun() {
        return this == AUTO_SHOTGUN || this == COMBAT_SHOTGUN;
    }

    /**
     * The three pistols go in slot 1 and everything else in slot 0.
     */
    public int slot() {
        return infinite() ? 1 : 0;
    }

    /** Full trigger period in half-milliseconds. */
    public int triggerCycleHalfMillis(boolean held) {
        // Overrides the ammo cycle for some weapons. The combat rifle's 700 gives 7 ticks although
        // its Ammo cycle of 140 would give 2. The automatic shotguns slow from 530 (6 ticks) to
        // 934 (10 ticks) when held.
        return switch (this) {
            case COMBAT_RIFLE -> 700;
            case AUTO_SHOTGUN, COMBAT_SHOTGUN -> held ? 934 : 530;
            case PUMP_SHOTGUN, CHROME_SHOTGUN -> 1750;
            default -> ammo.cycleHalfMillis();
        };
    }

    /** Ticks between shots, rounded toward slower fire. */
    public int fireInterval() {
        // Always uses the tap cycle. For example the AK47's 260 gives (260 + 99) / 100 = 3 ticks,
        // the pistol's 350 gives 4 and the pump shotgun's 1750 gives 18.
        return (triggerCycleHalfMillis(false) + 99) / 100;
    }

    /**
     * Shell weapons always start with the shell start time, for example 950 giving 10 ticks for
     * the pump shotgun. Others pick the empty reload only at zero rounds: the hunting rifle takes
     * 76 ticks empty versus 63 with rounds left.
     */
    public int initialReloadTicks(int rounds) {
        if (shellReload != null) return shellReload.startTicks();
        return rounds == 0
                ? ammo.emptyReloadTicks()
                : ammo.reloadTicks();
    }

    public float fireVolume() {
        return this == PISTOL || this == DUAL_PISTOL ? 0.7f : 0.5f;
    }

    /**
     * The random input is clamped to [0, 1], giving 0.97 to 1.03 for the two pistol constants and
     * the M60, and 1.0 for all others.
     */
    public float firePitch(float random) {
        return this == PISTOL || this == DUAL_PISTOL || this == M60
                ? 0.97f + Math.clamp(random, 0.0f, 1.0f) * 0.06f
                : 1.0f;
    }

    /**
     * Only cycleHalfMillis is in half-milliseconds; the reload, empty-reload, deploy and
     * reload-finish fields are already ticks and are used unconverted.
     */
    public record Ammo(int magazine,
                       int reserve,
                       int cycleHalfMillis,
                       int reloadTicks,
                       int emptyReloadTicks,
                       int deployTicks,
                       boolean automatic,
                       boolean shells,
                       int reloadFinishTicks) {
        /**
         * Ignores the overrides in triggerCycleHalfMillis, so for the combat rifle this gives 2
         * ticks while fireInterval gives 7.
         */
        public int fireTicks() {
            return (cycleHalfMillis + 99) / 100;
        }
    }

    /** Recoil, spread, and bloom inputs. */
    public record Handling(float recoil,
                            float duckSpread,
                            float standSpread,
                            float airSpread,
                            float moveSpread,
                            float maxBloom,
                            float bloomAdd,
                            float bloomDecay,
                            float pelletPitch,
                            float pelletYaw) {
        /** Stand-still spread. */
        public float accuracy() {
            return standSpread;
        }

        /**
         * False for every weapon.
         */
        public boolean doubleBloomDecay() {
            return false;
        }
    }

    /**
     * Pellets is the number of hits per shot: 8 to 11 for the shotguns and 1 for everything else.
     */
    public record Shot(int pellets,
                       float damage,
                       float power,
                       float range,
                       float rangeModifier,
                       float gainRange,
                       int penetrationLayers,
                       float penetrationPower,
                       float penetrationMaxDistance,
                       float characterPenetrationMaxDistance) {}

    /** Start, insert, and end timings for shell-by-shell reloads. */
    public record ShellReload(int startHalfMillis, int insertHalfMillis, int endHalfMillis) {
        /**
         * Each timing is rounded up separately, for example 900, 750 and 1350 give 9, 8 and 14
         * ticks for the auto shotgun.
         */
        public int startTicks() {
            return (startHalfMillis + 99) / 100;
        }

        public int insertTicks() {
            return (insertHalfMillis + 99) / 100;
        }

        public int endTicks() {
            return (endHalfMillis + 99) / 100;
        }
    }
}

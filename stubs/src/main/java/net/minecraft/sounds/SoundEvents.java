// Stand-in for Minecraft's sound list.
package net.minecraft.sounds;

/**
 * Unregistered here, unlike Minecraft's, whose events are registry entries.
 */
public final class SoundEvents {
    public static final SoundEvent IRON_GOLEM_REPAIR = new SoundEvent("entity.iron_golem.repair");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = new SoundEvent("entity.firework_rocket.blast");
    public static final SoundEvent GENERIC_SPLASH = new SoundEvent("entity.generic.splash");
    public static final SoundEvent PARROT_AMBIENT = new SoundEvent("entity.parrot.ambient");
    public static final SoundEvent PARROT_HURT = new SoundEvent("entity.parrot.hurt");
    public static final SoundEvent PARROT_DEATH = new SoundEvent("entity.parrot.death");

    private SoundEvents() {
    }
}

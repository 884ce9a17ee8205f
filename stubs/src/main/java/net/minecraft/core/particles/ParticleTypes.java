// Stand-in for Minecraft's particle types.
package net.minecraft.core.particles;

/**
 * Unregistered named records, unlike Minecraft's registered particle types.
 */
public final class ParticleTypes {
    public static final ParticleOptions FLAME = new ParticleOptions("flame");
    public static final ParticleOptions SMOKE = new ParticleOptions("smoke");
    public static final ParticleOptions CRIT = new ParticleOptions("crit");
    public static final ParticleOptions SNOWFLAKE = new ParticleOptions("snowflake");
    public static final ParticleOptions ITEM_SNOWBALL = new ParticleOptions("item_snowball");

    private ParticleTypes() {
    }
}

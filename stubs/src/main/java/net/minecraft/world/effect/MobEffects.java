// Stand-in for Minecraft's status effect list.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect MOVEMENT_SLOWDOWN = new MobEffect("slowness");

    private MobEffects() {
    }
}

// Stand-in for Minecraft's damage source factory.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Types are plain strings, not registry holders.
 */
public class DamageSources {
    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity owner) {
        return new DamageSource("mob_projectile", projectile, owner);
    }

    public DamageSource fall() {
        return new DamageSource("fall", null, null);
    }
}

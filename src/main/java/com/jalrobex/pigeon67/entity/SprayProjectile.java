/*
 * A frost projectile that flies straight, leaves a snowflake trail on the client and slows the
 * players it hits. Each tick discards it once its lifetime runs out or its path leaves loaded
 * chunks. It then lets the parent projectile move and collide, and writes back the previous
 * velocity so the speed never decays. Impacts are handled only on the server, where a hit on
 * either a block or an entity spawns a particle splash and removes the projectile.
 */
package com.jalrobex.pigeon67.entity;

import com.jalrobex.pigeon67.Config;
import com.jalrobex.pigeon67.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class SprayProjectile extends ThrowableItemProjectile {
    /**
     * Lifetime in ticks: one second of flight at 20 ticks per second.
     */
    private static final int LIFETIME = 20;

    public SprayProjectile(EntityType<? extends SprayProjectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public SprayProjectile(Level level, LivingEntity owner) {
        super(ModEntities.SPRAY.get(), owner, level);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.SNOWBALL;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0;
    }

    @Override
    public void tick() {
        // The start point is captured before the parent tick moves the projectile, so the trail
        // can span the distance covered in this tick.
        Vec3 start = this.position();
        Vec3 velocity = this.getDeltaMovement();
        Vec3 next = start.add(velocity);
        if (this.tickCount >= LIFETIME || !this.level().hasChunksAt(BlockPos.containing(
                Math.min(start.x, next.x), Math.min(start.y, next.y), Math.min(start.z, next.z)),
                BlockPos.containing(Math.max(start.x, next.x), Math.max(start.y, next.y), Math.max(start.z, next.z)))) {
            this.discard();
            return;
        }
        super.tick();
        if (!this.isRemoved()) {
            this.setDeltaMovement(velocity);
            if (this.level().isClientSide) {
                // The trail uses one snowflake per fifth of a block travelled, clamped to 2..12. A
                // speed of 0.5 gives ceil(2.5) = 3, 0.1 gives 2, and 3 gives 12.
                int particleCount = Math.min(12, Math.max(2, (int) Math.ceil(velocity.length() * 5.0)));
                for (int particle = 0; particle < particleCount; particle++) {
                    // The fractions (particle + 1) / particleCount run from 1/n to 1. For n = 3
                    // the particles land at one third, at two thirds and at the new position,
                    // never at the start.
                    Vec3 point = start.lerp(this.position(), (particle + 1.0) / particleCount);
                    this.level().addParticle(ParticleTypes.SNOWFLAKE, point.x, point.y, point.z, 0.0, 0.0, 0.0);
                }
            }
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return target instanceof Player player && !player.isCreative() && !player.isSpectator()
                && target != this.getOwner()
                && super.canHitEntity(target);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // On the client the hit is ignored, and the projectile is not discarded here.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        if (result.getEntity() instanceof Player player && !player.isCreative() && !player.isSpectator() && player != this.getOwner()) {
            // Amplifier 1 means Slowness II, lasting the configured number of ticks and credited
            // to the owner.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, Config.SLOW_TICKS.get(), 1), this.getOwner());
        }
        // The splash and removal happen even when the hit entity could not receive the effect.
        this.splash(level, result.getLocation());
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        this.splash(level, result.getLocation());
        this.discard();
    }

    private void splash(ServerLevel level, Vec3 hit) {
        // The splash is 12 snowball and 6 snowflake particles, spread 0.15 blocks on each axis.
        level.sendParticles(ParticleTypes.ITEM_SNOWBALL, hit.x, hit.y, hit.z, 12, 0.15, 0.15, 0.15, 0.03);
        level.sendParticles(ParticleTypes.SNOWFLAKE, hit.x, hit.y, hit.z, 6, 0.15, 0.15, 0.15, 0.015);
    }
}

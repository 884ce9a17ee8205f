/*
 * A straight-flying bullet that damages only players in survival or adventure mode and expires
 * after a fixed number of ticks. Each tick first discards it if its lifetime is up or its path
 * leaves loaded chunks. It then lets the parent projectile move it and check collisions, and
 * finally writes back the velocity it had before the move. Entity hits are filtered twice: once in
 * canHitEntity, and again on the server before damage is dealt.
 */
package com.jalrobex.pigeon67.entity;

import com.jalrobex.pigeon67.Config;
import com.jalrobex.pigeon67.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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

public class BulletProjectile extends ThrowableItemProjectile {
    /**
     * Age limit in ticks. At 20 ticks per second that is two seconds, so a speed of 1.5 blocks per
     * tick reaches about 60 blocks.
     */
    private static final int LIFETIME = 40;

    public BulletProjectile(EntityType<? extends BulletProjectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public BulletProjectile(Level level, LivingEntity owner) {
        super(ModEntities.BULLET.get(), owner, level);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.GOLD_NUGGET;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0;
    }

    @Override
    public void tick() {
        Vec3 velocity = this.getDeltaMovement();
        Vec3 next = this.position().add(velocity);
        // The box from the current to the next position must lie in loaded chunks; otherwise the
        // bullet is removed before it moves.
        if (this.tickCount >= LIFETIME || !this.level().hasChunksAt(BlockPos.containing(
                Math.min(this.getX(), next.x), Math.min(this.getY(), next.y), Math.min(this.getZ(), next.z)),
                BlockPos.containing(Math.max(this.getX(), next.x), Math.max(this.getY(), next.y), Math.max(this.getZ(), next.z)))) {
            this.discard();
            return;
        }
        super.tick();
        if (!this.isRemoved()) {
            // Restoring the pre-tick velocity overrides any change the parent tick made, so the
            // speed stays constant.
            this.setDeltaMovement(velocity);
            if (this.level().isClientSide) {
                this.level().addParticle(ParticleTypes.CRIT, this.getX(), this.getY(), this.getZ(), 0.0, 0.0, 0.0);
            }
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Every other entity, including the owner, is not a collision target, so the bullet passes
        // through it.
        return target instanceof Player player && !player.isCreative() && !player.isSpectator()
                && target != this.getOwner()
                && super.canHitEntity(target);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!this.level().isClientSide) {
            if (result.getEntity() instanceof Player player && !player.isCreative() && !player.isSpectator() && player != this.getOwner()) {
                // The owner counts as the attacker only if it is a living entity; otherwise the
                // damage source has none.
                LivingEntity owner = this.getOwner() instanceof LivingEntity living ? living : null;
                player.hurt(this.damageSources().mobProjectile(this, owner), Config.BULLET_DAMAGE.get().floatValue());
            }
            // The bullet is discarded on any server-side entity hit, even when no damage was
            // dealt.
            this.discard();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (!this.level().isClientSide) {
            this.discard();
        }
    }
}

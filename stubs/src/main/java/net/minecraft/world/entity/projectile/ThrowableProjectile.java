// Stand-in for Minecraft's thrown projectile: each tick it hits what lies along its step, then moves.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class ThrowableProjectile extends Projectile {
    /**
     * How much an entity's box is grown for a projectile to hit it.
     */
    private static final double HIT_MARGIN = 0.3;

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Starts just below the owner's eyes.
     */
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity owner, Level level) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        EntityHitResult entityHit = findHitEntity(from, to);
        if (entityHit != null) {
            hit = entityHit;
        }
        if (hit.getType() != HitResult.Type.MISS && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
            onHit(hit);
        }
        setPos(from.add(motion));
        // No bubble particles are added in water here, unlike the game.
        setDeltaMovement(motion.scale(isInWater() ? 0.8 : 0.99).add(0.0, -getGravity(), 0.0));
    }

    /**
     * The nearest entity that the projectile may hit whose grown box the segment enters.
     */
    @Nullable
    private EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        EntityHitResult nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity entity : level().getEntitiesOfClass(Entity.class, getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0),
                entity -> entity != this && canHitEntity(entity))) {
            Vec3 point = entity.getBoundingBox().inflate(HIT_MARGIN).clip(from, to).orElse(null);
            if (point != null && from.distanceToSqr(point) < nearestDistance) {
                nearestDistance = from.distanceToSqr(point);
                nearest = new EntityHitResult(entity, point);
            }
        }
        return nearest;
    }
}

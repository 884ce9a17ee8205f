// Stand-in for Minecraft's living entity: health from attributes, hurt immunity, effects, gravity.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    /**
     * A hit starts 20 ticks of immunity; in the first 10 only damage above the last hit counts.
     */
    private static final int IMMUNITY_TICKS = 20;

    public float yBodyRot;
    public float yHeadRot;
    public int invulnerableTime;
    public int deathTime;
    private final AttributeSupplier attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float lastHurt;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier(type);
        setHealth(getMaxHealth());
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH, 1.0F);
    }

    public double getAttributeValue(Attribute attribute) {
        return attributes.getValue(attribute);
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH, Mth.clamp(health, 0.0F, getMaxHealth()));
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.08;
    }

    protected boolean isInvulnerableTo(DamageSource source) {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Here the amount comes off health as given, while Minecraft first reduces it by armor,
        // enchantments, resistance and absorption.
        if (isInvulnerableTo(source) || isRemoved() || isDeadOrDying()) {
            return false;
        }
        if (invulnerableTime > IMMUNITY_TICKS / 2) {
            if (amount <= lastHurt) {
                return false;
            }
            setHealth(getHealth() - (amount - lastHurt));
        } else {
            invulnerableTime = IMMUNITY_TICKS;
            setHealth(getHealth() - amount);
        }
        lastHurt = amount;
        SoundEvent sound = isDeadOrDying() ? getDeathSound() : getHurtSound(source);
        if (sound != null) {
            playSound(sound, 1.0F, 1.0F);
        }
        return true;
    }

    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        int damage = Mth.ceil((distance - 3.0F) * damageMultiplier);
        return damage > 0 && hurt(source, damage);
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null || effect.getAmplifier() > current.getAmplifier()
                || effect.getAmplifier() == current.getAmplifier() && effect.getDuration() > current.getDuration()) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return false;
    }

    @Nullable
    public MobEffectInstance getEffect(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        activeEffects.values().removeIf(effect -> !effect.tick());
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    protected void tickDeath() {
        if (++deathTime >= 20) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Minecraft runs aiStep on both sides whenever the entity is not removed, while here only
        // the server runs it.
        if (!level().isClientSide) {
            aiStep();
        }
    }

    protected void aiStep() {
        travel(Vec3.ZERO);
    }

    /**
     * Moves by the motion, then applies gravity and drag; the ground slows horizontal motion more
     * than the air.
     */
    public void travel(Vec3 input) {
        // Here the input is added unscaled and friction is fixed, while Minecraft scales input by
        // speed and facing and uses the friction of the block below, so ice slides farther.
        move(MoverType.SELF, getDeltaMovement().add(input));
        float friction = onGround() ? 0.546F : 0.91F;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * friction, (motion.y - getGravity()) * 0.98, motion.z * friction);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) {
            setHealth(tag.getFloat("Health"));
        }
    }
}

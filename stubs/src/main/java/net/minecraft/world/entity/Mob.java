// Stand-in for Minecraft's mob: AI on or off, target, navigation, persistence.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private static final EntityDataAccessor<Boolean> DATA_NO_AI = SynchedEntityData.defineId(Mob.class, EntityDataSerializers.BOOLEAN);
    /**
     * A mob that is not persistent despawns when every player is farther than this.
     */
    private static final double DESPAWN_DISTANCE = 128.0;

    protected int xpReward;
    private final PathNavigation navigation = new PathNavigation();
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        if (!level.isClientSide) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_NO_AI, false);
    }

    protected abstract void registerGoals();

    public boolean isNoAi() {
        return entityData.get(DATA_NO_AI);
    }

    public void setNoAi(boolean noAi) {
        entityData.set(DATA_NO_AI, noAi);
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    /**
     * A mob without AI stays still: no AI step, no movement, no gravity.
     */
    @Override
    protected void aiStep() {
        // A mob without AI makes no ambient sound here, while Minecraft counts ambient sounds in
        // its base tick, so such mobs still make them.
        if (isNoAi()) {
            return;
        }
        if (isAlive()) {
            customServerAiStep();
            // At least 80 ticks apart, then more likely each tick.
            if (random.nextInt(1000) < ambientSoundTime++) {
                ambientSoundTime = -80;
                SoundEvent sound = getAmbientSound();
                if (sound != null) {
                    playSound(sound, 1.0F, 1.0F);
                }
            }
        }
        super.aiStep();
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    protected void customServerAiStep() {
        // Only the 128-block rule is kept, while Minecraft also despawns an idle mob beyond 32
        // blocks at random.
        if (!persistenceRequired && !level().players().isEmpty()
                && level().players().stream().allMatch(player -> player.distanceToSqr(this) > DESPAWN_DISTANCE * DESPAWN_DISTANCE)) {
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("NoAI", isNoAi());
        tag.putBoolean("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setNoAi(tag.getBoolean("NoAI"));
        persistenceRequired = tag.getBoolean("PersistenceRequired");
    }
}

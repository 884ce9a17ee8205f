// Stand-in for Minecraft's entity: position, box, motion against block cubes, synced data, saving.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Below this distance under the world floor an entity is removed.
     */
    private static final int VOID_DEPTH = 64;
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public float fallDistance;
    private final int id = NEXT_ID.incrementAndGet();
    private final EntityType<?> type;
    private final Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB boundingBox;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private UUID uuid = new UUID(random.nextLong(), random.nextLong());
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        builder.define(DATA_NO_GRAVITY, false);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /**
     * A number unique to the entity while the game runs.
     */
    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Here every entity below the floor is discarded, while in Minecraft a living entity is
        // instead hurt by out-of-world damage.
        if (getY() < level.getMinBuildHeight() - VOID_DEPTH) {
            discard();
        }
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return getY() + type.getEyeHeight();
    }

    public int getBlockY() {
        return blockPosition().getY();
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float half = type.getWidth() / 2.0F;
        boundingBox = new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public void setPos(Vec3 position) {
        setPos(position.x, position.y, position.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(Vec3 position) {
        moveTo(position.x, position.y, position.z, getYRot(), getXRot());
    }

    public AABB getBoundingBox() {
        return boundingBox;
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    protected double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    /**
     * Moves by as much of the offset as the block cubes allow, vertical first, then the larger
     * horizontal component. A blocked component is dropped from the motion.
     */
    public void move(MoverType type, Vec3 movement) {
        // The mover type is not used here, and nothing steps up onto blocks, while Minecraft's
        // move handles both, so its living entities walk up a slab unaided.
        Vec3 allowed = collide(movement);
        setPos(position.add(allowed));
        boolean blockedX = Math.abs(movement.x - allowed.x) >= 1.0E-5;
        boolean blockedZ = Math.abs(movement.z - allowed.z) >= 1.0E-5;
        horizontalCollision = blockedX || blockedZ;
        verticalCollision = movement.y != allowed.y;
        onGround = verticalCollision && movement.y < 0.0;
        if (onGround) {
            if (fallDistance > 0.0F) {
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            fallDistance = 0.0F;
        } else if (allowed.y < 0.0) {
            fallDistance -= (float) allowed.y;
        }
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(blockedX ? 0.0 : motion.x, verticalCollision ? 0.0 : motion.y, blockedZ ? 0.0 : motion.z);
    }

    private Vec3 collide(Vec3 movement) {
        if (movement.lengthSqr() == 0.0) {
            return movement;
        }
        AABB box = getBoundingBox();
        List<AABB> blocks = level.getBlockCollisions(box.expandTowards(movement));
        double dy = collideAlong(1, box, movement.y, blocks);
        box = box.move(0.0, dy, 0.0);
        double dx;
        double dz;
        if (Math.abs(movement.x) < Math.abs(movement.z)) {
            dz = collideAlong(2, box, movement.z, blocks);
            box = box.move(0.0, 0.0, dz);
            dx = collideAlong(0, box, movement.x, blocks);
        } else {
            dx = collideAlong(0, box, movement.x, blocks);
            box = box.move(dx, 0.0, 0.0);
            dz = collideAlong(2, box, movement.z, blocks);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double collideAlong(int axis, AABB box, double distance, List<AABB> blocks) {
        for (AABB block : blocks) {
            if (Math.abs(distance) < 1.0E-7) {
                return 0.0;
            }
            boolean overlaps = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && (max(block, other) <= min(box, other) || min(block, other) >= max(box, other))) {
                    overlaps = false;
                }
            }
            if (!overlaps) {
                continue;
            }
            if (distance > 0.0 && min(block, axis) >= max(box, axis) - 1.0E-7) {
                distance = Math.min(distance, min(block, axis) - max(box, axis));
            } else if (distance < 0.0 && max(block, axis) <= min(box, axis) + 1.0E-7) {
                distance = Math.max(distance, max(block, axis) - min(box, axis));
            }
        }
        return distance;
    }

    private static double min(AABB box, int axis) {
        return axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
    }

    private static double max(AABB box, int axis) {
        return axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
    }

    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(this, sound, volume, pitch);
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean isInWater() {
        // Here any fluid at the block position counts, lava too, while Minecraft's check is for
        // water touching the box.
        return !level.getFluidState(blockPosition()).isEmpty();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /**
     * NeoForge's per-entity data that mods keep across saves.
     */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /**
     * Writes the id and the entity; false where the entity is not to be saved.
     */
    public boolean save(CompoundTag tag) {
        if (isRemoved() || !type.canSerialize()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) {
            return false;
        }
        tag.putString("id", id.toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // These keys differ from Minecraft, which stores position, motion and rotation as lists
        // under Pos, Motion and Rotation.
        tag.putDouble("PosX", getX());
        tag.putDouble("PosY", getY());
        tag.putDouble("PosZ", getZ());
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("NoGravity", isNoGravity());
        tag.putUUID("UUID", uuid);
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData);
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
        setDeltaMovement(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        setNoGravity(tag.getBoolean("NoGravity"));
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        if (tag.contains("NeoForgeData")) {
            persistentData = tag.getCompound("NeoForgeData");
        }
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type.toShortString() + ", " + position + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED
    }
}

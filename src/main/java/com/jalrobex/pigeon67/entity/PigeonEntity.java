/*
 * A ground-dwelling mob that takes off, flies planned legs, lands, and, once a player transforms
 * it, hunts players with spray and bullet attacks while airborne. The server runs a state machine
 * in customServerAiStep, keyed by the synced ACTION id and its start time. Flight is built as
 * legs: chooseSegment picks a goal, commitRoute turns it into a FlightPlan of at most 5-degree yaw
 * steps plus a straight exit, and travel moves the mob by that per-tick velocity while counting
 * segmentTicks down. The client animation controller computes its playback time from the synced
 * action start, so animations and the JSON anchor samples used for projectile origins stay in step
 * with server actions.
 */
package com.jalrobex.pigeon67.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrobex.pigeon67.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class PigeonEntity extends PathfinderMob implements GeoEntity {
    /**
     * Action ids index ANIMATIONS and ANIMATION_TICKS, so the order must match; the animation code
     * clamps ids to IDLE..TURN_RIGHT, so TURN_RIGHT must stay the highest.
     */
    public static final int IDLE = 0, EQUIP = 1, TAKEOFF = 2, FLY = 3, LANDING = 4, SPRAY = 5, FIRE = 6, EQUIP_FLY = 7, TURN_LEFT = 8, TURN_RIGHT = 9;
    /**
     * Largest yaw change per tick when planning a turn, and also the heading error still treated
     * as flying straight.
     */
    public static final float MAX_TURN_DEGREES = 5.0F;

    private static final EntityDataAccessor<Boolean> TRANSFORMED = SynchedEntityData.defineId(PigeonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(PigeonEntity.class, EntityDataSerializers.INT);
    /**
     * Game time when setAction last ran; both sides subtract it from the current game time to get
     * the action's elapsed ticks.
     */
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.defineId(PigeonEntity.class, EntityDataSerializers.LONG);
    /**
     * Set when transformed on the ground, so takeoff ends in EQUIP_FLY instead of plain FLY.
     */
    private static final EntityDataAccessor<Boolean> PENDING_EQUIP = SynchedEntityData.defineId(PigeonEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * -1 turning left, 1 turning right, 0 not turning; isTurning reads only this value.
     */
    private static final EntityDataAccessor<Integer> TURN_DIRECTION = SynchedEntityData.defineId(PigeonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> TURN_START = SynchedEntityData.defineId(PigeonEntity.class, EntityDataSerializers.LONG);
    /**
     * Number of curve ticks in the active turn, used to stretch the turn animation over the turn's
     * real length.
     */
    private static final EntityDataAccessor<Integer> TURN_DURATION = SynchedEntityData.defineId(PigeonEntity.class, EntityDataSerializers.INT);

    /**
     * Indexed by action id; only IDLE and FLY loop, every other action holds its last frame.
     */
    private static final RawAnimation[] ANIMATIONS = {
            RawAnimation.begin().thenLoop("animation.pigeon.idle"),
            RawAnimation.begin().thenPlayAndHold("animation.pigeon.equip_67"),
            RawAnimation.begin().thenPlayAndHold("animation.pigeon.takeoff"),
            RawAnimation.begin().thenLoop("animation.pigeon.fly"),
            RawAnimation.begin().thenPlayAndHold("animation.pigeon.landing"),
            RawAnimation.begin().thenPlayAndHold("animation.pigeon.white_spray"),
            RawAnimation.begin().thenPlayAndHold("animation.pigeon.gatling_fire"),
            RawAnimation.begin().thenPlayAndHold("animation.pigeon.equip_67_fly"),
            RawAnimation.begin().thenPlayAndHold("animation.pigeon.turn_left"),
            RawAnimation.begin().thenPlayAndHold("animation.pigeon.turn_right")
    };
    /**
     * Length in ticks of each action's animation, in action-id order. SPRAY and FIRE both end on
     * FIRE's 64, so keep those two in step.
     */
    private static final int[] ANIMATION_TICKS = {60, 48, 28, 16, 32, 64, 64, 48, 48, 48};
    /**
     * Loaded during class initialisation; a missing or malformed anchor file throws
     * IllegalStateException, which makes the class fail to load.
     */
    private static final AnchorTrack SPRAY_ANCHORS = AnchorTrack.load("animation.pigeon.white_spray");
    private static final AnchorTrack FIRE_ANCHORS = AnchorTrack.load("animation.pigeon.gatling_fire");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Per-tick velocity of the current leg, applied as delta movement each tick.
     */
    private Vec3 segmentVelocity = Vec3.ZERO;
    private Vec3 attackDirection = new Vec3(0, 0, 1);
    @Nullable
    private UUID triggerPlayer;
    /**
     * segmentTicks is how many ticks the current leg or turn curve has left, decremented in
     * travel; idleTicks counts down on the ground until a spontaneous takeoff.
     */
    private int segmentTicks, attackCooldown, idleTicks;
    /**
     * Game time before which a flight will not choose to land on its own.
     */
    private long flightUntil;
    /**
     * blockedRoutes counts consecutive failed strafing plans; routeRetryTicks is a delay after a
     * failed route that stops a transformed mob from taking off again at once.
     */
    private int blockedRoutes, routeRetryTicks;
    @Nullable
    private FlightPlan turnPlan;
    /**
     * Becomes true once any turn plan completes during the current flight, which lets an
     * untransformed mob near a player land.
     */
    private boolean flightHasTurned;
    /**
     * Start values no real action can match, so the first animation call always resets the
     * controller.
     */
    private long renderedActionStart = Long.MIN_VALUE;
    private int renderedAction = -1;

    public PigeonEntity(EntityType<? extends PigeonEntity> type, Level level) {
        super(type, level);
        this.xpReward = 3;
        // Random ground wait of 100 to 239 ticks before the first takeoff.
        this.idleTicks = 100 + random.nextInt(140);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 24).add(Attributes.MOVEMENT_SPEED, 0.2).add(Attributes.FLYING_SPEED, 0.3).add(Attributes.FOLLOW_RANGE, 32);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TRANSFORMED, false).define(ACTION, IDLE).define(ACTION_START, 0L).define(PENDING_EQUIP, false);
        builder.define(TURN_DIRECTION, 0).define(TURN_START, 0L).define(TURN_DURATION, 0);
    }

    /**
     * No AI goals: all movement and attacks are driven from customServerAiStep.
     */
    @Override protected void registerGoals() {}

    public boolean isTransformed() { return entityData.get(TRANSFORMED); }
    public int getAction() { return entityData.get(ACTION); }
    public long getActionStart() { return entityData.get(ACTION_START); }
    public boolean isEquipPending() { return entityData.get(PENDING_EQUIP); }
    public boolean isTurning() { return getTurnDirection() != 0; }

    public int getTurnDirection() {
        return entityData.get(TURN_DIRECTION);
    }

    public int getTurnDuration() {
        return entityData.get(TURN_DURATION);
    }

    public float getTurnBank(float partialTick) {
        return getTurnVisibilityBank(partialTick);
    }

    /**
     * Eases the bank in over the first 6 ticks of a turn action with smoothstep; for example 3
     * ticks in gives ramp 0.5 and a bank of 0.5, and 1.5 ticks gives ramp 0.25 and 0.15625.
     */
    public float getTurnVisibilityBank(float partialTick) {
        if (!isTurning() || getAction() != TURN_LEFT && getAction() != TURN_RIGHT) return 0F;
        float visibleTime = level().getGameTime() - getActionStart() + partialTick;
        float ramp = Mth.clamp(visibleTime / 6F, 0F, 1F);
        return ramp * ramp * (3F - 2F * ramp);
    }

    /**
     * Maps time since the turn started onto the 48-tick turn animation, scaled by the curve
     * length; with a 12-tick curve, 6 ticks in gives 6 * 48 / 12 = 24. The clamp keeps it just
     * short of 48 so the last frame holds instead of wrapping. Both turn directions share
     * TURN_LEFT's length, which matches TURN_RIGHT's.
     */
    public double getTurnAnimationTick(float partialTick) {
        int duration = getTurnDuration();
        if (!isTurning() || duration <= 0) return 0D;
        double elapsed = Math.max(0F, level().getGameTime() - entityData.get(TURN_START) + partialTick);
        return Mth.clamp(elapsed * ANIMATION_TICKS[TURN_LEFT] / duration, 0D, ANIMATION_TICKS[TURN_LEFT] - 0.001D);
    }

    /**
     * Runs once, on the server only. On the ground the equip is deferred until after takeoff; in
     * the air it plays EQUIP_FLY at once, keeping the current flight going.
     */
    public void transform(ServerPlayer player) {
        if (level().isClientSide || !isAlive() || isTransformed()) return;
        triggerPlayer = player.getUUID();
        entityData.set(TRANSFORMED, true);
        getNavigation().stop();
        setTarget(findTarget());
        if (onGround()) {
            entityData.set(PENDING_EQUIP, true);
            beginTakeoff();
        } else {
            // A leg velocity below 0.001 blocks per tick counts as none, so the current motion is
            // reused; if that is also near zero a fresh leg is planned, otherwise a leg with no
            // ticks left gets 20 more.
            if (segmentVelocity.lengthSqr() < 1E-6) segmentVelocity = getDeltaMovement();
            if (segmentVelocity.lengthSqr() < 1E-6) chooseSegment();
            else if (segmentTicks <= 0 && !isTurning()) segmentTicks = 20;
            setDeltaMovement(segmentVelocity);
            entityData.set(PENDING_EQUIP, false);
            setAction(EQUIP_FLY);
        }
        playSound(SoundEvents.IRON_GOLEM_REPAIR, 0.7F, 1.5F);
    }

    /**
     * A new start time is stored even when the action id repeats, which is what makes the client
     * restart the animation. Gravity follows the action: IDLE is the only grounded one.
     */
    private void setAction(int action) {
        entityData.set(ACTION_START, level().getGameTime());
        entityData.set(ACTION, action);
        setNoGravity(isAirborneAction());
    }

    /**
     * Clamped to zero so a start time ahead of the current game time never yields a negative
     * count.
     */
    private int elapsed() { return (int) Math.max(0, level().getGameTime() - getActionStart()); }

    /**
     * True for every action id except IDLE.
     */
    private boolean isAirborneAction() {
        int action = getAction();
        return action == EQUIP || action == EQUIP_FLY || action == TAKEOFF || action == FLY || action == LANDING || action == SPRAY || action == FIRE || action == TURN_LEFT || action == TURN_RIGHT;
    }

    @Override public void tick() {
        // Gravity comes back once dead so the body drops instead of hanging in the air.
        if (!isAlive()) setNoGravity(false);
        super.tick();
        if (!isAlive()) return;
        // Body and head are locked to the movement yaw set by faceDirection, so the model always
        // faces its flight direction.
        yBodyRot = getYRot();
        setYHeadRot(getYRot());
    }

    @Override protected void customServerAiStep() {
        super.customServerAiStep();
        if (!isAlive() || isPassenger()) {
            setNoGravity(false);
            return;
        }
        if (attackCooldown > 0) attackCooldown--;
        if (routeRetryTicks > 0) routeRetryTicks--;
        // The target is refreshed every 10 ticks, or at once when the current one stops being
        // valid; untransformed mobs never keep a target.
        if (isTransformed() && (tickCount % 10 == 0 || !isValidTarget(getTarget()))) setTarget(findTarget());
        else if (!isTransformed()) setTarget(null);
        setNoGravity(isAirborneAction());
        // Reset every tick since flight would otherwise build up fall distance; fall damage is
        // also switched off separately.
        fallDistance = 0;
        switch (getAction()) {
            case EQUIP, EQUIP_FLY -> {
                advanceFlightMovement();
                // EQUIP and EQUIP_FLY both end on EQUIP's 48 ticks, which equals EQUIP_FLY's
                // length, then hand over to FLY or a turn action.
                if (elapsed() >= ANIMATION_TICKS[EQUIP]) setAction(flightAction());
            }
            case TAKEOFF -> {
                if (elapsed() >= ANIMATION_TICKS[TAKEOFF]) {
                    // After the 28-tick climb: PENDING_EQUIP decides whether the equip animation
                    // plays, and a new leg is planned now that the action is no longer TAKEOFF.
                    setAction(isEquipPending() ? EQUIP_FLY : FLY);
                    entityData.set(PENDING_EQUIP, false);
                    chooseSegment();
                    advanceFlightMovement();
                } else {
                    advanceFlightMovement();
                    // Hitting a ceiling while climbing, after the first 3 ticks, aborts into a
                    // landing.
                    if (verticalCollision && !onGround() && elapsed() > 3) beginLanding();
                }
            }
            case FLY, TURN_LEFT, TURN_RIGHT -> flyTick();
            case LANDING -> {
                advanceLandingMovement();
                // Landing ends only when grounded and its 32-tick animation is done, or when the
                // mob has fallen below the world's build range.
                if ((onGround() && elapsed() >= ANIMATION_TICKS[LANDING]) || getY() < level().getMinBuildHeight()) {
                    setAction(IDLE);
                    setDeltaMovement(Vec3.ZERO);
                    segmentVelocity = Vec3.ZERO;
                    segmentTicks = 0;
                    idleTicks = 100 + random.nextInt(140);
                }
            }
            case SPRAY, FIRE -> attackTick();
            default -> {
                setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
                // Because of short-circuit evaluation, idleTicks only counts down on ticks when
                // the transformed-with-target condition is false. Being in water forces a takeoff.
                if ((isTransformed() && getTarget() != null && routeRetryTicks == 0) || --idleTicks <= 0 || isInWater()) beginTakeoff();
            }
        }
    }

    private void beginTakeoff() {
        clearTurn();
        flightHasTurned = false;
        // Each flight lasts at least 100 to 179 ticks before it may land by choice.
        flightUntil = level().getGameTime() + 100 + random.nextInt(80);
        setAction(TAKEOFF);
        // Runs after setAction(TAKEOFF), so chooseSegment takes its climbing branch.
        chooseSegment();
        setDeltaMovement(segmentVelocity);
    }

    private void beginLanding() {
        clearTurn();
        // Glides forward at 45% of flight speed while sinking 0.12 blocks per tick.
        segmentVelocity = forward().scale(Config.FLIGHT_SPEED.get() * 0.45).add(0, -0.12, 0);
        segmentTicks = 20;
        setAction(LANDING);
        advanceLandingMovement();
    }

    /**
     * If the swept box of the landing glide would hit a block or leave the world border,
     * horizontal motion is dropped and the mob sinks straight down.
     */
    private void advanceLandingMovement() {
        if (segmentVelocity.horizontalDistanceSqr() > 1.0E-8) {
            AABB swept = getBoundingBox().expandTowards(segmentVelocity).inflate(0.03, 0, 0.03);
            if (!level().getWorldBorder().isWithinBounds(swept) || !level().noCollision(this, swept)) {
                segmentVelocity = new Vec3(0, -0.12, 0);
            }
        }
        setDeltaMovement(segmentVelocity);
    }

    private void flyTick() {
        Player navigator = findNavigationTarget();
        // Lands only when flight time is over, no leg or turn is in progress, no transformed chase
        // is under way, and, if a player is nearby, at least one turn has finished; so an
        // untransformed mob near a player keeps flying until it has turned.
        if ((!isTransformed() || navigator == null) && level().getGameTime() >= flightUntil && segmentTicks <= 0 && !isTurning() && (navigator == null || flightHasTurned)) {
            beginLanding();
            return;
        }
        advanceFlightMovement();
        // Attacks only start from straight flight, never mid-turn or during another action.
        if (getAction() != FLY) return;
        if (isTransformed() && getTarget() instanceof Player target) {
            double d = distanceTo(target);
            if (attackCooldown == 0) {
                // Spray is preferred when both are possible; each needs range, the target inside
                // the arc from its own origin, and a clear block line to the target.
                if (d <= Config.SPRAY_RANGE.get() && isInFiringArc(getMouthPosition(), target, true) && canAttackFrom(getMouthPosition(), target)) {
                    beginAttack(SPRAY, target);
                } else if (d <= Config.GUN_RANGE.get() && isInFiringArc(getMuzzlePosition(), target, false) && canAttackFrom(getMuzzlePosition(), target)) {
                    beginAttack(FIRE, target);
                }
            }
        }
    }

    /**
     * Order matters: an exhausted turn hands over to its exit leg, then a finished, stalled or
     * colliding leg is replanned, then a blocked 12-tick lookahead forces another replan. Either
     * replan can start a landing, and then the landing velocity is applied without facing changes.
     */
    private void advanceFlightMovement() {
        if (isTurning() && segmentTicks <= 0) finishTurn();
        if (segmentTicks <= 0 || segmentVelocity.lengthSqr() < 1.0E-6 || horizontalCollision || verticalCollision) chooseSegment();
        if (getAction() == LANDING) {
            setDeltaMovement(segmentVelocity);
            return;
        }
        if (!isClearUpcomingPath()) {
            chooseSegment();
            if (getAction() == LANDING) {
                setDeltaMovement(segmentVelocity);
                return;
            }
        }
        if (isTurning() && turnPlan != null) {
            // Curve index from remaining ticks: a 10-tick curve with 7 ticks left reads entry 3;
            // the clamp keeps out-of-range counts on the first or last entry.
            int index = turnPlan.curve().size() - segmentTicks;
            segmentVelocity = turnPlan.curve().get(Mth.clamp(index, 0, turnPlan.curve().size() - 1));
        }
        faceDirection(segmentVelocity);
        setDeltaMovement(segmentVelocity);
    }

    /**
     * Three cases: a takeoff climb, a leg planned around a nearby player, or a random wander. Any
     * failure ends in a landing with an 80-tick retry delay.
     */
    private void chooseSegment() {
        clearTurn();
        double speed = Config.FLIGHT_SPEED.get();
        Player navigator = findNavigationTarget();
        if (getAction() == TAKEOFF) {
            Vec3 heading = forward();
            // On the very first takeoff tick from the ground the climb faces a nearby player;
            // within 0.1 blocks horizontally the current facing is kept.
            if (onGround() && elapsed() == 0 && navigator != null) {
                Vec3 toward = navigator.position().subtract(position()).multiply(1, 0, 1);
                if (toward.lengthSqr() > 0.01) {
                    heading = toward.normalize();
                    faceDirection(heading);
                }
            }
            // Covers the rest of the takeoff, capped at 20 ticks: at elapsed 0 this is min(20, 28)
            // = 20, at elapsed 15 it is 13.
            int duration = Math.max(1, Math.min(20, ANIMATION_TICKS[TAKEOFF] - elapsed()));
            Vec3 velocity = heading.scale(speed * 0.45).add(0, 0.075, 0);
            if (isClearSegment(velocity, duration)) {
                segmentVelocity = velocity;
                segmentTicks = duration;
            } else {
                routeRetryTicks = 80;
                beginLanding();
            }
            return;
        }
        if (navigator != null) {
            if (planStrafingLeg(navigator, speed)) {
                blockedRoutes = 0;
                return;
            }
            // Escape legs are tried only while fewer than 3 strafing failures have happened in a
            // row; the third failure lands without trying. Only a successful strafing plan resets
            // the count.
            if (++blockedRoutes < 3 && planEscapeLeg(speed)) return;
            routeRetryTicks = 80;
            beginLanding();
            return;
        }
        double angle = random.nextDouble() * Math.PI * 2;
        Vec3 desired = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        // With solid blocks within 2 below, the wander direction climbs; near the top of the build
        // range it descends. For example (1, 0.8, 0) normalises to about (0.78, 0.62, 0).
        if (isTooNearGround() && getAction() != TAKEOFF) desired = new Vec3(desired.x, Math.max(0.8, desired.y), desired.z);
        else if (getY() > level().getMaxBuildHeight() - 4) desired = new Vec3(desired.x, -1, desired.z);
        desired = new Vec3(desired.x, Mth.clamp(desired.y, -1, 1), desired.z).normalize();
        // Keeps a horizontal part so the leg always has a defined yaw.
        if (desired.horizontalDistanceSqr() < 1.0E-6) desired = forward().add(0, desired.y, 0).normalize();
        // Aims 20 ticks of flight away, then tries escape headings before giving up.
        if (!commitSegment(position().add(desired.scale(speed * 20)), speed) && !planEscapeLeg(speed)) {
            routeRetryTicks = 80;
            beginLanding();
        }
    }

    /**
     * The hover height is 0.8 blocks above the player's head. When the mob is more than 0.15
     * blocks off that height it flies to a staging point at that height, approachDistance away;
     * with a difference of 1 that is max(2, 3) = 3 blocks, and closer than 5 blocks it heads away
     * from the player instead. At the right height it passes over the player and runs on 8 blocks
     * past.
     */
    private boolean planStrafingLeg(Player navigator, double speed) {
        Vec3 toward = new Vec3(navigator.getX() - getX(), 0, navigator.getZ() - getZ());
        double distance = toward.length();
        Vec3 heading = distance > 0.1 ? toward.scale(1 / distance) : forward();
        double height = navigator.getY() + navigator.getBbHeight() + 0.8;
        double heightDifference = height - getY();
        if (Math.abs(heightDifference) > 0.15) {
            double approachDistance = Math.max(2, Math.abs(heightDifference) * 3);
            if (distance < approachDistance + 2) heading = heading.scale(-1);
            Vec3 staging = position().add(heading.scale(approachDistance));
            return commitSegment(new Vec3(staging.x, height, staging.z), speed);
        }
        return commitRoute(new Vec3(navigator.getX(), getY(), navigator.getZ()), speed, 8);
    }

    private boolean commitSegment(Vec3 end, double speed) {
        return commitRoute(end, speed, 0);
    }

    /**
     * Tries straight ahead, then 35 and 70 degrees to each side, each 10 ticks of flight long; the
     * first clear one is applied.
     */
    private boolean planEscapeLeg(double speed) {
        for (int turn : new int[]{0, 35, -35, 70, -70}) {
            Vec3 heading = horizontalDirection(getYRot() + turn);
            if (commitSegment(position().add(heading.scale(speed * 10)), speed)) return true;
        }
        return false;
    }

    /**
     * A destination under the mob is pushed forward by at least 2 blocks, using up the overrun.
     * Within 5 degrees of the current yaw a straight plan is tried first; otherwise, or if it is
     * blocked, both turn directions are planned and the one with fewer total ticks wins, ties
     * going left.
     */
    private boolean commitRoute(Vec3 destination, double speed, double overrun) {
        Vec3 toward = destination.subtract(position());
        if (toward.horizontalDistanceSqr() < 0.01) {
            destination = destination.add(forward().scale(Math.max(2, overrun)));
            overrun = 0;
        }
        float desiredYaw = yawOf(destination.subtract(position()));
        if (Math.abs(Mth.wrapDegrees(desiredYaw - getYRot())) <= MAX_TURN_DEGREES) {
            FlightPlan straight = straightPlan(List.of(), position(), destination, speed, overrun, 0);
            if (straight != null) {
                applyPlan(straight);
                return true;
            }
        }
        FlightPlan left = turningPlan(destination, speed, overrun, -1);
        FlightPlan right = turningPlan(destination, speed, overrun, 1);
        FlightPlan selected = left == null ? right : right == null ? left : left.totalTicks() <= right.totalTicks() ? left : right;
        if (selected == null) return false;
        applyPlan(selected);
        return true;
    }

    @Nullable
    private FlightPlan turningPlan(Vec3 destination, double speed, double overrun, int direction) {
        List<Vec3> curve = new ArrayList<>();
        Vec3 point = position();
        float yaw = getYRot();
        for (int step = 0; step <= 80; step++) {
            Vec3 toward = destination.subtract(point);
            if (toward.horizontalDistanceSqr() < 0.01) return null;
            float error = Mth.wrapDegrees(yawOf(toward) - yaw);
            if (!curve.isEmpty() && Math.abs(error) <= MAX_TURN_DEGREES) {
                return straightPlan(curve, point, destination, speed, overrun, direction);
            }
            yaw += MAX_TURN_DEGREES * direction;
            Vec3 velocity = horizontalDirection(yaw).scale(speed);
            point = point.add(velocity);
            if (!isClearOffset(point.subtract(position()))) return null;
            curve.add(velocity);
        }
        return null;
    }

    @Nullable
    private FlightPlan straightPlan(List<Vec3> curve, Vec3 start, Vec3 destination, double speed, double overrun, int direction) {
        Vec3 toward = destination.subtract(start);
        if (toward.lengthSqr() < 1.0E-6) return null;
        Vec3 horizontal = new Vec3(toward.x, 0, toward.z).normalize();
        Vec3 end = destination.add(horizontal.scale(overrun));
        Vec3 difference = end.subtract(start);
        Vec3 velocity = difference.normalize().scale(speed);
        int duration = Math.max(1, (int) Math.ceil(difference.length() / speed));
        Vec3 offset = start.subtract(position());
        for (int tick = 1; tick <= duration; tick++) {
            if (!isClearOffset(offset.add(velocity.scale(tick)))) return null;
        }
        return new FlightPlan(List.copyOf(curve), velocity, duration, direction);
    }

    /**
     * A straight plan sets the leg at once. A curved plan runs its curve first and publishes the
     * turn data to clients, and finishTurn later applies the exit leg.
     */
    private void applyPlan(FlightPlan plan) {
        if (plan.curve().isEmpty()) {
            segmentVelocity = plan.exitVelocity();
            segmentTicks = plan.exitTicks();
            updateFlightAction();
            return;
        }
        turnPlan = plan;
        segmentTicks = plan.curve().size();
        segmentVelocity = plan.curve().getFirst();
        entityData.set(TURN_DIRECTION, plan.direction());
        entityData.set(TURN_START, level().getGameTime());
        entityData.set(TURN_DURATION, plan.curve().size());
        updateFlightAction();
    }

    /**
     * flightHasTurned is only set when a real plan completed, not when a turn was merely cleared.
     */
    private void finishTurn() {
        FlightPlan completed = turnPlan;
        clearTurn();
        if (completed != null) {
            flightHasTurned = true;
            segmentVelocity = completed.exitVelocity();
            segmentTicks = completed.exitTicks();
        }
        updateFlightAction();
    }

    private void clearTurn() {
        turnPlan = null;
        entityData.set(TURN_DIRECTION, 0);
        entityData.set(TURN_DURATION, 0);
    }

    private int flightAction() {
        if (!isTurning()) return FLY;
        return getTurnDirection() < 0 ? TURN_LEFT : TURN_RIGHT;
    }

    /**
     * Only switches among FLY and the two turn actions, so equip, takeoff, landing and attack
     * animations are never cut short here.
     */
    private void updateFlightAction() {
        int action = getAction();
        if (action == FLY || action == TURN_LEFT || action == TURN_RIGHT) {
            int target = flightAction();
            if (action != target) setAction(target);
        }
    }

    /**
     * Looks 12 ticks ahead. During a turn it sums the remaining curve velocities, then the exit
     * velocity, into a running offset; on a straight leg it checks the remaining ticks, clamped to
     * 1..12.
     */
    private boolean isClearUpcomingPath() {
        if (isTurning() && turnPlan != null) {
            Vec3 offset = Vec3.ZERO;
            int index = turnPlan.curve().size() - segmentTicks;
            for (int ahead = 0; ahead < 12; ahead++) {
                int sample = index + ahead;
                Vec3 velocity = sample < turnPlan.curve().size()
                        ? turnPlan.curve().get(Math.max(0, sample))
                        : turnPlan.exitVelocity();
                offset = offset.add(velocity);
                if (!isClearOffset(offset)) return false;
            }
            return true;
        }
        return isClearSegment(segmentVelocity, Math.min(Math.max(segmentTicks, 1), 12));
    }

    private record FlightPlan(List<Vec3> curve, Vec3 exitVelocity, int exitTicks, int direction) {
        /**
         * Curve ticks plus exit ticks, used to pick the shorter of two turn plans.
         */
        private int totalTicks() { return curve.size() + exitTicks; }
    }

    private static float yawOf(Vec3 direction) {
        // Converts to yaw where 0 faces +z, as forward() does. Direction (0, 0, 1) gives atan2 =
        // 90 degrees, minus 90 = 0.
        return (float)(Mth.atan2(direction.z, direction.x) * Mth.RAD_TO_DEG) - 90F;
    }

    /**
     * Inverse of yawOf: yaw 0 gives (0, 0, 1), and yaw 90 gives (-1, 0, 0).
     */
    private static Vec3 horizontalDirection(float yawDegrees) {
        double yaw = yawDegrees * Mth.DEG_TO_RAD;
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * True when either of the two blocks below has a collision shape.
     */
    private boolean isTooNearGround() {
        BlockPos pos = blockPosition();
        for (int below = 1; below <= 2; below++) {
            BlockPos floor = pos.below(below);
            if (!level().getBlockState(floor).getCollisionShape(level(), floor).isEmpty()) return true;
        }
        return false;
    }

    private boolean isClearSegment(Vec3 velocity, int ticks) {
        for (int step = 1; step <= ticks; step++) if (!isClearOffset(velocity.scale(step))) return false;
        return true;
    }

    /**
     * The box at that offset, grown by 0.02, must stay inside the build height and world border,
     * touch no block collisions and contain no liquid.
     */
    private boolean isClearOffset(Vec3 offset) {
        AABB box = getBoundingBox().move(offset).inflate(0.02);
        return box.minY >= level().getMinBuildHeight() && box.maxY <= level().getMaxBuildHeight()
                && level().getWorldBorder().isWithinBounds(box)
                && level().noCollision(this, box)
                && !level().containsAnyLiquid(box);
    }

    private void beginAttack(int action, Player target) {
        setAction(action);
        Vec3 source = action == SPRAY ? getMouthPosition() : getMuzzlePosition();
        // Aims once at the start; every shot re-aims later anyway.
        attackDirection = shotDirection(source);
    }

    /**
     * Both attacks end after FIRE's 64 ticks with a 20-tick cooldown; if the target is gone, the
     * flight may land 40 ticks later. FIRE shoots every 3 ticks from 9 to 51 (15 shots), and SPRAY
     * every 4 ticks from 8 to 52 (12 shots).
     */
    private void attackTick() {
        advanceFlightMovement();
        int time = elapsed();
        if (time >= ANIMATION_TICKS[FIRE]) {
            attackCooldown = 20;
            setAction(flightAction());
            if (!isValidTarget(getTarget())) flightUntil = level().getGameTime() + 40;
        } else if (getAction() == FIRE && time >= 9 && time <= 51 && (time - 9) % 3 == 0) fireBullet();
        else if (getAction() == SPRAY && time >= 8 && time <= 52 && time % 4 == 0) spray();
    }

    private void fireBullet() {
        Vec3 source = getMuzzlePosition();
        attackDirection = shotDirection(source);
        // Skips the shot when a block lies within 0.9 blocks of the muzzle along the aim.
        if (!canFireAlong(source, 0.9)) return;
        BulletProjectile bullet = new BulletProjectile(level(), this);
        bullet.setPos(source);
        bullet.shoot(attackDirection.x, attackDirection.y, attackDirection.z, 1.8F, 0.5F);
        level().addFreshEntity(bullet);
        playSound(SoundEvents.FIREWORK_ROCKET_BLAST, 0.5F, 1.85F);
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.FLAME, source.x, source.y, source.z, 3, 0.025, 0.025, 0.025, 0.01);
            server.sendParticles(ParticleTypes.SMOKE, source.x, source.y, source.z, 2, 0.02, 0.02, 0.02, 0.005);
        }
    }

    private void spray() {
        Vec3 source = getMouthPosition();
        attackDirection = shotDirection(source);
        if (!canFireAlong(source, 0.6)) return;
        SprayProjectile spray = new SprayProjectile(level(), this);
        spray.setPos(source);
        spray.shoot(attackDirection.x, attackDirection.y, attackDirection.z, 0.65F, 1.5F);
        level().addFreshEntity(spray);
        // Among spray ticks this matches 8, 20, 32 and 44, so the splash sounds four times per
        // spray.
        if (elapsed() % 12 == 8) playSound(SoundEvents.GENERIC_SPLASH, 0.4F, 1.6F);
    }

    private boolean canFireAlong(Vec3 source, double ahead) {
        return level().clip(new ClipContext(source, source.add(attackDirection.scale(ahead)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /**
     * Ray from the origin to 55% of the player's height; fluids are ignored.
     */
    private boolean canAttackFrom(Vec3 source, Player target) {
        return level().clip(new ClipContext(source, target.position().add(0, target.getBbHeight() * 0.55, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /**
     * A dot product of at least 0.5 means within 60 degrees of facing. For spray only the
     * horizontal heading is compared, and the first check fails for a nearly vertical line before
     * any division by a near-zero horizontal length happens.
     */
    private boolean isInFiringArc(Vec3 source, Player target, boolean spraying) {
        Vec3 toward = target.position().add(0, target.getBbHeight() * 0.55, 0).subtract(source).normalize();
        if (spraying) {
            double horizontal = toward.horizontalDistance();
            return horizontal >= Math.cos(1.3089969158172607) && new Vec3(toward.x / horizontal, 0, toward.z / horizontal).dot(forward()) >= 0.5;
        }
        return toward.dot(forward()) >= 0.5;
    }

    /**
     * Falls back to straight ahead when the target is missing, invalid or outside the arc.
     */
    private Vec3 shotDirection(Vec3 source) {
        if (getTarget() instanceof Player target && isValidTarget(target) && isInFiringArc(source, target, getAction() == SPRAY)) {
            return target.position().add(0, target.getBbHeight() * 0.55, 0).subtract(source).normalize();
        }
        return forward();
    }

    /**
     * 1024 is 32 blocks squared; creative and spectator players are excluded.
     */
    private boolean isValidTarget(@Nullable LivingEntity entity) {
        return entity instanceof Player player && player.isAlive() && !player.isCreative()
                && !player.isSpectator() && player.level() == level() && distanceToSqr(player) <= 1024;
    }

    /**
     * Prefers the player who triggered the transform, then the nearest valid player within 32
     * blocks.
     */
    @Nullable private Player findTarget() {
        if (triggerPlayer != null) {
            Player triggeringPlayer = level().getPlayerByUUID(triggerPlayer);
            if (isValidTarget(triggeringPlayer)) return triggeringPlayer;
        }
        return level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(32), this::isValidTarget)
                .stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
    }

    /**
     * Same search as findTarget but creative players count, so even untransformed mobs fly around
     * them.
     */
    @Nullable private Player findNavigationTarget() {
        if (triggerPlayer != null) {
            Player triggeringPlayer = level().getPlayerByUUID(triggerPlayer);
            if (isNavigationTarget(triggeringPlayer)) return triggeringPlayer;
        }
        return level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(32), this::isNavigationTarget)
                .stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
    }

    private boolean isNavigationTarget(@Nullable Player player) {
        return player != null && player.isAlive() && !player.isSpectator()
                && player.level() == level() && distanceToSqr(player) <= 1024;
    }

    /**
     * Ignores nearly vertical directions, which have no meaningful yaw.
     */
    private void faceDirection(Vec3 direction) {
        if (direction.horizontalDistanceSqr() <= 1.0E-6) return;
        float yaw = yawOf(direction);
        setYRot(yaw);
        yBodyRot = yaw;
        setYHeadRot(yaw);
    }

    private Vec3 forward() {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    public Vec3 getMouthPosition() { return attachmentPosition(true); }
    public Vec3 getMuzzlePosition() { return attachmentPosition(false); }

    /**
     * Anchor samples are in model units and are scaled by 1/16 to blocks. The frame is the
     * attack's elapsed ticks, or 0 outside SPRAY and FIRE, where the FIRE track is used. The
     * offset is then rotated around the vertical axis by yaw; at yaw 0 a local (x, y, z) lands at
     * (-x, y, -z).
     */
    private Vec3 attachmentPosition(boolean mouth) {
        AnchorTrack track = getAction() == SPRAY ? SPRAY_ANCHORS : FIRE_ANCHORS;
        double frame = getAction() == SPRAY || getAction() == FIRE ? Math.max(0, level().getGameTime() - getActionStart()) : 0;
        Vec3 local = track.sample(mouth, frame).scale(0.0625);
        double yaw = getYRot() * Mth.DEG_TO_RAD;
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        return position().add(-local.x * cos + local.z * sin, local.y, -local.x * sin - local.z * cos);
    }

    public Vec3 getAttackDirection() { return attackDirection; }

    private record AnchorTrack(Vec3[] mouth, Vec3[] muzzle) {
        /**
         * Parses the whole anchor file on each call and takes the named animation's mouth and
         * muzzle arrays; any read or parse error becomes IllegalStateException.
         */
        private static AnchorTrack load(String animation) {
            String path = "/assets/pigeon_67/anchors/pigeon.json";
            try (InputStream stream = PigeonEntity.class.getResourceAsStream(path)) {
                if (stream == null) {
                    throw new IllegalStateException("Missing pigeon animation anchors: " + path);
                }
                JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject track = root.getAsJsonObject(animation);
                return new AnchorTrack(points(track.getAsJsonArray("mouth")), points(track.getAsJsonArray("muzzle")));
            } catch (IOException | RuntimeException exception) {
                throw new IllegalStateException("Cannot load pigeon attachment anchors for " + animation, exception);
            }
        }

        private static Vec3[] points(JsonArray values) {
            // Exactly 65 samples cover frames 0 to 64 of the 64-tick attack animations.
            if (values.size() != 65) throw new IllegalArgumentException("Expected 65 attachment samples at 20 Hz");
            Vec3[] result = new Vec3[values.size()];
            for (int index = 0; index < values.size(); index++) {
                JsonArray point = values.get(index).getAsJsonArray();
                result[index] = new Vec3(point.get(0).getAsDouble(), point.get(1).getAsDouble(), point.get(2).getAsDouble());
            }
            return result;
        }

        /**
         * Interpolates linearly between neighbouring frames; frame 10.25 is a quarter of the way
         * from sample 10 to 11, and frames past the end hold the last sample.
         */
        private Vec3 sample(boolean useMouth, double frame) {
            Vec3[] points = useMouth ? mouth : muzzle;
            double clamped = Mth.clamp(frame, 0, points.length - 1);
            int before = (int) Math.floor(clamped);
            int after = Math.min(before + 1, points.length - 1);
            return points[before].lerp(points[after], clamped - before);
        }
    }

    /**
     * While airborne the server moves by delta movement alone, with no gravity or drag from the
     * default travel, and counts the leg down except during landing; the client does not move it
     * here.
     */
    @Override public void travel(Vec3 input) {
        if (!isAlive() || !isAirborneAction() || isPassenger()) {
            super.travel(input);
            return;
        }
        if (!level().isClientSide) {
            move(MoverType.SELF, getDeltaMovement());
            if (getAction() != LANDING) segmentTicks--;
        }
    }

    /**
     * Cannot be pushed while in any airborne action.
     */
    @Override public boolean isPushable() { return !isAirborneAction() && super.isPushable(); }
    @Override public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) { return false; }
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.PARROT_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.PARROT_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.PARROT_DEATH; }

    /**
     * Only the transformed flag and the triggering player persist; flight, turn and attack state
     * do not.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Pigeon67Transformed", isTransformed());
        if (triggerPlayer != null) tag.putUUID("Pigeon67TriggerPlayer", triggerPlayer);
    }

    /**
     * A reloaded mob always restarts grounded in IDLE, taking off after 60 ticks, with a 40-tick
     * attack cooldown.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(TRANSFORMED, tag.getBoolean("Pigeon67Transformed"));
        entityData.set(PENDING_EQUIP, false);
        triggerPlayer = tag.hasUUID("Pigeon67TriggerPlayer") ? tag.getUUID("Pigeon67TriggerPlayer") : null;
        setTarget(null);
        segmentVelocity = Vec3.ZERO;
        segmentTicks = 0;
        clearTurn();
        flightHasTurned = false;
        attackDirection = forward();
        setDeltaMovement(Vec3.ZERO);
        setNoGravity(false);
        setAction(IDLE);
        idleTicks = 60;
        attackCooldown = 40;
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new SyncedActionController(this));
    }

    /**
     * Replaces the controller's own clock with time derived from the synced action start, so
     * late-joining or lagging clients show the same frame as the server.
     */
    private static final class SyncedActionController extends AnimationController<PigeonEntity> {
        private final PigeonEntity pigeon;

        private SyncedActionController(PigeonEntity pigeon) {
            super(pigeon, "fullbody", 0, pigeon::animation);
            this.pigeon = pigeon;
        }

        @Override
        protected double adjustTick(double tick) {
            // The default timing is used while GeckoLib is resetting or not running the animation.
            if (shouldResetTick || getAnimationState() != AnimationController.State.RUNNING) {
                return super.adjustTick(tick);
            }
            int action = Mth.clamp(pigeon.getAction(), IDLE, TURN_RIGHT);
            if (action == TURN_LEFT || action == TURN_RIGHT) {
                // The fractional part of the controller tick serves as the partial tick.
                return pigeon.getTurnAnimationTick((float)(tick - Math.floor(tick)));
            }
            double phase = Math.max(0, pigeon.level().getGameTime() - pigeon.getActionStart()) + tick - Math.floor(tick);
            int length = ANIMATION_TICKS[action];
            // IDLE and FLY wrap, so FLY at phase 37.5 plays 37.5 % 16 = 5.5. Every other action
            // holds just before its end.
            return action == IDLE || action == FLY ? phase % length : Math.min(length - 0.001, phase);
        }
    }

    private PlayState animation(AnimationState<PigeonEntity> state) {
        int action = Mth.clamp(getAction(), IDLE, TURN_RIGHT);
        // A new action or a new start time of the same action restarts the animation from its
        // beginning.
        if (renderedAction != action || renderedActionStart != getActionStart()) {
            renderedAction = action;
            renderedActionStart = getActionStart();
            state.resetCurrentAnimation();
        }
        return state.setAndContinue(ANIMATIONS[action]);
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }
}

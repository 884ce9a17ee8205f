package com.jalrobex.pigeon67.client;

import com.jalrobex.pigeon67.entity.PigeonEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

/**
 * Resources are fixed for every pigeon; setCustomAnimations post-processes bone state after the
 * animation is applied.
 */
public final class PigeonModel extends GeoModel<PigeonEntity> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("pigeon_67", "geo/pigeon.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("pigeon_67", "textures/entity/pigeon.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("pigeon_67", "animations/pigeon.animation.json");

    @Override
    public ResourceLocation getModelResource(PigeonEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(PigeonEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(PigeonEntity entity) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(PigeonEntity entity, long instanceId, AnimationState<PigeonEntity> animationState) {
        super.setCustomAnimations(entity, instanceId, animationState);

        // 动作 TURN_LEFT、TURN_RIGHT 时按倾斜系数保留 root/head/tail 的偏转,其余动作归位到初始姿态
        boolean turn = entity.getAction() == PigeonEntity.TURN_LEFT || entity.getAction() == PigeonEntity.TURN_RIGHT;
        // k = 0 outside the turn actions, which snaps the bones below to their rest pose; inside
        // them, k scales how far they stay deflected.
        float k = turn ? entity.getTurnVisibilityBank(animationState.getPartialTick()) : 0.0f;
        for (String name : new String[]{"root", "head"}) {
            getBone(name).ifPresent(b -> {
                float neutral = b.getInitialSnapshot().getRotZ();
                // Blends from rest toward the animated angle, e.g. rest 0, animated 0.6, k 0.5
                // gives 0.3.
                b.setRotZ(neutral + (b.getRotZ() - neutral) * k);
            });
        }
        // The tail's deflection is on Y rather than Z, so it is blended separately.
        getBone("tail").ifPresent(b -> {
            float neutral = b.getInitialSnapshot().getRotY();
            b.setRotY(neutral + (b.getRotY() - neutral) * k);
        });

        // ==================== 缩放归零的骨骼一律隐藏 ====================
        boolean equipPending = entity.getAction() == PigeonEntity.EQUIP || entity.getAction() == PigeonEntity.EQUIP_FLY;

        // Runs every frame, so a bone is hidden only while all three scales are near zero and
        // becomes visible again once any axis grows.
        getAnimationProcessor().getRegisteredBones().forEach(bone -> {
            boolean hidden = Math.abs(bone.getScaleX()) < 0.00001f
                    && Math.abs(bone.getScaleY()) < 0.00001f
                    && Math.abs(bone.getScaleZ()) < 0.00001f;
            bone.setHidden(hidden);
        });

        // ==================== 道具骨骼显式控制 ====================
        getBone("props_67").ifPresent(pr -> {
            // During EQUIP and EQUIP_FLY the animated scale is kept so the container can scale in
            // or out; otherwise it is forced to full size.
            if (!equipPending) pr.updateScale(1f, 1f, 1f);
            // 未变形、待装备或缩放为零时隐藏容器
            pr.setHidden(!entity.isTransformed() || entity.isEquipPending() || Math.abs(pr.getScaleX()) < 0.00001f);
        });
        // Must run after the zero-scale loop: outside EQUIP and EQUIP_FLY these bones are forced
        // to full size and shown, overriding that hiding.
        if (!equipPending) {
            for (String name : new String[]{"pendant_67", "gatling", "gatling_barrels", "chest_socket"}) {
                getBone(name).ifPresent(b -> {
                    b.updateScale(1f, 1f, 1f);
                    b.setHidden(false);
                });
            }
        }

        // 口喷骨骼仅在动作 SPRAY 且已变形、缩放不为零时显示
        getBone("mouth_spray").ifPresent(mouth -> mouth.setHidden(
                entity.getAction() != PigeonEntity.SPRAY
                        || !entity.isTransformed() || Math.abs(mouth.getScaleX()) < 0.00001f));

        // 非口喷动作时显式归位下颚;口喷动作不写骨,交给动画驱动。
        if (entity.getAction() != PigeonEntity.SPRAY) {
            // Resets only rotation to the initial snapshot; scale and position are left to the
            // animation.
            getBone("beak_lower").ifPresent(beak -> {
                BoneSnapshot snap = beak.getInitialSnapshot();
                beak.updateRotation(snap.getRotX(), snap.getRotY(), snap.getRotZ());
            });
        }

        // 枪口火焰骨骼始终隐藏。
        getBone("gatling_fire_fx").ifPresent(fx -> fx.setHidden(true));

    }
}

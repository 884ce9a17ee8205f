/*
 * Each renderer builds its own PigeonModel and hands it to GeckoLib's GeoEntityRenderer, which
 * draws every pigeon through that model.
 */
package com.jalrobex.pigeon67.client;

import com.jalrobex.pigeon67.entity.PigeonEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Draws every pigeon from the shared PigeonModel.
 */
public final class PigeonRenderer extends GeoEntityRenderer<PigeonEntity> {
    public PigeonRenderer(EntityRendererProvider.Context context) {
        super(context, new PigeonModel());
    }
}

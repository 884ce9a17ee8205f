/*
 * Binds client renderers for the three entity types when the renderer registration event fires on
 * the physical client; both projectiles are drawn as their item sprite through ThrownItemRenderer.
 */
package com.jalrobex.pigeon67;

import com.jalrobex.pigeon67.client.PigeonRenderer;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = Pigeon67Mod.MODID, value = Dist.CLIENT)
public final class Pigeon67Client {
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.PIGEON.get(), PigeonRenderer::new);
        // Bullets render at scale 0.35 and full brightness, while the spray renders at 0.3 with
        // normal lighting.
        event.registerEntityRenderer(ModEntities.BULLET.get(), context -> new ThrownItemRenderer<>(context, 0.35F, true));
        event.registerEntityRenderer(ModEntities.SPRAY.get(), context -> new ThrownItemRenderer<>(context, 0.3F, false));
    }
}

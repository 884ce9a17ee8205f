// Stand-in for Minecraft's ThrownItemRenderer: draws a projectile as its item, scaled, optionally at full brightness.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T> {
    private final float scale;
    private final boolean fullBright;

    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        this.scale = scale;
        this.fullBright = fullBright;
    }
}

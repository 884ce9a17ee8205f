// Stand-in for Minecraft's EntityRendererProvider: makes the renderer of an entity type.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * What renderers are made with: in the game, models, fonts and the item renderer; nothing here,
     * where nothing is drawn.
     */
    class Context {
    }
}

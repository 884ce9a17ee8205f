// Stand-in for GeckoLib's GeoEntityRenderer: renders an entity from its GeoModel; here a frame poses the bones and draws nothing.
package software.bernie.geckolib.renderer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class GeoEntityRenderer<T extends Entity & GeoEntity> extends EntityRenderer<T> {
    protected final GeoModel<T> model;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    /**
     * One frame of the entity, partialTick into its current tick: fails when the texture is
     * missing, then poses the model's bones, which stay readable through getGeoModel().
     */
    public void render(T entity, float partialTick) {
        ResourceLocation texture = model.getTextureResource(entity);
        if (getClass().getResource("/assets/" + texture.getNamespace() + "/" + texture.getPath()) == null) {
            throw new IllegalStateException("Missing texture " + texture);
        }
        model.handleAnimations(entity, entity.getId(), new AnimationState<>(partialTick), entity.tickCount + partialTick);
    }
}

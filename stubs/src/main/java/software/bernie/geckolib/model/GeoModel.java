// Stand-in for GeckoLib's GeoModel: an animatable's model, texture and animation files, and its posed bones.
package software.bernie.geckolib.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;

public abstract class GeoModel<T extends GeoEntity> {
    private final AnimationProcessor processor = new AnimationProcessor();
    private ResourceLocation activeModel;
    private ResourceLocation loadedAnimations;
    private Set<String> animations;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(processor.getBone(name));
    }

    public AnimationProcessor getAnimationProcessor() {
        return processor;
    }

    /**
     * Hook run after the animations have posed the bones each frame; by default the pose stays
     * as the animations left it.
     */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    /**
     * Poses the bones for one frame: each bone back to its rest pose, then the animatable's
     * controllers at the given tick, then setCustomAnimations.
     */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState, double tick) {
        ResourceLocation model = getModelResource(animatable);
        if (!model.equals(activeModel)) {
            processor.setActiveModel(readBones(model));
            activeModel = model;
        }
        ResourceLocation animationFile = getAnimationResource(animatable);
        if (!animationFile.equals(loadedAnimations)) {
            animations = Set.copyOf(readJson(animationFile).getAsJsonObject("animations").keySet());
            loadedAnimations = animationFile;
        }
        for (GeoBone bone : processor.getRegisteredBones()) {
            BoneSnapshot rest = bone.getInitialSnapshot();
            bone.updateRotation(rest.getRotX(), rest.getRotY(), rest.getRotZ());
            bone.updateScale(1, 1, 1);
        }
        for (AnimationController<T> controller : animatable.getAnimatableInstanceCache().<T>getManagerForId(instanceId).getAnimationControllers().values()) {
            controller.process(animationState, animations, tick);
        }
        setCustomAnimations(animatable, instanceId, animationState);
    }

    /**
     * The bones of a geo file with their rest rotations, given there in degrees; as in GeckoLib,
     * X and Y turn the other way in the model.
     */
    private List<GeoBone> readBones(ResourceLocation model) {
        JsonObject geometry = readJson(model).getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        List<GeoBone> bones = new ArrayList<>();
        for (JsonElement element : geometry.getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            float[] rotation = new float[3];
            if (bone.has("rotation")) {
                for (int axis = 0; axis < 3; axis++) {
                    rotation[axis] = (float) Math.toRadians(bone.getAsJsonArray("rotation").get(axis).getAsDouble());
                }
            }
            bones.add(new GeoBone(bone.get("name").getAsString(), new BoneSnapshot(-rotation[0], -rotation[1], rotation[2])));
        }
        return bones;
    }

    private JsonObject readJson(ResourceLocation location) {
        String path = "/assets/" + location.getNamespace() + "/" + location.getPath();
        try (InputStream stream = getClass().getResourceAsStream(path)) {
            if (stream == null) throw new IllegalStateException("Unable to find resource " + location);
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}

// Stand-in for GeckoLib's AnimationProcessor: the bones of the model being animated, by name.
package software.bernie.geckolib.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.cache.object.GeoBone;

public class AnimationProcessor {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();

    public void setActiveModel(List<GeoBone> modelBones) {
        bones.clear();
        modelBones.forEach(bone -> bones.put(bone.getName(), bone));
    }

    /**
     * The named bone, or null when the model has none by that name.
     */
    public GeoBone getBone(String name) {
        return bones.get(name);
    }

    public Collection<GeoBone> getRegisteredBones() {
        return bones.values();
    }
}

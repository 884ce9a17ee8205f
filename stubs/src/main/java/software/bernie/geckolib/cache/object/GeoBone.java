// Stand-in for GeckoLib's GeoBone: one bone of a model, with its rotation (radians), scale and visibility.
package software.bernie.geckolib.cache.object;

import software.bernie.geckolib.animation.state.BoneSnapshot;

public class GeoBone {
    private final String name;
    private final BoneSnapshot initialSnapshot;
    private float rotX, rotY, rotZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;

    public GeoBone(String name, BoneSnapshot initialSnapshot) {
        this.name = name;
        this.initialSnapshot = initialSnapshot;
        this.rotX = initialSnapshot.getRotX();
        this.rotY = initialSnapshot.getRotY();
        this.rotZ = initialSnapshot.getRotZ();
    }

    public String getName() {
        return name;
    }

    /**
     * The rest pose that the model file gives the bone.
     */
    public BoneSnapshot getInitialSnapshot() {
        return initialSnapshot;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotY(float rotY) {
        this.rotY = rotY;
    }

    public void setRotZ(float rotZ) {
        this.rotZ = rotZ;
    }

    public void updateRotation(float rotX, float rotY, float rotZ) {
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public void updateScale(float scaleX, float scaleY, float scaleZ) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Only this bone is hidden, unlike GeckoLib, which also hides its child bones; this stub keeps
     * no children.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}

// Stand-in for GeckoLib's BoneSnapshot: a bone's rotation at one moment (here, its rest pose).
package software.bernie.geckolib.animation.state;

public class BoneSnapshot {
    private final float rotX, rotY, rotZ;

    public BoneSnapshot(float rotX, float rotY, float rotZ) {
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }
}

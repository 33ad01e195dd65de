// Stand-in for Sodium CameraTransform: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.viewport;

public class CameraTransform {
    public final double x;
    public final double y;
    public final double z;

    public CameraTransform(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}

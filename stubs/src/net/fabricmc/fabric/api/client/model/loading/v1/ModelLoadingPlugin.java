/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.client.model.loading.v1;

/** Hooks into model loading; the stand-in loads no models, so its context offers nothing yet. */
@FunctionalInterface
public interface ModelLoadingPlugin {
    void initialize(Context context);

    interface Context {
    }
}

/* Stand-in for the host (Iris), not the real class: only the members the mod calls, doing the plainest real work. */
package net.irisshaders.iris.api.v0;

/** Iris's settings; the player turns a shader pack on or off here. */
public final class IrisApiConfig {
    private boolean shadersEnabled;

    IrisApiConfig() {}

    public boolean areShadersEnabled() { return shadersEnabled; }

    public void setShadersEnabledAndApply(boolean enabled) { shadersEnabled = enabled; }
}

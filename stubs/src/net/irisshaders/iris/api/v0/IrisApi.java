/* Stand-in for the host (Iris), not the real class: only the members the mod calls, doing the plainest real work. */
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private final IrisApiConfig config = new IrisApiConfig();

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return config.areShadersEnabled(); }

    public IrisApiConfig getConfig() { return config; }

    private IrisApi() {}
}

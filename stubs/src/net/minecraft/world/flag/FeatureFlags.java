/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.flag;

public final class FeatureFlags {
    /** The features of the game without experiments; the stand-in has no others. */
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.ALL;

    private FeatureFlags() {}
}

/* Stand-in for the host (Fabric Loader's Knot launcher), not the real class: only what Mixin needs, doing the plainest real work. */
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Starts the game as Fabric Loader does: bootstraps Mixin, adds the mixin configs that fabric.mod.json
 * names, and loads the game and the mod through a class loader that weaves them. The launcher runs as
 * the client (the host runs both entrypoints in one process), so each config's client list applies.
 */
public final class Knot {
    private static KnotClassLoader loader;

    /** The class loader of the game and its mods; the first call starts Mixin. */
    public static synchronized ClassLoader classLoader() {
        if (loader != null) return loader;
        ClassLoader parent = Knot.class.getClassLoader();
        MixinBootstrap.init();
        try (InputStream in = parent.getResourceAsStream("fabric.mod.json")) {
            String json = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher list = Pattern.compile("\"mixins\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
            if (list.find()) {
                Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
                while (name.find()) Mixins.addConfiguration(name.group(1));
            }
            // The game starts: Mixin leaves its pre-init phase for the default one, where the configs are.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (IOException | ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot start Mixin", failure);
        }
        loader = new KnotClassLoader(parent, MixinServiceKnot.transformer());
        return loader;
    }

    /**
     * Runs the main class through the game's class loader, unless it runs there already; true when it
     * has run it, so that the caller's own copy returns.
     */
    public static boolean relaunch(Class<?> main, String[] args) throws Throwable {
        if (main.getClassLoader() == classLoader()) return false;
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> woven = Class.forName(main.getName(), true, loader);
        MethodHandles.publicLookup().findStatic(woven, "main", MethodType.methodType(void.class, String[].class)).invoke(args);
        return true;
    }

    static KnotClassLoader loader() { return loader; }

    private Knot() {}
}

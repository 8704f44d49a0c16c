/* Stand-in for the host (Fabric Loader's Knot class loader), not the real class: only what Mixin needs, doing the plainest real work. */
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Loads the game, the mods and the rest of the build's own classes itself (child first), each woven by
 * Mixin's transformer before first use. Classes of the jars on the class path (Mixin, JUnit, the other
 * served libraries), the JDK's and the launcher's own stay with the parent, so each class has one loader.
 */
final class KnotClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** Each class path folder's domain, so that a class tells where it was loaded from. */
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();
    private final IMixinTransformer transformer;

    KnotClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("knot", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                String path = name.replace('.', '/') + ".class";
                URL url = name.startsWith("net.fabricmc.loader.impl.") ? null : getParent().getResource(path);
                // Only the class files the build wrote (in a folder of the class path, not a jar).
                if (url == null || !"file".equals(url.getProtocol())) return super.loadClass(name, resolve);
                byte[] bytes;
                URL folder;
                try (InputStream in = url.openStream()) {
                    bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                    String location = url.toString();
                    folder = URI.create(location.substring(0, location.length() - path.length())).toURL();
                } catch (IOException failure) {
                    throw new ClassNotFoundException(name, failure);
                }
                loaded = defineClass(name, bytes, 0, bytes.length, domains.computeIfAbsent(folder.toString(),
                        key -> new ProtectionDomain(new CodeSource(folder, (CodeSigner[]) null), null, this, null)));
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}

/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The loader's view of the loaded mods; the host adds each mod it loads. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> loaded = new LinkedHashSet<>();

    public static FabricLoader getInstance() { return INSTANCE; }

    public boolean isModLoaded(String id) { return loaded.contains(id); }

    public void addLoadedMod(String id) { loaded.add(id); }

    /** Creates the classes that fabric.mod.json on the class path names under the given entrypoint key. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) return entrypoints;
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher modId = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
            if (modId.find()) addLoadedMod(modId.group(1));
            Matcher list = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
            if (!list.find()) return entrypoints;
            Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
            while (name.find()) entrypoints.add(type.cast(Class.forName(name.group(1)).getConstructor().newInstance()));
        } catch (IOException | ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot load entrypoints " + key, failure);
        }
        return entrypoints;
    }
}

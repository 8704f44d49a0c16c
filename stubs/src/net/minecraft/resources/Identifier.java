/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.resources;

public record Identifier(String namespace, String path) implements Comparable<Identifier> {
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.FriendlyByteBuf, Identifier> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buffer, id) -> buffer.writeUtf(id.toString()), buffer -> parse(buffer.readUtf()));

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!valid(namespace, "[a-z0-9_.-]+") || !valid(path, "[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid identifier " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier tryParse(String text) {
        try {
            return parse(text);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static boolean valid(String part, String pattern) {
        // Rejects empty parts, which the game's Identifier accepts.
        return part != null && !part.isEmpty() && part.matches(pattern);
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    /**
     * Compares the whole text, whereas the game's Identifier compares paths first, then
     * namespaces.
     */
    @Override public int compareTo(Identifier other) { return toString().compareTo(other.toString()); }
    @Override public String toString() { return namespace + ":" + path; }
}

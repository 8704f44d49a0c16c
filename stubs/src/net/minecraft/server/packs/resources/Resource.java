/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** One file of a resource pack. */
public final class Resource {
    private final byte[] data;

    public Resource(byte[] data) { this.data = data.clone(); }

    public InputStream open() throws IOException { return new ByteArrayInputStream(data); }
}

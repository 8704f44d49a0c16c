/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.rendertype;

/** A named way of drawing geometry; buffer sources batch geometry by render type. */
public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    public RenderSetup setup() { return setup; }

    /** The bytes a batch of this type starts with. */
    public int bufferSize() { return 1536; }

    @Override public String toString() { return name; }
}

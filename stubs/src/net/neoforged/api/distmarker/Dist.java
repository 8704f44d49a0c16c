/* Stand-in for the host (NeoForge), not the real class: only the members the mod calls, doing the plainest real work. */
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }

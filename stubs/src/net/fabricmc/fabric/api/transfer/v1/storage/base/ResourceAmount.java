/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.transfer.v1.storage.base;

public record ResourceAmount<T>(T resource, long amount) {
}

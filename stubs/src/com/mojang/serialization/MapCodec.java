/* Stand-in for com.mojang.serialization (not served by a registry): the plainest thing that works. */
package com.mojang.serialization;

/** A codec of a map-shaped value; the mod only registers codecs, so the stand-in reads and writes nothing. */
public abstract class MapCodec<A> {
}

/* Stand-in for com.mojang.brigadier (not served by a registry): the plainest thing that works. */
package com.mojang.brigadier;

/** The command tree of a server; the mod only hands it on, so the stand-in keeps no commands yet. */
public class CommandDispatcher<S> {
}

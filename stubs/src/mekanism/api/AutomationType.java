/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api;

/** Who asks for a move: a pipe or another block (EXTERNAL), the machine itself, or a player. */
public enum AutomationType { EXTERNAL, INTERNAL, MANUAL }

// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.util;

/** Where problems found while reading or writing saved data go. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};
}

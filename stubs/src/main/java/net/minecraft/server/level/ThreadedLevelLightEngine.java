// Stand-in for Minecraft's net.minecraft.server.level.ThreadedLevelLightEngine: the server's light engine (no lighting is computed).
package net.minecraft.server.level;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
}

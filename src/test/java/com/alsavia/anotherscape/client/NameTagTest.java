package com.alsavia.anotherscape.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The name tags the client's frame draws over the players the server has near the console player, read with `look`. */
class NameTagTest {
	@Test
	void anotherPlayersNameTagShowsItsCombatLevel() {
		StartedClient.start();
		ServerPlayer other = Launcher.join("Neighbour");
		other.teleportTo(Launcher.player.serverLevel(), Launcher.player.getX() + 3, Launcher.player.getY(), Launcher.player.getZ(), 0, 0);
		try {
			// Each player's combat level reaches the players in its level every 20 ticks.
			for (int tick = 0; tick < 20; tick++) Launcher.tick();
			assertTrue(StartedClient.line("look").stream().anyMatch(line -> line.matches(".*Neighbour \\(level-\\d+\\)")));
		} finally {
			Launcher.server.getPlayerList().remove(other);
		}
	}
}

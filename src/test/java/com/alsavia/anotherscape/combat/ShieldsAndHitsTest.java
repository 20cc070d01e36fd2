package com.alsavia.anotherscape.combat;

import static com.alsavia.anotherscape.StartedHost.join;
import static com.alsavia.anotherscape.StartedHost.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A raised shield against a goblin's hits, and the hurt cooldown that a special attack's second strike clears. */
class ShieldsAndHitsTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("Guard" + PLAYERS.incrementAndGet());
	private final ServerLevel level = player.getServer().overworld();

	private OsrsNpcEntity spawn(String id, double x) {
		OsrsNpcEntity npc = (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id)).create(level);
		npc.moveTo(x, 70, player.getZ(), 90, 0);
		level.addFreshEntity(npc);
		return npc;
	}

	private static ItemStack item(String id) {
		return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id)));
	}

	private static void ticks(int count) {
		for (int i = 0; i < count; i++) {
			Launcher.tick();
		}
	}

	@Test
	void aRaisedKiteshieldStopsAGoblinsHit() {
		player.teleportTo(level, 2000.5, 70, 2000.5, -90, 0);
		ItemStack shield = item("rune_kiteshield");
		player.setItemInHand(InteractionHand.OFF_HAND, shield);
		assertEquals(InteractionResult.CONSUME, player.gameMode.useItem(player, level, shield, InteractionHand.OFF_HAND));
		ticks(5);
		OsrsNpcEntity goblin = spawn("goblin_2485", 2002.5);
		player.attack(goblin);
		for (int i = 0; i < 40 && player.getLastHurtByMob() != goblin; i++) {
			Launcher.tick();
		}
		assertSame(goblin, player.getLastHurtByMob());
		assertEquals(player.getMaxHealth(), player.getHealth());
	}

	@Test
	void aDaggerSpecialsSecondStrikeLandsInsideTheCooldownWhereAPlainHitDoesNot() {
		player.teleportTo(level, 2100.5, 70, 2100.5, -90, 0);
		OsrsNpcEntity giant = spawn("moss_giant", 2101.5);
		giant.setNoAi(true);
		player.setItemInHand(InteractionHand.MAIN_HAND, item("dragon_dagger"));
		ticks(20);
		send(player, new ToggleSpecialAttackPayload());
		player.attack(giant);
		float afterSpecial = giant.getHealth();
		ticks(3);
		float afterSecondStrike = giant.getHealth();
		assertTrue(afterSecondStrike < afterSpecial);
		ticks(5);
		player.attack(giant);
		assertEquals(afterSecondStrike, giant.getHealth());
	}
}

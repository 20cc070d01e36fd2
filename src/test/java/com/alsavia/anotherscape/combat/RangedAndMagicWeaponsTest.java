package com.alsavia.anotherscape.combat;

import static com.alsavia.anotherscape.StartedHost.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.magic.RuneType;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Ranged and magic weapons as a player uses them: held, released, and their projectiles flying into a giant rat in front. */
public class RangedAndMagicWeaponsTest {
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("Ranged" + PLAYERS.incrementAndGet());

	/** Puts the player at x in the overworld with the weapon in hand, facing south and looking down at a giant rat that stays three blocks ahead. */
	private LivingEntity facingARat(int x, String weapon) {
		ServerLevel level = player.getServer().overworld();
		player.teleportTo(level, x + 0.5, 70, 400.5, 0, 20);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item(weapon)));
		return rat(level, x + 0.5, 403.5);
	}

	/** A giant rat without AI at (x, 70, z), facing north. */
	public static Mob rat(ServerLevel level, double x, double z) {
		Mob rat = (Mob) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "giant_rat")).create(level);
		rat.moveTo(x, 70, z, 180, 0);
		rat.setNoAi(true);
		level.addFreshEntity(rat);
		return rat;
	}

	private static net.minecraft.world.item.Item item(String id) {
		return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id));
	}

	private InteractionResult use() {
		return player.gameMode.useItem(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
	}

	private static void ticks(int count) {
		for (int tick = 0; tick < count; tick++) Launcher.tick();
	}

	@Test
	void aMagicWeaponCastsOnReleaseAndItsSpellHitsTheRat() {
		LivingEntity rat = facingARat(400, "warped_sceptre");
		player.getInventory().add(new ItemStack(RuneType.EARTH.item(), 5));
		player.getInventory().add(new ItemStack(RuneType.CHAOS.item(), 1));
		assertEquals(InteractionResult.CONSUME, use());
		ticks(10);
		assertEquals(5, player.getInventory().countItem(RuneType.EARTH.item()));
		player.releaseUsingItem();
		assertEquals(0, player.getInventory().countItem(RuneType.EARTH.item()));
		ticks(5);
		assertTrue(rat.getHealth() < rat.getMaxHealth());
	}

	@Test
	void aHeldBlowpipeKeepsFiringAndItsDartsHitTheRat() {
		LivingEntity rat = facingARat(410, "blazing_blowpipe");
		assertEquals(InteractionResult.FAIL, use());
		player.getInventory().add(new ItemStack(Items.ARROW, 5));
		assertEquals(InteractionResult.CONSUME, use());
		ticks(9);
		// One shot on use, then one every 4 ticks held.
		assertEquals(2, player.getInventory().countItem(Items.ARROW));
		assertTrue(rat.getHealth() < rat.getMaxHealth());
	}

	@Test
	void arrowsWithNoLauncherRecordedStillHitTheRats() {
		ServerLevel level = player.getServer().overworld();
		player.teleportTo(level, 420.5, 70, 395.5, 0, 0);
		// One as a dispenser shoots it, with no owner, and one of the player's with no launcher.
		Arrow loose = new Arrow(level, 420.5, 70.2, 400.5, new ItemStack(Items.ARROW), null);
		Arrow owned = new Arrow(level, 424.5, 70.2, 400.5, new ItemStack(Items.ARROW), null);
		owned.setOwner(player);
		LivingEntity first = rat(level, 420.5, 403.5), second = rat(level, 424.5, 403.5);
		for (Arrow arrow : new Arrow[] {loose, owned}) {
			arrow.shoot(0, 0, 1, 1.5F, 0F);
			level.addFreshEntity(arrow);
		}
		ticks(5);
		assertTrue(first.getHealth() < first.getMaxHealth());
		assertTrue(second.getHealth() < second.getMaxHealth());
	}
}

/*
 * Menu for a daily prize wheel with no item slots: everything it shows reaches the client through
 * twelve shared data slots in state, read back by the getters. On the server, refresh fills them
 * from the coin pouch balance and PrizeWheelService and rolls the reward day over once no cooldown
 * runs. Buttons either pick a wheel or spin the selected one, and the player's persistent data
 * supplies the chosen wheel and last prize so a reopened menu shows the last result.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.ModMenus;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public final class PrizeWheelMenu extends AbstractContainerMenu {
	/**
	 * BALANCE covers slots 4..7 and REWARD_DAY 10..11, because each data slot carries only 16
	 * bits.
	 */
	private static final int PRIZE = 0;
	private static final int SERIAL = 1;
	private static final int COOLDOWN = 2;
	private static final int STATUS = 3;
	private static final int BALANCE = 4;
	private static final int WHEEL = 8;
	private static final int FREE_AVAILABLE = 9;
	private static final int REWARD_DAY = 10;
	/**
	 * Wheel ordinal n selects with button id 1 + n and spins with id 10 + n.
	 */
	private static final int SELECT_BUTTON_BASE = 1;
	private static final int SPIN_BUTTON_BASE = 10;

	private final Player viewer;
	private final int[] state = new int[12];
	/**
	 * Cache for prizes(), rebuilt only when the wheel or reward day changes; Long.MIN_VALUE forces
	 * a build on first use.
	 */
	private PrizeWheelRewards.Wheel cachedWheel;
	private long cachedDay = Long.MIN_VALUE;
	private List<PrizeWheelRewards.Prize> cachedPrizes = List.of();

	/**
	 * Client-side factory; refresh only runs for a ServerPlayer, so client values come from the
	 * synced slots.
	 */
	public PrizeWheelMenu(int id, Inventory inventory, RegistryFriendlyByteBuf ignored) {
		this(id, inventory);
	}

	public PrizeWheelMenu(int id, Inventory inventory) {
		super(ModMenus.PRIZE_WHEEL.get(), id);
		this.viewer = inventory.player;
		CompoundTag saved = viewer.getPersistentData();
		String selected = saved.getString("AnotherscapePrizeWheelSelectedWheel");
		// With no saved selection but a recorded prize, the last spun wheel reopens, or SILVER
		// when none is stored.
		if (selected.isEmpty() && saved.getInt("AnotherscapePrizeWheelLastPrize") > 0) selected = lastWheelId();
		state[WHEEL] = PrizeWheelRewards.Wheel.byId(selected).ordinal();
		// Must follow setting state[WHEEL], since restorePrize compares the chosen wheel with the
		// last spun one.
		restorePrize(PrizeWheelService.today());
		for (int index = 0; index < state.length; index++) addDataSlot(DataSlot.shared(state, index));
		refresh();
	}

	public int prizeIndex() { return state[PRIZE]; }
	public int spinSerial() { return state[SERIAL]; }
	public int cooldown() { return state[COOLDOWN]; }
	public boolean freeSpinAvailable() { return state[FREE_AVAILABLE] != 0; }
	// The reward day is split over two 16-bit data slots.
	public long rewardDay() { return (state[REWARD_DAY] & 0xffffL) | ((state[REWARD_DAY + 1] & 0xffffL) << 16); }

	public List<PrizeWheelRewards.Prize> prizes() {
		PrizeWheelRewards.Wheel wheel = wheel();
		long day = rewardDay();
		if (cachedWheel != wheel || cachedDay != day) {
			cachedWheel = wheel;
			cachedDay = day;
			cachedPrizes = wheel.prizes(day);
		}
		return cachedPrizes;
	}

	public PrizeWheelRewards.Wheel wheel() {
		PrizeWheelRewards.Wheel[] wheels = PrizeWheelRewards.Wheel.values();
		return wheels[Math.clamp(state[WHEEL], 0, wheels.length - 1)];
	}

	public static int selectButton(PrizeWheelRewards.Wheel wheel) { return SELECT_BUTTON_BASE + wheel.ordinal(); }
	public static int spinButton(PrizeWheelRewards.Wheel wheel) { return SPIN_BUTTON_BASE + wheel.ordinal(); }

	public PrizeWheelService.Status status() {
		return PrizeWheelService.Status.values()[Math.clamp(state[STATUS], 0, PrizeWheelService.Status.values().length - 1)];
	}

	// The balance is packed into four 16-bit data slots, lowest part first.
	public long balance() {
		long value = 0L;
		for (int part = 0; part < 4; part++) value |= (long) (state[BALANCE + part] & 0xffff) << (part * 16);
		return Math.max(0L, value);
	}

	@Override
	public boolean clickMenuButton(Player player, int button) {
		// Only the menu's own server player, with this menu open, may press buttons.
		if (player != viewer || player.containerMenu != this || !(player instanceof ServerPlayer serverPlayer) || !stillValid(player)) return false;
		int selection = button - SELECT_BUTTON_BASE;
		if (selection >= 0 && selection < PrizeWheelRewards.Wheel.values().length) {
			if (PrizeWheelService.cooldownRemaining(serverPlayer) > 0) return false;
			state[WHEEL] = selection;
			player.getPersistentData().putString("AnotherscapePrizeWheelSelectedWheel", wheel().id());
			restorePrize(PrizeWheelService.today());
			state[STATUS] = PrizeWheelService.Status.READY.ordinal();
			broadcastChanges();
			return true;
		}
		if (button != spinButton(wheel())) return false;
		long day = PrizeWheelService.today();
		// The spin proceeds while a cooldown runs (the service reports the status) or when the
		// shown prizes are today's; otherwise the day changed since they were shown, so the menu
		// loads the new prizes and asks for a review.
		if (PrizeWheelService.cooldownRemaining(serverPlayer) != 0 || rewardDay() == day) {
			PrizeWheelRewards.Wheel wheel = wheel();
			PrizeWheelService.Result result = PrizeWheelService.spin(serverPlayer, wheel, day);
			state[STATUS] = result.status().ordinal();
			if (result.paid()) {
				setRewardDay(result.day());
				state[PRIZE] = result.prizeIndex();
				// Masked to 15 bits to stay non-negative in a 16-bit slot: 32767 wraps to 0.
				state[SERIAL] = (state[SERIAL] + 1) & 0x7fff;
				player.sendSystemMessage(Component.literal(wheel.label() + " prize wheel: you won "
						+ wheel.prizes(result.day()).get(result.prizeIndex()).label()
						+ (wheel.isFree() ? " (free daily spin)." : " (spin cost: " + wheel.formattedCost() + " GP).")
						+ " Prize delivered.").withStyle(ChatFormatting.GOLD));
			} else player.sendSystemMessage(Component.literal(result.status().message(wheel)).withStyle(ChatFormatting.YELLOW));
			broadcastChanges();
			return result.paid();
		}
		refresh(day);
		player.sendSystemMessage(Component.literal("The daily rewards have refreshed. Review the new prizes, then spin.").withStyle(ChatFormatting.YELLOW));
		// super skips the override's second refresh, as refresh(day) has just run.
		super.broadcastChanges();
		return false;
	}

	@Override
	public void broadcastChanges() {
		refresh();
		super.broadcastChanges();
	}

	private void refresh() { refresh(PrizeWheelService.today()); }

	void refresh(long day) {
		if (!(viewer instanceof ServerPlayer serverPlayer)) return;
		long balance = CoinPouchData.carried(viewer);
		// Example: 70000 is 0x11170, stored as parts 4464, 1, 0, 0.
		for (int part = 0; part < 4; part++) state[BALANCE + part] = (int) (balance >>> (part * 16)) & 0xffff;
		state[COOLDOWN] = PrizeWheelService.cooldownRemaining(serverPlayer);
		state[FREE_AVAILABLE] = PrizeWheelService.freeSpinAvailable(serverPlayer, day) ? 1 : 0;
		// Once no cooldown runs, a new day clears the shown prize to -1 and sets READY; during a
		// cooldown the old day stays.
		if (state[COOLDOWN] == 0 && rewardDay() != day) {
			setRewardDay(day);
			state[PRIZE] = -1;
			state[STATUS] = PrizeWheelService.Status.READY.ordinal();
		}
		if (state[COOLDOWN] == 0 && state[STATUS] == PrizeWheelService.Status.COOLDOWN.ordinal()) state[STATUS] = PrizeWheelService.Status.READY.ordinal();
		if (freeSpinAvailable() && state[STATUS] == PrizeWheelService.Status.FREE_USED.ordinal()) state[STATUS] = PrizeWheelService.Status.READY.ordinal();
	}

	private String lastWheelId() {
		String id = viewer.getPersistentData().getString("AnotherscapePrizeWheelLastWheel");
		return id.isEmpty() ? PrizeWheelRewards.Wheel.SILVER.id() : id;
	}

	void restorePrize(long day) {
		CompoundTag saved = viewer.getPersistentData();
		// The prize is saved as index + 1, so a missing tag (0) becomes -1.
		int prize = saved.getInt("AnotherscapePrizeWheelLastPrize") - 1;
		boolean sameWheel = wheel().id().equals(lastWheelId());
		boolean hasDay = saved.contains("AnotherscapePrizeWheelLastPrizeDay");
		long savedDay = saved.getLong("AnotherscapePrizeWheelLastPrizeDay");
		boolean spinning = viewer instanceof ServerPlayer player && PrizeWheelService.cooldownRemaining(player) > 0;
		// The last result is kept only for the same wheel, with a saved day that is today or,
		// while its cooldown runs, earlier.
		boolean keepResult = sameWheel && hasDay && (savedDay == day || spinning);
		setRewardDay(keepResult ? savedDay : day);
		// The bound uses prizes() for the reward day set just above, so these two lines must stay
		// in this order.
		state[PRIZE] = keepResult && prize >= 0 && prize < prizes().size() ? prize : -1;
	}

	private void setRewardDay(long day) {
		// Only the low 32 bits of the day are kept; day 70000 becomes 4464 and 1.
		state[REWARD_DAY] = (int) day & 0xffff;
		state[REWARD_DAY + 1] = (int) (day >>> 16) & 0xffff;
	}

	@Override
	public boolean stillValid(Player player) { return player == viewer && player.isAlive() && !player.isSpectator(); }

	@Override
	public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}

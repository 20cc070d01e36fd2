/*
 * Places and recognises the exit marker in a house: a lodestone topped by a waxed, glowing birch
 * sign whose first line runs /poh leave when clicked. ensure searches a fixed set of spots near
 * the plot origin and builds a marker only if none exists there. isExit identifies a marker by the
 * sign's label and click command, and sendHint offers the same command as a clickable chat link.
 */
package com.alsavia.anotherscape.poh;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

final class PlayerOwnedHouseExit {
	private static final String COMMAND = "/poh leave";
	private static final int[] X_OFFSETS = { 3, -3, 5, -5, 7, -7 };
	private static final int[] Z_OFFSETS = { 16, 20, 14, 22, 12, 24 };

	private PlayerOwnedHouseExit() {
	}

	static void ensure(ServerLevel level, BlockPos origin) {
		// Reuse an existing exit; otherwise place one at the first free two-block spot with solid ground below.
		BlockPos available = null;
		// Candidates are tried by z offset first, then x, in the listed order; the loop keeps
		// going after finding a free spot, so an existing exit anywhere among the 36 candidates
		// still prevents a second one.
		for (int z : Z_OFFSETS) {
			for (int x : X_OFFSETS) {
				BlockPos base = origin.offset(x, 1, z);
				if (isExit(level, base)) {
					return;
				}
				if (available == null && level.isEmptyBlock(base) && level.isEmptyBlock(base.above())
					&& level.getBlockState(base.below()).isFaceSturdy(level, base.below(), Direction.UP)) {
					available = base;
				}
			}
		}
		if (available == null) {
			return;
		}

		level.setBlock(available, Blocks.LODESTONE.defaultBlockState(), Block.UPDATE_ALL);
		BlockPos signPos = available.above();
		level.setBlock(signPos, Blocks.BIRCH_SIGN.defaultBlockState(), Block.UPDATE_ALL);
		// If the placed block yields no sign entity, the lodestone is left without a label.
		if (!(level.getBlockEntity(signPos) instanceof SignBlockEntity sign)) {
			return;
		}

		SignText text = new SignText()
			.setMessage(0, Component.literal("Leave house").withStyle(style -> style.withClickEvent(
				new ClickEvent(ClickEvent.Action.RUN_COMMAND, COMMAND))))
			.setMessage(1, Component.literal("Right-click"))
			.setMessage(2, Component.literal("to return"))
			.setColor(DyeColor.PURPLE)
			.setHasGlowingText(true);
		// Writing both faces makes the label readable and clickable from either side; waxing stops
		// players editing it, and the block update sends the new text to clients.
		sign.setText(text, true);
		sign.setText(text, false);
		sign.setWaxed(true);
		sign.setChanged();
		BlockState state = level.getBlockState(signPos);
		level.sendBlockUpdated(signPos, state, state, Block.UPDATE_CLIENTS);
	}

	/**
	 * Accepts either the sign itself or the lodestone beneath it, so a click on either block
	 * counts as an exit.
	 */
	static boolean isExit(ServerLevel level, BlockPos position) {
		return isExitSign(level, position)
			|| (level.getBlockState(position).is(Blocks.LODESTONE) && isExitSign(level, position.above()));
	}

	private static boolean isExitSign(ServerLevel level, BlockPos position) {
		if (!(level.getBlockEntity(position) instanceof SignBlockEntity sign)) {
			return false;
		}
		// Only the front face's unfiltered first line is checked, and it must carry both the label
		// text and a RUN_COMMAND click for COMMAND; a sign that merely reads Leave house without
		// that click does not match.
		Component label = sign.getText(true).getMessage(0, false);
		ClickEvent click = label.getStyle().getClickEvent();
		return "Leave house".equals(label.getString())
			&& click != null
			&& click.getAction() == ClickEvent.Action.RUN_COMMAND
			&& COMMAND.equals(click.getValue());
	}

	static void sendHint(ServerPlayer player) {
		player.sendSystemMessage(Component.literal("To return, right-click a Leave house marker near the entrance or ")
			.withStyle(ChatFormatting.GRAY)
			.append(Component.literal("[Leave house]").withStyle(style -> style.withColor(ChatFormatting.AQUA)
				.withUnderlined(true)
				.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, COMMAND))
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
					Component.literal("Return to where you entered (/poh leave)"))))));
	}
}

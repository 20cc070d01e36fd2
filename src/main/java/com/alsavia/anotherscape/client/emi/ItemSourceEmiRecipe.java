/*
 * One display-only EMI entry showing a single source stack leading to a single output, with a
 * wrapped title above, a description below and detail lines in both slot tooltips.
 * getDisplayHeight and addWidgets both measure text with textHeight at the same width, so the
 * layout offsets in one must stay in step with the other.
 */
package com.alsavia.anotherscape.client.emi;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.render.EmiTexture;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.SlotWidget;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

final class ItemSourceEmiRecipe implements EmiRecipe {
	/**
	 * This value is both the panel width and the wrap width for all text.
	 */
	private static final int WIDTH = 176;

	private final EmiRecipeCategory category;
	private final ResourceLocation id;
	private final Component title;
	private final EmiStack source;
	private final EmiStack output;
	private final boolean consumesSource;
	private final Component description;
	private final List<Component> details;

	ItemSourceEmiRecipe(
			EmiRecipeCategory category,
			ResourceLocation id,
			Component title,
			ItemStack source,
			ItemStack output,
			boolean consumesSource,
			Component description,
			List<Component> details) {
		this.category = category;
		this.id = id;
		this.title = title;
		// The count is forced to 1 so slots never show a stack size.
		this.source = EmiStack.of(source.copyWithCount(1));
		this.output = EmiStack.of(output.copyWithCount(1));
		this.consumesSource = consumesSource;
		this.description = description;
		// Blank details are dropped here, such as an NPC drop with an empty note, so tooltips
		// carry no empty rows.
		this.details = details.stream()
			.filter(line -> !line.getString().isBlank())
			.toList();
	}

	@Override
	public EmiRecipeCategory getCategory() {
		return category;
	}

	@Override
	public ResourceLocation getId() {
		return id;
	}

	@Override
	public List<EmiIngredient> getInputs() {
		// A source that is not consumed is not reported as an input; it is drawn as a catalyst
		// slot instead.
		return consumesSource && !source.isEmpty() ? List.of(source) : List.of();
	}

	@Override
	public List<EmiStack> getOutputs() {
		return List.of(output);
	}

	@Override
	public int getDisplayWidth() {
		return WIDTH;
	}

	@Override
	public int getDisplayHeight() {
		// With a one-line title and a one-line description: 10 + 38 + 10 = 58. The slot row starts
		// at 14, the description at 44, and it ends at 54.
		return textHeight(title) + 38 + textHeight(description);
	}

	@Override
	public boolean supportsRecipeTree() {
		return false;
	}

	@Override
	public void addWidgets(WidgetHolder widgets) {
		addText(widgets, title, 0);
		int rowY = textHeight(title) + 4;
		// Catalyst styling marks a source that the entry does not use up.
		SlotWidget sourceSlot = widgets.addSlot(source, 8, rowY + 4).catalyst(!consumesSource);
		sourceSlot.appendTooltip(title);
		widgets.addTexture(EmiTexture.EMPTY_ARROW, 76, rowY + 5);
		// The large output slot sits 4 pixels higher than the source slot.
		SlotWidget outputSlot = widgets.addSlot(output, 142, rowY).large(true).recipeContext(this);
		outputSlot.appendTooltip(description);
		for (Component detail : details) {
			sourceSlot.appendTooltip(detail);
			outputSlot.appendTooltip(detail);
		}
		addText(widgets, description, rowY + 30);
	}

	private static int textHeight(Component text) {
		// Each wrapped line counts as 10 pixels, matching the step addText uses.
		return Minecraft.getInstance().font.split(text, WIDTH).size() * 10;
	}

	private static void addText(WidgetHolder widgets, Component text, int y) {
		for (FormattedCharSequence line : Minecraft.getInstance().font.split(text, WIDTH)) {
			widgets.addText(line, 0, y, 0x404040, false);
			y += 10;
		}
	}
}

/*
 * Supplies the island structure type and piece type, and registers both under one id when the mod
 * bus fires its registry events. TYPE hands out the structure codec, and PIECE rebuilds a saved
 * piece from its tag using the context's template manager.
 */
package com.alsavia.anotherscape.world.islands;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the island structure type and its template piece type. */
@EventBusSubscriber(modid = "anotherscape", bus = EventBusSubscriber.Bus.MOD)
public final class AdventureIslandStructures {
	public static final StructureType<AdventureIslandStructure> TYPE = () -> AdventureIslandStructure.CODEC;
	public static final StructurePieceType PIECE = (context, tag) -> new AdventureIslandPiece(
			context.structureTemplateManager(), tag);
	private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("anotherscape", "adventure_island");

	private AdventureIslandStructures() {}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		// The same id serves both entries because they go into separate registries.
		event.register(Registries.STRUCTURE_TYPE, ID, () -> TYPE);
		event.register(Registries.STRUCTURE_PIECE, ID, () -> PIECE);
	}
}

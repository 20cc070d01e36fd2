/*
 * Defines a rare armor piece that stacks to 1, uses iron armor stats and picks its worn texture
 * from the item id rather than from the armor material.
 */
package com.alsavia.anotherscape.expansion;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

public final class VoidArmorItem extends ArmorItem {
	private final String texture;

	public VoidArmorItem(String id, Type type) {
		super(ArmorMaterials.IRON, type, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
		// An id ending in "_helm", such as "x_helm", keeps its own texture; every other id shares
		// the "void_knight" texture.
		texture = id.endsWith("_helm") ? id : "void_knight";
	}

	@Override
	public ResourceLocation getArmorTexture(
			ItemStack stack,
			Entity entity,
			EquipmentSlot slot,
			ArmorMaterial.Layer layer,
			boolean innerModel
	) {
		return ResourceLocation.fromNamespaceAndPath(
				"anotherscape",
				"textures/models/armor/" + texture + ".png"
		);
	}
}

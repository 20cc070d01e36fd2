/*
 * A helmet-slot armor item whose worn texture comes from the texture name given at construction,
 * optionally cycling through numbered animation frames.
 */
package com.alsavia.anotherscape.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PartyHatItem extends ArmorItem {
    private static final int ANIMATION_FRAME_COUNT = 4;
    private static final int ANIMATION_FRAME_TICKS = 3;

    private final String textureName;
    private final boolean animated;

    public PartyHatItem(
        final Holder<ArmorMaterial> material,
        final String textureName,
        final boolean animated,
        final Item.Properties properties
    ) {
        super(material, ArmorItem.Type.HELMET, properties);
        this.textureName = textureName;
        this.animated = animated;
    }

    @Override
    public ResourceLocation getArmorTexture(
        final ItemStack stack,
        final Entity entity,
        final EquipmentSlot slot,
        final ArmorMaterial.Layer layer,
        final boolean innerModel
    ) {
        // Animated hats advance one frame every 3 game ticks and loop over 4 frames: game time 0
        // to 2 gives "_0", 3 to 5 gives "_1", and 12 wraps back to "_0"; floorMod keeps the index
        // within 0 to 3.
        final String frame = this.animated
            ? "_" + Math.floorMod(entity.level().getGameTime() / ANIMATION_FRAME_TICKS, ANIMATION_FRAME_COUNT)
            : "";
        // The layer_1 texture is used whatever layer is requested; a texture name "hat" at frame 2
        // gives textures/models/armor/hat_layer_1_2.png in the anotherscape namespace.
        return ResourceLocation.fromNamespaceAndPath(
            "anotherscape",
            "textures/models/armor/" + this.textureName + "_layer_1" + frame + ".png"
        );
    }
}

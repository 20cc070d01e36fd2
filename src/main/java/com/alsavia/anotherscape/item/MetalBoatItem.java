/*
 * Turns a boat item into a SailingBoatEntity placed where the player looks. The use method
 * ray-casts to the looked-at block or fluid and asks ShipbuildingAccess whether this kind and the
 * stack's wood may be launched. It then builds the entity with createBoat and tests the spot for
 * collisions. Only after all of these pass does it claim ownership, spawn the boat and shrink the
 * stack. Each item is built either with a SailingBoatKind or with a MetalBoatTier, and isLegacy
 * steers both createBoat and the tooltip on that choice.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.MetalBoatTier;
import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.entity.SailingBoatKind;
import com.alsavia.anotherscape.entity.SailingWood;
import com.alsavia.anotherscape.entity.ShipbuildingAccess;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Launches a sailing boat. Raft, skiff and sloop items carry their wood in the stack, which
 * becomes the boat's hull and keel. The metal tiers are legacy items: they launch the old metal
 * boat entities and have no wood.
 */
public final class MetalBoatItem extends Item {
    /**
     * For non-legacy items this picks the entity type; it is also passed to ShipbuildingAccess and
     * is the tooltip's fallback level.
     */
    private final SailingBoatKind kind;
    /**
     * Non-null only for items made with a tier; its presence is all that isLegacy tests.
     */
    @Nullable private final MetalBoatTier tier;
    /**
     * Chooses the large legacy entity; always false for items made with a kind.
     */
    private final boolean large;

    public MetalBoatItem(SailingBoatKind kind, Properties properties) {
        super(properties);
        this.kind = kind;
        this.tier = null;
        this.large = false;
    }

    /**
     * Shorthand for a small legacy boat.
     */
    public MetalBoatItem(MetalBoatTier tier, Properties properties) {
        this(tier, false, properties);
    }

    public MetalBoatItem(MetalBoatTier tier, boolean large, Properties properties) {
        super(properties);
        // Legacy metal boat entities are always built on a skiff hull.
        this.kind = SailingBoatKind.SKIFF;
        this.tier = tier;
        this.large = large;
    }

    public boolean isLegacy() {
        return tier != null;
    }

    /** The boat this stack launches, not yet added to the level. */
    public SailingBoatEntity createBoat(Level level, ItemStack stack) {
        // Legacy items ignore any wood on the stack and pick one of two fixed entity types by the
        // large flag.
        if (isLegacy()) {
            return large ? ModEntities.LARGE_METAL_BOAT.get().create(level) : ModEntities.METAL_BOAT.get().create(level);
        }
        EntityType<SailingBoatEntity> type = switch (kind) {
            case RAFT -> ModEntities.RAFT.get();
            case SKIFF -> ModEntities.SKIFF.get();
            case SLOOP -> ModEntities.SLOOP.get();
        };
        // The create call can return null, which use treats as a failed launch.
        SailingBoatEntity boat = type.create(level);
        SailingWood wood = SailingWood.fromStack(stack);
        // With no wood on the stack, the boat is returned without installCraftedStructure being
        // called.
        if (boat != null && wood != null) {
            boat.installCraftedStructure(wood);
        }
        return boat;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Vec3 eye = player.getEyePosition();
        // End of the ray: the player's block interaction range along the view direction, starting
        // from the eyes.
        Vec3 reach = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        // Fluids count as hits, so the boat can be put straight onto water.
        BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        // A miss within reach passes, so the item does nothing and other handling can run.
        if (hit.getType() != HitResult.Type.BLOCK) {
            return InteractionResultHolder.pass(stack);
        }
        // The client only reports success; every check and the spawn happen on the server.
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }
        // Level checks run before anything spawns, so a refused launch keeps the item.
        if (!ShipbuildingAccess.canLaunch(player, kind, SailingWood.fromStack(stack))) {
            return InteractionResultHolder.fail(stack);
        }
        SailingBoatEntity boat = createBoat(level, stack);
        if (boat == null) {
            return InteractionResultHolder.fail(stack);
        }
        Vec3 location = hit.getLocation();
        // Placed at the exact hit point with the player's yaw and zero pitch before the collision
        // test, so the bounding box checked is the final one.
        boat.moveTo(location.x, location.y, location.z, player.getYRot(), 0.0F);
        // A blocked spot fails before anything is added or shrunk; the unspawned boat is simply
        // discarded.
        if (!level.noCollision(boat, boat.getBoundingBox())) {
            return InteractionResultHolder.fail(stack);
        }
        // Ownership is set before addFreshEntity, so the boat enters the level already owned.
        boat.claimOwner(player);
        level.addFreshEntity(boat);
        player.awardStat(Stats.ITEM_USED.get(this));
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (isLegacy()) {
            tooltip.add(Component.literal("Legacy " + tier.id() + (large ? " large" : "") + " boat").withStyle(ChatFormatting.DARK_GRAY));
        }
        SailingWood wood = SailingWood.fromStack(stack);
        // Without wood, as on legacy items, the kind's base level is shown; otherwise the wood
        // decides the level for this kind. The same value fills both arguments of the translation.
        int level = wood == null ? kind.level : wood.requiredLevel(kind);
        tooltip.add(Component.translatable("item.anotherscape.metal_boat.shipbuilding_requirement", level, level).withStyle(ChatFormatting.GOLD));
    }
}

/*
 * Portal gun item: use on a block or along the look ray places the blue portal, and the public
 * placeOrangePortal overloads place the orange one. Every path ends in placePortal, which works
 * only on a server with a server player and checks, in order, cooldown, raid or boss assignment
 * and protected areas, a wall face with solid backing, the variant's dimension policy, two free
 * blocks inside build height, and the world border. It then spawns a PortalEntity, records it in
 * PortalGunEndpointData, discards the loaded portal it replaces, and reconciles the new portal and
 * the opposite one so each links to the other. Success plays a sound, starts a cooldown and costs
 * durability outside creative mode; the variant string comes from the item type through
 * variantFor.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.PortalGunItems;
import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.entity.PortalEntity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PortalGunItem extends Item {
    /**
     * Length in blocks of the look ray used when no block was clicked directly.
     */
    private static final double REACH = 128.0D;
    /**
     * Half a second at the standard 20 ticks per second, applied only after a successful
     * placement.
     */
    private static final int COOLDOWN_TICKS = 10;

    public PortalGunItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        String variant = variantFor(stack);
        // The variant picks the key, for example item.anotherscape.portal_gun.gold.dimensions.
        tooltip.add(Component.translatable("item.anotherscape.portal_gun." + variant + ".dimensions"));
        if ("red_diamond".equals(variant)) {
            tooltip.add(Component.translatable("item.anotherscape.portal_gun.red_diamond.worldbridge"));
        }
        // Added for every variant, matching the message sent when placement is refused in a
        // protected area.
        tooltip.add(Component.translatable("item.anotherscape.portal_gun.raids_disabled"));
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // Hides the durability bar even though each placement costs one point of durability.
        return false;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Client side, and a use with no player, report success without doing anything; the server
        // places a blue portal on the clicked face.
        if (player == null || context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        return placePortal(context.getLevel(), player, context.getHand(), true,
                context.getClickedPos(), context.getClickedFace());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The held stack is returned unchanged; only the result of placing along the look ray
        // matters.
        InteractionResult result = placePortalFromLook(level, player, hand, true);
        return new InteractionResultHolder<>(result, stack);
    }

    public boolean placeOrangePortal(Level level, Player player, InteractionHand hand) {
        // consumesAction turns SUCCESS into true and FAIL into false.
        return placePortalFromLook(level, player, hand, false).consumesAction();
    }

    public boolean placeOrangePortal(Level level, Player player, InteractionHand hand,
                                     BlockPos position, Direction face) {
        return placePortal(level, player, hand, false, position, face).consumesAction();
    }

    private InteractionResult placePortalFromLook(Level level, Player player, InteractionHand hand,
                                                  boolean blue) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        Vec3 origin = player.getEyePosition();
        Vec3 destination = origin.add(player.getLookAngle().scale(REACH));
        // The ray stops on block collision shapes and passes through fluids; anything but a block
        // hit fails.
        BlockHitResult hit = level.clip(new ClipContext(origin, destination, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return InteractionResult.FAIL;
        }
        return placePortal(level, player, hand, blue, hit.getBlockPos(), hit.getDirection());
    }

    private InteractionResult placePortal(Level level, Player player, InteractionHand hand, boolean blue,
                                          BlockPos wall, Direction face) {
        // Anything other than a server player in a server level is reported as success with
        // nothing placed.
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)
                || !(player instanceof ServerPlayer)) {
            return InteractionResult.SUCCESS;
        }
        // Checked before every other rule, so repeated clicks during the cooldown fail without a
        // message.
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResult.FAIL;
        }
        // Both where the player stands and the clicked block are checked; the portal's own two
        // blocks are checked later.
        if (RaidDimension.hasRaidAssignment((ServerPlayer) player)
                || EmeraldBossDistrict.hasBossAssignment((ServerPlayer) player)
                || PortalGunDimensionPolicy.isProtectedArea(serverLevel, player.blockPosition())
                || PortalGunDimensionPolicy.isProtectedArea(serverLevel, wall)) {
            player.sendSystemMessage(Component.translatable("item.anotherscape.portal_gun.raids_disabled"));
            return InteractionResult.FAIL;
        }
        // Floor and ceiling faces are refused, so portals only go on walls, and both wall blocks
        // must back them.
        if (face.getAxis().isVertical() || !hasPortalBacking(level, player, wall, face)) {
            return InteractionResult.FAIL;
        }

        ItemStack stack = player.getItemInHand(hand);
        String variant = variantFor(stack);
        if (!PortalGunDimensionPolicy.canCreatePortal(variant, level.dimension())) {
            player.sendSystemMessage(Component.translatable("message.anotherscape.portal_gun_dimension_restricted"));
            return InteractionResult.FAIL;
        }
        // The portal fills the two blocks in front of the clicked face. With a build limit of 320,
        // a bottom at y 319 fails because its upper block would sit at 320.
        BlockPos portalBottom = wall.relative(face);
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        if (portalBottom.getY() < minY || portalBottom.getY() + 1 >= maxY
                || !level.isEmptyBlock(portalBottom) || !level.isEmptyBlock(portalBottom.above())) {
            player.sendSystemMessage(Component.translatable("message.anotherscape.portal_gun_needs_two_blocks"));
            return InteractionResult.FAIL;
        }
        // One block wide and two tall, matching the two cells just checked for air.
        AABB portalBounds = new AABB(portalBottom.getX(), portalBottom.getY(), portalBottom.getZ(),
                portalBottom.getX() + 1.0D, portalBottom.getY() + 2.0D, portalBottom.getZ() + 1.0D);
        if (!serverLevel.getWorldBorder().isWithinBounds(portalBounds)) {
            return InteractionResult.FAIL;
        }
        if (PortalGunDimensionPolicy.isProtectedArea(serverLevel, portalBottom)
                || PortalGunDimensionPolicy.isProtectedArea(serverLevel, portalBottom.above())) {
            player.sendSystemMessage(Component.translatable("item.anotherscape.portal_gun.raids_disabled"));
            return InteractionResult.FAIL;
        }

        MinecraftServer server = serverLevel.getServer();
        UUID owner = player.getUUID();
        // Captured before spawning because remember overwrites this slot with the new portal.
        PortalGunEndpointData.Endpoint predecessor = PortalGunEndpointData.endpoint(server, owner, blue);
        PortalEntity portal = new PortalEntity(ModEntities.PORTAL.get(), level);
        portal.initialize(owner, portalBottom, face, variant, blue);

        // A refused spawn leaves the saved data, cooldown and durability untouched.
        if (!level.addFreshEntity(portal)) {
            return InteractionResult.FAIL;
        }
        // Recording first makes the new portal the slot's current endpoint, so the later reconcile
        // calls and the fallback scan in findPortal treat it as the winner.
        PortalGunEndpointData.remember(portal);
        removeLoadedPredecessor(server, owner, blue, predecessor, portal);
        // Looked up before any reconcile; reconciling the other portal is what moves its link onto
        // the new portal's position.
        PortalEntity other = findPortal(server, owner, !blue);
        PortalGunEndpointData.reconcile(portal);
        if (other != null) {
            PortalGunEndpointData.reconcile(other);
        }
        level.playSound(null, wall, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.5F, 1.2F);
        player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
        if (!player.getAbilities().instabuild) {
            // The one point of damage goes to whichever hand held the gun.
            stack.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Both wall blocks must present a full face on the clicked side; OSRS_MAP_COLLISION blocks
     * need only a non-empty collision shape. Shapes are taken with the player's collision context.
     */
    private static boolean hasPortalBacking(Level level, Player player, BlockPos lowerWall, Direction face) {
        CollisionContext context = CollisionContext.of(player);
        for (BlockPos position : List.of(lowerWall, lowerWall.above())) {
            BlockState state = level.getBlockState(position);
            VoxelShape shape = state.getCollisionShape(level, position, context);
            if (state.is(ModBlocks.OSRS_MAP_COLLISION.get())) {
                if (shape.isEmpty()) {
                    return false;
                }
            } else if (!Block.isFaceFull(shape, face)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only a loaded predecessor at its saved ID and position is discarded; an unloaded one stays
     * in its chunk, and once loaded it loses reconcile because the slot holds a newer portal.
     */
    private static void removeLoadedPredecessor(MinecraftServer server, UUID owner, boolean blue,
                                                @Nullable PortalGunEndpointData.Endpoint predecessor,
                                                PortalEntity replacement) {
        if (predecessor == null) {
            return;
        }
        PortalEntity loaded = PortalGunEndpointData.findLoaded(server, owner, blue, predecessor);
        // The identity check keeps the portal just spawned from being discarded if it matches the
        // old endpoint.
        if (loaded != null && loaded != replacement) {
            loaded.discard();
        }
    }

    @Nullable
    private static PortalEntity findPortal(MinecraftServer server, UUID owner, boolean blue) {
        // Fast path through the saved endpoint before the full scan below.
        PortalGunEndpointData.Endpoint indexed = PortalGunEndpointData.endpoint(server, owner, blue);
        if (indexed != null) {
            PortalEntity loaded = PortalGunEndpointData.findLoaded(server, owner, blue, indexed);
            if (loaded != null) {
                return loaded;
            }
        }

        // Fall back to scanning the loaded entities of every level for a matching portal.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // reconcile here both drops portals that lose their slot and updates the saved
                // data and link, so the first portal it accepts is returned.
                if (entity instanceof PortalEntity portal && portal.belongsTo(owner)
                        && portal.isBluePortal() == blue
                        && !portal.isObsoleteRedDiamondGateway()
                        && PortalGunEndpointData.reconcile(portal)) {
                    return portal;
                }
            }
        }
        return null;
    }

    public static String variantFor(ItemStack stack) {
        // Checked from red diamond downward; any other item counts as iron.
        if (stack.is(PortalGunItems.PORTALGUN_PBODY_B_RED_DIAMOND.get())) {
            return "red_diamond";
        }
        if (stack.is(PortalGunItems.PORTALGUN_PBODY_B_DIAMOND.get())) {
            return "diamond";
        }
        if (stack.is(PortalGunItems.PORTALGUN_PBODY_B_GOLD.get())) {
            return "gold";
        }
        return "iron";
    }
}

/*
 * Adjusts players and vanilla ground mobs as they join a server level, so they behave suitably in
 * the OSRS map dimension. Each qualifying join clears this class's step-height modifier. Inside
 * the OSRS dimension it then adds back just enough to bring step height up to OSRS_STEP_HEIGHT. In
 * that dimension, vanilla mobs whose navigation is exactly GroundPathNavigation also get a
 * replacement navigation, written into Mob's navigation field by reflection. The replacement also
 * accepts standing on OSRS map collision blocks as a destination. If the reflective write fails, a
 * warning is logged once and the mob keeps its original navigation.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModBlocks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class VanillaMobOsrsMovement {
    private static final ResourceLocation STEP_HEIGHT_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "anotherscape",
            "osrs_world_step_height"
    );
    static final double OSRS_STEP_HEIGHT = 1.0D;
    /**
     * Resolved once when the class loads. It is null if Mob declares no instance field of type
     * PathNavigation, and then setNavigation only logs.
     */
    private static final Field MOB_NAVIGATION_FIELD = findNavigationField();
    /**
     * Latches after the first warning, so later failures for other mobs do not log again.
     */
    private static boolean navigationWriteWarningLogged;

    private VanillaMobOsrsMovement() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Joins on the client side are ignored, and all changes are made only on the server level.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (event.getEntity() instanceof Player player) {
            updateStepHeight(player, level);
            return;
        }

        // Subclasses of GroundPathNavigation pass this check, but installOsrsNavigation later
        // skips them; their step height is still adjusted.
        if (!(event.getEntity() instanceof Mob mob)
                || !(mob.getNavigation() instanceof GroundPathNavigation)
                || !isVanilla(mob)) {
            return;
        }

        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            installOsrsNavigation(mob, level);
        }
        // This runs in every dimension, so a mob joining outside the OSRS dimension loses any
        // bonus it got earlier.
        updateStepHeight(mob, level);
    }

    private static void updateStepHeight(LivingEntity entity, ServerLevel level) {
        AttributeInstance stepHeight = entity.getAttribute(Attributes.STEP_HEIGHT);
        if (stepHeight == null) {
            return;
        }

        // Removing first makes repeated joins idempotent and drops a bonus left from an earlier
        // OSRS visit.
        stepHeight.removeModifier(STEP_HEIGHT_MODIFIER_ID);
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return;
        }

        // The value is read after the removal, so the bonus tops up from the unmodified value. For
        // example, 0.6 gives a bonus of 0.4 and a total of 1.0. The modifier is transient, which
        // is why each join recomputes it.
        double bonus = stepHeightBonus(stepHeight.getValue());
        if (bonus > 0.0D) {
            stepHeight.addTransientModifier(new AttributeModifier(
                    STEP_HEIGHT_MODIFIER_ID,
                    bonus,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }
    }

    static double stepHeightBonus(double currentStepHeight) {
        // Clamped at zero, so an entity already stepping 1.5 gets no modifier instead of a
        // negative one.
        return Math.max(0.0D, OSRS_STEP_HEIGHT - currentStepHeight);
    }

    private static void installOsrsNavigation(Mob mob, Level level) {
        PathNavigation current = mob.getNavigation();
        // An exact class match, so mobs with a specialised GroundPathNavigation subclass keep
        // their own behaviour and are never downgraded.
        if (current.getClass() != GroundPathNavigation.class) {
            return;
        }

        GroundPathNavigation vanilla = (GroundPathNavigation) current;
        OsrsGroundPathNavigation replacement = new OsrsGroundPathNavigation(mob, level);
        // Copies the float, door and fence flags so the replacement finds paths the same way as
        // the navigation it replaces.
        replacement.setCanFloat(vanilla.canFloat());
        replacement.setCanPassDoors(vanilla.canPassDoors());
        replacement.setCanOpenDoors(vanilla.getNodeEvaluator().canOpenDoors());
        replacement.setCanWalkOverFences(vanilla.getNodeEvaluator().canWalkOverFences());
        setNavigation(mob, replacement);
    }

    private static Field findNavigationField() {
        // Takes the first non-static field declared with exactly the type PathNavigation; fields
        // with subclass types do not match.
        Field field = Arrays.stream(Mob.class.getDeclaredFields())
                .filter(candidate -> candidate.getType() == PathNavigation.class)
                .filter(candidate -> !Modifier.isStatic(candidate.getModifiers()))
                .findFirst()
                .orElse(null);
        if (field != null) {
            // trySetAccessible returns false instead of throwing, and setNavigation detects that
            // case through canAccess.
            field.trySetAccessible();
        }
        return field;
    }

    private static void setNavigation(Mob mob, PathNavigation navigation) {
        if (MOB_NAVIGATION_FIELD == null || !MOB_NAVIGATION_FIELD.canAccess(mob)) {
            logNavigationWriteWarning(null);
            return;
        }

        try {
            MOB_NAVIGATION_FIELD.set(mob, navigation);
        } catch (IllegalAccessException exception) {
            logNavigationWriteWarning(exception);
        }
    }

    private static void logNavigationWriteWarning(Exception exception) {
        if (navigationWriteWarningLogged) {
            return;
        }
        navigationWriteWarningLogged = true;
        if (exception == null) {
            AnotherScape.LOGGER.warn("Could not access vanilla Mob navigation; OSRS destination support is disabled");
        } else {
            AnotherScape.LOGGER.warn("Could not install OSRS-aware vanilla Mob navigation", exception);
        }
    }

    private static boolean isVanilla(Mob mob) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        return id != null && "minecraft".equals(id.getNamespace());
    }

    private static final class OsrsGroundPathNavigation extends GroundPathNavigation {
        private OsrsGroundPathNavigation(Mob mob, Level level) {
            super(mob, level);
        }

        @Override
        public boolean isStableDestination(BlockPos destination) {
            // Any destination vanilla already considers stable is kept, and the extra rule applies
            // only in the OSRS dimension.
            if (super.isStableDestination(destination)) {
                return true;
            }
            if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
                return false;
            }

            BlockPos supportPos = destination.below();
            BlockState support = level.getBlockState(supportPos);
            // The destination is also stable when the block below is the OSRS map collision block
            // and its top face can hold this mob.
            return support.is((Block) ModBlocks.OSRS_MAP_COLLISION.get())
                    && support.entityCanStandOnFace(level, supportPos, mob, Direction.UP);
        }
    }
}

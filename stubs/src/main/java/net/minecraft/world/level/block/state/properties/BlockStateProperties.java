// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: the shared property constants.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Minecraft's class declares many more shared properties, such as AGE_1 and NOTE; this stub
 * declares only those below.
 */
public class BlockStateProperties {
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged"), LIT = BooleanProperty.create("lit"), OPEN = BooleanProperty.create("open"),
            POWERED = BooleanProperty.create("powered"), HANGING = BooleanProperty.create("hanging"), PERSISTENT = BooleanProperty.create("persistent"),
            IN_WALL = BooleanProperty.create("in_wall"), EYE = BooleanProperty.create("eye"), SIGNAL_FIRE = BooleanProperty.create("signal_fire"),
            NORTH = BooleanProperty.create("north"), EAST = BooleanProperty.create("east"), SOUTH = BooleanProperty.create("south"), WEST = BooleanProperty.create("west"),
            UP = BooleanProperty.create("up"), DOWN = BooleanProperty.create("down"), OCCUPIED = BooleanProperty.create("occupied"), TRIGGERED = BooleanProperty.create("triggered"),
            CRAFTING = BooleanProperty.create("crafting"), STABLE = BooleanProperty.create("stable");
    public static final DirectionProperty FACING = DirectionProperty.create("facing"), HORIZONTAL_FACING = DirectionProperty.create("facing", d -> d.getAxis() != Direction.Axis.Y),
            VERTICAL_DIRECTION = DirectionProperty.create("vertical_direction", Direction.UP, Direction.DOWN);
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class), HORIZONTAL_AXIS = EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);
    public static final EnumProperty<ChestType> CHEST_TYPE = EnumProperty.create("type", ChestType.class);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
    public static final EnumProperty<AttachFace> ATTACH_FACE = EnumProperty.create("face", AttachFace.class);
    public static final EnumProperty<DoorHingeSide> DOOR_HINGE = EnumProperty.create("hinge", DoorHingeSide.class);
    public static final EnumProperty<StairsShape> STAIRS_SHAPE = EnumProperty.create("shape", StairsShape.class);
    public static final EnumProperty<DripstoneThickness> DRIPSTONE_THICKNESS = EnumProperty.create("thickness", DripstoneThickness.class);
    public static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7), AGE_25 = IntegerProperty.create("age", 0, 25), LEVEL = IntegerProperty.create("level", 0, 15),
            LEVEL_COMPOSTER = IntegerProperty.create("level", 0, 8), MOISTURE = IntegerProperty.create("moisture", 0, 7), DISTANCE = IntegerProperty.create("distance", 1, 7),
            ROTATION_16 = IntegerProperty.create("rotation", 0, 15), CANDLES = IntegerProperty.create("candles", 1, 4), AGE_3 = IntegerProperty.create("age", 0, 3),
            POWER = IntegerProperty.create("power", 0, 15), RESPAWN_ANCHOR_CHARGES = IntegerProperty.create("charges", 0, 4), BITES = IntegerProperty.create("bites", 0, 6);
}

/*
 * Keeps a pet tied to a house through keys in its entity persistent data: an id UUID and the
 * house's x, y and z. house(pet, id, pos) writes the keys, limits roaming to 9 blocks and makes
 * the entity persistent. release() removes the keys and the limit, and copyState() moves a valid
 * housing to a replacement entity. The pet counts as housed only when all four keys exist. tick()
 * keeps applying that state and releases a pet whose data is incomplete.
 */
package com.alsavia.anotherscape.pet;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public final class PetHouseCompanion {
    private static final String PET_ID = "AnotherScapePohPetId";
    private static final String HOUSE_X = "AnotherScapePohPetHouseX";
    private static final String HOUSE_Y = "AnotherScapePohPetHouseY";
    private static final String HOUSE_Z = "AnotherScapePohPetHouseZ";
    private static final int ROAM_RADIUS = 9;
    /**
     * The squared value (169) is compared with distanceToSqr, so no square root is taken; it is
     * larger than the 9-block roam radius, so a pet wandering normally is not teleported.
     */
    private static final double RETURN_DISTANCE_SQR = 13.0D * 13.0D;

    private PetHouseCompanion() {}

    public static boolean isHoused(OsrsNpcEntity pet) {
        return pet.getPersistentData().hasUUID(PET_ID);
    }

    @Nullable public static UUID petId(OsrsNpcEntity pet) {
        CompoundTag tag = pet.getPersistentData();
        return tag.hasUUID(PET_ID) ? tag.getUUID(PET_ID) : null;
    }

    @Nullable public static BlockPos house(OsrsNpcEntity pet) {
        CompoundTag tag = pet.getPersistentData();
        // If the id or any coordinate is missing, the result is null, so partial data is treated
        // as having no house.
        if (!isHoused(pet) || !tag.contains(HOUSE_X) || !tag.contains(HOUSE_Y) || !tag.contains(HOUSE_Z)) {
            return null;
        }
        return new BlockPos(tag.getInt(HOUSE_X), tag.getInt(HOUSE_Y), tag.getInt(HOUSE_Z));
    }

    public static void house(OsrsNpcEntity pet, UUID petId, BlockPos house) {
        CompoundTag tag = pet.getPersistentData();
        tag.putUUID(PET_ID, petId);
        tag.putInt(HOUSE_X, house.getX());
        tag.putInt(HOUSE_Y, house.getY());
        tag.putInt(HOUSE_Z, house.getZ());
        pet.restrictTo(house, ROAM_RADIUS);
        pet.setPersistenceRequired();
    }

    public static void release(OsrsNpcEntity pet) {
        CompoundTag tag = pet.getPersistentData();
        tag.remove(PET_ID);
        tag.remove(HOUSE_X);
        tag.remove(HOUSE_Y);
        tag.remove(HOUSE_Z);
        pet.clearRestriction();
    }

    public static void copyState(OsrsNpcEntity source, OsrsNpcEntity target) {
        UUID id = petId(source);
        BlockPos house = house(source);
        // The target is housed only when the source has both an id and a complete house; otherwise
        // the target is left as it was.
        if (id != null && house != null) {
            house(target, id, house);
        }
    }

    public static void tick(OsrsNpcEntity pet) {
        BlockPos house = house(pet);
        // Data with an id but missing coordinates is cleared here, so a half-housed pet becomes an
        // ordinary, unrestricted pet.
        if (house == null) {
            release(pet);
            return;
        }
        pet.clearPetName();
        pet.setTarget(null);
        // The roam limit is applied again on every tick, so if anything clears it the pet cannot
        // stay unrestricted.
        pet.restrictTo(house, ROAM_RADIUS);
        Vec3 center = Vec3.atBottomCenterOf(house);
        // Teleport back near the house when the pet wanders too far or changes floors
        if (pet.distanceToSqr(center) > RETURN_DISTANCE_SQR || Math.abs(pet.getY() - house.getY()) > 4.0D) {
            pet.getNavigation().stop();
            // Example: for a house at (10, 64, 10) the centre is (10.5, 64, 10.5), so the pet is
            // placed at (12.5, 64, 12.5). A pet at y 69 is moved even when it is close
            // horizontally, because 69 - 64 = 5 is more than 4.
            pet.moveTo(center.x + 2.0D, center.y, center.z + 2.0D, pet.getYRot(), pet.getXRot());
        }
    }
}

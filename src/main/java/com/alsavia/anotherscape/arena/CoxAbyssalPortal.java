/*
 * Recognises the Abyssal Portal NPC by its entity type and finds where its scene sits in a raid
 * level. isSceneProxy limits that check to group-raid worlds, and sceneOrigin passes the portal
 * tile from CoxSpecialRoomPlan to OsrsMapTraversal to get a world position.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CoxAbyssalPortal {
    public static final int OBJECT_ID = 30072;
    /**
     * A 12 by 12 box centred on X and Z that spans 2.25 to 13.5 on Y, relative to some origin.
     */
    public static final AABB LOCAL_BOUNDS = new AABB(-6.0D, 2.25D, -6.0D, 6.0D, 13.5D, 6.0D);

    private CoxAbyssalPortal() { }

    public static boolean isPortal(OsrsNpcEntity npc) {
        return npc.getType() == OsrsGeneratedContent.ABYSSAL_PORTAL.get();
    }

    public static boolean isSceneProxy(OsrsNpcEntity npc) {
        return isPortal(npc) && OsrsMapDimension.isGroupRaidWorld(npc.level().dimension());
    }

    public static Vec3 sceneOrigin(ServerLevel level) {
        CoxSpecialRoomPlan.Tile tile = CoxSpecialRoomPlan.abyssalPortal();
        return OsrsMapTraversal.prepareCoxObjectOrigin(level, 9,
                tile.x(), tile.y(), tile.plane(), 4, 4, 0);
    }
}

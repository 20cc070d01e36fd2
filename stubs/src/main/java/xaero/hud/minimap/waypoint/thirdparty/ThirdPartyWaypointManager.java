// Stand-in for Xaero's Minimap xaero.hud.minimap.waypoint.thirdparty.ThirdPartyWaypointManager: waypoint groups by origin.
package xaero.hud.minimap.waypoint.thirdparty;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
public class ThirdPartyWaypointManager {
    private final Map<ResourceLocation, ThirdPartyWaypoints> groups = new LinkedHashMap<>();
    public ThirdPartyWaypoints get(ResourceLocation origin) {
        return groups.computeIfAbsent(origin, ignored -> new ThirdPartyWaypoints());
    }
}

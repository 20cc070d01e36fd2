// Stand-in for Lootr's noobanidus.mods.lootr.common.api.LootrAPI: only what AnotherScape calls; without Lootr no per-player inventory exists.
package noobanidus.mods.lootr.common.api;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import noobanidus.mods.lootr.common.api.data.ILootrInfoProvider;
public final class LootrAPI {
    private LootrAPI() {
    }
    public static Container getInventory(ILootrInfoProvider provider, ServerPlayer player) {
        return null;
    }
}

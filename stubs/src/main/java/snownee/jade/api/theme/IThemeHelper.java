// Stand-in for Jade's snownee.jade.api.theme.IThemeHelper: only what AnotherScape calls; titles are shown as given.
package snownee.jade.api.theme;
import net.minecraft.network.chat.Component;
public interface IThemeHelper {
    Component title(Component title);
    static IThemeHelper get() {
        return title -> title;
    }
}

// Stand-in for snownee.jade.api.theme's snownee.jade.api.theme.IThemeHelper: only what AnotherScape calls.
package snownee.jade.api.theme;

public class IThemeHelper {
}

// Stand-in for noobanidus.mods.lootr.common.api.data's noobanidus.mods.lootr.common.api.data.ILootrInfoProvider: only what AnotherScape calls.
package noobanidus.mods.lootr.common.api.data;

public class ILootrInfoProvider {
}

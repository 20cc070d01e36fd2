// Stand-in for Lootr's noobanidus.mods.lootr.common.api.data.ILootrInfoProvider: a block entity with per-player loot.
package noobanidus.mods.lootr.common.api.data;
public interface ILootrInfoProvider {
}

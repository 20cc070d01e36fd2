// Stand-in for noobanidus.mods.lootr.common.api's noobanidus.mods.lootr.common.api.LootrAPI: only what AnotherScape calls.
package noobanidus.mods.lootr.common.api;

public class LootrAPI {
}

// Stand-in for snownee.jade.api's snownee.jade.api.IWailaPlugin: only what AnotherScape calls.
package snownee.jade.api;

public interface IWailaPlugin {
}

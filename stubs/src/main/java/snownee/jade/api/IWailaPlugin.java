// Stand-in for Jade's snownee.jade.api.IWailaPlugin: only what AnotherScape implements.
package snownee.jade.api;
public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }
    default void registerClient(IWailaClientRegistration registration) {
    }
}

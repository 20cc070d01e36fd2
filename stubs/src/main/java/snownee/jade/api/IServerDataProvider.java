// Stand-in for snownee.jade.api's snownee.jade.api.IServerDataProvider: only what AnotherScape calls.
package snownee.jade.api;

public interface IServerDataProvider<A> {
}

// Stand-in for snownee.jade.api's snownee.jade.api.IEntityComponentProvider: only what AnotherScape calls.
package snownee.jade.api;

public interface IEntityComponentProvider {
}

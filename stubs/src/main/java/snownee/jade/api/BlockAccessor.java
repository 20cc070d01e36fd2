// Stand-in for snownee.jade.api's snownee.jade.api.BlockAccessor: only what AnotherScape calls.
package snownee.jade.api;

public interface BlockAccessor {
}

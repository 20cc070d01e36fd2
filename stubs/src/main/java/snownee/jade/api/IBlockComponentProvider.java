// Stand-in for snownee.jade.api's snownee.jade.api.IBlockComponentProvider: only what AnotherScape calls.
package snownee.jade.api;

public interface IBlockComponentProvider {
}

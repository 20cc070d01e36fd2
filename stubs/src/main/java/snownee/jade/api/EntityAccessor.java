// Stand-in for snownee.jade.api's snownee.jade.api.EntityAccessor: only what AnotherScape calls.
package snownee.jade.api;

public class EntityAccessor {
}

// Stand-in for snownee.jade.api's snownee.jade.api.JadeIds: only what AnotherScape calls.
package snownee.jade.api;

public class JadeIds {
}

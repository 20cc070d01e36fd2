// Stand-in for snownee.jade.api's snownee.jade.api.IWailaClientRegistration: only what AnotherScape calls.
package snownee.jade.api;

public class IWailaClientRegistration {
}

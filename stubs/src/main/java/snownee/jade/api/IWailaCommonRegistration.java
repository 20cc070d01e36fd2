// Stand-in for snownee.jade.api's snownee.jade.api.IWailaCommonRegistration: only what AnotherScape calls.
package snownee.jade.api;

public class IWailaCommonRegistration {
}

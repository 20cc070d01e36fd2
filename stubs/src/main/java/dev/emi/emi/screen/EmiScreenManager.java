// Stand-in for dev.emi.emi.screen's dev.emi.emi.screen.EmiScreenManager: only what AnotherScape calls.
package dev.emi.emi.screen;

public class EmiScreenManager {
}

// Stand-in for dev.emi.emi.api.widget's dev.emi.emi.api.widget.SlotWidget: only what AnotherScape calls.
package dev.emi.emi.api.widget;

public class SlotWidget {
}

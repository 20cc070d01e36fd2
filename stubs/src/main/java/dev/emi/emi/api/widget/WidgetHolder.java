// Stand-in for dev.emi.emi.api.widget's dev.emi.emi.api.widget.WidgetHolder: only what AnotherScape calls.
package dev.emi.emi.api.widget;

public class WidgetHolder {
}

// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam: an event value that can be cancelled.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;
public class DhApiCancelableEventParam<T> {
    public final T value;
    private boolean cancelled;
    public DhApiCancelableEventParam(T value) {
        this.value = value;
    }
    public void cancelEvent() {
        cancelled = true;
    }
}

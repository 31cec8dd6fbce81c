/*
 * Single-method callback that a component implements to be told it is being disposed.
 */
package pl.solletec.agent.client.views.events;

public interface DisposeListener {
    public void disposeOccured();
}

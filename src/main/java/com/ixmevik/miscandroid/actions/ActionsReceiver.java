/*
 * Callback through which action fragments deliver a dispatched Action.
 */
package com.ixmevik.miscandroid.actions;

public interface ActionsReceiver <T extends Action<?>> {
    public void receiveAction(T action);
}

/*
 * ListFragment base that passes typed actions to a receiver set through setActionsReceiver.
 */
package com.ixmevik.miscandroid.actions;

import android.support.v4.app.ListFragment;

public class ActionListFragment <T extends Action<?>> extends ListFragment {

    private ActionsReceiver actionsReceiver = null;

    public void setActionsReceiver(ActionsReceiver actionsReceiver) {
        this.actionsReceiver = actionsReceiver;
    }

    protected void dispatchAction(T action) {
        // With no receiver set, the action is silently dropped.
        if(actionsReceiver!=null)
            actionsReceiver.receiveAction(action);
    }
}

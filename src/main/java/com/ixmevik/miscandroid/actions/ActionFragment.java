/*
 * Fragment base that hands typed actions to a receiver set beforehand through setActionsReceiver.
 */
package com.ixmevik.miscandroid.actions;

import android.support.v4.app.Fragment;

public class ActionFragment<T extends Action<?>> extends Fragment {

    private ActionsReceiver actionsReceiver = null;

    public void setActionsReceiver(ActionsReceiver actionsReceiver) {
        this.actionsReceiver = actionsReceiver;
    }

    protected void dispatchAction(T action) {
        // A missing receiver throws here, unlike the list fragment, which drops the action.
        if(actionsReceiver==null)
            throw new NullPointerException("No actions receiver specified.");
        actionsReceiver.receiveAction(action);
    }
}

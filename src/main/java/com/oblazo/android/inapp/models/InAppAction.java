package com.oblazo.android.inapp.models;

import com.oblazo.android.commons.models.BaseAction;

/**
 * The action of an inApp campaign, parsed like a push action.
 */
public class InAppAction extends BaseAction {

    public InAppAction(Object obj) {
        super(obj);
    }
}

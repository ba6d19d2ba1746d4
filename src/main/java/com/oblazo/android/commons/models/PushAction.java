/*
 * Hands the raw object to BaseAction and adds no members of its own.
 */
package com.oblazo.android.commons.models;

/**
 * The action of a push or of a push button.
 */
public class PushAction extends BaseAction {

    public PushAction(Object obj) {
        super(obj);
    }
}

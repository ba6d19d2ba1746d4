/*
 * Four layout kinds. Renaming a constant changes the text it matches.
 */
package com.oblazo.android.commons.models;

/**
 * Layout of a push notification. Push.parseLayout matches the constant names.
 */
public enum Layout {
    layout_native,
    half_width,
    full_width,
    custom
}

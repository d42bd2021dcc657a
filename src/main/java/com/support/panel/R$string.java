/*
 * Holds a single int identifier for a string resource.
 */
package com.support.panel;

public final class R$string {
    public static final int bottom_sheet_behavior = 0x7f110030;

    private R$string() {}
}

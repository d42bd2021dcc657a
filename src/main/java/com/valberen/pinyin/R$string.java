/*
 * Holds the resource ID constant for the app name string.
 */
package com.valberen.pinyin;

public final class R$string {
    public static final int app_name = 2130837504;
}

/*
 * Holds attribute resource IDs for this package; it declares none.
 */
package com.valberen.pinyin;

public final class R$attr {
}

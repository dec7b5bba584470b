/*
 * Package-private callback with a single argumentless onEvent method.
 */
package de.melsatro.bookofshadows.helper;

interface OnCustomEventListener {
    void onEvent();
}

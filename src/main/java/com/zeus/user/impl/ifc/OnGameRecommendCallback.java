/*
 * Callback type for game recommendations; it declares no methods.
 */
package com.zeus.user.impl.ifc;

public interface OnGameRecommendCallback {
}

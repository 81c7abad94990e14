/*
 * Callback that receives one chosen color as a packed int.
 */
package com.selverel.nailsalon.base.widgets;

public interface MatchColorListener {
    public void onMatchColor(int color);
}

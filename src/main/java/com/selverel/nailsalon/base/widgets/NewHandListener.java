package com.selverel.nailsalon.base.widgets;

import android.view.View;

import com.selverel.nailsalon.base.data.Hand;

public interface NewHandListener {
  /**
   * caller is the view that raised the event; hand is the newly set hand.
   */
  void onNewHand(View caller, Hand hand);

  /** called when the get new hand button is pressed, right before the image is fetched. **/
  void onGetNewHandStart(View caller);

  /** called right after hand is set, or if the set failed, after an error is shown to the user  **/
  void onGetNewHandDone(View caller);
}

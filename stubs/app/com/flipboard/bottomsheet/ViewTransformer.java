// Stand-in for the flipboard bottomsheet library (com.flipboard:bottomsheet-core, not served by any registry
// here): the interface with the members this app calls.
package com.flipboard.bottomsheet;

import android.view.View;

/**
 * Adjusts a sheet and the dimming of the content behind it for the sheet's translation (how far it is
 * pulled up, in pixels).
 */
public interface ViewTransformer {

    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}

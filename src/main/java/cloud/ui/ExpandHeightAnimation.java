/*
 * Animates a file browser fragment's content view from zero up to a target height by rewriting its
 * layout height on every frame and requesting a new layout.
 */
package cloud.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandHeightAnimation extends Animation {
    public final FileBrowserFragment owner;
    public final int targetHeight;

    @Override // android.view.animation.Animation
    public boolean willChangeBounds() {
        return true;
    }

    public ExpandHeightAnimation(FileBrowserFragment fileBrowserFragment, int targetHeight) {
        this.owner = fileBrowserFragment;
        this.targetHeight = targetHeight;
    }

    @Override // android.view.animation.Animation
    public void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Height grows linearly with interpolated time, truncated to int: a target of 300 at time
        // 0.5 gives 150, and time 1.0 sets the target itself.
        this.owner.contentView.getLayoutParams().height = interpolatedTime == 1.0f ? this.targetHeight : (int) (this.targetHeight * interpolatedTime);
        this.owner.contentView.requestLayout();
    }
}

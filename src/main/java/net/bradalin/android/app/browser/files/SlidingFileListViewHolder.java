package net.bradalin.android.app.browser.files;

import android.view.View;

import net.bradalin.app.R;

/**
 * A row whose content slides to the left over the row's actions: open shows them all, neutral
 * hides them.
 */
public class SlidingFileListViewHolder extends FileViewHolder {
    final View content;
    final View actions;

    public SlidingFileListViewHolder(View itemView) {
        super(itemView);
        content = itemView.findViewById(R.id.content);
        actions = itemView.findViewById(R.id.actions);
    }

    /** Moves the content by distanceX to the left (right when negative), within the actions' width. */
    public void scrollLeftRight(int distanceX) {
        // A positive distanceX moves the content left, and the result stays in [-width, 0]. With a
        // width of 120, a translation of -100 and a distanceX of 40, the result -140 is clamped to
        // -120.
        content.setTranslationX(Math.max(-actions.getWidth(), Math.min(0, content.getTranslationX() - distanceX)));
    }

    public void slideLeft() {
        content.setTranslationX(-actions.getWidth());
    }

    /**
     * Neutral is as far right as the content goes, so sliding right only closes the row.
     */
    public void slideRight() {
        slideNeutral();
    }

    public void slideNeutral() {
        content.setTranslationX(0);
    }

    /** Ends a drag: open when more than half of the actions show, else neutral. */
    public void finishSwipe() {
        // With a width of 120, -61 opens the row; -60 falls back to neutral because the test is
        // strict.
        if (-content.getTranslationX() > actions.getWidth() / 2f) {
            slideLeft();
        } else {
            slideNeutral();
        }
    }

}

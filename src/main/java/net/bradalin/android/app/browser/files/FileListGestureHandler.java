/*
 * Turns mostly horizontal drags on rows of the fragment's file list into slides of that row's
 * sliding view holder. The item touch listener feeds each event to a gesture detector, records the
 * down point, and on each move tries to pick the row under the finger; once a row is picked it
 * intercepts the gesture, so scrolls and flings slide that row and up or cancel finishes the
 * swipe. A picked row stays open until a later down lands elsewhere. Call start to attach the
 * listener and stop to detach it.
 */
package net.bradalin.android.app.browser.files;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class FileListGestureHandler {
    private static final String TAG = "net.bradalin.android.app.browser.files.FileListGestureHandler";

    /**
     * The squared horizontal distance must exceed this many times the squared vertical one, so the
     * drag must be more than ten times wider than tall: dx 30, dy 2 gives 225 and passes, dy 4
     * gives 56.25 and fails.
     */
    private static final float XY_RATIO_H_THRESHOLD = 100.0f;

    FileBrowserFragment frag;
    protected GestureDetectorCompat gestureDetector;
    /**
     * Down position of the current gesture; move deltas are measured from here, not from the
     * previous move.
     */
    float swipingX;
    float swipingY;
    /**
     * Touch slop squared, so lengths compare without a square root, e.g. a slop of 8 px is stored
     * as 64.
     */
    float swipeSlop2;

    /**
     * Row taking the current gesture; cleared on each down and set at most once per gesture by
     * selectForSwipe.
     */
    SlidingFileListViewHolder swipingHolder;
    /** The row last picked for a swipe, which a later touch elsewhere closes. */
    SlidingFileListViewHolder openHolder;

    protected GestureDetector.OnGestureListener itemGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
        return false;
    }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (swipingHolder != null) {
                // distanceX is the previous X minus the current X, so it is positive while the
                // finger moves left; it is truncated to whole pixels.
                swipingHolder.scrollLeftRight((int) distanceX);
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (swipingHolder != null) {
                // A zero horizontal velocity slides neither way but the fling is still consumed.
                if (velocityX > 0) {
                    swipingHolder.slideRight();
                }
                else if (velocityX < 0) {
                    swipingHolder.slideLeft();
                }
                return true;
            }
            return false;
        }
    };

    protected final RecyclerView.OnItemTouchListener onItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            // The detector gets every event, including those before interception, so its gesture
            // state starts at the down.
            gestureDetector.onTouchEvent(e);
            boolean grabMotionEvent = false;

            final int action = MotionEventCompat.getActionMasked(e);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A down on empty space finds no holder, so it also closes the open row; a
                    // down on the open row itself leaves it open.
                    if (openHolder != null && getViewHolderAt(e.getX(), e.getY()) != openHolder) {
                        openHolder.slideNeutral();
                        openHolder = null;
                    }
                    swipingHolder = null;
                    swipingX = e.getX();
                    swipingY = e.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    selectForSwipe(e);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (swipingHolder != null) {
                        swipingHolder.finishSwipe();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
            }

            // Returning true once a row is picked makes RecyclerView send the rest of the gesture
            // to onTouchEvent instead of the children.
            grabMotionEvent = swipingHolder != null;

            return grabMotionEvent;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            // After interception events arrive only here, so the detector must still be fed for
            // onScroll and onFling to reach the row.
            gestureDetector.onTouchEvent(e);

            final int action = MotionEventCompat.getActionMasked(e);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (swipingHolder != null) {
                        swipingHolder.finishSwipe();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    public FileListGestureHandler(FileBrowserFragment frag) {
        this.frag = frag;
        this.gestureDetector = new GestureDetectorCompat(frag.getActivity(), itemGestureListener);

        ViewConfiguration vc = ViewConfiguration.get(frag.listView.getContext());
        swipeSlop2 = vc.getScaledTouchSlop();
        swipeSlop2 *= swipeSlop2;
    }

    public void start() {
        frag.listView.addOnItemTouchListener(onItemTouchListener);
    }

    public void stop() {
        frag.listView.removeOnItemTouchListener(onItemTouchListener);
    }

    // A motion counts when it is mostly horizontal and longer than the touch slop.
    private boolean isRelevantHorizontalMotion(float deltaX, float deltaY) {
        // When deltaY is zero the ratio test is skipped to avoid dividing by zero, and a purely
        // horizontal drag passes on length alone.
        if (deltaY != 0 && deltaX * deltaX / deltaY / deltaY <= XY_RATIO_H_THRESHOLD) return false;
        if (deltaX * deltaX > swipeSlop2) return true;
        return false;
    }

    private FileViewHolder getViewHolderAt(float x, float y) {
        View view = frag.listView.findChildViewUnder(x, y);
        if (view != null) {
            RecyclerView.ViewHolder holder = frag.listView.findContainingViewHolder(view);
            if (holder instanceof SlidingFileListViewHolder) {
                return (SlidingFileListViewHolder) holder;
            }
        }
        return null;
    }

    private boolean selectForSwipe(MotionEvent e) {
        // Once a row is picked, later moves keep it and skip the tests below.
        if (swipingHolder != null) return true;

        float deltaX = swipingX - e.getX();
        float deltaY = swipingY - e.getY();

        if (isRelevantHorizontalMotion(deltaX, deltaY)) {
            // The cast holds because getViewHolderAt returns only a sliding holder or null.
            swipingHolder = (SlidingFileListViewHolder) getViewHolderAt(e.getX(), e.getY());
        }

        // Rows whose item lacks write permission are never swiped, and no row is while a list
        // selection is in progress.
        if (swipingHolder != null && (!swipingHolder.item.permWrite || frag.listSelection.isStarted())) {
            swipingHolder = null;
        }
        if (swipingHolder != null) {
            openHolder = swipingHolder;
        }

        return swipingHolder != null;
    }
}

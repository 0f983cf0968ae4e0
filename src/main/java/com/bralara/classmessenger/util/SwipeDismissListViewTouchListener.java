/*
 * Turns a horizontal drag on a list row into a swipe gesture. onTouch tracks one row from touch
 * down, and canDismiss decides whether that row can be swiped at all. Move events slide and fade
 * the row once the drag is clearly horizontal. On release, the row either animates off the edge
 * and triggers the callbacks, or springs back. The scroll listener from makeScrollListener sets
 * the shared paused flag, which blocks new gestures while the user drags the list. A non-null
 * velocityTracker marks a gesture in progress, and reset ends it.
 */
package com.bralara.classmessenger.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a list row sideways. A swipe past half the row width, or a fast enough
 * fling, slides the row out; the row is then put back in place and the callbacks decide what the
 * swipe does to it (remove it, mark it, ...). Vertical scrolling pauses swiping.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked once per touch down with the row's list position. After the slide-out
     * animation, onDismiss and then onDismissSingle are called with that same position. The array
     * passed to onDismiss always holds that one position.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);

        void onDismissSingle(ListView listView, View dismissView, int position);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * The platform short animation time, used for both the slide-out and the spring-back.
     */
    private final long animationTime;

    /**
     * Starts at 1 so onTouch keeps reading the list width until it is at least 2, which happens
     * once the list has been laid out.
     */
    private int viewWidth = 1;
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * The signed slop from the moment swiping began. It is subtracted from the drag so the row
     * starts moving from zero instead of jumping by the slop.
     */
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private boolean paused;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.slop = vc.getScaledTouchSlop();
        // The fling threshold is sixteen times the platform minimum, so only a fast fling
        // dismisses a row that has not crossed half its width.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /**
     * To be set as the list's scroll listener, so that swiping stops while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a finger-dragged scroll pauses swiping. The idle and fling states both
                // clear the flag.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int total) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Width is read lazily because the list may not be laid out when the listener is built.
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // While paused, the gesture is never tracked, so its later events are ignored.
                if (paused) {
                    return false;
                }
                downView = findChildAt((int) event.getRawX(), (int) event.getRawY());
                if (downView != null) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // Converts the touched child into its adapter position. Rows that cannot be
                    // dismissed drop downView and get no tracker, so their later events fall
                    // through.
                    downPosition = listView.getPositionForView(downView);
                    if (downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // Touch down is never consumed, so the list still sees it for clicks and
                // scrolling.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                if (downView != null && swiping) {
                    // A row already moved by a swipe is animated back before the gesture state is
                    // cleared.
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Velocities are in pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag past half the row width dismisses the row toward the drag side. viewWidth
                // / 2 is integer division, so with a 401-pixel row the threshold is 200.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= maxFlingVelocity
                        && Math.abs(velocityY) < Math.abs(velocityX) && swiping
                        && (velocityX < 0) == (deltaX < 0)) {
                    // The fling branch needs all of the following: a speed within range, more
                    // horizontal than vertical speed, an active swipe, and a fling in the same
                    // direction as the drag. This stops a fling back toward the start from
                    // dismissing.
                    dismiss = true;
                    dismissRight = velocityX > 0;
                }
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    // Copies are captured because reset below clears downView and downPosition
                    // before the animation ends.
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    dismissView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Clearing the listener keeps it from firing again when the
                                    // same view is animated later.
                                    dismissView.animate().setListener(null);
                                    // The row is put back in place before the callbacks run, so
                                    // the callbacks decide what the swipe does to it.
                                    dismissView.setTranslationX(0);
                                    dismissView.setAlpha(1);
                                    callbacks.onDismiss(listView, new int[]{dismissPosition});
                                    callbacks.onDismissSingle(listView, dismissView, dismissPosition);
                                }
                            });
                } else if (downView != null) {
                    // Without a dismiss, the row springs back to full opacity.
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // Swiping starts once the horizontal drag exceeds the slop and the vertical drag
                // is under half of it. Example: slop 16, dx 30, dy 10 starts it. With dy 20, it
                // does not start.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = (deltaX > 0 ? slop : -slop);
                    // Keeps parents from taking the gesture over once it is a swipe.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // Stop the list from handling this gesture as a click or scroll.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // The cancel event keeps the pointer index bits of the original event.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    // Example: with slop 16 and dx 20, the row moves 4 pixels.
                    downView.setTranslationX(deltaX - swipingSlop);
                    // Opacity falls linearly and reaches 0 at half the width. Example: width 400
                    // and dx 100 give 0.5. The clamp keeps it between 0 and 1.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Move events are consumed while swiping, so the list does not also scroll.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Recycles the tracker and clears all per-gesture state. Later move and up events are then
     * ignored until a new touch down on a dismissible row.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    private View findChildAt(int rawX, int rawY) {
        Rect rect = new Rect();
        int[] listViewCoords = new int[2];
        listView.getLocationOnScreen(listViewCoords);
        // Screen coordinates are made relative to the list so they can be compared with the
        // children's hit rectangles. Those rectangles are in the list's own coordinate space.
        int x = rawX - listViewCoords[0];
        int y = rawY - listViewCoords[1];
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        // A touch on a gap or on padding hits no child and gives null.
        return null;
    }
}

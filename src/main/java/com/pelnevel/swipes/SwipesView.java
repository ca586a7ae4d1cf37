/*
 * Lays out a stack of cards as child views and routes every touch on them to one SwipesManager,
 * which calls back through an OnSwipeListener built here. That adapter forwards threshold and
 * direction changes to the app's optional SwipesListener, supplies the exit duration, tilt and top
 * card, and asks the app whether a direction may finish. When the manager picks a direction, the
 * adapter animates the top card off the view, removes it when the animation ends, and only then
 * reports the swipe.
 */
package com.pelnevel.swipes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A stack of cards: its child views, the last of which is the top card that follows the finger.
 */
public class SwipesView extends FrameLayout {

    public enum Directions {
        LEFT, RIGHT, UP, DOWN
    }

    /**
     * What the app hears of the top card's gestures.
     */
    public interface SwipesListener {
        void onThresholdChange(float value);
        void onDirectionChange(Directions direction);
        boolean isAllowed(Directions direction);
        void onSwiped(View card, Directions direction);
    }

    /**
     * Length of the exit animation in milliseconds.
     */
    private static final int DURATION = 300;
    /**
     * Tilt in degrees that the manager scales by the card's offset.
     */
    private static final float ROTATION = 15f;

    /**
     * Created once in the constructor and set as the touch listener of every child, so all cards
     * share one manager.
     */
    private SwipesManager mSwipesManager;
    /**
     * May be null, before a listener is set or after null is passed in; every relay to it checks
     * first.
     */
    private SwipesListener mSwipesListener;

    public SwipesView(Context context) {
        this(context, null);
    }

    public SwipesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A listener of its own, because View.getRotation() already has the listener's signature.
        mSwipesManager = new SwipesManager(this, new SwipesManager.OnSwipeListener() {
            @Override
            public void onThresholdChange(float value) {
                if (mSwipesListener != null)
                    mSwipesListener.onThresholdChange(value);
            }

            @Override
            public void onDirectionChange(Directions direction) {
                if (mSwipesListener != null)
                    mSwipesListener.onDirectionChange(direction);
            }

            @Override
            public int getDuration() {
                return DURATION;
            }

            @Override
            public float getRotation() {
                return ROTATION;
            }

            @Override
            public View getSelectedView() {
                // The top card is the last child; on an empty stack this returns null.
                int count = getChildCount();
                return count == 0 ? null : getChildAt(count - 1);
            }

            @Override
            public boolean isAllowed(Directions direction) {
                // With no app listener every direction counts as allowed, so cards still leave the
                // view.
                return mSwipesListener == null || mSwipesListener.isAllowed(direction);
            }

            @Override
            public void performSwipeLeft() {
                // Moving by the full width takes a card that starts inside the view past its left
                // edge; left and up pass factor -1, right and down pass 1.
                swipeOut(Directions.LEFT, -getWidth(), 0, -1);
            }

            @Override
            public void performSwipeDown() {
                swipeOut(Directions.DOWN, 0, getHeight(), 1);
            }

            @Override
            public void performSwipeRight() {
                swipeOut(Directions.RIGHT, getWidth(), 0, 1);
            }

            @Override
            public void performSwipeUp() {
                swipeOut(Directions.UP, 0, -getHeight(), -1);
            }

            /**
             * Animates the top card out of the view, then removes it and tells the app.
             */
            private void swipeOut(final Directions direction, float byX, float byY, float factor) {
                // The card is captured now, so the end action removes this view even if children
                // are added before the animation ends.
                final View card = getSelectedView();
                card.animate()
                        .setDuration(getDuration())
                        .translationXBy(byX)
                        .translationYBy(byY)
                        .rotation(mSwipesManager.getExitRotation(direction, factor))
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // Removal waits for the end of the animation, so the card stays a
                                // child while it flies out, and the next child becomes the top
                                // card only afterwards. onSwiped comes after removal, so the card
                                // has no parent when the app hears of it.
                                removeView(card);
                                if (mSwipesListener != null)
                                    mSwipesListener.onSwiped(card, direction);
                            }
                        });
            }
        });
    }

    /**
     * Passing null stops the relaying, and every direction is then allowed.
     */
    public void setSwipesListener(SwipesListener listener) {
        mSwipesListener = listener;
    }

    /**
     * Every card, added in code or from XML, is touched through the manager.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // onViewAdded runs for each child as it is added, whether in code or from inflated XML, so
        // no card misses the manager.
        child.setOnTouchListener(mSwipesManager);
    }
}

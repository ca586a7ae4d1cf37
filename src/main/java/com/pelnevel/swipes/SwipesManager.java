/*
 * Turns touch events on a card view into four-way swipe gestures. onTouch passes each event to a
 * GestureDetector, which calls back onDown and onFling on this same object. On each move it then
 * drags and rotates the selected card, and on release it tests whether the card has crossed an
 * edge zone for the current direction. The direction, reference touch point, card position and
 * motion flag are fields shared across these callbacks, and resetSwipeData clears them. The
 * listener supplies the card, rotation amount and permissions, and receives direction, threshold
 * and swipe-performed calls.
 */
package com.pelnevel.swipes;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class SwipesManager extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    /**
     * Callbacks through which the manager asks for the card to move and its settings, and reports
     * progress; getDuration is not called by the code shown here.
     */
    interface OnSwipeListener {
        void onThresholdChange(float value);
        void onDirectionChange(SwipesView.Directions direction);
        int getDuration();
        float getRotation();
        View getSelectedView();
        boolean isAllowed(SwipesView.Directions direction);
        void performSwipeLeft();
        void performSwipeDown();
        void performSwipeRight();
        void performSwipeUp();
    }

    /**
     * A touch in the upper half of the card stores TOUCH_BELOW, which getExitRotation uses to
     * negate the rotation; a touch in the lower half stores TOUCH_ABOVE.
     */
    private static final int TOUCH_ABOVE = 0;
    private static final int TOUCH_BELOW = 1;
    /**
     * A fling counts as horizontal or vertical only when one velocity exceeds twice the other.
     */
    private static final float SWIPE_DIVISOR = 2f;
    /**
     * Sideways slack, in the same units as view coordinates, allowed on each side of the view when
     * testing vertical exits.
     */
    private static final float EXTRA_SPACE = 42f;

    private OnSwipeListener mListener;
    private GestureDetector mDetector;
    private View mSwipesCard;
    private SwipesView mSwipesView;
    private SwipesView.Directions mSwipeOperation;
    private int mActivePointerId = 1;
    private float mInitialPointX = 0;
    private float mInitialPointY = 0;
    private int mTouchPosition = TOUCH_BELOW;
    private boolean mSwipeInMotion;
    /**
     * Running card position used for dragging; zero means not yet captured, so onDown reads it
     * from the card, and resetSwipeData zeroes it to force a fresh capture.
     */
    private float mSwipesCardX;
    private float mSwipesCardY;

    /**
     * Throws on a null listener, but calls getContext on swipesView without checking it for null.
     */
    SwipesManager(SwipesView swipesView, OnSwipeListener osl) {
        if (osl == null) {
            throw new IllegalArgumentException("The Swipes Manager needs an OnSwipeListener, and you passed null");
        }
        mListener = osl;
        mSwipesView = swipesView;
        Context context = mSwipesView.getContext();
        mDetector = new GestureDetector(context, this);
    }

    /**
     * Maps the card centre to the range -1..1 along the axis of the current direction, using the
     * parent view's bounds. For example, a centre three quarters of the way across gives 0.75,
     * which maps to 0.5. The half height or width is integer-divided before being added. The card
     * is fetched lazily when none is cached.
     */
    float getSwipeOffset() {
        float position;
        if (mSwipesCard == null) {
            mSwipesCard = mListener.getSelectedView();
        }
        boolean retrieveVertical = (mSwipeOperation == SwipesView.Directions.UP) || (mSwipeOperation == SwipesView.Directions.DOWN);

        if (retrieveVertical) {
            position = (mSwipesCard.getY() + mSwipesCard.getHeight() / 2 - mSwipesView.getTop()) / (mSwipesView.getBottom() - mSwipesView.getTop());
        } else {
            position = (mSwipesCard.getX() + mSwipesCard.getWidth() / 2 - mSwipesView.getLeft()) / (mSwipesView.getRight() - mSwipesView.getLeft());
        }
        // Clamping keeps the result within -1..1 even when the card is dragged past the view.
        if (position < 0.0f)
            position = 0.0f;
        if (position > 1.0f)
            position = 1.0f;
        return position * 2.0f - 1.0f;
    }

    /**
     * With a listener rotation of 10 and a factor of 0.5, this gives 10 degrees, negated for a
     * touch in the upper half; vertical directions never rotate.
     */
    float getExitRotation(SwipesView.Directions swipeOperation, float factor) {
        float rotation = mListener.getRotation() * 2f * factor;
        if (mTouchPosition == TOUCH_BELOW) {
            rotation = -rotation;
        }
        if (swipeOperation == SwipesView.Directions.UP || swipeOperation == SwipesView.Directions.DOWN) {
            rotation = 0;
        }
        return rotation;
    }

    /**
     * Checks the edges in the order up, down, right, left. Each test also requires mSwipeOperation
     * to match its own direction, so at most one passes. Returns true whenever an edge test
     * passes, even when the listener then refuses the swipe.
     */
    private boolean checkForSwipe() {
        boolean isSwipePerformed = false;

        if (isSwipePerformed = swipedBeyondTopEdge()) {
            processSwipe(SwipesView.Directions.UP);
        } else if (isSwipePerformed = swipedBeyondBottomEdge()) {
            processSwipe(SwipesView.Directions.DOWN);
        } else if (isSwipePerformed = swipedBeyondRightEdge()) {
            processSwipe(SwipesView.Directions.RIGHT);
        } else if (isSwipePerformed = swipedBeyondLeftEdge()) {
            processSwipe(SwipesView.Directions.LEFT);
        }

        return isSwipePerformed;
    }

    /**
     * Derives the swipe direction from the fling velocities and the distance
     * between the start and end of the gesture, and reports it to the listener.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
        // Fling direction uses raw screen coordinates, so the sign of the movement does not depend
        // on where the card sits.
        Log.d(this.getClass().getName(), "onFling(...) velocityX=" + velocityX);
        Log.d(this.getClass().getName(), "onFling(...) velocityY=" + velocityY);

        mSwipesCard = mListener.getSelectedView();
        if (mSwipesCard == null)
            return false;

        // check for direction.
        if (Math.abs(velocityX) / SWIPE_DIVISOR > Math.abs(velocityY)) {
            if (e2.getRawX() - e1.getRawX() > 0) { // user touch has moved right of initial point.

                mSwipeOperation = SwipesView.Directions.RIGHT;

            } else {
                mSwipeOperation = SwipesView.Directions.LEFT;
            }
        } else if (Math.abs(velocityX) < Math.abs(velocityY) / SWIPE_DIVISOR) {
            if (e2.getRawY() - e1.getRawY() > 0) { // user touch has moved below of initial point.
                mSwipeOperation = SwipesView.Directions.DOWN;
            } else {
                mSwipeOperation = SwipesView.Directions.UP;
            }
        }
        mListener.onDirectionChange(mSwipeOperation);

        return true;
    }

    /**
     * In order for a fling gesture to be detected, the user must initiate the gesture by a down touch.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // Set here and cleared by resetSwipeData or by the end of a return animation; ACTION_UP
        // only animates the card back while this is true.
        mSwipeInMotion = true;

        // Save the ID of this pointer
        mActivePointerId = e.getPointerId(0);
        mInitialPointX = e.getX(mActivePointerId);
        mInitialPointY = e.getY(mActivePointerId);

        mSwipesCard = mListener.getSelectedView();
        if (mSwipesCard == null)
            return false;

        // Captures the card's position only once per gesture, because the drag in ACTION_MOVE
        // accumulates into these fields.
        if (mSwipesCardX == 0)
            mSwipesCardX = mSwipesCard.getX();

        if (mSwipesCardY == 0)
            mSwipesCardY = mSwipesCard.getY();

        // Here we process the touch position that was recently pressed on the Card View,
        // we use these parameters to determine if the user wants to go above or below.
        // This allows us to influence the direction the card will flip when we initiate scroll.
        if (mInitialPointY < mSwipesCard.getHeight() / 2)
            mTouchPosition = TOUCH_BELOW;
        else
            mTouchPosition = TOUCH_ABOVE;

        // Lock the parent scrolling
        mSwipesCard.getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent e) {
        // The detector runs first, so onDown has already set the reference point before the switch
        // sees ACTION_DOWN. On ACTION_UP, onFling has already updated mSwipeOperation before
        // checkForSwipe reads it.
        mDetector.onTouchEvent(e);
        final int action = e.getActionMasked();
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                // this is handled by the onDown(...) method of OnGestureListener.
                break;

            case MotionEvent.ACTION_MOVE:
                mSwipesCard = mListener.getSelectedView();

                // Find the index of the active pointer and fetch its position
                if (mSwipesCard == null || mActivePointerId == MotionEvent.INVALID_POINTER_ID)
                    return false;

                final int pointerIndex = e.findPointerIndex(mActivePointerId);

                final float x = e.getX(pointerIndex);
                final float y = e.getY(pointerIndex);

                // Calculate the distance moved
                final float dx = x - mInitialPointX;
                final float dy = y - mInitialPointY;

                SwipesView.Directions swipeOperation = null;

                // A direction is chosen only when one axis dominates by more than three times. For
                // example, dx=40 and dy=10 gives RIGHT, while dx=20 and dy=10 gives no direction
                // and leaves the current one unchanged.
                boolean significantDeltaX = Math.abs(dx) > (Math.abs(dy) * 3);
                boolean significantDeltaY = (Math.abs(dx) * 3) < Math.abs(dy);

                if (significantDeltaX) {
                    if (e.getX(pointerIndex) - mInitialPointX > 0) {
                        swipeOperation = SwipesView.Directions.RIGHT;
                    } else {
                        swipeOperation = SwipesView.Directions.LEFT;
                    }
                } else if (significantDeltaY) {
                    if (e.getY(pointerIndex) - mInitialPointY > 0) {
                        swipeOperation = SwipesView.Directions.DOWN;
                    } else {
                        swipeOperation = SwipesView.Directions.UP;
                    }
                }

                mSwipesCardX += dx;
                mSwipesCardY += dy;

                // Position the card directly at the accumulated offset.
                mSwipesCard.setX(mSwipesCardX);
                mSwipesCard.setY(mSwipesCardY);

                boolean isReady = significantDeltaX || significantDeltaY;

                // The listener is told only when the direction actually changes, not on every
                // move.
                if (swipeOperation != null && swipeOperation != mSwipeOperation && isReady) {
                    mSwipeOperation = swipeOperation;
                    mListener.onDirectionChange(mSwipeOperation);
                    Log.d(this.getClass().getName(), "onTouch(ACTION_MOVE) mSwipeOperation=" + mSwipeOperation);
                }

                float offset = getSwipeOffset();

                Log.d(this.getClass().getName(), "onTouch(ACTION_MOVE) factor=" + offset);

                // Reported as a magnitude in 0..1, so left and right drags give the same
                // threshold.
                mListener.onThresholdChange(Math.abs(offset));

                mSwipesCard.setRotation(getExitRotation(mSwipeOperation, offset));

                break;

            // A cancelled gesture always returns the view to zero rotation and translation, then
            // lets the parent intercept touches again.
            case MotionEvent.ACTION_CANCEL:
                resetSwipeData();
                v.animate().setListener(mAnimationListener).rotation(0).translationX(0).translationY(0);
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;

            case MotionEvent.ACTION_UP:
                // allow a fling to influence the current placement of the view.
                if (!checkForSwipe() && mSwipeInMotion) {
                    // return to default viewing position as they are not yet
                    // ready to dismiss the card...
                    v.animate().setListener(mAnimationListener).rotation(0).translationX(0).translationY(0);
                }
                resetSwipeData();
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                    // Extract the index of the pointer that left the touch sensor
                    final int upPointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = e.getPointerId(upPointerIndex);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        int newPointerIndex = upPointerIndex == 0 ? 1 : 0;
                        mActivePointerId = e.getPointerId(newPointerIndex);
                        mInitialPointX = e.getX(newPointerIndex);
                        mInitialPointY = e.getY(newPointerIndex);
                    }
                break;
        }
        return true;
    }

    private boolean swipedBeyondLeftEdge() {
        // The card centre must be left of a quarter of the view width. With a view width of 800
        // and a card width of 400, this means x + 200 < 200, so x < 0.
        if ((mSwipeOperation == SwipesView.Directions.LEFT && mSwipesCard.getX() + (mSwipesCard.getWidth() / 2f) < (mSwipesView.getWidth() / 4f))) {
            return true;
        }
        return false;
    }

    private boolean swipedBeyondRightEdge() {
        // The card centre must be right of three quarters of the view width.
        if (mSwipeOperation == SwipesView.Directions.RIGHT && mSwipesCard.getX() + (mSwipesCard.getWidth() / 2f) > (3 * mSwipesView.getWidth() / 4f)) {
            return true;
        }
        return false;
    }

    private boolean swipedBeyondTopEdge() {
        // The card must stay within the view horizontally, give or take EXTRA_SPACE on each side.
        // Its top plus a third of its height must also be above a quarter of the view height. With
        // a view height of 1200 and a card height of 600, this means y + 200 < 300, so y < 100.
        if ((mSwipeOperation == SwipesView.Directions.UP && mSwipesView.getX() - EXTRA_SPACE < mSwipesCard.getX()
                && mSwipesView.getX() + mSwipesView.getWidth() + EXTRA_SPACE > mSwipesCard.getX() + mSwipesCard.getWidth()
                && mSwipesCard.getY() + (mSwipesCard.getHeight() / 3f) < (mSwipesView.getHeight() / 4f))) {
            return true;
        }
        return false;
    }

    private boolean swipedBeyondBottomEdge() {
        // Same horizontal tolerance as the top test, but here the card's bottom edge must pass
        // three quarters of the view height.
        if (mSwipeOperation == SwipesView.Directions.DOWN && mSwipesView.getX() - EXTRA_SPACE < mSwipesCard.getX()
                && mSwipesView.getX() + mSwipesView.getWidth() + EXTRA_SPACE > mSwipesCard.getX() + mSwipesCard.getWidth()
                && mSwipesCard.getY() + mSwipesCard.getHeight() > 3 * mSwipesView.getHeight() / 4f) {
            return true;
        }
        return false;
    }

    private void processSwipe(SwipesView.Directions operation) {
        // The direction is reported even when the swipe is then refused.
        mListener.onDirectionChange(operation);
        // if they don't want to perform the operation, we should not proceed.
        if (!mListener.isAllowed(operation)) {
            return;
        }

        // State is cleared and a zero threshold reported before the perform callback, so the
        // listener sees a finished gesture.
        resetSwipeData();

        if (operation == SwipesView.Directions.LEFT) {
            mListener.performSwipeLeft();
        } else if (operation == SwipesView.Directions.RIGHT) {
            mListener.performSwipeRight();
        } else if (operation == SwipesView.Directions.UP) {
            mListener.performSwipeUp();
        } else if (operation == SwipesView.Directions.DOWN) {
            mListener.performSwipeDown();
        }
    }

    private void resetSwipeData() {
        mListener.onThresholdChange(0);
        mSwipeOperation = null;
        mSwipeInMotion = false;
        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
        mSwipesCardX = 0;
        mSwipesCardY = 0;
        mInitialPointX = 0;
        mInitialPointY = 0;
    }

    /**
     * When the return-to-rest animation ends, the motion flag is cleared so a later ACTION_UP does
     * not animate again.
     */
    private Animator.AnimatorListener mAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            mSwipeInMotion = false;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };
}

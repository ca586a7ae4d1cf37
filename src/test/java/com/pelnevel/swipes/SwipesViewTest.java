/*
 * Exercises SwipesView under Robolectric: four 200-pixel cards are centred in a view set as an
 * activity's content, and gestures are synthesised as MotionEvents dispatched to the view. Every
 * SwipesListener callback is recorded in a list, and the mAllowed set decides what isAllowed
 * answers. drag, release and swipe build gestures out of touch, which keeps one down time and a
 * clock that advances 10 ms per event so velocities can be worked out. release idles the main
 * looper long enough for the exit and snap-back animations to finish before the assertions.
 */
package com.pelnevel.swipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipesViewTest {

    /**
     * With Gravity.CENTER each card's centre starts at the view's centre, which is where drags
     * begin.
     */
    private static final int CARD = 200;

    private SwipesView mView;
    private final List<SwipesView.Directions> mDirections = new ArrayList<>();
    private final List<Float> mThresholds = new ArrayList<>();
    private final List<View> mSwipedCards = new ArrayList<>();
    private final List<SwipesView.Directions> mSwipedDirections = new ArrayList<>();
    /**
     * Starts with every direction; a test removes one to make the listener refuse it.
     */
    private final Set<SwipesView.Directions> mAllowed = EnumSet.allOf(SwipesView.Directions.class);
    /**
     * Set at ACTION_DOWN and shared by every later event of the gesture, as MotionEvent expects.
     */
    private long mDownTime;
    /**
     * Advanced by 10 ms for each event, so a drag of four moves spans 50 ms of event time.
     */
    private long mTime;

    private final SwipesView.SwipesListener mListener = new SwipesView.SwipesListener() {
        @Override
        public void onThresholdChange(float value) {
            mThresholds.add(value);
        }

        @Override
        public void onDirectionChange(SwipesView.Directions direction) {
            mDirections.add(direction);
        }

        @Override
        public boolean isAllowed(SwipesView.Directions direction) {
            return mAllowed.contains(direction);
        }

        @Override
        public void onSwiped(View card, SwipesView.Directions direction) {
            mSwipedCards.add(card);
            mSwipedDirections.add(direction);
        }
    };

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new SwipesView(activity);
        for (int i = 0; i < 4; i++) {
            mView.addView(new View(activity), new FrameLayout.LayoutParams(CARD, CARD, Gravity.CENTER));
        }
        mView.setSwipesListener(mListener);
        activity.setContentView(mView);
        // Runs the queued layout so that width, height and the centre are known before any test
        // uses them.
        idle(0);
    }

    private void idle(long ms) {
        // Advances the paused main looper's clock, which also drives the 300 ms exit animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View top() {
        return mView.getChildAt(mView.getChildCount() - 1);
    }

    private float centreX() {
        return mView.getWidth() / 2f;
    }

    private float centreY() {
        return mView.getHeight() / 2f;
    }

    private void touch(int action, float x, float y) {
        touch(action, new int[] {0}, x, y);
    }

    /** Dispatches one event with a pointer of each id in ids, at the pairs of xy. */
    private void touch(int action, int[] ids, float... xy) {
        // A new gesture restarts both clocks from the current uptime.
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = SystemClock.uptimeMillis();
            mTime = mDownTime;
        }
        mTime += 10;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the coordinates come meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(mDownTime, mTime, action, ids.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        mView.dispatchTouchEvent(event);
        // The event comes from MotionEvent's pool, so it is handed back once dispatch returns.
        event.recycle();
    }

    /** Presses at (x, y) and moves by the steps of dx and dy, leaving the finger down. */
    private void drag(float x, float y, float[] dx, float[] dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int step = 0; step < dx.length; step++) {
            x += dx[step];
            y += dy[step];
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
    }

    /** Presses at (x, y) and moves by (dx, dy) in four even steps, leaving the finger down. */
    private void drag(float x, float y, float dx, float dy) {
        float[] stepX = new float[4];
        float[] stepY = new float[4];
        // For example, dx 60 becomes four steps of 15.
        Arrays.fill(stepX, dx / 4);
        Arrays.fill(stepY, dy / 4);
        drag(x, y, stepX, stepY);
    }

    private void release(float dx, float dy) {
        // The release point is an offset from the centre, matching where swipe starts, and the
        // 1000 ms idle outlasts the 300 ms exit animation.
        touch(MotionEvent.ACTION_UP, centreX() + dx, centreY() + dy);
        idle(1000);
    }

    private void swipe(float dx, float dy) {
        drag(centreX(), centreY(), dx, dy);
        release(dx, dy);
    }

    private void assertAtRest(View card) {
        assertEquals(0f, card.getTranslationX(), 0f);
        assertEquals(0f, card.getTranslationY(), 0f);
        assertEquals(0f, card.getRotation(), 0f);
        // The manager's last reported offset must be zero, not just the card's transforms.
        assertEquals(0f, mThresholds.get(mThresholds.size() - 1), 0f);
        assertSame(mView, card.getParent());
    }

    @Test
    public void lastChildIsTheTopCardThatTakesTouches() {
        View below = top();
        View card = new View(mView.getContext());
        // Added last, the new card becomes the top card, so only it follows the drag while the
        // card below stays put.
        mView.addView(card, new FrameLayout.LayoutParams(CARD, CARD, Gravity.CENTER));
        idle(0);
        drag(centreX(), centreY(), 60, 0);
        assertEquals(60f, card.getTranslationX(), 3f);
        assertEquals(0f, below.getTranslationX(), 0f);
        release(60, 0);

        // A card that the app shows elsewhere once the stack is empty takes a flick without effect.
        mView.removeAllViews();
        FrameLayout elsewhere = new FrameLayout(mView.getContext());
        // The card keeps the manager as its touch listener from onViewAdded even after it leaves
        // the stack.
        elsewhere.addView(card);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int step = 0; step < actions.length; step++) {
            // The events move x through 10, 90 and 170 at times 0, 10 and 20 ms.
            card.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, actions[step], 10 + step * 80, 10, 0));
        }
        assertEquals(0f, card.getTranslationX(), 0f);
    }

    @Test
    public void dragMovesAndTiltsTheCardAndReportsDirectionAndOffset() {
        View card = top();
        drag(centreX(), centreY(), 60, 0);
        assertEquals(60f, card.getTranslationX(), 3f);
        assertTrue(card.getRotation() > 0);
        // A single entry shows that the direction is reported once, not on every move.
        assertEquals(Collections.singletonList(SwipesView.Directions.RIGHT), mDirections);
        // The card's centre moved by 60 of the 160 between the view's centre and its edge.
        assertEquals(60f / 160f, mThresholds.get(mThresholds.size() - 1), 0.02f);
    }

    @Test
    public void tiltTurnsWithTheTouchedHalfAndNotForVerticalDrags() {
        View card = top();
        // Presses CARD / 4, which is 50 pixels, above the centre, in the card's upper half.
        drag(centreX(), centreY() - CARD / 4, 60, 0);
        float upperHalf = card.getRotation();
        release(60, -CARD / 4);
        drag(centreX(), centreY() + CARD / 4, 60, 0);
        float lowerHalf = card.getRotation();
        release(60, CARD / 4);
        assertNotEquals(0f, upperHalf, 1f);
        // A drag in the lower half tilts by the same amount the other way.
        assertEquals(-upperHalf, lowerHalf, 1f);

        drag(centreX(), centreY(), 0, -60);
        // A straight upward drag leaves the card with no tilt at all.
        assertEquals(0f, card.getRotation(), 0f);
    }

    @Test
    public void cardsSwipedOutInEachDirectionLeaveTheViewInTurn() {
        // Each row holds the expected direction, the drag's dx and dy, and the card's final
        // rotation: horizontal exits end tilted by ±30, vertical ones upright.
        Object[][] cases = {
                {SwipesView.Directions.LEFT, -150f, 0f, -30f},
                {SwipesView.Directions.RIGHT, 150f, 0f, 30f},
                {SwipesView.Directions.UP, 0f, -150f, 0f},
                {SwipesView.Directions.DOWN, 0f, 150f, 0f},
        };
        for (Object[] swipeCase : cases) {
            View card = top();
            swipe((Float) swipeCase[1], (Float) swipeCase[2]);
            assertEquals(swipeCase[0], mDirections.get(mDirections.size() - 1));
            assertSame(card, mSwipedCards.get(mSwipedCards.size() - 1));
            assertEquals(swipeCase[0], mSwipedDirections.get(mSwipedDirections.size() - 1));
            assertNull(card.getParent());
            assertEquals((Float) swipeCase[3], card.getRotation(), 0.01f);
            // Rect.intersects with the card's final bounds checks that the card ended wholly
            // outside the view.
            assertFalse(new Rect(0, 0, mView.getWidth(), mView.getHeight()).intersects(
                    (int) card.getX(), (int) card.getY(), (int) card.getX() + CARD, (int) card.getY() + CARD));
        }
        // Four cases consume all four cards.
        assertEquals(0, mView.getChildCount());
    }

    @Test
    public void refusedDirectionIsReportedButTheCardStays() {
        mView.setSwipesListener(null);
        View card = top();
        // With no listener every direction is allowed, so the card leaves.
        swipe(150, 0);
        assertNull(card.getParent());

        mView.setSwipesListener(mListener);
        // RIGHT is still reported as the direction, but onSwiped never arrives and the card stays
        // a child.
        mAllowed.remove(SwipesView.Directions.RIGHT);
        card = top();
        swipe(150, 0);
        assertEquals(SwipesView.Directions.RIGHT, mDirections.get(mDirections.size() - 1));
        assertTrue(mSwipedCards.isEmpty());
        assertSame(mView, card.getParent());
    }

    @Test
    public void cardReleasedShortOfTheEdgeSnapsBack() {
        View card = top();
        // 60 pixels is not enough to leave, so release brings the card back to rest.
        swipe(60, 0);
        assertAtRest(card);
    }

    @Test
    public void cancelledGestureResetsTheCard() {
        View card = top();
        drag(centreX(), centreY(), 60, 0);
        // A cancel at the dragged offset must undo the drag just as a short release does.
        touch(MotionEvent.ACTION_CANCEL, centreX() + 60, centreY());
        idle(1000);
        assertAtRest(card);
    }

    @Test
    public void flingVelocitiesDecideTheDirection() {
        // Each step is diagonal and sets no direction, so only the speeding-up decides it.
        View card = top();
        // The totals are 40 across and 100 down, and the last step is 16 by 40, so down is more
        // than twice across.
        drag(centreX(), centreY(), new float[] {4, 8, 12, 16}, new float[] {10, 20, 30, 40});
        assertTrue(mDirections.isEmpty());
        release(40, 100);
        assertEquals(SwipesView.Directions.DOWN, mDirections.get(0));
        assertEquals(Collections.singletonList(card), mSwipedCards);

        // With neither axis twice the other, no direction is taken.
        mDirections.clear();
        card = top();
        // Here the last step is 24 by 40, so down is less than twice across.
        drag(centreX(), centreY(), new float[] {6, 12, 18, 24}, new float[] {10, 20, 30, 40});
        release(60, 100);
        // Drops null entries that onDirectionChange may receive, so only real directions are
        // counted.
        mDirections.removeAll(Collections.singleton(null));
        assertTrue(mDirections.isEmpty());
        assertAtRest(card);
    }

    @Test
    public void secondFingerCarriesOnTheDrag() {
        View card = top();
        float x = centreX();
        float y = centreY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A second pointer, id 1, goes down at pointer index 1, 40 pixels below the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new int[] {0, 1}, x, y, x, y + 40);
        // With no index bits set, ACTION_POINTER_UP lifts the pointer at index 0, which is id 0.
        touch(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, x, y, x, y + 40);
        // Pointer 1 moves from (x, y + 40) to (x + 50, y + 40), that is 50 across and none down,
        // so the card should follow by exactly that.
        touch(MotionEvent.ACTION_MOVE, new int[] {1}, x + 50, y + 40);
        assertEquals(50f, card.getTranslationX(), 3f);
        assertEquals(0f, card.getTranslationY(), 3f);
    }
}

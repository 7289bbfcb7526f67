package org.belrarel.android.puzzlebloxlite.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Shows adapter pages with three PageHolder containers that form a ring, all stacked in this
 * frame. The container at currentIndex is visible, and its two ring neighbours are scrolled one
 * width to either side. A page change rotates the ring and reloads only the one container that
 * changes sides.
 */
public class FlingGallery extends FrameLayout {
    private Context context;
    private Adapter adapter;
    private AdapterObserver dataObserver;
    private PageHolder[] pages;
    private SlideAnimation slideAnimation;
    private GestureDetector gestureDetector;
    private Interpolator interpolator;

    /**
     * Fling thresholds: swipeDistance and maxVerticalOffset are in pixels, and minFlingVelocity is
     * in pixels per second.
     */
    private final int swipeDistance = 120;
    private final int maxVerticalOffset = 250;
    private final int minFlingVelocity = 400;
    private int pageOffset = 0;
    private int animationDuration = 250;
    /**
     * A drag must pass width - width * scrollFactor pixels to change page on release. With 0.5
     * that is half the width.
     */
    private float scrollFactor = 0.5f;
    private boolean wrapAround = false;

    private int width = 0;
    private boolean touchDown = false;
    private boolean scrolling = false;
    private float scrollStart = 0.0f;
    private long scrollStartTime = 0;
    private int pendingDirection = 0;
    private int selection = 0;
    private int currentIndex = 0;
    private boolean observerRegistered = false;

    public FlingGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FlingGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        adapter = null;

        // Container indices are always 0..2. nextIndex and previousIndex are only valid on that
        // range.
        pages = new PageHolder[3];
        pages[0] = new PageHolder(0, this);
        pages[1] = new PageHolder(1, this);
        pages[2] = new PageHolder(2, this);

        slideAnimation = new SlideAnimation();

        gestureDetector = new GestureDetector(new GestureHandler());

        interpolator = AnimationUtils.loadInterpolator(this.context, android.R.anim.decelerate_interpolator);

        dataObserver = new AdapterObserver();

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
				return handleTouch(event);
			}
        });
    }

    /**
     * @return the previous position in the adapter or -1 if not available
     */
    private int previousPosition(int index) {
        // -1 means there is no page to the left, and setPosition shows the placeholder for it.
        // With wrapAround, position 0 goes to the last position instead.
        int previousIndex = index - 1;
        if (previousIndex < 0) {
            previousIndex = -1;
            if (wrapAround) {
                previousIndex = getLastPosition();
            }
        }
        return previousIndex;
    }

    /**
     * @return the next position in the adapter or getLastPosition()+1 if not available
     */
    private int nextPosition(int index) {
        // getLastPosition() + 1 means there is no page to the right, and it also gets the
        // placeholder. With wrapAround the last position goes to 0.
        int nextIndex = index + 1;
        if (nextIndex > getLastPosition()) {
            nextIndex = getLastPosition() + 1;
            if (wrapAround) {
                nextIndex = 0;
            }
        }
        return nextIndex;
    }

    /**
     * @return the total item count of the adapter
     */
    private int getCount() {
        return (adapter == null) ? 0 : adapter.getCount();
    }

    /**
     * @return the index of the previous container
     */
    private static int previousIndex(int index) {
        return (index == 0) ? 2 : index - 1; // 0 -> 2, 1 -> 0, 2 -> 1
    }

    /**
     * @return the index of the next container
     */
    private static int nextIndex(int index) {
        return (index == 2) ? 0 : index + 1; // 0 -> 1, 1 -> 2, 2 -> 0
    }

    /**
     * @return the last position in the adapter or 0 if not available
     */
    public final int getLastPosition() {
        return (getCount() == 0) ? 0 : getCount() - 1;
    }

    /**
     * Sets the gallery selection to the given adapter position.  If the position
     * is beyond the adapter bounds, this method has no effect.
     *
     * @param position
     */
    public final void setSelection(int position) {

        // Check bounds and for duplicate calls
        if (position == selection || position < 0 || position >= getCount()) {
            // A call right after setAdapter with position 0 returns here, because setAdapter
            // already selected 0.
            return;
        }

        // Set the new selection
        selection = position;

        // Reset scroll position
        currentIndex = 0;

        // Assign the positions to hidden containers
        pages[0].setPosition(selection);
        // With currentIndex 0, container 1 is the right neighbour and container 2 the left one,
        // which matches nextIndex and previousIndex.
        pages[1].setPosition(nextPosition(selection));
        pages[2].setPosition(previousPosition(selection));

        // Position the containers
        pages[0].scrollToOffset(0, currentIndex);
        // This jumps straight to the new layout without an animation.
        pages[1].scrollToOffset(0, currentIndex);
        pages[2].scrollToOffset(0, currentIndex);
    }

    /**
     * Resets to position 0 and rebuilds all three containers from the new adapter.
     */
    public final void setAdapter(Adapter adapter) {
        // Unregister observer if needed
        if (observerRegistered && this.adapter != null) {
            // Detached from the old adapter first, so its later changes no longer reload these
            // pages.
            this.adapter.unregisterDataSetObserver(dataObserver);
            observerRegistered = false;
        }

        // Assign adapter
        this.adapter = adapter;

        // Set initial position to first visible page
        selection = 0;
        currentIndex = 0;

        // Assign the initial positions
        pages[0].setPosition(selection);
        pages[1].setPosition(nextPosition(selection));
        pages[2].setPosition(previousPosition(selection));

        // Position the containers
        pages[0].scrollToOffset(0, currentIndex);
        pages[1].scrollToOffset(0, currentIndex);
        pages[2].scrollToOffset(0, currentIndex);

        // Register the data observer; a null adapter leaves the placeholders and no observer
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataObserver);
            // The flag stops onAttachedToWindow from registering the same observer a second time.
            observerRegistered = true;
        }
    }

    public final boolean handleTouch(MotionEvent event) {

        // Let the gesture detector handle the event
        boolean result = gestureDetector.onTouchEvent(event);

        // Check for touch end
        if (event.getAction() == MotionEvent.ACTION_UP) {

            // The snap decision is made only on release, and only if a press or drag is still
            // marked. A fling has already cleared both flags through showNext or showPrevious, so
            // it is not snapped twice.
            if (touchDown || scrolling) {

                // Slide to page
                float pageVisibilityFactor = width * scrollFactor;
                // Example: a width of 480 gives a threshold of 240, so the current container must
                // be scrolled at least 240 px either way.
                int pageSnapPosition = width - (int) pageVisibilityFactor;
                int currentPagePosition = pages[currentIndex].getScrollPosition();

                // Snap to previous page
                if (currentPagePosition <= pageSnapPosition * -1) {
                    // A negative scroll means the finger moved right, which brings in the left
                    // neighbour. A value of 1 moves toward that neighbour.
                    pendingDirection = 1;
                }

                // Snap to next page
                if (currentPagePosition >= pageSnapPosition) {
                    // If neither threshold is reached, pendingDirection stays 0 from onDown and
                    // the page snaps back.
                    pendingDirection = -1;
                }

                // Snap into position
                snapToPage();
            }
        }

        // onDown returns true, so this is true on ACTION_DOWN and the view keeps receiving the
        // rest of the gesture.
        return result;
    }

    /**
     * @return the adapter of this gallery
     */
    public final Adapter getAdapter() {
        return adapter;
    }

    /**
     * Swipe to the next page
     */
    public final void showNext() {
        pendingDirection = -1;
        snapToPage();
    }

    /**
     * Swipe to the previous page
     */
    public final void showPrevious() {
        pendingDirection = 1;
        snapToPage();
    }

    /**
     * pendingDirection 1 moves to previousIndex and previousPosition (the left side), and -1 moves
     * to the right side. At an end without wrapAround the page stays and only slides back into
     * place. The touch flags and pendingDirection are always cleared.
     */
    final void snapToPage() {
        int newIndex = currentIndex;

        // Normal snap
        touchDown = false;
        scrolling = false;
        // These are used only if the current container actually changes.
        int otherContainerIndex = 0;
        int pageSwipePosition = 0;

        // Previous page
        if (pendingDirection > 0 && (selection > 0 || wrapAround)) {
            newIndex = previousIndex(currentIndex);
            selection = previousPosition(selection);
            // In a ring of three, the old right neighbour becomes the new left neighbour. It is
            // reloaded with the position before the new selection. Example: currentIndex 0 becomes
            // 2, and container 1 now shows selection - 1.
            otherContainerIndex = nextIndex(currentIndex);
            // This is computed after selection was updated, so it refers to the new page's
            // neighbour.
            pageSwipePosition = previousPosition(selection);
        }

        // Next page
        if (pendingDirection < 0 && (selection < getLastPosition() || wrapAround)) {
            newIndex = nextIndex(currentIndex);
            selection = nextPosition(selection);
            // Mirror case: the old left neighbour becomes the new right neighbour and gets the
            // position after the new selection.
            otherContainerIndex = previousIndex(currentIndex);
            pageSwipePosition = nextPosition(selection);
        }

        // Contents are reloaded only when the page really changed. A snap-back keeps all three
        // containers as they are.
        if (newIndex != currentIndex) {
            currentIndex = newIndex;
            pages[otherContainerIndex].setPosition(pageSwipePosition);
        }

        pages[currentIndex].focusContainer();

        // The animation also runs when the page did not change, so a partial drag settles back to
        // offset 0.
        slideAnimation.slideTo(currentIndex);
        startAnimation(slideAnimation);

        // Cleared so the next gesture starts with no pending direction.
        pendingDirection = 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Register the data observer
        if (!observerRegistered && adapter != null) {
            // Pairs with onDetachedFromWindow. The flag covers the case where setAdapter has
            // already registered the observer.
            adapter.registerDataSetObserver(dataObserver);
            observerRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregister the data observer
        if (observerRegistered && adapter != null) {
            // Unregistered while detached, so data changes no longer reload pages.
            adapter.unregisterDataSetObserver(dataObserver);
            observerRegistered = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                showPrevious();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showNext();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        // Store the width of the gallery
        width = right - left;

        // Layout containers if the size has changed
        if (changed) {
            // The neighbour offsets depend on width, so the containers are repositioned whenever
            // the size changes.
            pages[0].scrollToOffset(0, currentIndex);
            pages[1].scrollToOffset(0, currentIndex);
            pages[2].scrollToOffset(0, currentIndex);
        }
    }

    private final class AdapterObserver extends DataSetObserver {
        private FlingGallery gallery = FlingGallery.this;

        @Override
        public final void onChanged() {
            super.onChanged();

            // Reassign the positions
            gallery.pages[0].setPosition(gallery.selection);
            // setPosition removes the old content before adding new content, so repeated
            // notifications do not stack views.
            gallery.pages[1].setPosition(gallery.nextPosition(gallery.selection));
            gallery.pages[2].setPosition(gallery.previousPosition(gallery.selection));
        }
    }

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private FlingGallery gallery = FlingGallery.this;

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onDown(android.view.MotionEvent)
         */
        @Override
        public final boolean onDown(MotionEvent e) {
            // Returning true here is required. If ACTION_DOWN is not consumed, the view receives
            // no further events for that gesture.
            gallery.touchDown = true;
            gallery.pendingDirection = 0;
            return true;
        }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
         */
        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts only if it drifts at most 250 px vertically, travels more than 120 px
            // horizontally and moves faster than 400 px/s.
            if (Math.abs(e1.getY() - e2.getY()) <= gallery.maxVerticalOffset) {
                // Left to right fling
                if (e2.getX() - e1.getX() > gallery.swipeDistance
                        && Math.abs(velocityX) > gallery.minFlingVelocity) {
                    gallery.showPrevious();
                }

                // Right to left fling
                if (e1.getX() - e2.getX() > gallery.swipeDistance
                        && Math.abs(velocityX) > gallery.minFlingVelocity) {
                    gallery.showNext();
                }
            }
            // Returning false leaves the ACTION_UP handling in handleTouch to run, but the flags
            // are already cleared there.
            return false;
        }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onLongPress(android.view.MotionEvent)
         */
        @Override
        public final void onLongPress(MotionEvent e) {
            // A long press cancels any pending move and slides the current page back into place.
            gallery.pendingDirection = 0;
            gallery.snapToPage();
        }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
         */
        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scroll the page according to user's finger position
            if (e2.getAction() == MotionEvent.ACTION_MOVE) {

                // On the first move of a drag, the start scroll and start time are recorded. Every
                // later move is measured from them.
                if (!gallery.scrolling) {
                    // Mark the start of a scroll
                    gallery.touchDown = true;
                    gallery.scrolling = true;

                    // Clear direction flag
                    gallery.pendingDirection = 0;

                    // Reset scroll stats
                    gallery.scrollStartTime = System.currentTimeMillis();
                    gallery.scrollStart = gallery.pages[gallery.currentIndex].getScrollPosition();
                }

                // Limits how fast a drag can move the page. Example: width 480 and 250 ms give
                // 1920 px/s, so 0.1 s into a drag the page may move at most 192 px.
                float maxSpeedScrollDistance = gallery.width / (gallery.animationDuration / 1000.0f);
                float timeElapsed = (System.currentTimeMillis() - gallery.scrollStartTime) / 1000.0f;
                float maxScrollDistance = maxSpeedScrollDistance * timeElapsed;

                // This is positive when the finger moves left, which scrolls the content left
                // toward the right neighbour.
                float scrollAdjustX = e1.getX() - e2.getX();

                // Check scroll distance for current page
                if (scrollAdjustX < maxScrollDistance * -1) {
                    scrollAdjustX = maxScrollDistance * -1;
                }
                if (scrollAdjustX > maxScrollDistance) {
                    scrollAdjustX = maxScrollDistance;
                }

                // Calculate the actual scroll position
                int finalScrollPosition = Math.round(gallery.scrollStart + scrollAdjustX);

                // Check upper bounds
                if (finalScrollPosition >= gallery.width) {
                    // Clamped to one width either way, so a drag never shows more than one
                    // neighbour.
                    finalScrollPosition = gallery.width;
                }

                // Check lower bounds
                if (finalScrollPosition <= gallery.width * -1) {
                    finalScrollPosition = gallery.width * -1;
                }

                // Scroll the selected containers;
                gallery.pages[0].scrollToOffset(finalScrollPosition, gallery.currentIndex);
                gallery.pages[1].scrollToOffset(finalScrollPosition, gallery.currentIndex);
                gallery.pages[2].scrollToOffset(finalScrollPosition, gallery.currentIndex);
            }

            return false;
        }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onShowPress(android.view.MotionEvent)
         */
        @Override
        public final void onShowPress(MotionEvent e) {
        }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onSingleTapUp(android.view.MotionEvent)
         */
        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            // A tap cancels any pending move.
            gallery.pendingDirection = 0;

            return false;
        }
    }

    /**
     * One of the three ring containers. It holds the adapter view for one position, or the
     * placeholder.
     */
    private final class PageHolder {
        private FlingGallery gallery = FlingGallery.this;
        private int index;
        private FrameLayout parent = null;
        private FrameLayout placeholder = null;
        private LinearLayout container = null;
        private View content = null;

        public PageHolder(int index, FrameLayout container) {

            // Store params
            this.index = index;
            // All three containers are added to the same frame and overlap. Only their scroll
            // offsets separate them on screen.
            parent = container;

            // Create placeholder
            placeholder = new FrameLayout(FlingGallery.this.context);
            // Shown for positions outside the adapter, such as -1 or getLastPosition() + 1.
            placeholder.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT)
            );

            // Make the inner container
            this.container = new LinearLayout(FlingGallery.this.context);
            this.container.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT)
            );

            // Add the container to the view
            parent.addView(this.container);
        }

        /**
         * @return the current scroll position
         */
        public final int getScrollPosition() {
            return container.getScrollX();
        }

        /**
         * Sets the current position for this page holder
         *
         * @param position
         */
        public final void setPosition(int position) {

            // Prevent duplicate addViews
            if (content != null) {
                // A view that still has a parent cannot be added again, so the old content is
                // removed first.
                container.removeView(content);
            }

            // Get the view to place in this container from the adapter
            if (gallery.adapter != null) {
                // This catches the out-of-range markers that previousPosition and nextPosition
                // return.
                if (position < 0 || position > gallery.getLastPosition()) {
                    content = placeholder;
                } else {
                    // The old content, which may be the placeholder, is passed as convertView. The
                    // adapter must check what it receives before reusing it.
                    content = gallery.adapter.getView(position, content, container);
                }
            }

            // Place the view into the container
            if (content != null) {
                // With no adapter, the previous content is added back unchanged.
                container.addView(
                        content,
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT)
                );
            }
        }

        /**
         * Scrolls the page to the given location relative to the page offset
         *
         * @param x             scroll position
         * @param scrollToIndex index of the container being shown
         */
        public final void scrollToOffset(int x, int scrollToIndex) {
            // Example with width 480, pageOffset 0 and scrollToIndex 0: container 2 scrolls to x +
            // 480 and appears to the left, container 1 to x - 480 and appears to the right, and
            // container 0 to x.
            int offset = gallery.width + gallery.pageOffset;
            if (index != previousIndex(scrollToIndex)) {
                if (index == nextIndex(scrollToIndex)) {
                    offset *= -1;
                } else {
                    offset = 0;
                }
            }

            // Move container to the given location
            container.scrollTo(x + offset, 0);
        }

        /**
         * Sets the focus to this object
         */
        public final void focusContainer() {
            container.requestFocus();
        }
    }

    /**
     * Slides the containers from their current scroll to the resting layout of the current
     * container.
     */
    private final class SlideAnimation extends Animation {
        private FlingGallery gallery = FlingGallery.this;
        private int current = 0;
        private int startX = 0;
        private int targetX = 0;
        private int delta = 0;
        private boolean running = false;

        public final void slideTo(int index) {

            // Check speed up
            if (current != index) {
                if (running) {
                    // If a slide in the same direction is still running, all containers first jump
                    // to that slide's end. The new slide then starts from a settled layout.
                    int direction = (index == previousIndex(current) ? 1 : -1);
                    if ((delta < 0 ? 1 : -1) == direction) {
                        gallery.pages[0].scrollToOffset(targetX, current);
                        gallery.pages[1].scrollToOffset(targetX, current);
                        gallery.pages[2].scrollToOffset(targetX, current);
                    }
                }
                current = index;
            }

            // Store tweening parameters
            startX = gallery.pages[current].getScrollPosition();
            // In a ring of three, current is never its own neighbour, so targetX is always 0. The
            // slide ends with the current container unscrolled.
            int offset = gallery.width + gallery.pageOffset;
            if (current != previousIndex(current)) {
                // Next page
                if (current == nextIndex(current)) {
                    offset *= -1;
                } else {
                    offset = 0;
                }
            }
            targetX = offset;
            // A negative delta slides toward a left neighbour, and a positive delta toward a right
            // neighbour. A delta of 0 scrolls nothing during the animation.
            delta = targetX - startX;
            setDuration(gallery.animationDuration);
            setInterpolator(gallery.interpolator);
            running = true;
        }

        /*
        * (non-Javadoc)
        * @see android.view.animation.Animation#applyTransformation(float, android.view.animation.Transformation)
        */
        @Override
        protected final void applyTransformation(float interpolatedTime, Transformation t) {

            // Flatten interpolation
            float factor = (interpolatedTime > 1) ? 1 : interpolatedTime;
            // Proportional to interpolation
            int newX = startX + (int) (delta * factor);

            // The skipped neighbour is left where it is for the whole slide. getTransformation
            // puts it in place when the animation ends.
            for (int index = 0; index < 3; index++) {
                // Skip one neighbouring container, depending on the slide direction
                if ((delta > 0 && index != nextIndex(current)) ||
                        (delta < 0 && index != previousIndex(current))) {
                    gallery.pages[index].scrollToOffset(newX, current);
                }
            }
        }

        /*
        * (non-Javadoc)
        * @see android.view.animation.Animation#getTransformation(long, android.view.animation.Transformation)
        */
        @Override
        public final boolean getTransformation(long currentTime, Transformation outTransformation) {

            // Let the parent handle the transform
            if (!super.getTransformation(currentTime, outTransformation)) {

                // Stop scrolling
                gallery.pages[0].scrollToOffset(targetX, current);
                // When the animation ends, all three containers, including the skipped one, are
                // placed at the final offsets.
                gallery.pages[1].scrollToOffset(targetX, current);
                gallery.pages[2].scrollToOffset(targetX, current);

                running = false;

                return false;
            } else {
                // Returning false ends the animation, so the finger takes over the page right
                // away.
                if (gallery.touchDown || gallery.scrolling) {
                    // Stop the animation while the user is touching the screen
                    return false;
                }

                return true;
            }
        }
    }
}

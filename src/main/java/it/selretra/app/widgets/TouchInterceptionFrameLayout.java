/*
 * A FrameLayout that lets an InterceptionListener take a gesture away from its children partway
 * through and hand it back. onInterceptTouchEvent asks shouldIntercept on each down and move and
 * keeps a copy of the down. Once events reach onTouchEvent, children are forwarded events by hand:
 * a single ACTION_CANCEL while intercepting, and otherwise the saved down, relocated to the
 * current point, followed by the real event. downPending, interceptStarted and cancelSent hold
 * this handoff state between calls and are set afresh on each ACTION_DOWN. With no listener it
 * behaves as a plain FrameLayout.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TouchInterceptionFrameLayout extends FrameLayout {
    /**
     * When null, the layout never intercepts and passes touches to FrameLayout unchanged.
     */
    private InterceptionListener interceptionListener;

    /**
     * Latest shouldIntercept answer; the ACTION_DOWN case of onTouchEvent reads it to decide
     * whether to forward the down.
     */
    private boolean intercepting;

    /**
     * True while children may lack a down for the current stream; the next forwarded event is then
     * preceded by a replayed down, which clears the flag.
     */
    private boolean downPending;

    private PointF lastPoint;

    /**
     * True once the current gesture has switched into intercepting mode.
     */
    private boolean interceptStarted;
    /**
     * Template for replayed downs; a copy is kept because the framework recycles the events it
     * dispatches.
     */
    private MotionEvent downEvent;
    /**
     * Limits children to one cancel or up per interception; cleared when a move is handed back to
     * them.
     */
    private boolean cancelSent;

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptionListener != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastPoint = new PointF(ev.getX(), ev.getY());
                    downEvent = MotionEvent.obtainNoHistory(ev);
                    downPending = true;
                    intercepting = interceptionListener.shouldIntercept();
                    interceptStarted = intercepting;
                    cancelSent = false;
                    // Returning true sends the down to this view's onTouchEvent instead of to the
                    // children.
                    return intercepting;
                case MotionEvent.ACTION_MOVE:
                    if (lastPoint == null) {
                        lastPoint = new PointF(ev.getX(), ev.getY());
                    }
                    float deltaX = ev.getX() - lastPoint.x;
                    float deltaY = ev.getY() - lastPoint.y;
                    // Asked again on every move; once it returns true, the framework cancels the
                    // child's touch and routes the rest of the gesture to onTouchEvent.
                    intercepting = interceptionListener.shouldIntercept();
                    return intercepting;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (interceptionListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // When the down arrived here because of interception, it is still forwarded so
                    // children register the press.
                    if (intercepting) {
                        dispatchToChildren(event);
                        downPending = false;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    interceptStarted = false;
                    // Children that have not had a down get the saved down moved to the release
                    // point, then the up, so a tap made while intercepting still reaches them.
                    // cancelSent prevents a second delivery.
                    if (!cancelSent) {
                        cancelSent = true;
                        if (downPending) {
                            downPending = false;
                            MotionEvent eventDown = MotionEvent.obtainNoHistory(this.downEvent);
                            eventDown.setLocation(event.getX(), event.getY());
                            dispatchToChildren(event, eventDown);
                            return true;
                        }
                        dispatchToChildren(event);
                    }
                    // Always consumed, so FrameLayout does not also process the end of a gesture
                    // this layout owns.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (lastPoint == null) {
                        lastPoint = new PointF(event.getX(), event.getY());
                    }

                    float deltaX = event.getX() - lastPoint.x;
                    float deltaY = event.getY() - lastPoint.y;
                    intercepting = interceptionListener.shouldIntercept();
                    if (intercepting) {
                        if (!interceptStarted) {
                            interceptStarted = true;
                            MotionEvent eventDown = MotionEvent.obtainNoHistory(this.downEvent);
                            eventDown.setLocation(event.getX(), event.getY());
                            // lastPoint restarts where interception began.
                            lastPoint = new PointF(event.getX(), event.getY());
                        }
                        // Children get a single ACTION_CANCEL copied from this move, and
                        // downPending ensures they get a fresh down if control returns to them.
                        if (!cancelSent) {
                            cancelSent = true;
                            MotionEvent eventMove = MotionEvent.obtainNoHistory(event);
                            eventMove.setAction(MotionEvent.ACTION_CANCEL);
                            dispatchToChildren(eventMove);
                        }
                        downPending = true;
                        return true;
                    }
                    // Handing the gesture back: the saved down, moved to the current point, goes
                    // before this move so the child sees a gesture that starts here. cancelSent is
                    // then cleared so a later interception can cancel it again.
                    if (downPending) {
                        downPending = false;
                        MotionEvent eventDown = MotionEvent.obtainNoHistory(this.downEvent);
                        eventDown.setLocation(event.getX(), event.getY());
                        dispatchToChildren(event, eventDown);
                    } else {
                        dispatchToChildren(event);
                    }
                    interceptStarted = false;
                    cancelSent = false;
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Dispatches the event, preceded by any additional events, to the topmost child under
     * the touch point that handles it.
     *
     * @param event motion event to dispatch
     */
    private void dispatchToChildren(final MotionEvent event, final MotionEvent... additionalEvents) {
        if (event != null) {
            // Walks children from last to first, so the child drawn on top is tried first, and
            // stops at the first child that returns true for any dispatched event.
            for (int i = getChildCount() - 1; i >= 0; --i) {
                final View child = getChildAt(i);
                if (child != null) {
                    Rect hitRect = new Rect();
                    child.getHitRect(hitRect);
                    final MotionEvent childEvent = MotionEvent.obtainNoHistory(event);

                    // The hit test uses this layout's coordinates. The offsets then shift copies
                    // into the child's space, so x 150 over a child at left 100 becomes 50, and
                    // the caller's events stay unchanged.
                    if (hitRect.contains((int) childEvent.getX(), (int) childEvent.getY())) {
                        float deltaX = -child.getLeft();
                        float deltaY = -child.getTop();
                        boolean wasHandledByChild = false;
                        for (MotionEvent additionalEvent : additionalEvents) {
                            if (additionalEvent != null) {
                                MotionEvent additionalEventInChildCoords = MotionEvent
                                        .obtainNoHistory(additionalEvent);
                                additionalEventInChildCoords.offsetLocation(deltaX, deltaY);
                                wasHandledByChild |= child.dispatchTouchEvent(additionalEventInChildCoords);
                            }
                        }
                        childEvent.offsetLocation(deltaX, deltaY);
                        wasHandledByChild |= child.dispatchTouchEvent(childEvent);
                        if (wasHandledByChild) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Consulted on each down and move; true moves the gesture from the children to this layout,
     * and false hands it back.
     */
    public interface InterceptionListener {
        boolean shouldIntercept();
    }
}

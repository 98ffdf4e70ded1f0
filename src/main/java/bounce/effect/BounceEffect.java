/*
 * Drives an edge bounce on a view as a three-state touch machine (startEdge, endEdge and
 * bounceBack), with the current state held in touchState. onTouch forwards every down, move, up
 * and cancel to that state, while onInterceptTouchEvent forwards only ACTION_DOWN. States hand
 * control to one another through setTouchState, which calls the new state's onEnter with the old
 * one. All states share this object's fields: the pointer record, down and last positions, the
 * velocity tracker, the spring and the saved over-scroll mode. Subclasses choose the axis by
 * supplying computeVelocity, toggleSpring and setOffset.
 */
package bounce.effect;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.recyclerview.widget.RecyclerView;

import com.TrackerMarker;

import bounce.effect.overscroll.core.adapters.ViewProvider;

/**
 * BounceEffect, horizontal or vertical
 */
public abstract class BounceEffect implements TrackerMarker, View.OnTouchListener, RecyclerView.OnItemTouchListener {

    /**
     * States fetch the view through getView() each time they need it rather than caching it.
     */
    public ViewProvider target;
    /**
     * Current state; it must be set before the first event or setTouchState call, since both
     * dereference it, including the log of preState.type().
     */
    public TouchState touchState;

    /**
     * Raw screen coordinates of the last down; each onDown sets the down pair and the last pair to
     * the same rounded value.
     */
    public int downX;
    public int downY;

    public int lastX;
    public int lastY;

    /**
     * Created lazily by initVelocityTracker or resetVelocityTracker and set back to null by
     * recycleVelocityTracker; the subclasses' computeVelocity treats null as zero velocity.
     */
    public VelocityTracker velocityTracker;
    /**
     * Created by the subclass's toggleSpring on the first state entry and reused after that.
     */
    public SpringAnimation spring;

    public BounceBackHandler bounceBack;
    public EndEdgeState endEdge;
    public StartEdgeState startEdge;

    /**
     * Set by bounceBack just before it cancels a running spring, so the end callback that cancel
     * raises is swallowed once instead of moving to startEdge; the callback then clears it.
     */
    public boolean skipAnimEnd;
    /**
     * pointerId filters events: each state handler returns true without acting when the event's
     * first pointer has another id. active and origin steer bounceBack's crossing test.
     */
    public PointerState pointer;

    /**
     * Over-scroll mode saved when a state forces OVER_SCROLL_NEVER, and restored when the spring
     * ends or when bounceBack releases with active and reached differing.
     */
    public int overScrollMode = View.OVER_SCROLL_ALWAYS;

    public static class PointerState {
        public boolean active;
        public int pointerId;
        public float origin;
    }

    /**
     * True from onDown, onMove or onRelease consumes the event in onTouch, and true from onDown
     * also makes the RecyclerView intercept the gesture.
     */
    public interface TouchState {
        
        /**
         * 触摸状态类型
         *
         * @return 返回类型
         */
        int type();

        /**
         * 触摸状态即将进入
         *
         * @param preState   进入前状态
         */
        void onEnter(TouchState preState);

        /**
         * 触摸事件
         *
         * @param ev 触摸事件
         */
        boolean onMove(MotionEvent ev);

        /**
         * 按下事件
         *
         * @param ev 按下事件
         */
        boolean onDown(MotionEvent ev);

        /**
         * 抬起事件
         *
         * @param ev 抬起事件
         */
        boolean onRelease(MotionEvent ev);

    }


    /**
     * Only a down reaches the state here, and its onDown result decides whether the RecyclerView
     * intercepts the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        if (e.getAction() != MotionEvent.ACTION_DOWN){
            return false;
        }
        return touchState.onDown(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        //nothing
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        //nothing
    }


    /**
     * The new state is installed before onEnter runs, and the old one is passed in, so each
     * onEnter can return early on re-entry and endEdge can keep the mode saved by bounceBack.
     */
    public void setTouchState(TouchState state) {

        TouchState preState = touchState;
        touchState = state;
        touchState.onEnter(preState);

        Log.d("BounceEffect", "from:"+preState.type()+"to"+touchState.type());

    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // getAction() is compared unmasked, so only these four exact codes are dispatched; any
        // other event returns false.
        boolean handle = false;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handle = touchState.onDown(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                handle = touchState.onMove(motionEvent);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.d("BounceEffect", "action:"+motionEvent.getAction());

                // Both edges are disabled before the state sees the release, so every up or cancel
                // leaves neither of them enabled.
                startEdge.edge.enabled = false;
                endEdge.edge.enabled = false;

                handle = touchState.onRelease(motionEvent);
                break;
        }

        return handle;
    }




    /**
     * Touch state of type 1: it applies edge.offset plus edge.limit as translation while that sum
     * is at most zero, and hands the move to the fallback state once the sum turns positive.
     */
    public class StartEdgeState implements BounceEffect.TouchState {

        public EdgeState edge;

        StartEdgeState(){
            // Inside this anonymous class, edge resolves to the enclosing state's field, which is
            // this same object, so edge.offset is its own offset; nothing in this class updates
            // offset or limit.
            edge = new EdgeState() {

                @Override
                public boolean handleTouch(View target, MotionEvent motionEvent, TouchState backTouchState) {

                    boolean eventHandle = false;

                    // Example: offset -30 with limit 10 gives -20, which is applied as
                    // translation; offset 5 with limit 0 gives 5, which switches to backTouchState
                    // and replays the move there.
                    float offset = edge.offset + edge.limit;

                    if ( offset <= 0){
                        setOffset(target, offset);
                        eventHandle = true;
                    } else {
                        // Switching first means the forwarded move runs with backTouchState
                        // already current.
                        setTouchState(backTouchState);
                        eventHandle = backTouchState.onMove(motionEvent);
                    }

                    Log.d("BounceEffect", "start bounce:"+offset+"orgin:"+pointer.origin);

                    return eventHandle;
                }
            };
        }

        @Override
        public boolean onMove(MotionEvent ev) {

            Log.d("BounceEffect", "touch move startbounce");

            if (pointer.pointerId != ev.getPointerId(0)) {
                return true;
            }
            View target = BounceEffect.this.target.getView();
            edge.handleTouch(target, ev, bounceBack);
            // The tracker is created on first use, so velocity builds up across the moves made in
            // this state.
            initVelocityTracker(BounceEffect.this);
            velocityTracker.addMovement(ev);

            // Always false, so onTouch leaves the move unconsumed even when a translation was
            // applied.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent ev) {

            if (pointer.pointerId != ev.getPointerId(0)) {
                return true;
            }
            // Adding 0.5 before the int cast rounds a positive coordinate to the nearest pixel:
            // 10.6 becomes 11 and 10.4 becomes 10.
            downX = lastX = (int) (ev.getRawX(0)+ 0.5f);
            downY = lastY = (int) (ev.getRawY(0)+ 0.5f);
            Log.d("BounceEffect", "touch down startbounce");
            return !pointer.active;
        }

        @Override
        public boolean onRelease(MotionEvent ev) {

            if (pointer.pointerId != ev.getPointerId(0)) {
                return true;
            }
            if (spring != null) {
                Log.d("BounceEffect", "touch up startbounce anim start");
                // Velocity is read before recycleVelocityTracker nulls the tracker; in the reverse
                // order it would always be zero.
                float vel = computeVelocity(velocityTracker);
                spring.setStartVelocity(vel);
                spring.start();
            }
            recycleVelocityTracker(BounceEffect.this);

            Log.d("BounceEffect", "touch up startbounce");
            return !pointer.active;
        }

        @Override
        public void onEnter(TouchState preState) {
           // Re-entry from the same state does nothing, so the running spring is not restarted.
           if (preState == this) return;

            // toggleSpring cancels an existing spring or creates one, which leaves spring non-null
            // for the calls below.
            toggleSpring();

            final View target = BounceEffect.this.target.getView();

            // The view's own mode is saved before it is forced to OVER_SCROLL_NEVER, so the
            // spring's end callback can restore it.
            overScrollMode = target.getOverScrollMode();
            target.setOverScrollMode(View.OVER_SCROLL_NEVER);

            spring.addEndListener(bounceBack);
            spring.addUpdateListener(bounceBack);

            // Entering starts the spring at once with the tracked fling velocity, or with zero
            // when no tracker exists.
            float vel = computeVelocity(velocityTracker);
            spring.setStartVelocity(vel);
            spring.start();
        }

        @Override
        public int type() {
            return 1;
        }
    }

    /**
     * Per-edge geometry: the translation applied is offset plus limit, while enabled and reached
     * steer bounceBack's decisions.
     */
    public abstract static class EdgeState {
        public boolean enabled;
        public float limit;
        public float offset;
        public boolean reached;
        public abstract boolean handleTouch(View target, MotionEvent motionEvent, TouchState backTouchState);
    }

    /**
     * Touch state of type 2, the mirror of startEdge: it translates while offset plus limit is at
     * least zero, and switches to startEdge rather than to the passed state once the sum goes
     * negative.
     */
    public class EndEdgeState implements BounceEffect.TouchState {

        public EdgeState edge;

        EndEdgeState(){
            edge = new EdgeState() {
                @Override
                public boolean handleTouch(View target, MotionEvent motionEvent, TouchState backTouchState) {

                    // Example: offset 20 with limit -5 gives 15, which is applied; offset -20 with
                    // limit 5 gives -15, which switches to startEdge, whose own edge then judges
                    // the same move. A sum of exactly zero stays here.
                    float offset = edge.offset + edge.limit;
                    boolean eventHandle = false;
                    if (offset >= 0) {
                        setOffset(target, offset);
                        eventHandle = true;
                    } else {
                        setTouchState(startEdge);
                        eventHandle = startEdge.onMove(motionEvent);
                    }

                    Log.d("BounceEffect", "end bounce:"+offset+" orgin:"+pointer.origin);

                    return eventHandle;
                }
            };
        }

        @Override
        public boolean onMove(MotionEvent ev) {

            Log.d("BounceEffect", "end bounce touch move, ");

            if (pointer.pointerId != ev.getPointerId(0)) {
                return true;
            }
            View target = BounceEffect.this.target.getView();
            edge.handleTouch(target, ev, bounceBack);

            initVelocityTracker(BounceEffect.this);
            velocityTracker.addMovement(ev);

            return false;
        }

        @Override
        public boolean onDown(MotionEvent ev) {

            if (pointer.pointerId != ev.getPointerId(0)) {
                return true;
            }
            downX = lastX = (int) (ev.getRawX(0)+ 0.5f);
            downY = lastY = (int) (ev.getRawY(0)+ 0.5f);
            Log.d("BounceEffect", "end bounce touch down");
            return !pointer.active;
        }

        @Override
        public boolean onRelease(MotionEvent ev) {

            if (pointer.pointerId != ev.getPointerId(0)) {
                return true;
            }
            if (spring != null) {
                Log.d("BounceEffect", "end bounce touch true, anim start");
                float vel = computeVelocity(velocityTracker);
                spring.setStartVelocity(vel);
                spring.start();
            }
            recycleVelocityTracker(BounceEffect.this);

            Log.d("BounceEffect", "end bounce onRelease");
            return !pointer.active;
        }

        @Override
        public void onEnter(TouchState preState) {
           if (preState == this) return;

            toggleSpring();

            View target = BounceEffect.this.target.getView();

            // bounceBack's entry has already saved the original mode and set the view to
            // OVER_SCROLL_NEVER; saving again here would replace the original with NEVER.
            if (preState != bounceBack) {
                overScrollMode = target.getOverScrollMode();
            }
            target.setOverScrollMode(View.OVER_SCROLL_NEVER);

            spring.addEndListener(bounceBack);
            spring.addUpdateListener(bounceBack);

            float vel = computeVelocity(velocityTracker);
            spring.setStartVelocity(vel);
            spring.start();
        }

        @Override
        public int type() {
            return 2;
        }

    }

    /**
     * Touch state of type 3 that also listens to the spring. On a move it compares pointer.active
     * with edge.reached: if they differ it keeps translating and returns to startEdge once the
     * offset crosses pointer.origin; if they match it hands over to endEdge.
     */
    public class BounceBackHandler implements TouchState,  DynamicAnimation.OnAnimationEndListener,
            DynamicAnimation.OnAnimationUpdateListener {

        /**
         * Not created in this class, so it must be assigned before any move or release reaches
         * this handler.
         */
        public EdgeState edge;
        // effect whose state this handler reads and drives
        public BounceEffect effect;

        @Override
        public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
            Log.d("BounceEffect", "onAnimationEnd");
            // Runs on every spring end, cancelled or not, and restores the saved over-scroll mode.
            View target = effect.target.getView();
            target.setOverScrollMode(effect.overScrollMode);

            // Only a spring that ends while bounceBack is still current moves on to startEdge; an
            // end raised by bounceBack's own cancel is skipped once through skipAnimEnd.
            if (effect.touchState == effect.bounceBack) {
                if (!effect.skipAnimEnd) {
                    effect.setTouchState(effect.startEdge);
                } else {
                    effect.skipAnimEnd = false;
                }

            }
        }

        @Override
        public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
        }

        @Override
        public boolean onMove(MotionEvent ev) {

            if (effect.pointer.pointerId != ev.getPointerId(0)) {
                return true;
            }
            View target = effect.target.getView();
            edge.handleTouch(target, ev, effect.bounceBack);

            initVelocityTracker(effect);
            effect.velocityTracker.addMovement(ev);

            float current = 0;
            // A disabled edge leaves the move tracked but unconsumed.
            if (!edge.enabled) {
                return false;
            }

            current = edge.offset + edge.limit;

            // Example with origin 0: active true, reached false and current -5 gives -5 <= 0, so
            // the state becomes startEdge and the offset is clamped to 0; with current 12 the
            // state stays here at offset 12.
            if (effect.pointer.active != edge.reached) {

                Log.d("BounceEffect", "out bounceback:"+current+"orig:"+effect.pointer.origin);

                // skipAnimEnd is set before cancel because cancel raises the end callback at once,
                // which would otherwise switch to startEdge.
                if (effect.spring != null && effect.spring.isRunning()) {
                    effect.skipAnimEnd = true;
                    effect.spring.cancel();
                }

                if (effect.pointer.active && !edge.reached && current <= effect.pointer.origin) {
                    effect.setTouchState(effect.startEdge);
                    current = effect.pointer.origin;
                } else if (!effect.pointer.active && edge.reached && current >= effect.pointer.origin) {
                    effect.setTouchState(effect.startEdge);
                    current = effect.pointer.origin;
                }

                effect.setOffset(target, current);
            } else {
                // The cancel comes after the switch, so it stops the spring that endEdge's onEnter
                // just started; since touchState is already endEdge, the end callback changes no
                // state.
                effect.setTouchState(effect.endEdge);
                effect.spring.cancel();

                Log.d("BounceEffect", "touch move bounceback handled");

                return true;
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent ev) {

            Log.d("BounceEffect", "touch down bounceback");

            if (effect.pointer.pointerId != ev.getPointerId(0)) {
                return true;
            }

            effect.downX = effect.lastX = (int) (ev.getRawX(0)+ 0.5f);
            effect.downY = effect.lastY = (int) (ev.getRawY(0)+ 0.5f);

            // A fresh or cleared tracker makes velocity count only from this down.
            resetVelocityTracker(effect);
            effect.velocityTracker.addMovement(ev);

            // For a RecyclerView the down returns false, so onInterceptTouchEvent does not
            // intercept and the list keeps the gesture.
            if (effect.target.getView() instanceof RecyclerView) {
                Log.d("BounceEffect", "touch down bounceback not handle");
                return false;
            }

            return true;
        }

        @Override
        public boolean onRelease(MotionEvent ev) {

            if (effect.pointer.pointerId != ev.getPointerId(0)) {
                return true;
            }

            if (effect.spring != null) {
                Log.d("BounceEffect", "touch up bounceback start anim");

                // Velocity is taken before the tracker is recycled.
                float vel = effect.computeVelocity(effect.velocityTracker);
                effect.spring.setStartVelocity(vel);
                effect.spring.start();
            }

            recycleVelocityTracker(effect);

            View target = effect.target.getView();
            // The release position goes through the edge with endEdge as the fallback state, which
            // may switch state before the check below.
            edge.handleTouch(target, ev, effect.endEdge);

            Log.d("BounceEffect", "touch up bounceback");

            // When active and reached differ, the saved mode is restored at once rather than at
            // the spring's end, and the release is left unconsumed.
            if (effect.pointer.active != edge.reached) {
                target.setOverScrollMode(effect.overScrollMode);

                Log.d("BounceEffect", "touch up bounceback not handle");

                return false;

            }
            return true;
        }

        @Override
        public void onEnter(TouchState preState) {
            if (preState == this) return;

            effect.toggleSpring();

            effect.spring.addEndListener(this);
            effect.spring.addUpdateListener(this);

            View target = effect.target.getView();
            // This entry always saves the current mode before forcing NEVER, which is why endEdge
            // skips its own save when it comes from here.
            effect.overScrollMode = target.getOverScrollMode();
            target.setOverScrollMode(View.OVER_SCROLL_NEVER);

            float vel = effect.computeVelocity(effect.velocityTracker);
            effect.spring.setStartVelocity(vel);
            effect.spring.start();
        }

        @Override
        public int type() {
            return 3;
        }
    }


    /**
     * Returns the fling velocity along the subclass's axis; it is called with a null tracker after
     * recycling, so it must accept null.
     */
    public abstract float computeVelocity(VelocityTracker velocityTracker);
    /**
     * Must leave spring non-null, since each onEnter calls into spring right after it.
     */
    public abstract void toggleSpring();
    public abstract void setOffset(View view, float v);



    /**
     * Obtains a tracker only when none is held, so repeated moves keep adding samples to the same
     * one.
     */
    public static void initVelocityTracker(BounceEffect bounceEffect) {
        if (bounceEffect.velocityTracker == null) {
            bounceEffect.velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Returns the tracker to the pool and clears the field, so velocity reads give zero until a
     * new one is obtained.
     */
    public static void recycleVelocityTracker(BounceEffect bounceEffect) {
        if (bounceEffect.velocityTracker != null) {
            bounceEffect.velocityTracker.recycle();
            bounceEffect.velocityTracker = null;
        }
    }

    /**
     * Used on down: it keeps an existing tracker but drops its earlier samples.
     */
    public static void resetVelocityTracker(BounceEffect bounceEffect) {
        if (bounceEffect.velocityTracker == null) {
            bounceEffect.velocityTracker = VelocityTracker.obtain();
        } else {
            bounceEffect.velocityTracker.clear();
        }
    }
}

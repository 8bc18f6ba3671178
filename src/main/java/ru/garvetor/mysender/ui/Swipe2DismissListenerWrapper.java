/*
 * Lets an activity be closed by dragging its content to the right. The constructor finds the
 * content view, the optional action bar container and the window root, and gives that root a
 * translucent black background. getTouchListener() hands out the listener for the caller to
 * attach. On DOWN the listener records the start X and starts a velocity tracker. On MOVE it
 * shifts the content and action bar with the finger and fades the background. On UP it either
 * slides them off and finishes the activity, or animates them back. myCurrentWindowBackgroundColor
 * carries the faded color from the drag into those animations.
 */
package ru.garvetor.mysender.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import ru.garvetor.mysender.EasyTracker;
import ru.garvetor.mysender.ImageGalleryActivity;
import ru.garvetor.mysender.MapBuilder;
import ru.garvetor.mysender.MessageListActivity;

public class Swipe2DismissListenerWrapper {

  private int myMinFlingVelocity;
  private int myMaxFlingVelocity;

  private long myAnimationTime;

  private View myActionBar;
  private View myContentView;
  private View myWindow;
  private float myDownX;

  private int myWindowBackgroundColor;

  private int myCurrentWindowBackgroundColor;

  private int mySlop;

  private VelocityTracker myVelocityTracker;

  private boolean mySwiping;

  private CountDownTimer myCDTBackAnim = null;

  private boolean myEnabled = true;

  private Activity myActivity;

  /**
   * The constructor looks views up with findViewById, so it must run after the activity's content
   * view has been set. The content view must exist, since the touch listener reads its width on
   * every event.
   */
  public Swipe2DismissListenerWrapper(Activity activity, int contentViewId) {
    myActivity = activity;
    initActionBar();
    initContentView(contentViewId);
    initWindow();
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }

  private void initContentView(int contentViewId) {
    myContentView = myActivity.findViewById(contentViewId);
  }

  private void initWindow() {
    // The starting alpha is 224, not 255. A cancelled swipe animates the alpha back to it.
    myWindowBackgroundColor = Color.argb(224, 0, 0, 0);
    myCurrentWindowBackgroundColor = myWindowBackgroundColor;
    myWindow = myActivity.findViewById(android.R.id.content);
    myWindow.setBackgroundColor(myWindowBackgroundColor);

    // Duration shared by the slide and fade animations: the platform's short animation time, in
    // milliseconds.
    myAnimationTime = myActivity.getResources().getInteger(android.R.integer.config_shortAnimTime);

    ViewConfiguration vc = ViewConfiguration.get(myActivity);
    // These values are scaled to the screen density. The slop is the distance in pixels a drag
    // must exceed before it counts as a swipe. The two fling velocities, in pixels per second,
    // bound the range of release speeds accepted as a fling.
    mySlop = vc.getScaledTouchSlop();
    myMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
    myMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
  }

  private void initActionBar() {
    // Finds the platform's action bar container by resource name at run time. Where it doesn't
    // exist, myActionBar is null, and every later use checks for that.
    int absID = myActivity.getResources().getIdentifier("action_bar_container", "id", "android");
    myActionBar = myActivity.findViewById(absID);
  }

  private View.OnTouchListener myTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent motionEvent) {
        // Checked on every event. If the flag is turned off mid-gesture, the later UP is ignored,
        // and neither the dismiss nor the return animation runs.
        if (!myEnabled) {
          return false;
        }

        // A width under 2 pixels means the view isn't laid out yet; the drag ratios below divide
        // by this width and scale with it.
        if (myContentView.getWidth() < 2) {
          return false;
        }
        switch (motionEvent.getActionMasked()) {
          case MotionEvent.ACTION_DOWN: {

          if ( myCDTBackAnim != null ){
            myCDTBackAnim.cancel();
          }

            if (myContentView != null) {
              // Raw screen coordinates keep the offset correct while the dragged view itself is
              // translated under the finger.
              myDownX = motionEvent.getRawX();
              myVelocityTracker = VelocityTracker.obtain();
              myVelocityTracker.addMovement(motionEvent);
            }
            // Returning false leaves DOWN to the view's own handling, so taps still reach it until
            // a swipe starts.
            return false;
          }

          case MotionEvent.ACTION_UP: {
            if (myVelocityTracker != null) {
              float deltaX = motionEvent.getRawX() - myDownX;
              myVelocityTracker.addMovement(motionEvent);
              // A unit of 1000 gives velocities in pixels per second, matching the fling limits
              // read from ViewConfiguration.
              myVelocityTracker.computeCurrentVelocity(1000);
              float xVelocity = Math.abs(myVelocityTracker.getXVelocity());
              float yVelocity = Math.abs(myVelocityTracker.getYVelocity());
              boolean dismiss = false;
              boolean dismissRight = false;
              // There are two ways to dismiss. One is a drag past half the width at any speed,
              // e.g. 600 of 1000 pixels. The other is a mostly horizontal fling inside the
              // platform velocity range that has covered at least a fifth of the width, e.g. 250
              // of 1000 pixels. Both also need the last MOVE to have counted as a swipe.
              if (Math.abs(deltaX) > myContentView.getWidth() * .5d && mySwiping) {
                dismiss = true;
                dismissRight = deltaX > 0;
              } else if (myMinFlingVelocity <= xVelocity
                  && xVelocity <= myMaxFlingVelocity
                  && yVelocity < xVelocity && mySwiping
                  && deltaX >= myContentView.getWidth() * .2f) {
                dismiss = true;
                dismissRight = myVelocityTracker.getXVelocity() > 0;
              }
              // Only a rightward dismissal slides the views off. A gesture that qualifies leftward
              // takes the return branch below, the same as a short drag.
              if (dismiss && dismissRight) {

                // dismiss
                ViewPropertyAnimator
                    .animate(myContentView)
                    .translationX(
                        dismissRight ? myContentView.getWidth() : -myContentView.getWidth())
                    .setDuration(myAnimationTime).setListener( new AnimatorListenerAdapter() {
                   @Override
                   public void onAnimationEnd(Animator animation) {
                     // Keeps the analytics event and finish() from running a second time, since
                     // the action bar animation below ends with the same code.
                     if (myActivity.isFinishing()) {
                       return;
                     }
                     // This is an exact class comparison, so subclasses of these activities send
                     // no event; any other activity just finishes.
                     if (myActivity.getClass() == MessageListActivity.class ) {
                       EasyTracker easyTracker = EasyTracker.getInstance(myActivity);
                       easyTracker.send(MapBuilder
                               .createEvent("ui_action",     // Event category (required)
                                       "swipe",  // Event action (required)
                                       "chat_left",   // Event label
                                       null)            // Event value
                               .build()
                       );
                     } else if ( myActivity.getClass() == ImageGalleryActivity.class ) {
                       EasyTracker easyTracker = EasyTracker.getInstance(myActivity);
                       easyTracker.send(MapBuilder
                               .createEvent("ui_action",     // Event category (required)
                                       "swipe",  // Event action (required)
                                       "photos_left",   // Event label
                                       null)            // Event value
                               .build()
                       );
                     }
                     myActivity.finish();
                   }
                 } );
                // If the action bar exists, its animation also ends in finish(); whichever ends
                // second finds the activity finishing and does nothing.
                if ( myActionBar != null ) {
                  ViewPropertyAnimator
                      .animate(myActionBar)
                      .translationX(
                          dismissRight ? myContentView.getWidth() : -myContentView.getWidth())
                      .setDuration(myAnimationTime).setListener( new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                      if (myActivity.isFinishing()) {
                        return;
                      }
                      if (myActivity.getClass() == MessageListActivity.class ) {
                        EasyTracker easyTracker = EasyTracker.getInstance(myActivity);
                        easyTracker.send(MapBuilder
                                .createEvent("ui_action",     // Event category (required)
                                        "swipe",  // Event action (required)
                                        "chat_left",   // Event label
                                        null)            // Event value
                                .build()
                        );
                      } else if ( myActivity.getClass() == ImageGalleryActivity.class ) {
                        EasyTracker easyTracker = EasyTracker.getInstance(myActivity);
                        easyTracker.send(MapBuilder
                                .createEvent("ui_action",     // Event category (required)
                                        "swipe",  // Event action (required)
                                        "photos_left",   // Event label
                                        null)            // Event value
                                .build()
                        );
                      }

                      myActivity.finish();
                    }
                  } );
                }

                // Fades the background to fully transparent while the views slide out. The fade
                // starts from whatever alpha the drag left, not from the starting 224.
                ValueAnimator colorAnimation = ValueAnimator.ofInt(Color.alpha(myCurrentWindowBackgroundColor), 0);
                colorAnimation.setDuration(myAnimationTime);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override
                  public void onAnimationUpdate(ValueAnimator animator) {
                    myCurrentWindowBackgroundColor = Color.argb((Integer) animator.getAnimatedValue(), Color.red(myWindowBackgroundColor), Color.green(myWindowBackgroundColor), Color.blue(myWindowBackgroundColor));
                    myWindow.setBackgroundColor(myCurrentWindowBackgroundColor);
                  }

                });
                colorAnimation.start();

              } else {
                // cancel
                ViewPropertyAnimator.animate(myContentView).translationX(0)
                    .setDuration(myAnimationTime).setListener(null);
                if ( myActionBar != null ) {
                  ViewPropertyAnimator.animate(myActionBar).translationX(0)
                      .setDuration(myAnimationTime).setListener(null);
                }

                // Restores the background from its dragged alpha to the starting alpha of 224,
                // keeping the starting color's channels.
                ValueAnimator colorAnimation = ValueAnimator.ofInt(Color.alpha(myCurrentWindowBackgroundColor), Color.alpha(myWindowBackgroundColor));
                colorAnimation.setDuration(myAnimationTime);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override
                  public void onAnimationUpdate(ValueAnimator animator) {
                    myCurrentWindowBackgroundColor = Color.argb((Integer) animator.getAnimatedValue(), Color.red(myWindowBackgroundColor), Color.green(myWindowBackgroundColor), Color.blue(myWindowBackgroundColor));
                    myWindow.setBackgroundColor(myCurrentWindowBackgroundColor);
                  }

                });
                colorAnimation.start();
              }
              // Clearing the tracker makes later MOVE events break out until the next DOWN starts
              // a new gesture.
              myVelocityTracker = null;
              myDownX = 0;
              mySwiping = false;
            }
            break;
          }

          case MotionEvent.ACTION_MOVE: {

            // No DOWN has been seen, or the gesture already ended on UP, so there is no start X to
            // measure from.
            if (myVelocityTracker == null) {
              break;
            }
            float deltaX = motionEvent.getRawX() - myDownX;

            // Only rightward drags beyond the slop count. Moving back within the slop clears
            // mySwiping, which leaves the views at their last offset and lets the event pass on.
            if (Math.abs(deltaX) > mySlop && deltaX > 0) {
              myVelocityTracker.addMovement(motionEvent);
              mySwiping = true;
              MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
              cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));

            } else {
              mySwiping = false;
            }

            if (mySwiping) {
              // Alpha falls linearly from 224 at the start to 0 at a full width of drag, clamped
              // to that range. E.g. 250 pixels on a 1000-pixel view gives 0.75 × 224 = 168.
              int newAlpha = (int) (Math.max(0, Math.min(1, 1 - Math.abs(deltaX) / myContentView.getWidth())) * Color.alpha(myWindowBackgroundColor));
              myCurrentWindowBackgroundColor = Color.argb(newAlpha, Color.red(myWindowBackgroundColor), Color.green(myWindowBackgroundColor), Color.blue(myWindowBackgroundColor));
              myWindow.setBackgroundColor(myCurrentWindowBackgroundColor);

              ViewHelper.setTranslationX(myContentView, deltaX);
              if ( myActionBar != null ) {
                ViewHelper.setTranslationX(myActionBar, deltaX);
              }
              return true;
            }
            break;
          }
        }
        return false;
      }
    };


  public View.OnTouchListener getTouchListener() {
    return myTouchListener;
  }

  /**
   * Reports whether the latest MOVE was treated as a swipe; it is cleared on UP.
   */
  public boolean isMySwiping() {
    return mySwiping;
  }
}

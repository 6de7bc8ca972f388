/*
 * Shows an arrow image that bounces along one of four directions to steer the user, and can speed
 * the bounce up or stop it. The constructor builds a forward and a return translation for each
 * direction, and each one's end listener starts the other, so a bounce repeats until stopAnimation
 * replaces it. m_IdxAnim remembers the active direction, so repeated calls to the same animate
 * method do not restart the cycle. updateDurationFactor shortens the cycle as the factor grows.
 */
package com.quarirex.photaf.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class ArrowView extends ImageView
{
   /**
    * Base length in milliseconds of one leg of the bounce; updateDurationFactor scales it between
    * 100% and 25%.
    */
   final static long ANIMATION_DURATION = 500;
   /**
    * Index of the running direction (0 right, 1 left, 2 down, 3 up), or -1 when no bounce is
    * running.
    */
   int m_IdxAnim = -1;
   
   /**
    * Zero-length translation used by stopAnimation to put the arrow back at its resting position.
    */
   final TranslateAnimation mZeroAnim = new TranslateAnimation(0, 0, 0, 0);
   
   
   /**
    * Outbound legs indexed by direction; the matching return legs sit at the same index in
    * m_DirectionsAnimationsBack.
    */
   TranslateAnimation m_DirectionsAnimations[] = new TranslateAnimation[4];
   TranslateAnimation m_DirectionsAnimationsBack[] = new TranslateAnimation[4];
   
   public ArrowView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      
      // Unit offsets per index: 0 is +x (right), 1 is -x (left), 2 is +y (down on screen), 3 is -y
      // (up).
      int dx[] = { 1, -1, 0, 0 };
      int dy[] = { 0, 0, 1, -1 };

      for(int i = 0; i < m_DirectionsAnimations.length; ++i)
      {
         final float x = dx[i] * 100;
         final float y = dy[i] * 100;
         
         // The four-float TranslateAnimation constructor takes absolute pixel deltas, so each leg
         // moves the arrow 100 px from its laid-out position and back.
         final TranslateAnimation anim = new TranslateAnimation(0, x, 0, y);
         final TranslateAnimation animBack = new TranslateAnimation(x, 0, y, 0);
         
         m_DirectionsAnimations[i] = anim;
         m_DirectionsAnimationsBack[i] = animBack;
         
         anim.setDuration(ANIMATION_DURATION);
         animBack.setDuration(ANIMATION_DURATION);
         
         // Each animation chains into its reverse so the arrow bounces back and forth
         anim.setAnimationListener(new Animation.AnimationListener() {
            
            public void onAnimationStart(Animation animation) {
            }
            
            public void onAnimationRepeat(Animation animation) {
            }
            
            public void onAnimationEnd(Animation animation) {
               ArrowView.this.setAnimation(animBack);
               animBack.start();
               
            }
         });
         
         animBack.setAnimationListener(new Animation.AnimationListener() {
            
            public void onAnimationStart(Animation animation) {
            }
            
            public void onAnimationRepeat(Animation animation) {
            }
            
            public void onAnimationEnd(Animation animation) {
               ArrowView.this.setAnimation(anim);
               anim.start();
            }
         });
         
      }
      
   }
   
   /**
    * Only the absolute value counts and it is capped at 1; the leg length is 500 ms times (1 -
    * factor), floored at 25%, so 0.5 gives 250 ms and 0.9 gives 125 ms.
    */
   public void updateDurationFactor(float factor)
   {
      factor = Math.abs(factor);
      
      if(factor > 1.0f)
       factor = 1.0f;
      
      float durationFactor = 1.0f - factor;
      final float minFactor = 0.25f;
      
      if(durationFactor < minFactor)
         durationFactor =  minFactor;
      
      long duration = (long)(ANIMATION_DURATION * durationFactor);
      
      // Only the right and left pairs (indices 0 and 1) receive the new duration; the up and down
      // legs keep their current length.
      for(int i = 0; i < 2; ++i)
      {
         m_DirectionsAnimations[i].setDuration(duration);
         m_DirectionsAnimationsBack[i].setDuration(duration);
      }
   }

   /**
    * Starts the right-hand bounce unless it is already the active direction, which keeps repeated
    * calls from restarting it mid-cycle.
    */
   public void animateRight()
   {
      if(m_IdxAnim != 0)
      {
         m_IdxAnim = 0;
         setAnimation(m_DirectionsAnimations[0]);
         m_DirectionsAnimations[0].start();
      }
   }
   
   public void animateLeft()
   {
      if(m_IdxAnim != 1)
      {
         m_IdxAnim = 1;
         setAnimation(m_DirectionsAnimations[1]);
         m_DirectionsAnimations[1].start();
      }
   }
   
   public void animateDown()
   {
      if(m_IdxAnim != 2)
      {
         m_IdxAnim = 2;
         setAnimation(m_DirectionsAnimations[2]);
         m_DirectionsAnimations[2].start();
      }
   }
   
   public void animateUp()
   {
      if(m_IdxAnim != 3)
      {
         m_IdxAnim = 3;
         setAnimation(m_DirectionsAnimations[3]);
         m_DirectionsAnimations[3].start();
      }
   }
   
   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      
   }
   
   /**
    * Resets the durations to the full 500 ms, clears the direction so the next animate call starts
    * fresh, and swaps in the zero animation.
    */
   public void stopAnimation()
   {
      updateDurationFactor(0.0f);
      
      m_IdxAnim = -1;
      clearAnimation();
      // Setting mZeroAnim replaces the chained animation, so neither end listener fires again to
      // resume the bounce.
      setAnimation(mZeroAnim);
      mZeroAnim.startNow();
   }
}

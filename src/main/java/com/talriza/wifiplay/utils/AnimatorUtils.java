/*
 * Static helpers that pause, resume, start or cancel several ValueAnimator or AnimatorSet objects
 * in one call, skipping a null array and any null elements.
 */
package com.talriza.wifiplay.utils;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

public final class AnimatorUtils {


    /**
     * Only running animators are paused. One that has not started or has already ended is left
     * alone, so a later resumeAnimators call will start it from the beginning.
     */
    public static void pauseAnimators(ValueAnimator... animators)
    {
        if( animators != null && animators.length > 0 )
        {
            for( ValueAnimator animator : animators )
            {
                if( animator != null && animator.isRunning() )
                {
                    animator.pause();
                }
            }
        }
    }

    /**
     * Resume doubles as start here. A paused animator continues from where it stopped, a
     * never-started or finished one starts from the beginning, and one that is already running is
     * left alone.
     */
    public static void resumeAnimators(ValueAnimator... animators)
    {
        if( animators != null && animators.length > 0 )
        {
            for( ValueAnimator animator : animators )
            {
                if( animator != null )
                {
                    if( animator.isPaused() )
                    {
                        animator.resume();
                    }
                    else
                    {
                        if( !animator.isStarted() )
                        {
                            animator.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same pause-or-start rule as resumeAnimators, but to sets.
     */
    public static void resumeSets(AnimatorSet... animatorSets)
    {
        if( animatorSets != null && animatorSets.length > 0 )
        {
            for( AnimatorSet one : animatorSets )
            {
                if( one != null )
                {
                    if( one.isPaused() )
                    {
                        one.resume();
                    }
                    else
                    {
                        if( !one.isStarted() )
                        {
                            one.start();
                        }
                    }
                }
            }
        }
    }

    public static void cancelSets(AnimatorSet... animatorSets)
    {
        if( animatorSets != null && animatorSets.length > 0 )
        {
            for( AnimatorSet one : animatorSets )
            {
                if( one != null )
                {
                    // Each cancel has its own try block, so an exception from one set is printed
                    // and the remaining sets are still cancelled.
                    try {
                        one.cancel();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        }
    }


    /**
     * Unlike pauseAnimators, this does not check whether the set is running. Every non-null set
     * that is not already paused gets pause().
     */
    public static void pauseSets(AnimatorSet... animatorSets)
    {
        if( animatorSets != null && animatorSets.length > 0 )
        {
            for( AnimatorSet one : animatorSets )
            {
                if( one != null )
                {
                    if( !one.isPaused() )
                    {
                        one.pause();
                    }
                }
            }
        }
    }
}

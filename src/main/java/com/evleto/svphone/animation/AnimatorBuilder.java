/*
 * Fluent helper that builds an ObjectAnimator for one fixed target view. A call to ofFloat or
 * ofPropertyValuesHolder creates the animator, the with methods only record timing options, and
 * build applies those options to the animator and returns it.
 */
package com.evleto.svphone.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.util.Property;
import android.view.View;
import android.view.animation.Interpolator;

public class AnimatorBuilder
{
	private final View mView;
	private long mDuration = 0;
	private long mStartDelay = 0;
	private Animator mAnimator = null;
	private Interpolator mInterpolator = null;
	
	public AnimatorBuilder(View view)
	{
		mView = view;
	}
	
	/**
	 * Each call replaces any animator made by an earlier of call, so only the last one is built.
	 */
	public AnimatorBuilder ofFloat(Property<View, Float> property, float... values)
	{
		mAnimator = ObjectAnimator.ofFloat(mView, property, values);
		return this;
	}
	
	public AnimatorBuilder ofPropertyValuesHolder(PropertyValuesHolder... values)
	{
		mAnimator = ObjectAnimator.ofPropertyValuesHolder(mView, values);
		return this;
	}
	
	public AnimatorBuilder withStartDelay(long startDelay)
	{
		mStartDelay = startDelay;
		return this;
	}
	
	public AnimatorBuilder withDuration(long duration)
	{
		mDuration = duration;
		return this;
	}
	
	public AnimatorBuilder withInterpolator(Interpolator interpolator)
	{
		mInterpolator = interpolator;
		return this;
	}
	
	/**
	 * An of method must be called first, otherwise mAnimator is null and build throws a
	 * NullPointerException. A start delay of zero or less is not applied. The duration is always
	 * set, so without withDuration it is 0.
	 */
	public Animator build()
	{
		if(mStartDelay > 0)
		{
			mAnimator.setStartDelay(mStartDelay);
		}
		mAnimator.setDuration(mDuration);
		if(mInterpolator != null)
		{
			mAnimator.setInterpolator(mInterpolator);
		}
		return mAnimator;
	}
}

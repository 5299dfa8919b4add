/*
 * Keeps each animator registered through add, so cancelAll can stop them all together through
 * AnimationUtil.cancelAnimations. ObjectAnimators and other Animators are kept in separate lists,
 * and the ObjectAnimator overload is chosen when the argument's static type is ObjectAnimator.
 */
package com.altalin.altspacevr.manager;

import android.animation.Animator;
import android.animation.ObjectAnimator;

import com.altalin.altspacevr.utils.AnimationUtil;

import java.util.ArrayList;

public class AnimationManager {

	private ArrayList<ObjectAnimator> mObjectAnimators = new ArrayList<ObjectAnimator>();
	private ArrayList<Animator> mAnimationSets = new ArrayList<Animator>();

	/**
	 * Returns its argument, so a caller can register an animator at the point where it creates it.
	 */
	public ObjectAnimator add(ObjectAnimator objectAnimator) {
		mObjectAnimators.add(objectAnimator);
		return objectAnimator;
	}

	public Animator add(Animator set) {
		mAnimationSets.add(set);
		return set;
	}

	public void cancelAll() {
		for (ObjectAnimator animator : mObjectAnimators) {
			AnimationUtil.cancelAnimations(animator);
		}

		for (Animator  set : mAnimationSets) {
			AnimationUtil.cancelAnimations(set);
		}
	}
}

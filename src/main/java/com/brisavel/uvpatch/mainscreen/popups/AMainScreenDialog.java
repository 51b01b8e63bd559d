/*
 * Base for main-screen dialogs that slide a view up from the bottom edge when it is first laid out
 * and slide it back down before going away. setupView picks the animated view: the child named by
 * getPopupContainer when found, otherwise the whole root. When the slide-out ends, dismissal hides
 * the root and calls onAnimateOutFinished. It then removes the fragment through a transaction when
 * useAsStandardFragment is true, or falls through to the parent dialog's dismissal otherwise.
 * Subclasses tune this through the overridable hooks and must call super.setupView for the
 * animations to be wired.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.annotation.CallSuper;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.brisavel.uvpatch.dialogs.StandardDialogNonSupport;

public abstract class AMainScreenDialog extends StandardDialogNonSupport
{
    private View mainView;
    private View popupContainer;

    /**
     * Shared by both dismiss paths. It calls AMainScreenDialog.super.dismissAllowingStateLoss
     * directly because this class's own override would start another slide-out instead of closing.
     */
    private AnimatorListenerAdapter animateOutListener = new AnimatorListenerAdapter()
    {
        @Override
        public void onAnimationEnd(Animator animation)
        {
            super.onAnimationEnd(animation);

            if (hideMainViewAfterAnimationFinished())
            {
                mainView.setVisibility(View.INVISIBLE);
            }

            onAnimateOutFinished();

            if (useAsStandardFragment())
                getFragmentManager().beginTransaction().remove(AMainScreenDialog.this).commitAllowingStateLoss();
            else
                AMainScreenDialog.super.dismissAllowingStateLoss();
        }
    };

    /**
     * Returns 0 here; subclasses override it with a child view id. When findViewById yields null
     * for the id, the root view is animated instead.
     */
    public int getPopupContainer()
    {
        return 0;
    }

    @CallSuper
    @Override
    public boolean setupView(View v)
    {
        mainView = v;
        popupContainer = v.findViewById(getPopupContainer());

        if (popupContainer != null)
        {
            // Waits for layout because animateIn reads the view's height, which is zero before the
            // first pass; removing the listener keeps the slide-in to a single run.
            popupContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    popupContainer.removeOnLayoutChangeListener(this);
                    // If a subclass returns null from animateIn, the animation is skipped and
                    // onAnimateInFinished is called at once.
                    ViewPropertyAnimator animator = animateIn(popupContainer);
                    if (animator != null)
                        animator.setListener(new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                super.onAnimationEnd(animation);
                                onAnimateInFinished();
                            }
                        });
                    else
                        onAnimateInFinished();
                }
            });
        }
        else
        {
            mainView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    mainView.removeOnLayoutChangeListener(this);
                    ViewPropertyAnimator animator = animateIn(mainView);
                    if (animator != null)
                        animator.setListener(new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                super.onAnimationEnd(animation);
                                onAnimateInFinished();
                            }
                        });
                    else
                        onAnimateInFinished();
                }
            });
        }
        return true;
    }

    @Override
    public void dismiss()
    {
        // dismiss and dismissAllowingStateLoss differ only when no animator is returned. In that
        // case this method commits with commit, which throws after state is saved, while the
        // animated path always ends in the listener's state-loss-tolerant commit.
        if (popupContainer != null)
        {
            ViewPropertyAnimator animator = animateOut(popupContainer);
            if (animator != null)
                animateOut(popupContainer).setListener(animateOutListener);
            else
            {
                onAnimateOutFinished();

                if (useAsStandardFragment())
                    getFragmentManager().beginTransaction().remove(this).commit();
                else
                    super.dismissAllowingStateLoss();
            }
        }
        else
        {
            ViewPropertyAnimator animator = animateOut(mainView);
            if (animator != null)
                animateOut(mainView).setListener(animateOutListener);
            else
            {
                onAnimateOutFinished();

                if (useAsStandardFragment())
                    getFragmentManager().beginTransaction().remove(this).commit();
                else
                    super.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void dismissAllowingStateLoss()
    {
        if (popupContainer != null)
        {
            ViewPropertyAnimator animator = animateOut(popupContainer);
            if (animator != null)
                animateOut(popupContainer).setListener(animateOutListener);
            else
            {
                onAnimateOutFinished();

                if (useAsStandardFragment())
                    getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                else
                    super.dismissAllowingStateLoss();
            }
        }
        else
        {
            ViewPropertyAnimator animator = animateOut(mainView);
            if (animator != null)
                animateOut(mainView).setListener(animateOutListener);
            else
            {
                onAnimateOutFinished();

                if (useAsStandardFragment())
                    getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                else
                    super.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Every back press is consumed and starts the animated dismissal.
     */
    @Override
    public boolean consumeBackPressed()
    {
        dismissAllowingStateLoss();
        return true;
    }

    /**
     * Starts the view one height below its resting place and moves it back up by the same amount
     * over 700 ms; a 400 px tall view goes from translationY 400 to 0. Returning null skips the
     * animation.
     */
    public ViewPropertyAnimator animateIn(View view)
    {
        view.setTranslationY(view.getHeight());
        return view.animate().translationYBy(-view.getHeight()).setDuration(700);
    }

    /**
     * Animates to an absolute translationY equal to the height, so a 400 px view ends 400 px below
     * its laid-out position whatever its current offset.
     */
    public ViewPropertyAnimator animateOut(View view)
    {
        return view.animate().translationY(view.getHeight()).setDuration(700);
    }

    public void onAnimateInFinished()
    {

    }

    public void onAnimateOutFinished()
    {

    }

    /**
     * Closes at once through the parent dialog's dismissal, with no slide-out, no hooks and no
     * fragment transaction.
     */
    public void noAnimationDismissAllowStateLoss()
    {
        super.dismissAllowingStateLoss();
    }

    /**
     * When true, the root is made invisible after the slide-out and before the fragment is
     * removed.
     */
    public boolean hideMainViewAfterAnimationFinished()
    {
        return true;
    }
}

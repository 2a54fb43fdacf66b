/*
 * Plugs a ViewPagerScrollView into the pull-to-refresh base as a vertically pulled view.
 * createRefreshableView supplies the inner view, and the two readiness checks decide when a pull
 * may begin: at the top when scrollY is 0, at the bottom when the first child has been scrolled to
 * its end. On API 9 and above the inner view is a subclass that also reports each overscroll to
 * OverscrollHelper.
 */
package com.handmark.pulltorefresh.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * This class simply allows you to use a ViewPagerScrollView in a PullToRefreshBase.
 */
public class PullToRefreshViewPagerScrollView extends PullToRefreshBase<ViewPagerScrollView> {

	public PullToRefreshViewPagerScrollView(Context context) {
		super(context);
	}

	public PullToRefreshViewPagerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshViewPagerScrollView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshViewPagerScrollView(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
	}


	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected ViewPagerScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ViewPagerScrollView scrollView;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			scrollView = new InternalScrollViewSDK9(context, attrs);
		} else {
			scrollView = new ViewPagerScrollView(context, attrs);
		}

		// A fixed id lets Android save and restore the inner view's instance state.
		scrollView.setId(R.id.scrollview);
		return scrollView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return mRefreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		View scrollViewChild = mRefreshableView.getChildAt(0);
		if (null != scrollViewChild) {
			// Compares against this wrapper's height, e.g. a 1500 px child in a 1000 px view is
			// ready once scrollY reaches 500.
			return mRefreshableView.getScrollY() >= (scrollViewChild.getHeight() - getHeight());
		}
		// With no child there is no end to reach, so pulling from the end never starts.
		return false;
	}

	@TargetApi(9)
	final class InternalScrollViewSDK9 extends ViewPagerScrollView {

		public InternalScrollViewSDK9(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
									   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

			// Runs the normal overscroll first and returns its result unchanged; the helper call
			// adds the pull behaviour on top.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
					maxOverScrollX, maxOverScrollY, isTouchEvent);

			// Does all of the hard work...
			OverscrollHelper.overScrollBy(PullToRefreshViewPagerScrollView.this, deltaX, scrollX, deltaY, scrollY,
					getScrollRange(), isTouchEvent);

			return returnValue;
		}

		private int getScrollRange() {
			int scrollRange = 0;
			if (getChildCount() > 0) {
				View child = getChildAt(0);
				// Child height minus the padded viewport, clamped at 0. For example, a 1200 px
				// child, 1000 px height and 20+30 padding gives 1200 - 950 = 250, and a shorter
				// child gives 0.
				scrollRange = Math.max(0, child.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()));
			}
			return scrollRange;
		}
	}
}

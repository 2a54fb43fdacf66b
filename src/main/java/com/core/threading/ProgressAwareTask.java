package com.core.threading;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.core.common.CoreApplication;
import com.core.common.ViewUtils;
import com.core.receivers.ActivityReceiver;
import com.core.receivers.ActivityReceiverCoreDef;

/**
 * Base class for tasks that report their loading state to a ProgressAware and to loading views.
 */
public abstract class ProgressAwareTask<Params, Progress, Result> extends AsyncTaskEx<Params, Progress, Result> {

    protected Activity activity;

	boolean manageViewsManually = false,
			animateEntering = true,
            animateEnding = true,
            broadcasting = false;

	protected ProgressAware aware;

	private View mergeLoadingView;
	private View contentView;
    TextView loadingTextView;

	public ProgressAwareTask(Activity activity, ProgressAware aware) {
		this.aware = aware;
		this.activity = activity;
	}

    public void setBroadcastingProgress(boolean broadcasting){
        this.broadcasting = broadcasting;
    }

    /** {@inheritDoc} */
    @Override
    protected void onCancelled() {
        // Always sends the finished event, even when broadcasting is off. The hash matches the one
        // sent from onPreExecute, so receivers can pair the two.
        broadcastLoading(false, hashCode());
        super.onCancelled();
    }

    public void setManageViewsManually(boolean manageViewsManually) {
		this.manageViewsManually = manageViewsManually;
	}

	/**
	 * Both views must be set, otherwise setViewsLoading does nothing.
	 */
	private boolean areLoadingViewsAvailable() {
		return mergeLoadingView != null && contentView != null;
	}

	public void setViewsLoading(boolean loading) {
		if(areLoadingViewsAvailable()) {
            int loadingViewResource = getLoadingTextResource();
            // -1 means no loading text. Text is only set when entering the loading state, and then
            // loadingTextView must be set.
            if(loading && loadingViewResource != -1){
                loadingTextView.setText(getLoadingTextResource());
            }
			boolean animate;
			if (loading)
				animate = animateEntering;
			else
				animate = animateEnding;
			ViewUtils.setMergeViewsLoading(loading, mergeLoadingView, contentView, animate);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onPreExecute() {
		if (aware != null)
			aware.setLoading(true, null);

		// If loading view available, make it visible
		if (!manageViewsManually) {
			setViewsLoading(true);
		}
        if(broadcasting)
            broadcastLoading(true, this.hashCode());

		super.onPreExecute();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);

        if(broadcasting)
            broadcastLoading(false, this.hashCode());

		// If the activity is null or finishing, the ProgressAware and the views stay in the
		// loading state. The broadcast above still goes out.
		if (activity != null && !activity.isFinishing()) {
			// If loading view available, make it not visible on
			// completion.
			if (aware != null)
				aware.setLoading(false, null);
			if (!manageViewsManually)
				setViewsLoading(false);
		}
	}

	/**
	 * Broadcasts that loading has started or finished.
	 *
	 * @param loading true when loading starts, false when it ends
	 * @param callerHash hash of the task sending the event
	 */
    private void broadcastLoading(boolean loading, int callerHash) {
        Intent activityIntent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
        activityIntent.putExtra("eventType", loading ? ActivityReceiverCoreDef.EVENT_LOADING : ActivityReceiverCoreDef.EVENT_LOADED);
        activityIntent.putExtra(ActivityReceiverCoreDef.EXTRA_CALLER_HASH, callerHash);
        CoreApplication.getCoreAppInstance().sendBroadcast(activityIntent);
    }

    /**
     * Subclasses return a string resource id; -1 keeps the current text.
     */
    protected int getLoadingTextResource(){
        return -1;
    }
}

package com.core.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils
{

	/**
	 * Counter starts at 1, so the first id handed out is 1.
	 */
	private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

	/**
	 * Returns the next unique view id, kept within the lower 3 bytes.
	 */
	public static int generateViewId() {
		// Retry loop: compareAndSet fails if another thread advanced the counter in between, so
		// each caller gets a distinct value.
		for (;;) {
			final int result = nextGeneratedId.get();
			int newValue = result + 1;
			// Keeps ids in 1..0xFFFFFF, below the range of resource ids, whose top byte is
			// non-zero.
			if (newValue > 0xFFFFFF) newValue = 1; // Roll over to 1, not 0
			if (nextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
	
	/**
	 * The clip is stored as plain text under the label "ExampleApp".
	 */
	public static void copyToClipboard(String text, Context c) {
		final ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText("ExampleApp", text);
        clipboard.setPrimaryClip(clip);
    }
	
    public static float convertDpToPixel(float dp,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale factor; at 480 dpi it is 3, so 10 dp becomes 30 px.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
    
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp.
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
	
	/**
	 * Merge two views:
	 *  when loading ON: animate from merge2 to merge1, merge1 is visible at the end
	 *  when loading OFF: animate from merge1 to merge2. merge2 is visible at the end
	 */
	public static void setMergeViewsLoading(final boolean loading, final View merge1, final View merge2, final boolean animate) {
		if (loading) {
			if (animate) {
				applyFadeAnimation(false, merge2, 200);
				applyFadeAnimation(true, merge1, 200);
				merge1.setVisibility(View.VISIBLE);
			} else {
				// Without animation, visibility and alpha are set directly so the end state
				// matches the animated case.
				merge2.setVisibility(View.INVISIBLE);
				merge1.setAlpha(1.0f);
				merge1.setVisibility(View.VISIBLE);
			}
		} else {
			if (animate) {
				// merge2 must be visible before its fade-in starts, or the animation would not be
				// seen.
				merge2.setVisibility(View.VISIBLE);
				applyFadeAnimation(false, merge1, 200);
				applyFadeAnimation(true, merge2, 200);
			} else {
				merge2.setVisibility(View.VISIBLE);
				merge2.setAlpha(1.0f);
				merge1.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Applies an alpha animation to the view
	 * @param from where to start alpha: 0.0 to 1.0
	 * @param to where to land with alpha: 0.0 to 1.0
	 * @param duration the duration in ms
	 */
	public static void applyAlphaAnimation(final View v, final float from, final float to, final int duration) {
		final AlphaAnimation animation = new AlphaAnimation(from,to);
		animation.setDuration(duration);
		// fillAfter keeps the final alpha on screen after the end; the view's own alpha property
		// is not changed.
		animation.setFillAfter(true);
		v.startAnimation(animation);
	}
	
	/**
	 * See applyFadeAnimation(boolean fadeIn, final View v, final int duration, final Runnable onEnd, final float startAlpha)
	 */
	public static void applyFadeAnimation(boolean fadeIn, final View v, final int duration)
	{
		// startAlpha 0 means fading in starts fully transparent and fading out ends fully
		// transparent.
		applyFadeAnimation(fadeIn, v, duration, null, 0f);
	}
	
	/**
	 * Simple method to apply a blink animation
	 * @param blinks number of blinks
	 * @param view to blink
	 * @param blinkDuration the duration of each single fade
	 * @param onEnd the task to call when the blinking is done
	 */
	public static void applyBlinkAnimation(final int blinks, final View view, final long blinkDuration, final Runnable onEnd) {
		// Animations are queued in creation order, so the i-th one to end is the one built with
		// index i.
		final Queue<AlphaAnimation> animations = new ArrayDeque<>();
		boolean fadeIn = true;
		for (int i=0; i<blinks; i++) {
			// Odd steps fade from 0.1 to 1, even steps back to 0.1; blinks = 3 gives in, out, in.
			final AlphaAnimation animation = new AlphaAnimation(fadeIn ? 0.1f : 1.0f,
					fadeIn ? 1.0f : 0.1f);
			animation.setDuration(blinkDuration);
			animation.setFillBefore(true);
			animation.setFillEnabled(false);
			final int blink = i;
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// have reached the end of the row..
					if (blink == blinks - 1) {
						// onEnd runs only after the last step, and only when it is non-null.
						if(onEnd!=null) onEnd.run();
					} else {
						// Each step starts the next queued step when it ends, so steps run
						// strictly one after another.
						view.startAnimation(animations.poll());
					}
				}
			});
			fadeIn = !fadeIn;
			animations.add(animation);
		}
		// now kick things off
		view.startAnimation(animations.poll());
	}
	
	/**
	 * 
	 * @param onEnd null if no callback on end
	 * @param startAlpha the alpha faded from when fadeIn = true, and faded to when fadeIn = false
	 */
	public static void applyFadeAnimation(boolean fadeIn, final View v, final int duration, final Runnable onEnd, final float startAlpha)
	{
		// Fading out goes from 1 to startAlpha, the reverse of fading in.
		final AlphaAnimation animation = new AlphaAnimation(fadeIn ? startAlpha : 1f, fadeIn ? 1f : startAlpha);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(onEnd!=null) onEnd.run();
			}
		});
		// Without an interpolator set, the animation keeps its default timing curve.
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		v.startAnimation(animation);		
	}
	
    public static void applyFadeExpandListLayoutAnimation(ViewGroup container)
    {
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(350);
        set.addAnimation(animation);

        animation = new AlphaAnimation(0.1f, 1.1f);
        animation.setDuration(80);
        animation.setInterpolator(new DecelerateInterpolator());
        set.addAnimation(animation);

        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.1f);
        container.setLayoutAnimation(controller);
    }
	
    /**
     * Returns a string representation of the version, suitable to show to the user
     */
    public static String getFormattedVersion(Context context) {
    	// Stays null when the package lookup fails, so callers must handle a null result.
    	String version = null;
        PackageManager pm = context.getPackageManager();
        try {
        	PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			// Formatted as "versionName (versionCode)".
			version = "" + info.versionName + " (" +info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(ViewUtils.class.getName(), "error", e);
		}
        return version;
    }
	
	/**
	 * Makes the parts of the text that have an action clickable and bold
	 * 
	 * @param underlineAll underlines the whole text when true
	 * @param view the view to fill
	 * @param textsAnActionList the parts of the text, in order
	 */
	public static void linkifyView(boolean underlineAll,TextView view, SpannablePart... textsAnActionList) {
		String plainText = "";
		CharSequence text;
		// First pass builds the full text and records offsets only for parts that have an action;
		// parts with null text add nothing.
		for (SpannablePart span : textsAnActionList) {
			if (span.text != null) {
				if (span.action != null) {
					span.setSpanStart(plainText.length());
					span.setSpanEnd(span.getSpanStart() + span.text.length());
				}
				plainText += span.text;
			}
		}
		text = new SpannableString(plainText);
		for (final SpannablePart span : textsAnActionList) {
			// Only parts whose offsets were recorded get click, colour and bold spans.
			if (span.action != null && span.getSpanStart() != null && span.getSpanEnd() != null) {
				((SpannableString) text).setSpan(new InternalClickableSpan(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (span.action != null) {
									span.action.run();
								}
							}
						}, Typeface.create(view.getTypeface(), Typeface.BOLD)), span.getSpanStart(), span.getSpanEnd(),
						Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				if (span.getColor() != null) {
					((SpannableString) text).setSpan(new ForegroundColorSpan(span.getColor()),
							span.getSpanStart(), span.getSpanEnd(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				((SpannableString) text).setSpan(new StyleSpan(Typeface.BOLD), span.getSpanStart(),
						span.getSpanEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		if (underlineAll) {
			((SpannableString) text).setSpan(new UnderlineSpan(), 0, text.length(), 0);
		}

		view.setText(text);
		MovementMethod m = view.getMovementMethod();
		// Clickable spans receive taps only through LinkMovementMethod; it is installed only when
		// the view allows clickable links.
		if ((m == null || !(m instanceof LinkMovementMethod)) && view.getLinksClickable()) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// Nothing to hide when no view in the activity has focus.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
    /**
     * Fills the view with some text, prefixed with some text and postfixed with some text
     */
    public static void fillViewWithData(TextView view,Object txt,String preFix,String postFix)
    {
    	// A null value leaves the view's current text unchanged.
    	if(txt==null) return;
    	String value;
    	// some types we want to convert to some formatting rules
    	if (txt instanceof Double) {
	    	// Doubles are shown using the currency format.
	    	value = NumberFormatting.DefaultAUCurrencyFormat.format((Double)txt);
    	} else {
    		// Other values are read as HTML and reduced to plain text, so "a &amp; b" is shown as
    		// "a & b".
    		value = Html.fromHtml(String.valueOf(txt)).toString();
    	}
    	// A null prefix or postfix is skipped, never rendered as "null".
    	if(preFix!=null)
    	{
    		value = preFix + value;
    	}
        if(postFix!=null)
        {
        	value = value + postFix;
        }
        view.setText(value);
    }
    public static ProgressDialog showInderetminateProgressDialog(Context ctx, String msg, int spinColor, boolean cancel)
    {
    	SpannableString colorfullMessage= new SpannableString(msg);
    	// The colour covers the whole message text.
    	colorfullMessage.setSpan(new ForegroundColorSpan(spinColor), 0, colorfullMessage.length(), 0);
    	return ProgressDialog.show(ctx, null, colorfullMessage, true, cancel);    	
    }
    
    /**
     * Very basic
     */
    public static void displayDialog(Context ctx, String title, String msg)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	// The dialog cannot be cancelled, so the OK button is the only way to dismiss it.
    	builder.setTitle(title).setMessage(msg)
    	       .setCancelable(false)
    	       .setNegativeButton("OK", null);
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
}

package com.core.common.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class ExLinearLayout extends LinearLayout {

	private Integer bkgResourceId;
	private boolean postedBackground=false;
	/**
	 * Alpha is in 0..255; 0xFF draws the background fully opaque.
	 */
	private Integer backgroundAlpha = 0xFF;
	private float cornerRadius = 12f;

	public ExLinearLayout(Context context) {
		super(context);
	}

	public ExLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 

	public ExLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCornerRadius(float r) {
		this.cornerRadius = r;
	}

	/**
	 * Puts a background behind the layout. The resource is tiled and drawn with rounded corners
	 * once the size of the layout is known.
	 */
	public void setBackground(int id) {
		// Only stores the id; it must be set before the first size change, because the background
		// is built only once.
		bkgResourceId = id;
	}

	public Integer getBackgroundAlpha()
	{
		return backgroundAlpha;
	}
	
	public void setBackgroundAlpha(Integer alpha)
	{
		backgroundAlpha=alpha;
	}
	
	private void updateCustomBackground(int w, int h) {
		if (bkgResourceId != null) {
			// A zero size skips drawing, and since the background is never built again, the layout
			// then stays without it.
			if(w==0 || h==0) return;

			Bitmap backgroundImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(backgroundImage);
			// get the background
			BitmapShader shader = new BitmapShader(BitmapFactory.decodeResource(getResources(), bkgResourceId),
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setAntiAlias(true);
			paint.setShader(shader);

			RectF rect = new RectF(0f, 0f, w, h);
			// the radius is in dp; convert it to pixels for the current display
			float borderpix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,this.cornerRadius,
					this.getResources().getDisplayMetrics());
			// apply the borders 
			c.drawRoundRect(rect, borderpix, borderpix, paint);
			BitmapDrawable bd =  new BitmapDrawable(getResources(), backgroundImage);
			if(backgroundAlpha != null) {
				bd.setAlpha(backgroundAlpha);
			}
			this.setBackgroundDrawable(bd);	
		}
	}

	/** 
	 * The size of the layout is known here, so the custom background is painted
	 * on the first size change only.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Posting runs the build after the current layout pass instead of during it. Later size
		// changes keep the first bitmap.
		if (!postedBackground) {
			post(()-> {
				updateCustomBackground(w,h);
			});
			postedBackground = true;
		}
	}


}

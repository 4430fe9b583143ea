/*
 * Builds a framed panel: a RelativeLayout whose background is the drawable named "banner_back",
 * with a content view stretched to all four edges under a translucent black tint, and image
 * buttons pinned to corners that pass their clicks to small callback interfaces. Children added
 * later draw above earlier ones, so buttons added after the center view sit on top of it. It also
 * names eight border-piece drawables and offers an ImageView subclass that stretches one drawable
 * to its bounds.
 */
package com.cyvilor.ad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class NinePatchView extends RelativeLayout {
    public NinePatchView(Context context) {
        super(context);
        
        String packageName = context.getPackageName();
        // The drawable is found by name at run time; when none has that name, getIdentifier
        // returns 0 and the panel gets no background.
        int res_id = context.getResources().getIdentifier("banner_back","drawable",packageName);
        setBackgroundResource(res_id);
    }

	View CenterView;
	public void SetCenterView(View view) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The four parent-edge rules make the view fill the panel whatever size it asks for.
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		// The first argument of argb is alpha, so the content sits under a partly transparent
		// black.
		view.setBackgroundColor(Color.argb(0x4F, 0, 0, 0));

		view.setLayoutParams(params);
		addView(view);
	}

	/**
	 * Implemented by callers to react to the "no show" button; the listener calls it on every
	 * click, so it must not be null.
	 */
	interface CheckNoShowEvent {
		void onNoShowEventClick();
	}

	public void SetRightBottomCheckNoShow(ImageButton ibView,
			final CheckNoShowEvent e) {

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		ibView.setLayoutParams(params);

		ibView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				e.onNoShowEventClick();
			}
		});
		addView(ibView);
	}

	interface CloseButtonEvent {
		void onCloseButtonClick();
	}

	public void SetRightBottomCloseButton(ImageButton ibView,
			final CloseButtonEvent e) { // 하단 오른쪽
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// This button has a fixed size in raw pixels, not scaled by screen density.
		params.width = 105;
		params.height = 99;
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		ibView.setLayoutParams(params);

		ibView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				e.onCloseButtonClick();
			}
		});
		addView(ibView);
	}

	public void SetRightTopCloseButton(ImageButton ibView,
			final CloseButtonEvent e) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The top-right button also has a fixed size in raw pixels, independent of the
		// bottom-right one.
		params.width = 89;
		params.height = 91;
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		ibView.setLayoutParams(params);

		ibView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				e.onCloseButtonClick();
			}
		});

		addView(ibView);
	}

	/**
	 * Each drawable name pairs with the NinePatchImageScater field below it, covering four corners
	 * and four edges.
	 */
	String id_top_left = "top_left";
	NinePatchImageScater npLeftTop;

	String id_top = "top_middle";
	NinePatchImageScater npTop;

	String id_top_right = "top_right";
	NinePatchImageScater npRightTop;

	String id_left = "middle_left";
	NinePatchImageScater npLeft;

	String id_right = "middle_right";
	NinePatchImageScater npRight;

	String id_bottom_left = "bottom_left";
	NinePatchImageScater npLeftBottom;

	String id_bottom = "bottom_middle";
	NinePatchImageScater npBottom;

	String id_bottom_right = "bottom_right";
	NinePatchImageScater npRightBottom;
	
	/**
	 * ImageView that shows one drawable by resource id, scaled with FIT_XY so it stretches to
	 * whatever bounds it is given.
	 */
	class NinePatchImageScater extends ImageView {
		public NinePatchImageScater(Context context, int id) {
			super(context);

			Drawable drawable = context.getResources().getDrawable(id);

			setImageDrawable(drawable);
			// drawble이외에도 imageview로 부터 set/get원하면 얻을수 있다.
			setScaleType(ImageView.ScaleType.FIT_XY); // 사이즈가 늘어났다줄었다 하는일이
														// 생겨야
														// 하므로

			int iid = id & 0xFFFFFF;
			// The view id is the resource id masked to its low 24 bits: 0x7f020003 becomes
			// 0x020003.
			setId(iid);// 나중에 찾기위해 인식자 추가
		}
	}


}

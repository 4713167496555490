/*
 * Adds no behaviour to VideoView; its three constructors pass straight through, and layout
 * inflation uses the Context and AttributeSet one.
 */
package no.zenvefen.android.safestorage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoView of VideoActivity (layout video_view).
 */
public class SLVideoView extends VideoView {

	public SLVideoView(Context context) {
		super(context);
	}

	public SLVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SLVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

package com.jaldeZo.ostnarutooffline;

/** The app's generated resources under the name the views use. */
final class ViewResources {
	private ViewResources() {
	}

	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

package com.jaldeZo.ostnarutooffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attributeset) {
		super(context, attributeset);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attributeset, int defStyle) {
		super(context, attributeset, defStyle);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dropping the adapter on detach lets it and its views go; true removes and recycles the
		// views already shown.
		swapAdapter(null, true);
	}
}

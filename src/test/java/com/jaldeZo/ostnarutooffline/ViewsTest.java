/*
 * Tests AspectRatioImageView's sizing against the image ratio and a reference ancestor's width.
 * They also check that the screen's list is a DetachingRecyclerView that drops its adapter when
 * the screen stops, and that Glide picks up the app's module settings.
 */
package com.jaldeZo.ostnarutooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The views the layouts use and the Glide module the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private static AspectRatioImageView image(String widthRatio, String referenceView) {
		// "width|height" lets the view change both dimensions to keep the image ratio.
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height");
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, referenceView);
		}
		AspectRatioImageView view = new AspectRatioImageView(AppHost.app(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		// A 200x100 image, so the ratio is 2:1.
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure300(AspectRatioImageView view) {
		// Both dimensions are offered exactly 300.
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		view.measure(spec, spec);
	}

	@Test
	public void aspectRatioImageViewKeepsTheImageRatioAndTheReferenceCap() {
		// The comments' example: a 200x100 image in 300x300 gives 300x150.
		AspectRatioImageView plain = image(null, null);
		measure300(plain);
		assertEquals(300, plain.getMeasuredWidth());
		assertEquals(150, plain.getMeasuredHeight());

		// An ancestor 400 wide as reference with widthRatio 0.5 caps the width at 200.
		AspectRatioImageView capped = image("0.5", "@id/recycler");
		FrameLayout reference = new FrameLayout(AppHost.app());
		reference.setId(R.id.recycler);
		// The reference is never measured, so the 400 in these layout params is the only width it
		// has.
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout middle = new FrameLayout(AppHost.app());
		// The middle layer puts the reference two levels up, so the lookup must pass the direct
		// parent.
		reference.addView(middle);
		middle.addView(capped);
		measure300(capped);
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());
	}

	@Test
	public void screensListReleasesItsAdapterWhenTheScreenGoes() {
		AppHost host = AppHost.launch(Audio609710.class);
		RecyclerView list = (RecyclerView) host.screen().findViewById(R.id.recycler);
		assertEquals(DetachingRecyclerView.class, list.getClass());
		assertNotNull(list.getAdapter());
		// Stopping the screen is enough for the list to clear its adapter.
		host.stop();
		assertNull(list.getAdapter());
	}

	@Test
	public void glideAppliesTheManifestsModule() {
		// Glide reads the modules from the app's manifest the first time the app asks for it.
		try {
			Glide glide = Glide.get(AppHost.app());
			// The field is private, so it is read by reflection.
			assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
		} finally {
			// tearDown clears Glide's singleton so later tests start with a fresh instance.
			ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
		}
	}
}

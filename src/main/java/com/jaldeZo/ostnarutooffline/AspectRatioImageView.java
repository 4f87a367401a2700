package com.jaldeZo.ostnarutooffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Scales its drawable to fit the space from the parent, and optionally a share of an ancestor's
 * size, without distorting the image's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
  private final double widthRatio;
  private final double heightRatio;
  private final int referenceViewId;
  private final boolean adjustWidth;
  private final boolean adjustHeight;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Get the XML attributes
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
      defStyle, 0);
    // Bit 0x01 sets adjustWidth and bit 0x02 sets adjustHeight; a value of 3 turns on both.
    int flags = attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);
    adjustWidth  = ((flags & 0x01) == 0x01);
    adjustHeight = ((flags & 0x02) == 0x02);
    // View.NO_ID means no reference view, which skips the ancestor search in onMeasure.
    referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    // Ratios default to 1.0; if both stay 1.0, the reference view is ignored even when its id is
    // set.
    widthRatio   = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio  = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    attributes.recycle();
  }

  /**
   * Every path ends in super.onMeasure, so the measured dimension is always set.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // An AspectRatioImageView will measure itself using the image size to
    // derive an aspect ratio, where width or height may be adjusted while
    // keeping the aspect ratio constant, to constrain the image size to fit
    // within the boundaries of a given width and/or height that are provided
    // by the parent.
    //
    // An AspectRatioImageView can be further constrained by the optional
    // properties *widthRatio*, *heightRatio* and *referenceView*.
    //
    // Instead of constraining the image size with only a specified width and
    // height, an additional condition can be added via the referenceView
    // property, by passing it the id of an ancestor View.
    //
    // The size of that View multiplied by the ratios, minus the padding of
    // this view, is then treated as maximal width or height bounds and used
    // to set the size of the ImageView while keeping the aspect ratio.
    //
    double width = MeasureSpec.getSize(widthMeasureSpec);
    double height = MeasureSpec.getSize(heightMeasureSpec);
    // Work in content size; padding is added back to every EXACTLY spec built below.
    int hpadding = getPaddingLeft() + getPaddingRight();
    int vpadding = getPaddingTop() + getPaddingBottom();
    width -= hpadding;
    height -= vpadding;
    // If there is an additional referenceView to tie the AspectRatioImageView
    // proportional to, walk up view hierarchy until we find it and constrain
    // width and or height.
    if (referenceViewId != View.NO_ID && (widthRatio != 1.0f||heightRatio != 1.0f)) {
      // Only ancestors are searched, and the search stops at the first one whose id matches.
      ViewParent viewParent = this.getParent();
      while (viewParent != null) {
        View parentView = (View) viewParent;
        if (parentView.getId() == referenceViewId) {
          ViewGroup.LayoutParams params = parentView.getLayoutParams();
          if (params != null) {
            double reference_width;
            double reference_height;
            // An explicit positive layout size wins; MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall
            // back to the last measured size.
            if (params.width > 0) {
              reference_width = params.width;
            } else {
              reference_width = parentView.getMeasuredWidth();
            }
            if (params.height > 0) {
              reference_height = params.height;
            } else {
              reference_height = parentView.getMeasuredHeight();
            }
            // Example: reference width 400, widthRatio 0.5 and horizontal padding 20 give a bound
            // of 180.
            reference_width  = (reference_width  * widthRatio ) - hpadding;
            reference_height = (reference_height * heightRatio) - vpadding;
            // A bound can only shrink the spec size, and a non-positive bound leaves it alone.
            if (reference_width > 0 && width > reference_width) {
              width = reference_width;
            }
            if (reference_height > 0 && height > reference_height) {
              height = reference_height;
            }
          }
          break;
        } else {
          viewParent = parentView.getParent();
        }
      }
    }
    Drawable drawable = this.getDrawable();
    if (drawable != null) {
      if (adjustWidth && adjustHeight) {
        // bound by smallest applicable dimension and adjust other dimension
        // while maintaining aspect ratio.
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1, so they fall through to plain measuring.
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
          // abs keeps the ratio non-negative when the padding is larger than the spec size.
          double w_ratio = Math.abs(width / intrinsicWidth);
          double h_ratio = Math.abs(height / intrinsicHeight);
          // Example: a 200x100 image in 300x300 content gives ratios 1.5 and 3.0; the smaller one
          // yields 300x150.
          double scale_factor = Math.min(w_ratio, h_ratio);
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          super.onMeasure(
            MeasureSpec.makeMeasureSpec(
              (int) ((scale_factor * intrinsicWidth) + 0.5) + hpadding,
              MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
              (int) ((scale_factor * intrinsicHeight) + 0.5) + vpadding,
              MeasureSpec.EXACTLY
            )
          );
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        // adjust width while maintaining aspect ratio
        double intrinsicWidth = drawable.getIntrinsicWidth();
        // Despite the flag name, the width spec passes through unchanged and only the height is
        // derived; a reference cap on width therefore only shrinks the height.
        if (intrinsicWidth > 0) {
          double intrinsicHeight = drawable.getIntrinsicHeight();
          // Example: width 300 with a 200x100 image gives a height of 150 plus vertical padding.
          height = width * intrinsicHeight / intrinsicWidth;
          super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec((int)(height + 0.5) + vpadding, MeasureSpec.EXACTLY)
          );
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        // adjust height while maintaining aspect ratio
        double intrinsicHeight = drawable.getIntrinsicHeight();
        // Mirror of the branch above: the height spec is kept and the width is derived from it.
        if (intrinsicHeight > 0) {
          double intrinsicWidth = drawable.getIntrinsicWidth();
          width = height * intrinsicWidth / intrinsicHeight;
          super.onMeasure(
            MeasureSpec.makeMeasureSpec((int)(width + 0.5) + hpadding, MeasureSpec.EXACTLY),
            heightMeasureSpec
          );
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // simply match the given width and height without maintaining aspect ratio
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      // simply set dimensions to any given width/height specified
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}

/*
 * Measures an ImageView so its size follows the drawable's intrinsic aspect ratio, with an
 * optional cap set as a fraction of an ancestor view's size. The constructor reads the styled
 * attributes once into final fields. onMeasure first shrinks the available content width and
 * height to the ancestor-based caps. Depending on the scale flags, it then forces one or both
 * dimensions to EXACTLY specs derived from the drawable's proportions. Without a drawable or a
 * usable intrinsic size, it falls back to normal ImageView measuring.
 */
package com.garnevia.lagubtsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectScale is read as a bit mask: bit 1 turns on scaling by width and bit 2 scaling by
        // height, so 3 sets both flags and 0 sets neither.
        scaleByWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
        scaleByHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;
        // NO_ID here disables the ancestor-based cap in onMeasure.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
        // Both ratios default to 1; the float attributes are widened into double fields.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    private final double widthRatio;
    private final double heightRatio;
    private final int ratioViewId;
    private final boolean scaleByWidth;
    private final boolean scaleByHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // w and h start as the content size offered by the parent, i.e. the spec size minus the
        // padding on that axis.
        double w = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double h = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // The cap is skipped without an ancestor id or when both ratios are 1; if only one ratio
        // is 1, that axis is still capped at the ancestor's full size minus padding.
        boolean ratioNotSet = this.ratioViewId == View.NO_ID ||
            (this.widthRatio == 1.0 && this.heightRatio == 1.0);

        // If a view with id = ratioViewId is set, then a max width and height
        // is set to this view and width and height is set to fill those max.
        if (!ratioNotSet) {
            // Traverse hierarchy up to find the desired view.
            ViewParent p = getParent();
            // Walks up only while parents are Views; reaching the root without a matching id
            // leaves w and h unchanged.
            while (p instanceof View) {
                View parent = (View) p;
                // Stop when we find the desired view.
                if (parent.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // Prefer the size from the layout params, else the measured size.
                        double parentWidth = layoutParams.width > 0 ?
                            layoutParams.width : parent.getMeasuredWidth();
                        double parentHeight = layoutParams.height > 0 ?
                            layoutParams.height : parent.getMeasuredHeight();
                        // Get max width and height.
                        double maxWidth = parentWidth * this.widthRatio - paddingWidth;
                        double maxHeight = parentHeight * this.heightRatio - paddingHeight;
                        // If the max dimension is reachable, then set it.
                        if (maxWidth > 0 && w > maxWidth) {
                            w = maxWidth;
                        }
                        if (maxHeight > 0 && h > maxHeight) {
                            h = maxHeight;
                        }
                    }
                    // Stops at the first ancestor with the id, even when it has no layout params,
                    // so ancestors further up are never checked.
                    break;
                }
                p = parent.getParent();
            }
        }

        // Scale to the drawable's aspect ratio.
        Drawable d = getDrawable();
        if (d != null) {
            if (this.scaleByWidth && this.scaleByHeight) {

                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                if (dw > 0 && dh > 0) {
                    // Uses the smaller factor so the result fits both bounds: w 300, h 300 and a
                    // 600x400 drawable give factors 0.5 and 0.75, so 300x200 content; padding is
                    // added back and +.5 rounds to the nearest pixel.
                    double mul = Math.min(Math.abs(w / dw), Math.abs(h / dh));
                    w = mul * dw;
                    h = mul * dh;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(w + .5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(h + .5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                    return;
                }
            }
            else if (this.scaleByWidth) {
                // Get image width and height.
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // Scale the height.
                if (dw > 0) {
                    // The width spec passes through unchanged and only the height is derived, e.g.
                    // w 300 with a 600x400 drawable gives h 200 plus vertical padding.
                    h = w * dh / dw;
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(h + .5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                    return;
                }
            }
            else if (this.scaleByHeight) {
                // Get image width and height.
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // Scale the width.
                if (dh > 0) {
                    // Mirror of the width case: height comes from the incoming spec and width is h
                    // scaled by dw/dh.
                    w = h * dw / dh;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(w + .5) + paddingWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                    return;
                }
            }
        }

        // Reached with no drawable, no scale flag, or non-positive intrinsic sizes; the original
        // specs are used, so any ancestor cap has no effect.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}

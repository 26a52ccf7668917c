/*
 * ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads the
 * adjust flags, an optional ancestor id and two ratios from XML attributes. onMeasure first takes
 * the content limits from the measure specs minus padding. It may then cap them by a fraction of
 * that ancestor's size. Finally it turns the drawable's intrinsic proportions into exact specs for
 * super.onMeasure. Without a drawable, without a flag, or when the intrinsic size is unknown, it
 * measures like a plain ImageView.
 */
package com.zenrira.song.yalila.remix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit flag: bit 1 derives height from width, bit 2 derives width from
        // height, and both together fit the drawable inside both limits.
        heightFromWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        widthFromHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // A value of -1 means no ancestor constraint.
        parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1. The ancestor cap is skipped when both ratios are 1, even if
        // parentId is set.
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingTotalHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingTotalVertical = getPaddingTop() + getPaddingBottom();

        // The spec mode is not consulted, so the spec size acts as the limit in every mode. If
        // padding exceeds the size, the limit goes negative.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingTotalHorizontal;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTotalVertical;

        if (parentId != -1 && (widthRatio != 1d || heightRatio != 1d)) {
            // Need to apply constraints
            ViewParent parent = getParent();
            View p = parent instanceof View ? (View)parent : null;
            // This walks up through View parents until the id matches. It stops at the first
            // parent that is not a View. If no ancestor matches, the limits stay as they were.
            while (p != null) {
                if (p.getId() == parentId) {
                    ViewGroup.LayoutParams params = p.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is preferred. Otherwise, for match_parent,
                        // wrap_content or 0, the ancestor's last measured width is used. For
                        // example, a width of 400 with widthRatio 0.5 and padding 20 gives a
                        // projected width of 180.
                        double controlViewWidth = params.width > 0 ? params.width : p.getMeasuredWidth();
                        double projectedWidth = controlViewWidth * widthRatio - paddingTotalHorizontal;
                        double controlViewHeight = params.height > 0 ? params.height : p.getMeasuredHeight();
                        double projectedHeight = controlViewHeight * heightRatio - paddingTotalVertical;
                        // The cap only ever shrinks a limit. A projection of zero or less is
                        // ignored.
                        if (projectedWidth > 0 && maxWidth > projectedWidth)
                            maxWidth = projectedWidth;
                        if (projectedHeight > 0 && maxHeight > projectedHeight)
                            maxHeight = projectedHeight;
                    }
                    // The loop ends at the first matching ancestor, even when it has no layout
                    // params.
                    break;
                } else
                    p = p.getParent() instanceof View ? (View)p.getParent() : null;
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            double scale;

            if (heightFromWidth && widthFromHeight) {
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();
                if (dw <= 0 || dh <= 0) {
                    // Unable to calculate aspect ratio
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Both flags set means the drawable is scaled by the smaller factor so it fits
                // both limits. For example, a 200x100 drawable in a 300x300 limit gives sx 1.5 and
                // sy 3, so the scale is 1.5 and the content is 300x150, plus padding. Math.abs
                // turns a negative limit into a positive one. Adding 0.5 before the int cast
                // rounds to the nearest pixel.
                final double sx = Math.abs(maxWidth / dw);
                final double sy = Math.abs(maxHeight / dh);
                scale = Math.min(sx, sy);
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dw * scale + 0.5) + paddingTotalHorizontal, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(dh * scale + 0.5) + paddingTotalVertical, MeasureSpec.EXACTLY));
                return;
            } else if (heightFromWidth) {
                final double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth <= 0) {
                    // Unable to calculate aspect ratio
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double drawableHeight = d.getIntrinsicHeight();
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth * drawableHeight / drawableWidth) + paddingTotalVertical, MeasureSpec.EXACTLY));
                return;
            } else if (widthFromHeight) {
                final double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight <= 0) {
                    // Unable to calculate aspect ratio
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double drawableWidth = d.getIntrinsicWidth();
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight * drawableWidth / drawableHeight) + paddingTotalHorizontal, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                return;
            }
        }

        // default behaviour
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}

/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions. The constructor reads
 * which axes to adjust, an optional ancestor id and two ratios from styled attributes. onMeasure
 * turns the parent's specs into content bounds, optionally caps them by a fraction of that
 * ancestor's size, then scales the drawable into the bounds and passes EXACTLY specs to ImageView.
 * When there is no drawable, no usable intrinsic size or no finite bound, measuring falls back to
 * ImageView's own.
 */
package id.raltedor.sholawatrebana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Set from bit 1 of the adjust attribute; alone, it makes the width bound drive the height.
	 */
	private final boolean	adjustWidth;
	/**
	 * Set from bit 2 of adjust; alone, it makes the height bound drive the width, and together
	 * with adjustWidth it fits the whole drawable.
	 */
	private final boolean	adjustHeight;

	private final int		referenceViewId;
	private final double	heightRatio;
	private final double	widthRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
		// Adjust value 3 sets both flags, and the default 0 sets neither, so onMeasure then
		// behaves like a plain ImageView.
		this.adjustWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		this.adjustHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// NO_ID means no reference ancestor, which turns off the cap below.
		this.referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		// Both ratios default to 1.0, and when both stay 1.0 the ancestor lookup is skipped even
		// if referenceView is set.
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int measMode_width = MeasureSpec.getMode(widthMeasureSpec);
		final int measMode_height = MeasureSpec.getMode(heightMeasureSpec);
		final int measSize_width = MeasureSpec.getSize(widthMeasureSpec);
		final int measSize_height = MeasureSpec.getSize(heightMeasureSpec);
		// Padding is taken off the bounds here and added back after scaling, so the proportion
		// applies to the drawable area, not the padded box.
		final int hPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int vPadding = this.getPaddingTop() + this.getPaddingBottom();
		// An UNSPECIFIED spec, as a scrolling parent gives, sets no bound.
		double maxWidth = measMode_width == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : measSize_width - hPadding;
		double maxHeight = measMode_height == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : measSize_height - vPadding;

		if ((this.referenceViewId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			ViewParent parent = this.getParent();
			// Walks up the parent chain until a parent that is not a View ends it; only ancestors
			// are searched, and the nearest one with the id is used.
			while (parent instanceof View) {
				final View parentView = (View) parent;
				if (parentView.getId() == this.referenceViewId) {
					final ViewGroup.LayoutParams vglp = parentView.getLayoutParams();
					if (vglp != null) {
						// An explicit positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured size is used, which is 0
						// before it has been measured.
						final double refWidth = vglp.width > 0 ? vglp.width : parentView.getMeasuredWidth();
						final double refHeight = vglp.height > 0 ? vglp.height : parentView.getMeasuredHeight();
						// Example: ancestor width 400, widthRatio 0.5 and horizontal padding 20
						// give a cap of 180.
						final double tempWidth = refWidth * this.widthRatio - hPadding;
						final double tempHeight = refHeight * this.heightRatio - vPadding;
						// The cap can only lower a bound; a non-positive result, such as one from
						// an unmeasured ancestor, is ignored.
						if ((tempWidth > 0) && (maxWidth > tempWidth)) {
							maxWidth = tempWidth;
						}
						if ((tempHeight > 0) && (maxHeight > tempHeight)) {
							maxHeight = tempHeight;
						}
					}
					// Stops at the first matching ancestor even when it has no layout params.
					break;
				}
				parent = parent.getParent();
			}
		}

		double scaledWidth;
		double scaledHeight;

		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.adjustWidth && this.adjustHeight) {
				scaledWidth = drawable.getIntrinsicWidth();
				scaledHeight = drawable.getIntrinsicHeight();

				// The min test only needs one finite bound; an infinite bound yields an infinite
				// ratio, so the min at the next line picks the other axis. Example: a 200x100
				// drawable with maxWidth 300 and unbounded height scales by 1.5 to 300x150.
				if ((scaledWidth > 0) && (scaledHeight > 0) && (Math.min(maxWidth, maxHeight) < Double.POSITIVE_INFINITY)) {
					final double scale = Math.min(Math.abs(maxWidth / scaledWidth), Math.abs(maxHeight / scaledHeight));
					scaledWidth = scaledWidth * scale;
					scaledHeight = scaledHeight * scale;
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back so the exact spec covers the whole view.
					final int finalWidth = (int) (scaledWidth + 0.5) + hPadding;
					final int finalHeight = (int) (scaledHeight + 0.5) + vPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawables with no intrinsic size report -1 and get default measuring, as do
					// unbounded specs.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				scaledWidth = drawable.getIntrinsicWidth();
				scaledHeight = drawable.getIntrinsicHeight();
				// Example: a 200x100 drawable and maxWidth 300 give a height of 150 plus vertical
				// padding; the width spec is passed on unchanged, and the height spec's own limit
				// is not applied.
				if ((scaledWidth > 0) && (maxWidth < Double.POSITIVE_INFINITY)) {
					scaledHeight = maxWidth * scaledHeight / scaledWidth;
					final int newHeight = (int) (scaledHeight + 0.5) + vPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				scaledWidth = drawable.getIntrinsicWidth();
				scaledHeight = drawable.getIntrinsicHeight();
				// Mirror of the width case: the height bound drives the width, and the height spec
				// passes through unchanged.
				if ((scaledHeight > 0) && (maxHeight < Double.POSITIVE_INFINITY)) {
					scaledWidth = maxHeight * scaledWidth / scaledHeight;
					final int newWidth = (int) (scaledWidth + 0.5) + hPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Neither flag is set, so no aspect handling is done.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

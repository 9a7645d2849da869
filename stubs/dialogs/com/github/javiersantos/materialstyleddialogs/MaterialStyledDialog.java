// Stands in for MaterialStyledDialogs' com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog:
// the builder members the app calls, handed on to material-dialogs' MaterialDialog.Builder.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

/** A material dialog; the header is plain: the title (in the header colour) and, with an icon style, the icon. */
public class MaterialStyledDialog extends MaterialDialog {

	protected MaterialStyledDialog(MaterialDialog.Builder builder) {
		super(builder);
	}

	public static class Builder {
		private final Context mContext;
		private final MaterialDialog.Builder mBuilder;
		private CharSequence mDescription;
		private View mCustomView;
		private Style mStyle = Style.HEADER_WITH_ICON_TITLE;
		private int mIconRes;
		private Integer mHeaderColor;
		private boolean mScrollable;
		private int mMaxLines;

		public Builder(Context context) {
			mContext = context;
			mBuilder = new MaterialDialog.Builder(context);
		}

		public Builder setTitle(CharSequence title) { mBuilder.title(title); return this; }
		public Builder setTitle(int titleRes) { mBuilder.title(titleRes); return this; }
		public Builder setDescription(CharSequence description) { mDescription = description; return this; }
		public Builder setDescription(int descriptionRes) { mDescription = mContext.getText(descriptionRes); return this; }
		public Builder setIcon(int iconRes) { mIconRes = iconRes; return this; }
		public Builder setStyle(Style style) { mStyle = style; return this; }
		public Builder setHeaderColorInt(int color) { mHeaderColor = color; return this; }
		public Builder setCancelable(boolean cancelable) { mBuilder.cancelable(cancelable); return this; }
		public Builder setPositiveText(CharSequence text) { mBuilder.positiveText(text); return this; }
		public Builder setPositiveText(int textRes) { mBuilder.positiveText(textRes); return this; }
		public Builder setNegativeText(int textRes) { mBuilder.negativeText(textRes); return this; }
		public Builder setNeutralText(int textRes) { mBuilder.neutralText(textRes); return this; }
		public Builder onPositive(MaterialDialog.SingleButtonCallback callback) { mBuilder.onPositive(callback); return this; }
		public Builder onNegative(MaterialDialog.SingleButtonCallback callback) { mBuilder.onNegative(callback); return this; }

		/** The description scrolls, showing at most maxLines lines. */
		public Builder setScrollable(boolean scrollable, int maxLines) {
			mScrollable = scrollable;
			mMaxLines = maxLines;
			return this;
		}

		/** The view below the description, with paddings in dp. The description and it make the dialog's custom view. */
		public Builder setCustomView(View view, int left, int top, int right, int bottom) {
			float dp = view.getResources().getDisplayMetrics().density;
			view.setPadding((int) (left * dp), (int) (top * dp), (int) (right * dp), (int) (bottom * dp));
			mCustomView = view;
			return this;
		}

		public MaterialStyledDialog build() {
			if (mStyle == Style.HEADER_WITH_ICON_TITLE && mIconRes != 0) {
				mBuilder.iconRes(mIconRes);
			}
			if (mStyle != Style.HEADER_WITH_NONE && mHeaderColor != null) {
				// The header colour only tints the title text in this stub; MaterialStyledDialogs
				// fills the header background with it.
				mBuilder.titleColor(mHeaderColor);
			}
			TextView content = null;
			if (mCustomView == null) {
				if (mDescription != null) {
					mBuilder.content(mDescription);
				}
			} else {
				LinearLayout layout = new LinearLayout(mContext);
				layout.setOrientation(LinearLayout.VERTICAL);
				if (mDescription != null) {
					content = new TextView(mContext);
					content.setText(mDescription);
					layout.addView(content);
				}
				layout.addView(mCustomView);
				mBuilder.customView(layout, false);
			}
			MaterialStyledDialog dialog = new MaterialStyledDialog(mBuilder);
			if (content == null) {
				content = dialog.getContentView();
			}
			if (mScrollable && content != null) {
				content.setMaxLines(mMaxLines);
				content.setVerticalScrollBarEnabled(true);
				content.setMovementMethod(new ScrollingMovementMethod());
			}
			return dialog;
		}

		public MaterialStyledDialog show() {
			MaterialStyledDialog dialog = build();
			dialog.show();
			return dialog;
		}
	}
}

/*
 * Shows a number field as a view that can't be typed into directly: a tap opens a picker dialog
 * chosen by the field's UI string, and the dialog's OK value is parsed and written back to the
 * linked field. setField links a field, builds the allowed-character filter and the locale number
 * format, shows the formatted value and registers an observer. The observer rewrites the text when
 * the field value changes and the shown text no longer parses to that value. The display format is
 * cached against the field's min, max and precision and rebuilt when any of them changes.
 * onFinishInflate must run before setField, because updateInputMethod reads the decimal symbols it
 * creates.
 */
package com.google.blockly.android.ui.fieldview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.google.blockly.android.ui.WorkspaceHelper;
import com.google.blockly.android.ui.customInput.FieldNumberCustomDialog;
import com.google.blockly.android.ui.customInput.FieldNumberCustomDialog_NumberPad;
import com.google.blockly.android.ui.customInput.FieldNumberCustomDialog_Select10;
import com.google.blockly.android.ui.customInput.FieldNumberCustomDialog_Text;
import com.google.blockly.android.ui.customInput.FieldNumberCustomDialog_TextImage;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldNumberCustom;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * An EditText that knows about {@link FieldNumberCustom}s and how to restrict input to valid
 * numbers.  It will automatically update its own {@link FieldNumberCustom} when a numeric input
 * is entered.
 */
public class BasicFieldNumberCustomView extends AppCompatEditText implements FieldView {
  private static final String TAG = "BasicFieldNumberView";
  /**
   * Created on the first click and reused after that, so its type is fixed by the field's UI
   * string at that first click.
   */
  private FieldNumberCustomDialog mFieldNumberCustomDialog;

  protected FieldNumberCustom mFieldNumberCustom;

  /**
   * When true, the key listener accepts 'e', so exponent notation can be typed.
   */
  protected boolean mAllowExponent = true;

  // Set to true when the text is reset from the field. If false, the text currently in the
  // EditText cannot be parsed to a valid value for the Field.
  protected boolean mTextIsValid = false;

  private boolean mIsUpdatingField = false;

  // Locale-based separators and radix point.
  protected DecimalFormatSymbols mLocalizedDecimalSymbols;
  protected String mLocalizedGroupingSeparator;
  /**
   * Display formatter supplied by the field for its min, max and precision; it is null until a
   * field is linked.
   */
  private NumberFormat mLocalizedNumberFormat;
  /**
   * The "#.#" parser uses only the locale symbols and serves only to compare the shown text with
   * the field value, never for display.
   */
  protected NumberFormat mLocalizedNumberParser;

  // Instance values for detecting changes to min, max, and precision that require updating the
  // number format.
  private double mLatestMin = Double.NaN;
  /**
   * Starting at NaN makes every comparison in updateLocalizedNumberFormatIfConstraintsChanged
   * unequal, so the first check always rebuilds the format.
   */
  private double mLatestMax = Double.NaN;
  private double mLatestPrecision = Double.NaN;

  public BasicFieldNumberCustomView(Context context) {
    super(context);
    // This constructor isn't used by XML inflation, so it calls onFinishInflate itself to set up
    // the symbols and the click listener.
    onFinishInflate();
  }

  public BasicFieldNumberCustomView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BasicFieldNumberCustomView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onSelectionChanged(int selStart, int selEnd) {
    super.onSelectionChanged(selStart, selEnd);
    // Each selection change reapplies the IME options: no fullscreen extract UI, and a Done
    // action.
    setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
        | EditorInfo.IME_ACTION_DONE);

    // Always select all on focus.
    setSelectAllOnFocus(true);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // The symbols come from the first configured locale, so separators follow the device language;
    // under German, for example, the radix point is a comma.
    mLocalizedDecimalSymbols = new DecimalFormatSymbols(getPrimaryLocale());
    mLocalizedGroupingSeparator =
        Character.toString(mLocalizedDecimalSymbols.getGroupingSeparator());
    mLocalizedNumberParser = new DecimalFormat("#.#", mLocalizedDecimalSymbols);

    // The view isn't focusable, so a tap doesn't raise the soft keyboard and goes to the click
    // listener instead.
    this.setFocusable(false);
    this.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mFieldNumberCustomDialog == null) {
          // UI strings are compared case-insensitively, and a null or unknown string falls through
          // to the Select10 dialog.
          if ("NumberPad".equalsIgnoreCase(mFieldNumberCustom.getUi())) {
            // The cast to Activity throws ClassCastException unless the view's context is an
            // Activity.
            mFieldNumberCustomDialog = new FieldNumberCustomDialog_NumberPad((Activity) getContext());
          } else if ("Select10".equalsIgnoreCase(mFieldNumberCustom.getUi())) {
            mFieldNumberCustomDialog = new FieldNumberCustomDialog_Select10((Activity) getContext());
          } else if ("TextImage".equalsIgnoreCase(mFieldNumberCustom.getUi())) {
            mFieldNumberCustomDialog = new FieldNumberCustomDialog_TextImage((Activity) getContext());
          } else if ("Text".equalsIgnoreCase(mFieldNumberCustom.getUi())) {
            mFieldNumberCustomDialog = new FieldNumberCustomDialog_Text((Activity) getContext());
          } else {
            mFieldNumberCustomDialog = new FieldNumberCustomDialog_Select10((Activity) getContext());
          }
          mFieldNumberCustomDialog.setOnClickListener(new FieldNumberCustomDialog.OnClickListener() {
            @Override
            public void onOkClick(String value) {
              // Double.parseDouble expects a dot decimal whatever the locale, and throws
              // NumberFormatException on text it can't parse. The resulting value change reaches
              // mFieldObserver, which refreshes the text.
              mFieldNumberCustom.setValue(Double.parseDouble(value));
            }
          });
        }

        // Each time the dialog opens, it is filled from the field's current tooltip, texts and
        // value, together with its bounds.
        if (!mFieldNumberCustomDialog.isShowing()) {
          mFieldNumberCustomDialog.show();
          mFieldNumberCustomDialog.setTooltipText(mFieldNumberCustom.getTooltipText());
          mFieldNumberCustomDialog.setTooltipImage(mFieldNumberCustom.getTooltipImage());
          mFieldNumberCustomDialog.setInputText(mFieldNumberCustom.getInputText());
          mFieldNumberCustomDialog.setInputAbout(mFieldNumberCustom.getInputAbout());
          mFieldNumberCustomDialog.setDefaultValue(mFieldNumberCustom.getValue(),mFieldNumberCustom.getMinimumValue(),mFieldNumberCustom.getMaximumValue());
        }
      }
    });

    // mFieldNumberCustom may still be null here.
    updateInputMethod();
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (!focused && mFieldNumberCustom != null) {
      // Empty text becomes 0.0 first, so the view never stays blank after losing focus.
      if (getText().length() == 0) {
        // Set the number to 0 before resetting the text.
        mFieldNumberCustom.setValue(0.0);
      }
      // If the min, max, or precision has changed, we must update the formatting. Otherwise, if
      // the field value has changed, it will set the text and retain a possibly invalid format.
      updateLocalizedNumberFormatIfConstraintsChanged();
      // Typed text is always replaced by the field's formatted value, then marked valid.
      setText(mLocalizedNumberFormat.format(mFieldNumberCustom.getValue()));
      setTextValid(true);
    }
  }

  @Override public void setField(Field field) {
    FieldNumberCustom fieldNumberCustom = (FieldNumberCustom) field;
    // Relinking the same field, or null twice, returns early so the observer is never registered
    // twice.
    if (mFieldNumberCustom == fieldNumberCustom) {
      // Already linked; do nothing.
      return;
    }
    if (mFieldNumberCustom != null) {
      // The old field's observer is removed first so it stops updating this view.
      mFieldNumberCustom.unregisterObserver(mFieldObserver);
    }
    mFieldNumberCustom = fieldNumberCustom;
    if (mFieldNumberCustom != null) {
      // The input method and the format must be ready before setText, which uses
      // mLocalizedNumberFormat; the observer is registered last.
      updateInputMethod();
      updateLocalizedNumberFormat();
      setText(mLocalizedNumberFormat.format(mFieldNumberCustom.getValue()));
      mFieldNumberCustom.registerObserver(mFieldObserver);
    } else {
      setText("");
    }
  }

  @Override
  public Field getField() {
    return mFieldNumberCustom;
  }

  public boolean isTextValid() {
    return mTextIsValid;
  }

  protected void setTextValid(boolean isValid) {
    mTextIsValid = isValid;
  }

  @Override
  public boolean onDragEvent(DragEvent event) {
    // Block drags return false so a dragged block isn't dropped into the text; any other drag gets
    // the EditText default.
    if (!WorkspaceHelper.isBlockDrag(getContext(), event)) {
      return super.onDragEvent(event);
    }
    return false;  // Don't consume drag events.
  }

  @Override
  public void unlinkField() {
    setField(null);
  }

  protected void updateInputMethod() {
    // A field must be linked for the view to be enabled. For example, an integer field with
    // minimum 0 allows only the digits, 'e' and the grouping separator.
    boolean canEdit = (mFieldNumberCustom != null);
    setEnabled(canEdit);

    if (canEdit) {
      int inputType = EditorInfo.TYPE_CLASS_NUMBER;

      StringBuilder allowedChars = new StringBuilder();
      allowedChars.append("0123456789");
      if (mAllowExponent) {
        allowedChars.append("e");
      }
      // A minus sign is allowed when there is no minimum or the minimum is negative; a minimum of
      // -5, for example, permits "-".
      if (!mFieldNumberCustom.hasMinimum() || mFieldNumberCustom.getMinimumValue() < 0) {
        inputType |= EditorInfo.TYPE_NUMBER_FLAG_SIGNED;
        allowedChars.append("-");
      }

      if (!mFieldNumberCustom.isInteger()) {
        inputType |= EditorInfo.TYPE_NUMBER_FLAG_DECIMAL;
        allowedChars.append(mLocalizedDecimalSymbols.getDecimalSeparator());
      }

      // The grouping separator is always allowed, so text such as "1,000" in English can be
      // entered.
      allowedChars.append(mLocalizedDecimalSymbols.getGroupingSeparator());

      setRawInputType(inputType);
      // The DigitsKeyListener rejects any character not in allowedChars, even if the keyboard
      // offers it.
      setKeyListener(DigitsKeyListener.getInstance(allowedChars.toString()));
    }
  }

  /**
   * Update the locale-based number formatter using the Field's current min, max, and precision
   * settings.
   */
  protected void updateLocalizedNumberFormat() {
    // Recording the constraints used to build the format lets later calls detect a change.
    mLatestMin = mFieldNumberCustom.getMinimumValue();
    mLatestMax = mFieldNumberCustom.getMaximumValue();
    mLatestPrecision = mFieldNumberCustom.getPrecision();

    mLocalizedNumberFormat = mFieldNumberCustom.getNumberFormatForLocale(getPrimaryLocale());
  }

  /**
   * Only calls {@link #updateLocalizedNumberFormat()} if the field's min, max, or precision have
   * changed.
   */
  protected void updateLocalizedNumberFormatIfConstraintsChanged() {
    // The doubles are compared exactly, so any change at all in min, max or precision rebuilds the
    // format.
    if (mFieldNumberCustom.getMinimumValue() != mLatestMin
        || mFieldNumberCustom.getMaximumValue() != mLatestMax
        || mFieldNumberCustom.getPrecision() != mLatestPrecision) {
      updateLocalizedNumberFormat();
    }
  }

  private Locale getPrimaryLocale() {
    Configuration config = this.getContext().getResources().getConfiguration();
    // From API 24 the first entry of the locale list is used; older versions read the single
    // config.locale.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return config.getLocales().get(0);
    } else {
      return config.locale;
    }
  }

  private final Field.Observer mFieldObserver = new Field.Observer() {
    @Override
    public void onValueChanged(Field field, String oldText,
                               String newText) {
      // Value changes that arrive while mIsUpdatingField is set are ignored.
      if (mIsUpdatingField) {
        return;
      }
      updateLocalizedNumberFormatIfConstraintsChanged();
      // A change from any field other than the linked one is logged and skipped.
      if (field != mFieldNumberCustom) {
        Log.w(TAG, "Received value change from unexpected field.");
        return;
      }

      try {
        CharSequence currentText = BasicFieldNumberCustomView.this.getText();
        Double currentValue = mFieldNumberCustom.getValue();
        // The text is rewritten only when it is empty or parses to a different number. Typed
        // "1.50" parses to 1.5, so with a value of 1.5 it is left as typed.
        if (TextUtils.isEmpty(currentText)
            || mLocalizedNumberParser.parse(currentText.toString()).doubleValue() != currentValue) {
          BasicFieldNumberCustomView.this.setText(
              mLocalizedNumberFormat.format(mFieldNumberCustom.getValue()));
        }
      } catch (ParseException e) {
        // Something has gone wrong.  Just use the value retrieved directly from the Field.
        BasicFieldNumberCustomView.this.setText(
            mLocalizedNumberFormat.format(mFieldNumberCustom.getValue()));
      }
    }
  };

}

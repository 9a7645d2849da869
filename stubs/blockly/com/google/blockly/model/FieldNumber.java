// Stands in for Blockly for Android's FieldNumber: a number with optional min, max and precision.
package com.google.blockly.model;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class FieldNumber extends Field {
	private double mValue;
	private final double mMin, mMax, mPrecision;

	public FieldNumber(JSONObject json) {
		super(json);
		mMin = json.optDouble("min", Double.NaN);
		mMax = json.optDouble("max", Double.NaN);
		double p = json.optDouble("precision", 0);
		mPrecision = Double.isNaN(p) || p < 0 ? 0 : p;
		mValue = constrain(json.optDouble("value", 0));
	}

	public double getValue() {
		return mValue;
	}

	public void setValue(double value) {
		String old = getSerializedValue();
		mValue = constrain(value);
		fireValueChanged(old, getSerializedValue());
	}

	public double getMinimumValue() {
		return mMin;
	}

	public double getMaximumValue() {
		return mMax;
	}

	public double getPrecision() {
		return mPrecision;
	}

	public boolean hasMinimum() {
		return !Double.isNaN(mMin);
	}

	public boolean hasMaximum() {
		return !Double.isNaN(mMax);
	}

	public boolean isInteger() {
		return mPrecision != 0 && mPrecision == Math.floor(mPrecision);
	}

	/** A locale format showing as many decimals as the precision allows, without grouping. */
	public NumberFormat getNumberFormatForLocale(Locale locale) {
		NumberFormat f = NumberFormat.getNumberInstance(locale);
		f.setGroupingUsed(false);
		f.setMinimumFractionDigits(0);
		f.setMaximumFractionDigits(mPrecision == 0 ? 10 : Math.max(0, decimals()));
		return f;
	}

	@Override
	public String getSerializedValue() {
		if (mValue == Math.rint(mValue) && Math.abs(mValue) < 1e15) return Long.toString((long) mValue);
		return BigDecimal.valueOf(mValue).stripTrailingZeros().toPlainString();
	}

	@Override
	public boolean setFromString(String text) {
		try {
			setValue(Double.parseDouble(text.trim()));
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private int decimals() {
		return BigDecimal.valueOf(mPrecision).stripTrailingZeros().scale();
	}

	private double constrain(double v) {
		if (Double.isNaN(v)) v = 0;
		if (mPrecision > 0) {
			v = Math.round(v / mPrecision) * mPrecision;
			if (decimals() > 0) v = BigDecimal.valueOf(v).setScale(decimals(), RoundingMode.HALF_UP).doubleValue();
		}
		if (hasMinimum() && v < mMin) v = mMin;
		if (hasMaximum() && v > mMax) v = mMax;
		return v;
	}
}

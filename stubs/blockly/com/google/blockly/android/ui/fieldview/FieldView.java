// Stands in for Blockly for Android's FieldView: a view bound to one block field.
package com.google.blockly.android.ui.fieldview;

import com.google.blockly.model.Field;

public interface FieldView {
	void setField(Field field);

	Field getField();

	void unlinkField();
}

// Stands in for Blockly for Android's LanguageDefinition: a generator language, named by its generator object.
package com.google.blockly.android.codegen;

public final class LanguageDefinition {
	public static final LanguageDefinition JAVASCRIPT_LANGUAGE_DEFINITION = new LanguageDefinition("Blockly.JavaScript");
	public static final LanguageDefinition TASK_LANGUAGE_DEFINITION = new LanguageDefinition("Blockly.Task");
	public static final LanguageDefinition PYTHON_LANGUAGE_DEFINITION = new LanguageDefinition("Blockly.Python");

	final String mGeneratorRef;

	private LanguageDefinition(String generatorRef) {
		mGeneratorRef = generatorRef;
	}
}

// Stands in for Blockly for Android's CodeGenerationRequest: only its callback interface is used.
package com.google.blockly.android.codegen;

public final class CodeGenerationRequest {
	private CodeGenerationRequest() {
	}

	public interface CodeGeneratorCallback {
		void onFinishCodeGeneration(String generatedCode);
	}
}

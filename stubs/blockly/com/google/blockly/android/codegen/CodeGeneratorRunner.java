// Stands in for Blockly for Android's CodeGeneratorService: runs the generator core (core.js,
// javascript.js, python.js, task.js) and the activity's generator assets in Rhino, off the main thread.
package com.google.blockly.android.codegen;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.blockly.model.Workspace;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class CodeGeneratorRunner {
	private static final String TAG = "CodeGeneratorRunner";
	private static final String[] CORE_FILES = {"core.js", "javascript.js", "python.js", "task.js"};

	private final android.content.Context mContext;

	public CodeGeneratorRunner(android.content.Context context) {
		mContext = context;
	}

	/** Generates code for the root blocks of the workspace; cb gets it on the main looper, "" on an error. */
	public void generate(final LanguageDefinition lang, final List<String> generatorsJsPaths, Workspace workspace,
			final CodeGenerationRequest.CodeGeneratorCallback cb) {
		final Object[] roots = workspace.getRootBlocks().toArray();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String code;
				try {
					code = generate(lang, generatorsJsPaths, roots);
				} catch (Exception e) {
					Log.e(TAG, "Code generation failed", e);
					code = "";
				}
				final String result = code;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						cb.onFinishCodeGeneration(result);
					}
				});
			}
		}, "CodeGenerator").start();
	}

	private String generate(LanguageDefinition lang, List<String> paths, Object[] roots) throws IOException {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			cx.setLanguageVersion(Context.VERSION_ES6);
			Scriptable scope = cx.initStandardObjects();
			for (String name : CORE_FILES) {
				InputStream in = CodeGeneratorRunner.class.getResourceAsStream(name);
				if (in != null) {
					evaluate(cx, scope, in, name);
				} else if (!"task.js".equals(name)) {
					throw new IOException(name + " is not on the class path");
				}
			}
			for (String path : paths) {
				evaluate(cx, scope, mContext.getAssets().open(path), path);
			}
			// Blockly for Android's code generation service serializes the workspace to XML and
			// runs the generators in a WebView. This stub instead runs them in Rhino and hands it
			// the Java Block objects, wrapped for JavaScript.
			Object[] jsRoots = new Object[roots.length];
			for (int i = 0; i < roots.length; i++) {
				jsRoots[i] = Context.javaToJS(roots[i], scope);
			}
			Function toCode = (Function) cx.evaluateString(scope, "(function(roots) { return "
					+ lang.mGeneratorRef + ".workspaceToCode(new Blockly.Workspace(roots)); })", "generate", 1, null);
			return Context.toString(toCode.call(cx, scope, scope, new Object[] {cx.newArray(scope, jsRoots)}));
		} finally {
			Context.exit();
		}
	}

	private static void evaluate(Context cx, Scriptable scope, InputStream in, String name) throws IOException {
		try {
			cx.evaluateString(scope, new String(in.readAllBytes(), StandardCharsets.UTF_8), name, 1, null);
		} finally {
			in.close();
		}
	}
}

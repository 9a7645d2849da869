// Stands in for the WebView's JavaScript engine, which Robolectric lacks: a shadow of
// android.webkit.WebView that runs pages and javascript: URLs in Rhino.
package com.prinotra.host.web;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each WebView gets one JS thread that runs its tasks in order: page loads (file:///android_asset/
 * pages: their inline scripts in a fresh global scope, `window` being that scope), interface
 * bindings and javascript: URLs. While a script runs, the tasks queued after it run between its
 * steps (as an event loop would between a stepped program's steps), so reset() reaches a busy program.
 */
@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {
	private static final String ASSET = "file:///android_asset/";
	private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Object LOCK = new Object();
	private static final List<Engine> ENGINES = new ArrayList<>();

	private Engine mEngine;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		if (url.startsWith("javascript:")) {
			String code = url.substring("javascript:".length());
			engine().post(() -> mEngine.eval(code, "javascript", 1));
		} else if (url.startsWith(ASSET)) {
			String html = "";
			try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(ASSET.length()))) {
				html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (Exception e) {
				System.err.println("WebView: cannot load " + url + ": " + e);
			}
			String page = html;
			engine().post(() -> mEngine.load(url, page));
		}
	}

	@Implementation
	@Override
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		synchronized (LOCK) {
			engine().mInterfaces.put(name, object);
		}
		// The object also goes into the page that is already loaded. A real WebView exposes an
		// injected object only after the next page load.
		mEngine.post(() -> {
			if (mEngine.mScope != null) {
				mEngine.mScope.put(name, mEngine.mScope, bridge(object, mEngine.mScope));
			}
		});
	}

	private Engine engine() {
		synchronized (LOCK) {
			stopEngines(false);
			if (mEngine == null) {
				mEngine = new Engine();
				ENGINES.add(mEngine);
			}
			return mEngine;
		}
	}

	/**
	 * Waits until every JS thread is idle; called on the main thread, it runs the main looper's due
	 * tasks meanwhile (the bridges post there). False when timeoutMillis passed first.
	 */
	public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		boolean main = Looper.myLooper() == Looper.getMainLooper();
		for (;;) {
			if (main) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			synchronized (LOCK) {
				stopEngines(false);
				boolean idle = true;
				for (Engine e : ENGINES) {
					idle &= e.mPending == 0;
				}
				if (idle && (!main || shadowOf(Looper.getMainLooper()).isIdle())) {
					return true;
				}
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(5);
		}
	}

	/** Stops the JS threads of all WebViews, or only (all false) of those of earlier tests' applications. */
	public static void stopEngines(boolean all) {
		synchronized (LOCK) {
			for (Iterator<Engine> it = ENGINES.iterator(); it.hasNext(); ) {
				Engine e = it.next();
				if (all || e.mApplication != RuntimeEnvironment.getApplication()) {
					e.mDead = true;
					e.mThread.interrupt();
					it.remove();
				}
			}
			LOCK.notifyAll();
		}
	}

	/** The object's @JavascriptInterface methods as functions; JS values become the parameter types. */
	private static Scriptable bridge(Object object, Scriptable scope) {
		Scriptable bridge = Context.getCurrentContext().newObject(scope);
		Map<String, List<Method>> methods = new LinkedHashMap<>();
		for (Method m : object.getClass().getMethods()) {
			if (m.isAnnotationPresent(JavascriptInterface.class)) {
				m.setAccessible(true);
				methods.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
			}
		}
		for (Map.Entry<String, List<Method>> entry : methods.entrySet()) {
			bridge.put(entry.getKey(), bridge, new BaseFunction() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					for (Method m : entry.getValue()) {
						if (m.getParameterCount() == args.length) {
							return invoke(object, m, args, scope);
						}
					}
					throw ScriptRuntime.constructError("Error", "Method not found");
				}
			});
		}
		return bridge;
	}

	private static Object invoke(Object object, Method m, Object[] args, Scriptable scope) {
		Class<?>[] types = m.getParameterTypes();
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object v = args[i];
			values[i] = types[i] == int.class ? (Object) ScriptRuntime.toInt32(v)
					: types[i] != String.class ? Context.jsToJava(v, types[i])
					: v == null || v == Undefined.instance ? null : Context.toString(v);
		}
		Object result;
		try {
			result = m.invoke(object, values);
		} catch (InvocationTargetException e) {
			throw ScriptRuntime.constructError("Error", "Java exception was raised during method invocation: " + e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		if (result == null) {
			return Undefined.instance;
		}
		return result instanceof Number ? (Object) ((Number) result).doubleValue() : Context.javaToJS(result, scope);
	}

	/** Thrown into a script to end its thread. */
	private static class Killed extends Error {
	}

	private static class Engine extends ContextFactory implements Runnable {
		final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
		final Map<String, Object> mInterfaces = new LinkedHashMap<>();
		final Thread mThread = new Thread(this, "WebView JS");
		final Object mApplication = RuntimeEnvironment.getApplication();
		int mPending;
		boolean mDead;
		ScriptableObject mScope;

		Engine() {
			mThread.setDaemon(true);
			mThread.start();
		}

		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.setOptimizationLevel(-1);
			cx.setInstructionObserverThreshold(10000);
			return cx;
		}

		@Override
		protected void observeInstructionCount(Context cx, int instructionCount) {
			Runnable task;
			while ((task = next(false)) != null) {
				runTask(task);
			}
		}

		@Override
		public void run() {
			enterContext();
			try {
				for (;;) {
					runTask(next(true));
				}
			} catch (Killed e) {
				// WebView reset
			} finally {
				Context.exit();
			}
		}

		void post(Runnable task) {
			synchronized (LOCK) {
				if (!mDead) {
					mTasks.add(task);
					mPending++;
					LOCK.notifyAll();
				}
			}
		}

		private Runnable next(boolean block) {
			synchronized (LOCK) {
				try {
					while (block && !mDead && mTasks.isEmpty()) {
						LOCK.wait();
					}
				} catch (InterruptedException e) {
					mDead = true;
				}
				if (mDead) {
					throw new Killed();
				}
				return mTasks.poll();
			}
		}

		private void runTask(Runnable task) {
			try {
				task.run();
			} finally {
				synchronized (LOCK) {
					mPending--;
				}
			}
		}

		private ScriptableObject scope() {
			if (mScope == null) {
				mScope = Context.getCurrentContext().initStandardObjects();
				mScope.put("window", mScope, mScope);
				synchronized (LOCK) {
					for (Map.Entry<String, Object> e : mInterfaces.entrySet()) {
						mScope.put(e.getKey(), mScope, bridge(e.getValue(), mScope));
					}
				}
			}
			return mScope;
		}

		void eval(String code, String source, int line) {
			try {
				Context.getCurrentContext().evaluateString(scope(), code, source, line, null);
			} catch (RhinoException e) {
				// Uncaught errors are printed to System.err here. A real WebView reports them as
				// console messages to WebChromeClient.onConsoleMessage.
				System.err.println("WebView: Uncaught " + e.details() + " (" + e.sourceName() + ":" + e.lineNumber() + ")");
			}
		}

		void load(String url, String html) {
			mScope = null;
			// Only the text inside script tags runs. Scripts with a src attribute load nothing,
			// and there is no DOM or document, unlike a real WebView.
			Matcher m = SCRIPT.matcher(html);
			while (m.find()) {
				int line = 1;
				for (int i = 0; i < m.start(1); i++) {
					line += html.charAt(i) == '\n' ? 1 : 0;
				}
				eval(m.group(1), url, line);
			}
			scope();
		}
	}
}

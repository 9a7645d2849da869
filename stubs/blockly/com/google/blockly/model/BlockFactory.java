// Stands in for Blockly for Android's BlockFactory: block definitions in Blockly's JSON format.
package com.google.blockly.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlockFactory {
	private static final Pattern ARG = Pattern.compile("%(\\d+)");
	private final Map<String, JSONObject> mDefinitions = new HashMap<>();

	public void clear() {
		mDefinitions.clear();
	}

	/** Adds the definitions of a JSON array (or a single object); later types replace earlier. */
	public void addJsonDefinitions(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		String text = out.toString("UTF-8").trim();
		JSONArray defs = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
		for (int i = 0; i < defs.length(); i++) {
			JSONObject def = defs.getJSONObject(i);
			mDefinitions.put(def.getString("type"), def);
		}
	}

	public boolean hasBlockDefinition(String type) {
		return mDefinitions.containsKey(type);
	}

	/** A new block of the type, with the given id (a new one if null). */
	public Block obtainBlock(String type, String id) {
		JSONObject def = mDefinitions.get(type);
		if (def == null) throw new IllegalArgumentException("Block type not defined: " + type);
		Block b = new Block(type, id, parseColor(def.opt("colour")));
		List<Field> pending = new ArrayList<>();
		for (int m = 0; def.has("message" + m); m++) {
			String msg = def.optString("message" + m);
			JSONArray args = def.optJSONArray("args" + m);
			Matcher matcher = ARG.matcher(msg);
			int last = 0;
			while (matcher.find()) {
				addLabel(pending, msg.substring(last, matcher.start()));
				last = matcher.end();
				JSONObject arg = args == null ? null : args.optJSONObject(Integer.parseInt(matcher.group(1)) - 1);
				if (arg == null) continue;
				String argType = arg.optString("type");
				if (argType.startsWith("input_")) {
					int inputType = "input_value".equals(argType) ? Input.TYPE_VALUE
							: "input_statement".equals(argType) ? Input.TYPE_STATEMENT : Input.TYPE_DUMMY;
					b.mInputs.add(new Input(arg.optString("name"), inputType, pending, b));
					pending = new ArrayList<>();
				} else {
					pending.add(Field.fromJson(arg));
				}
			}
			addLabel(pending, msg.substring(last));
		}
		if (!pending.isEmpty()) b.mInputs.add(new Input("", Input.TYPE_DUMMY, pending, b));
		// The values of output, previousStatement and nextStatement are ignored, so these
		// connections carry no type checks, unlike Blockly, which reads those values as the types
		// allowed to connect.
		if (def.has("output")) b.mOutput = new Connection(Connection.CONNECTION_TYPE_OUTPUT, b, null);
		if (def.has("previousStatement")) b.mPrevious = new Connection(Connection.CONNECTION_TYPE_PREVIOUS, b, null);
		if (def.has("nextStatement")) b.mNext = new Connection(Connection.CONNECTION_TYPE_NEXT, b, null);
		return b;
	}

	private static void addLabel(List<Field> fields, String text) {
		text = text.trim();
		if (text.length() == 0) return;
		try {
			fields.add(new FieldText(new JSONObject().put("type", "field_label").put("text", text)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A Blockly colour: a hue (number or numeric text) or "#rrggbb"; opaque ARGB. */
	public static int parseColor(Object colour) {
		String s = colour == null || colour == JSONObject.NULL ? "" : colour.toString().trim();
		if (s.matches("#[0-9a-fA-F]{6}")) return 0xFF000000 | Integer.parseInt(s.substring(1), 16);
		float hue;
		try {
			hue = (Float.parseFloat(s) % 360 + 360) % 360;
		} catch (NumberFormatException e) {
			return 0xFF888888;
		}
		// Blockly's hue colours: saturation 0.45, value 0.65.
		float sat = 0.45f, val = 0.65f, h = hue / 60f, f = h - (int) h;
		float p = val * (1 - sat), q = val * (1 - f * sat), t = val * (1 - (1 - f) * sat);
		float[][] rgb = {{val, t, p}, {q, val, p}, {p, val, t}, {p, q, val}, {t, p, val}, {val, p, q}};
		float[] c = rgb[(int) h % 6];
		return 0xFF000000 | Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
	}
}

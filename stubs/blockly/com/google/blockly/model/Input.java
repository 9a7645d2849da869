// Stands in for Blockly for Android's Input: a value, statement or dummy row of a block.
package com.google.blockly.model;

import java.util.List;

public class Input {
	public static final int TYPE_VALUE = 0;
	public static final int TYPE_STATEMENT = 1;
	public static final int TYPE_DUMMY = 2;

	private final String mName;
	private final int mType;
	private final List<Field> mFields;
	private final Connection mConnection;

	Input(String name, int type, List<Field> fields, Block block) {
		mName = name;
		mType = type;
		mFields = fields;
		// The connection keeps no type checks, unlike Blockly, which reads an input's check.
		mConnection = type == TYPE_DUMMY ? null : new Connection(Connection.CONNECTION_TYPE_INPUT, block, this);
	}

	public String getName() {
		return mName;
	}

	public int getType() {
		return mType;
	}

	public List<Field> getFields() {
		return mFields;
	}

	public Connection getConnection() {
		return mConnection;
	}

	public Block getConnectedBlock() {
		return mConnection == null ? null : mConnection.getTargetBlock();
	}
}

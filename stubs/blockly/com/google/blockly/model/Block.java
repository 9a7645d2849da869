// Stands in for Blockly for Android's Block: type, id, fields, inputs and connections.
package com.google.blockly.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Block {
	/** Told when the block's colour changes (its view repaints). */
	public interface Observer {
		void onBlockChanged(Block block);
	}

	private final String mType;
	private final String mId;
	private final int mDefinedColor;
	private int mColor;
	private boolean mDisabled;
	private final PointF mPosition = new PointF();
	final List<Input> mInputs = new ArrayList<>();
	Connection mPrevious, mNext, mOutput;
	private Observer mObserver;

	Block(String type, String id, int color) {
		mType = type;
		mId = id != null && id.length() > 0 ? id : UUID.randomUUID().toString();
		mDefinedColor = mColor = color;
	}

	public String getType() {
		return mType;
	}

	public String getId() {
		return mId;
	}

	public boolean isDisabled() {
		return mDisabled;
	}

	public void setDisabled(boolean disabled) {
		mDisabled = disabled;
	}

	/** The colour shown now (highlighting changes it). */
	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
		if (mObserver != null) mObserver.onBlockChanged(this);
	}

	/** The colour of the block definition. */
	public int getDefinedColor() {
		return mDefinedColor;
	}

	public void setObserver(Observer observer) {
		mObserver = observer;
	}

	public PointF getPosition() {
		return mPosition;
	}

	public void setPosition(float x, float y) {
		mPosition.set(x, y);
	}

	public List<Input> getInputs() {
		return mInputs;
	}

	public Input getInputByName(String name) {
		for (Input in : mInputs) if (in.getName().equals(name)) return in;
		return null;
	}

	public Field getFieldByName(String name) {
		for (Input in : mInputs) {
			for (Field f : in.getFields()) if (f.getName().equals(name)) return f;
		}
		return null;
	}

	public Connection getPreviousConnection() {
		return mPrevious;
	}

	public Connection getNextConnection() {
		return mNext;
	}

	public Connection getOutputConnection() {
		return mOutput;
	}

	public Block getNextBlock() {
		return mNext == null ? null : mNext.getTargetBlock();
	}

	/** The block above this one: the previous block in its sequence or the statement's owner. */
	public Block getPreviousBlock() {
		return mPrevious == null ? null : mPrevious.getTargetBlock();
	}

	/** The block this one is attached to, through its previous or output connection. */
	public Block getParentBlock() {
		Block b = getPreviousBlock();
		return b != null || mOutput == null ? b : mOutput.getTargetBlock();
	}

	public Block getRootBlock() {
		Block b = this;
		while (b.getParentBlock() != null) b = b.getParentBlock();
		return b;
	}

	public Block getLastBlockInSequence() {
		Block b = this;
		while (b.getNextBlock() != null) b = b.getNextBlock();
		return b;
	}

	/** Adds the connections of this block and of every block below it. */
	public void getAllConnectionsRecursive(List<Connection> out) {
		if (mOutput != null) out.add(mOutput);
		if (mPrevious != null) out.add(mPrevious);
		for (Input in : mInputs) {
			if (in.getConnection() == null) continue;
			out.add(in.getConnection());
			if (in.getConnectedBlock() != null) in.getConnectedBlock().getAllConnectionsRecursive(out);
		}
		if (mNext != null) {
			out.add(mNext);
			if (getNextBlock() != null) getNextBlock().getAllConnectionsRecursive(out);
		}
	}

	/** A copy with new ids of this block and the blocks in its inputs (not the following blocks). */
	public Block deepCopy() {
		return copy(false);
	}

	Block copy(boolean withNext) {
		Block b = new Block(mType, null, mDefinedColor);
		b.mColor = mColor;
		b.mDisabled = mDisabled;
		b.mPosition.set(mPosition);
		for (Input in : mInputs) {
			List<Field> fields = new ArrayList<>();
			for (Field f : in.getFields()) fields.add(f.copy());
			Input copy = new Input(in.getName(), in.getType(), fields, b);
			b.mInputs.add(copy);
			if (in.getConnectedBlock() != null) copy.getConnection().connect(in.getConnectedBlock().copy(true).connectionUp());
		}
		if (mPrevious != null) b.mPrevious = new Connection(Connection.CONNECTION_TYPE_PREVIOUS, b, null);
		if (mOutput != null) b.mOutput = new Connection(Connection.CONNECTION_TYPE_OUTPUT, b, null);
		if (mNext != null) {
			b.mNext = new Connection(Connection.CONNECTION_TYPE_NEXT, b, null);
			if (withNext && getNextBlock() != null) b.mNext.connect(getNextBlock().copy(true).mPrevious);
		}
		return b;
	}

	/** The previous or output connection. */
	Connection connectionUp() {
		return mPrevious != null ? mPrevious : mOutput;
	}
}

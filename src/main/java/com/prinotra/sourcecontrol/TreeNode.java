/*
 * Keeps a mutable tree in which each node holds an Element, a checked flag, a link to its parent
 * and an ordered list of children. A root is any node without a parent, and depth is found by
 * walking parent links upward. addChild keeps both directions of the link in step and writes the
 * child's depth into its element's level field. walkTree and walkChildren go depth-first in child
 * order, and a TreeNodeCallback's return value can skip or stop parts of the walk.
 */
package com.prinotra.sourcecontrol;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @title TreeNode
 * 
 */
public class TreeNode {
	private TreeNode parent = null;
	private List<TreeNode> children = null;
	private boolean checked = false;
	private Element element;

	/**
	 * Constructor
	 * 
	 * @param treeNodeElement
	 */
	public TreeNode(Element treeNodeElement) {
		parent = null;
		element = treeNodeElement;
		children = new ArrayList<TreeNode>();
	}

	/**
	 * 删除所有对象，方便直接对象赋NULL之前调用
	 */
	public void clear() {
		parent = null;
		element = null;
		// Only this node's list is emptied; the former children are not changed and still point to
		// this node as their parent.
		children.clear();
	}
	
	public void setChecked(boolean check){
		checked = check;
	}
	
	public boolean getChecked(){
		return checked;
	}

	/**
	 * 挂接子节点
	 */
	public void addChild(TreeNode childTree) {
		// The parent is set even when the child is already in the list. In that case it is not
		// appended again and keeps its old position. A child of another node leaves that one.
		if (childTree.parent != null && childTree.parent != this)
			childTree.parent.removeChild(childTree);
		childTree.parent = this;
		if (!children.contains(childTree)) {
			children.add(childTree);
		}
		
		//get child's element level from it's real place on tree
		try {
			// After the add, sets the level field of the last child's element to that child's
			// depth, so a child of a root gets 1. A null element makes this throw, and the
			// exception is only printed, so the child stays attached.
			getLastChild().getElement().level = getLastChild().getLevel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addChild(Element childElement) {
		TreeNode childTree = new TreeNode(childElement);
		addChild(childTree);
	}

	/**
	 * 删除子节点
	 */
	public void removeChild(TreeNode child) {
		child.parent = null;
		children.remove(child);
	}

	/**
	 * 子节点个数
	 */
	public int sizeOfChildren() {
		return children.size();
	}

	/**
	 * 子节点位置索引
	 */
	public int indexOfChild(TreeNode child) {
		return children.indexOf(child);
	}

	/**
	 * 根结点
	 */
	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * 头结点
	 */
	public boolean isTop() throws Exception {
		// A root has no parent to test, so it throws; a node whose parent is the root counts as a
		// top node.
		if (isRoot())
			throw new Exception("This is a Root!");
		if (parent.isRoot())
			return true;
		return false;
	}

	/**
	 * 是否有孩子
	 */
	public boolean hasChild() {
		return children.size() > 0;
	}

	/**
	 * 是否有上一个兄弟
	 */
	public boolean hasPrev() {
		if (isRoot())
			return false;
		// Finds its own position in the parent's list by identity, since TreeNode does not
		// override equals.
		return parent.indexOfChild(this) > 0;
	}

	/**
	 * 是否有下一个兄弟
	 */
	public boolean hasNext() {
		if (isRoot())
			return false;
		// With three siblings, indexes 0 and 1 give true and index 2 gives false.
		return parent.indexOfChild(this) < (parent.sizeOfChildren() - 1);
	}

	/**
	 * 此节点层数
	 */
	public int getLevel() {
		// Counts parent links: a root is 0, its child 1, its grandchild 2.
		int level = 0;
		TreeNode current = this.parent;
		while (current != null) {
			level++;
			current = current.parent;
		}
		return level;
	}

	/**
	 * 根结点
	 */
	public TreeNode getRoot() {
		TreeNode current = this;
		while (current.parent != null) {
			current = current.parent;
		}
		return current;
	}

	/**
	 * 头结点
	 */
	public TreeNode getTop() throws Exception {
		if (isRoot())
			throw new Exception("This is a Root!");
		// Climbs until the current node's parent is the root, so the result is the ancestor one
		// level below the root, or this node itself when its parent is the root.
		TreeNode current = this;
		while (current.parent.parent != null) {
			current = current.parent;
		}
		return current;
	}

	/**
	 * 子节点
	 */
	public TreeNode getChildAt(int index) {
		return children.get(index);
	}

	/**
	 * 父节点
	 */
	public TreeNode getParent() {
		return parent;
	}

	/**
	 * 上一个兄弟
	 */
	public TreeNode getPrev() throws Exception {
		if (isRoot())
			throw new Exception("This is a Root!");
		if (hasPrev()) {
			return parent.getChildAt(parent.indexOfChild(this) - 1);
		}
		return null;
	}

	/**
	 * 下一个兄弟
	 */
	public TreeNode getNext() throws Exception {
		if (isRoot())
			throw new Exception("This is a Root!");
		if (hasNext()) {
			return parent.getChildAt(parent.indexOfChild(this) + 1);
		}
		return null;
	}

	/**
	 * 第一个孩子
	 */
	public TreeNode getFirstChild() throws Exception {
		if (children.size() == 0)
			throw new Exception("This node has no child!");
		return children.get(0);
	}

	/**
	 * 最后一个孩子
	 */
	public TreeNode getLastChild() throws Exception {
		if (children.size() == 0)
			throw new Exception("This node has no child!");
		return children.get(children.size() - 1);
	}

	/**
	 * getter and setter
	 */
	public Element getElement() {
		return this.element;
	}
	
	public void setElement(Element el) {
		this.element = el;
	}
		
	public int walkTree(TreeNodeCallback callback) {
		int flags = TreeNodeCallback.CONTINUE;
		
		// The root is never passed to the callback; only its descendants are.
		if (!isRoot()) {
			flags = callback.handleTreeNode(this);
		}
	    
		// Any result other than CONTINUE skips this node's children and is handed to the caller.
		if (flags != TreeNodeCallback.CONTINUE) {
	        return flags;
	    }

	    for (TreeNode child : children) {
	        flags = child.walkTree(callback);
	        // CONTINUE_SIBLING from a child goes on to the next child. CONTINUE_PARENT or BREAK
	        // ends this loop and is returned, so each ancestor's loop ends too and the whole walk
	        // stops.
	        if (flags >= TreeNodeCallback.CONTINUE_PARENT)
	            break;
	    }

	    // For a node with children this is the result of the last child visited, not this node's
	    // own result.
	    return flags;
	}

	public int walkChildren(TreeNodeCallback callback) {
		int flags = TreeNodeCallback.CONTINUE;
		
		for (TreeNode child : children) {
	        // Unlike walkTree, the callback sees only descendants, never the node the walk starts
	        // from.
	        flags = callback.handleTreeNode(child);
		    
	        if (flags >= TreeNodeCallback.CONTINUE_PARENT){
	            return flags;
	        }

	        // CONTINUE_SIBLING skips the descent into this child only.
	        if (flags == TreeNodeCallback.CONTINUE) {
	            flags = child.walkChildren(callback);

	            // Only BREAK ends the walk here; CONTINUE_PARENT from a deeper level stops that
	            // level only, and this loop goes on with the next child.
	            if (flags > TreeNodeCallback.CONTINUE_PARENT)
	                return flags;
	        }
	    }

	    return flags;
	}
}

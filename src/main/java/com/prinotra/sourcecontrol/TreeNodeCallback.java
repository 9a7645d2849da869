/*
 * Return codes and the one callback method that TreeNode's walks call for each node they visit.
 */
package com.prinotra.sourcecontrol;

/**
 * 
 * @title TreeNodeCallback
 *
 */
public interface TreeNodeCallback {
	int CONTINUE = 0;
	int CONTINUE_SIBLING = 1;
	int CONTINUE_PARENT = 2;
	int BREAK = 3;
	int handleTreeNode(TreeNode node);
}

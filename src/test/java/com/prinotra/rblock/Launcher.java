/*
 * Runs MainActivity under Robolectric and prints what its screen shows. main hands this class to
 * JUnitCore, which runs the single test start, prints each failure's stack trace and exits with 0
 * only when the run succeeded. start pairs RobotController with the application before the
 * activity is built. It then lets the main looper run its posted work before reading the product,
 * file and toolbox titles, the category labels and the workspace's block tree.
 */
package com.prinotra.rblock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.blockly.model.Block;
import com.google.blockly.model.Input;
import com.prinotra.host.RobotController;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: starts MainActivity under Robolectric as Android does and prints
 * what the screen shows, with the robot controller stand-in paired. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for (org.junit.runner.notification.Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		RobotController.pair(RuntimeEnvironment.getApplication());
		System.out.println("Paired controller: " + RobotController.ADDRESS + " (classic), " + RobotController.BLE_ADDRESS + " (BLE)");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work the activity posted during setup, so it has finished before the titles and
		// blocks are read.
		ShadowLooper.idleMainLooper();
		System.out.println("Product : " + text(activity, R.id.product_title));
		System.out.println("File    : " + text(activity, R.id.workspace_title));
		System.out.println("Toolbox : " + text(activity, R.id.toolbox_title));
		StringBuilder categories = new StringBuilder();
		collectTexts(((com.google.blockly.android.CategorySelectorFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.blockly_categories)).getCategoryView(), categories);
		System.out.println("Categories :" + categories);
		System.out.println("Workspace :");
		for (Block root : activity.getController().getWorkspace().getRootBlocks()) {
			print(root, "  ");
		}
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Appends the text of every TextView below view as " [text]", depth first; a view that is
	 * neither a TextView nor a ViewGroup adds nothing.
	 */
	private static void collectTexts(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * Prints one line per block along the next chain. Each input holding a block prints its name
	 * two spaces deeper and that block's stack four spaces deeper: a repeat loop gives
	 * "controls_repeat_ext", then "TIMES:", then "math_number", each indented further.
	 */
	private static void print(Block block, String indent) {
		for (; block != null; block = block.getNextBlock()) {
			System.out.println(indent + block.getType() + (block.isDisabled() ? " (disabled)" : ""));
			for (Input input : block.getInputs()) {
				if (input.getConnectedBlock() != null) {
					System.out.println(indent + "  " + input.getName() + ":");
					print(input.getConnectedBlock(), indent + "    ");
				}
			}
		}
	}
}

/*
 * Checks that a fresh MainActivity, with no preferences set, opens on OLLO K with the first
 * toolbox level's title, a non-empty toolbox and a workspace holding one lone start_block.
 */
package com.prinotra.rblock;

import android.widget.TextView;

import com.google.blockly.model.Block;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void opensOnOllokWithFirstToolboxAndStartBlock() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("OLLO K", ((TextView) activity.findViewById(R.id.product_title)).getText().toString());
		assertEquals(activity.getResources().getStringArray(R.array.ollok_block_title)[0],
				((TextView) activity.findViewById(R.id.toolbox_title)).getText().toString());
		assertFalse(activity.getController().getToolbox().isEmpty());
		List<Block> roots = activity.getController().getWorkspace().getRootBlocks();
		assertEquals(1, roots.size());
		assertEquals("start_block", roots.get(0).getType());
		// start_block has nothing chained below it.
		assertNull(roots.get(0).getNextBlock());
	}
}

/*
 * Plain JUnit with no app running: nodes are built directly and given countdowns by hand.
 */
package com.ixdenor.android.xivclock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The FOCUS tab's order and the rows' countdown texts. */
public class UnspoiledNodeTest {

	private static UnspoiledNode node(int id, int state, int countdown) {
		// Only the id, state and countdown vary; each node spawns at "14:00".
		UnspoiledNode node = new UnspoiledNode(id, "item" + id, "place", Common.TYPE_MINER, "14:00", state, 1, 1, 2);
		node.setCountdown(countdown);
		return node;
	}

	@Test
	public void focusOrderIsStateThenCountdown() {
		List<UnspoiledNode> nodes = new ArrayList<UnspoiledNode>(Arrays.asList(
				node(1, Common.STATE_INACTIVE, 10), node(2, Common.STATE_ACTIVE, 900),
				node(3, Common.STATE_INCOMING, 300), node(4, Common.STATE_ACTIVE, 100)));
		Collections.sort(nodes);
		// Active before incoming before inactive; inside one state the smaller countdown comes
		// first, so 100 comes before 900.
		int[] order = {4, 2, 3, 1};
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], nodes.get(i).getId());
		}
	}

	@Test
	public void countdownsShowSecondsUpToAMinuteThenWholeMinutes() {
		UnspoiledNode node = node(1, Common.STATE_INCOMING, 45);
		assertEquals("45 sec", node.getNextSpawn());
		node.setCountdown(125);
		// 125 seconds shows as "2 min": whole minutes, rounded down.
		assertEquals("2 min", node.getNextSpawn());
		node.setDurationLeftCountdown(7);
		// The time-left text pads seconds to two digits, and the next-spawn text does not.
		assertEquals("07 sec", node.getTimeLeft());
		assertEquals("02:00 PM", node.getSpawnTimeAmPm());
	}
}

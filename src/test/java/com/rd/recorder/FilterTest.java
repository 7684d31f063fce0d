/*
 * Checks that filter names set through RecorderManager reach the renderer's filter arrays, and
 * that a custom drawing callback runs when a frame is drawn. Each test starts from the recorder
 * that RecorderTestSupport prepares, and plays the GL thread's calls itself.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class FilterTest extends RecorderTestSupport {
	@Test
	public void filtersReachTheRenderer() {
		RecorderManager.addFilter(12, false);
		RecorderManager.addFilter(7, false);
		// Added ids come back as strings after the five preset ones, in numeric order, so 7 comes
		// before 12 even though it was added later.
		assertEquals(Arrays.asList("0", "1", "2", "3", "4", "7", "12"), RecorderManager.getFilters());
		RecorderManager.setFilter("3");
		assertArrayEquals(new int[] { 3 }, renderer.filters);
		RecorderManager.setBeautify(true);
		// Turning beautify on appends 65538 after the chosen filter, and the mix below keeps it on
		// both arrays.
		assertArrayEquals(new int[] { 3, 65538 }, renderer.filters);
		RecorderManager.setFilter("5", "6", 0.25);
		assertArrayEquals(new int[] { 5, 65538 }, renderer.filters);
		assertArrayEquals(new int[] { 6, 65538 }, renderer.mixFilters);
		// The mix factor is passed to the renderer unchanged.
		assertEquals(0.25, renderer.mixFactor, 0);
		RecorderManager.setBeautify(false);
		assertArrayEquals(new int[] { 5 }, renderer.filters);
	}

	@Test
	public void customDrawingFollowsEachFrame() {
		final int[] drawn = new int[2];
		// The callback only records the size; it runs once a surface exists and a frame is drawn
		// at 720x1280.
		RecorderManager.setCustomData((width, height) -> {
			drawn[0] = width;
			drawn[1] = height;
		});
		createSurface(720, 1280);
		drawFrame();
		assertArrayEquals(new int[] { 720, 1280 }, drawn);
	}

	@Test
	public void filterRules() {
		// Before any filter is added, the list is null rather than empty.
		assertNull(RecorderManager.getFilters());
		RecorderManager.addFilter(12, false);
		// Adding 9 with true drops the earlier 12, while the preset ids stay.
		RecorderManager.addFilter(9, true);
		assertEquals(Arrays.asList("0", "1", "2", "3", "4", "9"), RecorderManager.getFilters());

		RecorderManager.setFilter("3");
		RecorderManager.setFilter("");
		RecorderManager.setFilter("", "6", 0.5);
		// An empty name is ignored both alone and as the first of a mix, so filter 3 stays and no
		// mix array is set.
		assertArrayEquals(new int[] { 3 }, renderer.filters);
		assertNull(renderer.mixFilters);
		RecorderManager.setFilter("sepia");
		// A name that is not a known id falls back to filter 0.
		assertArrayEquals(new int[] { 0 }, renderer.filters);

		// raw frames leave beautify out
		RecorderManager.setFrameCallback((nv21, width, height) -> {
		});
		RecorderManager.setBeautify(true);
		RecorderManager.setFilter("2");
		// With a raw frame callback set, beautify is on but 65538 is not appended.
		assertArrayEquals(new int[] { 2 }, renderer.filters);
	}
}

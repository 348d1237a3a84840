/*
 * Walks through the "Meine" tab in one test. Two issues are placed on disk, and selecting
 * navigation item 2 shows them newest first, with formatted dates and bitmap covers. A tap makes
 * the issue current and starts the viewer with its ISSUE_ID. A long press offers "Löschen", which
 * shows a ProgressDialog while the issue's directory is removed. Finally, updateData is run from a
 * plain thread, as auto-delete would run it, and the grid must empty.
 */
package com.fenlavik.salzburgerwoche;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvivex.epaper.model.IIssue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The "Meine" tab: downloaded issues with cover and date, open on tap, delete by long press. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyIssuesTest {

	@Test
	public void listsOpensAndDeletesDownloadedIssues() throws Exception {
		Host.startFeeds();
		Host.idle();
		// The two on-disk issues are given out of date order only in key; the grid must still list
		// 10-11 before 10-04.
		IssueDownloadTest.onDisk("swfn-2012-10-11", "swfn-2012-10-11");
		IssueDownloadTest.onDisk("swfn-2012-10-04", "swfn-2012-10-04");
		MainActivity_ main = Host.start(MainActivity_.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity_.class));
		main.getSupportActionBar().setSelectedNavigationItem(2);
		Host.idle();
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		Host.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 10000);
		Host.idleFor(500);
		Host.screenshot(main, "issue4-myissues-1-list");
		assertEquals("11.Oct 2012", ((TextView) grid.getChildAt(0).findViewById(R.id.grid_text)).getText().toString());
		assertEquals("04.Oct 2012", ((TextView) grid.getChildAt(1).findViewById(R.id.grid_text)).getText().toString());
		assertTrue(((ImageView) grid.getChildAt(1).findViewById(R.id.grid_image)).getDrawable() instanceof BitmapDrawable);

		// Clicks the second cell, the 04.Oct issue; it becomes the handler's current issue, and
		// its key travels as the ISSUE_ID extra.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("swfn-2012-10-04", Application.getEpaperHandler().getCurrentIssue().getKey());
		assertEquals("swfn-2012-10-04", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("ISSUE_ID"));

		grid.getChildAt(1).performLongClick();
		Host.idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		Host.screenshot(menu, "issue4-myissues-2-menu");
		assertEquals("Löschen", menu.getListView().getItemAtPosition(0).toString());
		// Item 0 of the long-press menu is "Löschen"; the deletion first shows a ProgressDialog,
		// then leaves one cell, and the issue's folder is gone from the download directory.
		shadowOf(menu).clickOnItem(0);
		Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000);
		Host.idleFor(300);
		Host.screenshot(ShadowDialog.getLatestDialog(), "issue4-myissues-3-deleting");
		Host.idleUntil(() -> grid.getAdapter().getCount() == 1, 10000);
		Host.screenshot(main, "issue4-myissues-4-after");
		assertFalse(new File(Application.getDownloadDirectory(), "swfn-2012-10-04").exists());
		assertEquals("swfn-2012-10-11", ((IIssue) grid.getItemAtPosition(0)).getKey());
		assertEquals(1, grid.getChildCount());

		// Auto-delete deletes on its own thread and then has the tab rescan.
		((IIssue) grid.getItemAtPosition(0)).delete();
		Thread autoDelete = new Thread(((MyIssuesFragment) main.getSupportFragmentManager().findFragmentByTag(MyIssuesFragment.TAG))::updateData);
		autoDelete.start();
		autoDelete.join();
		Host.idleUntil(() -> grid.getAdapter().getCount() == 0, 5000);
	}
}

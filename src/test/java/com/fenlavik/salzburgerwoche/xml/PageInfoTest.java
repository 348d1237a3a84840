/*
 * Tests how an issue reads its page info file, using an IssueImpl in the download directory. Each
 * test writes the XML itself. One test checks that a truncated file gives null pages and that a
 * later, complete file is read on the next call. The other checks that an overlay with no id still
 * gets blocks that belong to a news item.
 */
package com.fenlavik.salzburgerwoche.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import at.apa.pdfwlclient.Application;

import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;

import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading an issue's page info: a broken file is read again, and overlays find their article. */
@RunWith(RobolectricTestRunner.class)
public class PageInfoTest {
	/**
	 * Only the opening tag, so each test adds its own children and closing tag; page 2 is made by
	 * replacing the number.
	 */
	private static final String PAGE = "<page nr=\"1\" pdf_link=\"\" width=\"300\" height=\"420\">";

	private final IssueImpl issue = new IssueImpl(Application.getDownloadDirectory(), "swfn-2012-11-01");

	/**
	 * Creates the issue folder first, since FileWriter does not create missing parent directories.
	 */
	@Before
	public void folder() {
		issue.getDirectory().mkdirs();
	}

	private void write(String xml) throws Exception {
		try (FileWriter w = new FileWriter(issue.getPageInfo())) {
			w.write(xml);
		}
	}

	@Test
	public void aTruncatedFileGivesNoPagesAndIsReadAgain() throws Exception {
		ISubIssue sub = issue.getSubIssues().get(0);
		write("<pageinfo>" + PAGE + "</page><page nr=");
		assertNull(sub.getPages());
		// Same sub-issue object as before, so the null result from the broken file was not kept.
		write("<pageinfo>" + PAGE + "</page>" + PAGE.replace("\"1\"", "\"2\"") + "</page></pageinfo>");
		assertEquals(2, sub.getPages().size());
	}

	@Test
	public void anOverlayWithoutIdFindsItsBlocks() throws Exception {
		write("<pageinfo>" + PAGE + "<overlay x=\"1\" y=\"2\" w=\"30\" h=\"40\"/></page></pageinfo>");
		IPage page = issue.getSubIssues().get(0).getPages().get(0);
		assertEquals(1, page.getBlocks().get(0).getAssignedNewsItem().getBlocksOfNewsItem().size());
	}
}

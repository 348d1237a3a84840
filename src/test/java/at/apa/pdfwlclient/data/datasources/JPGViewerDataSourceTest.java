/*
 * Checks JPGViewerDataSource's selection and neighbours on issues written to disk as page info
 * XML. Each test selects a spread or a page and reads the previous, selected and next pages as a
 * string of page numbers. The qualifiers pick tablet portrait, tablet landscape or phone, which
 * change what is selected and what the neighbours hold.
 */
package at.apa.pdfwlclient.data.datasources;

import static org.junit.Assert.assertEquals;

import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.views.BaseHorizontalScrollView.PageSelected;

import com.fenlavik.salzburgerwoche.xml.IssueImpl;
import com.selvivex.epaper.model.IPage;

import java.io.FileWriter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Which pages a spread holds and which spreads are its neighbours, on a 6-page issue. */
@RunWith(RobolectricTestRunner.class)
public class JPGViewerDataSourceTest {

	private final JPGViewerDataSource data = new JPGViewerDataSource();
	private List<IPage> p;

	@Before
	public void sixPages() throws Exception {
		data.issue = issue("swfn-2012-11-01", 1, 6);
		p = data.issue.getSubIssues().get(0).getPages();
	}

	/** An issue whose one sub issue holds the pages numbered first to last. */
	private static IssueImpl issue(String key, int first, int last) throws Exception {
		// Writes the page info file into the issue's directory: one page element per number from
		// first to last, each 300 by 420 with an empty PDF link.
		IssueImpl issue = new IssueImpl(Application.getDownloadDirectory(), key);
		issue.getDirectory().mkdirs();
		try (FileWriter w = new FileWriter(issue.getPageInfo())) {
			w.write("<pageinfo>");
			for (int i = first; i <= last; i++) {
				w.write("<page nr=\"" + i + "\" pdf_link=\"\" width=\"300\" height=\"420\"/>");
			}
			w.write("</pageinfo>");
		}
		return issue;
	}

	/**
	 * Prints each page's number, with "-" for null, so a spread with no left page and page 1 reads
	 * "-1".
	 */
	private static String numbers(IPage... pages) {
		StringBuilder s = new StringBuilder();
		for (IPage page : pages) {
			s.append(page == null ? "-" : page.getNumber());
		}
		return s.toString();
	}

	/**
	 * Formats as "previous [left right] next", where previous and next are two pages each. For
	 * example, pages 4 and 5 of six give "23 [45] 6-".
	 */
	private String spread(IPage left, IPage right, int index, boolean swapped) {
		data.setSelectedDoublePage(left, right, index, swapped);
		return numbers(data.getPreviousPage()) + " [" + numbers(data.getSelectedPage(), data.getSelectedRightPage()) + "] "
				+ numbers(data.getNextPage());
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-port-mdpi")
	public void spreadsAreTheCoverThenPairsFromPageTwo() {
		assertEquals("-- [-1] 23", spread(null, p.get(0), 0, false));
		assertEquals("-1 [23] 45", spread(p.get(1), p.get(2), 1, false));
		// A null right page at index 1 still yields the full spread of pages 2 and 3.
		assertEquals("-1 [23] 45", spread(p.get(1), null, 1, false));
		assertEquals("23 [45] 6-", spread(p.get(3), p.get(4), 3, false));
		assertEquals("45 [6-] --", spread(p.get(5), null, 5, false));
		// An even page shown as the right page brings its left partner.
		assertEquals("-2 [23] 45", spread(null, p.get(2), 1, true));
		// In portrait the flag splits the spread: 4 selects the right page and 3 the left.
		data.setLeftRightFlag(4);
		assertEquals(PageSelected.RIGHT_PAGE, data.getPageSelected());
		data.setLeftRightFlag(3);
		assertEquals(PageSelected.LEFT_PAGE, data.getPageSelected());
	}

	/** A five-page sub issue followed by a four-page one: the last spreads lead on to the next sub issue's first page. */
	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land-mdpi")
	public void spreadsGoOnIntoTheNextSubIssue() throws Exception {
		data.issue = issue("swfn-2012-11-08", 1, 5);
		data.issue.getSubIssues().add(issue("swfn-2012-11-15", 6, 9).getSubIssues().get(0));
		p = data.issue.getSubIssues().get(0).getPages();
		// The first sub issue has five pages, so the spread of 4 and 5 leads to pages 6 and 7 of
		// the second sub issue.
		assertEquals("23 [45] 67", spread(p.get(3), p.get(4), 3, false));
		assertEquals("-2 [23] 45", spread(null, p.get(2), 1, true));
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land-mdpi")
	public void landscapeAlwaysSelectsTheWholeSpread() {
		data.setLeftRightFlag(3);
		assertEquals(PageSelected.DOUBLE_PAGE, data.getPageSelected());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void onPhonesNeighboursAreSinglePages() {
		// On phones each neighbour is one page given twice, e.g. "33" before page 4 and "55" after
		// it.
		data.setSelectedPage(p.get(0), 0);
		assertEquals("--1 22", numbers(data.getPreviousPage()) + numbers(data.getSelectedPage()) + " " + numbers(data.getNextPage()));
		data.setSelectedPage(p.get(3), 3);
		assertEquals("334 55", numbers(data.getPreviousPage()) + numbers(data.getSelectedPage()) + " " + numbers(data.getNextPage()));
		data.setSelectedPage(p.get(5), 5);
		assertEquals("556 --", numbers(data.getPreviousPage()) + numbers(data.getSelectedPage()) + " " + numbers(data.getNextPage()));
	}
}

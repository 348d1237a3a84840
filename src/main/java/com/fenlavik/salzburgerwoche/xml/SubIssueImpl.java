/*
 * Sub-issue that shares its owning issue's directory and loads its pages lazily by running
 * PageHandler over the issue's page-info file through Helper.parse, keeping the result after the
 * first successful parse.
 */
package com.fenlavik.salzburgerwoche.xml;

import android.util.Log;

import com.selvivex.epaper.Helper;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import org.xml.sax.InputSource;

public class SubIssueImpl implements ISubIssue {

	private IIssue issue;

	private Vector<IPage> pages;
	
	public SubIssueImpl(IIssue issue) {
		this.issue = issue;
	}

	@Override
	public void createDirectory() {
		this.issue.getDirectory().mkdirs();
		// The issue directory is made first because mkdir creates only the last path element.
		this.issue.getHighresDirectory().mkdir();
	}

	@Override
	public Vector<IPage> getPages() {
		// Pages are parsed once. If reading or parsing fails, pages stay null, null is returned and
		// the next call tries again.
		if (pages == null) {
			try {
				File pageInfo = issue.getPageInfo();
				PageHandler handler = new PageHandler(this);
				FileInputStream in = new FileInputStream(pageInfo);
				try {
					// Pages collected before a parse failure are dropped rather than kept as a
					// partial list.
					if (Helper.parse(new InputSource(in), handler)) {
						pages = handler.getPages();
					}
				} finally {
					// Closing in finally releases the file even when parsing throws.
					in.close();
				}
				
			} catch (Exception e) {
				Log.w("SalzburgerWoche", "Reading issue details failed", e);
			}
		}

		return pages;
	}

	@Override
	public IIssue getOwner() {
		return issue;
	}
	
	@Override
	public File getDirectory() {
		return this.issue.getDirectory();
	}
}

/*
 * Contract for a part of an issue that supplies its pages and directory.
 */
package com.selvivex.epaper.model;

import java.io.File;
import java.util.Vector;

public interface ISubIssue {

	IIssue getOwner();

	File getDirectory();

	Vector<IPage> getPages();

	void createDirectory();

}

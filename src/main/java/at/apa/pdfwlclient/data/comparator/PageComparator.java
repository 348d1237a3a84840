/*
 * Sorts pages by width, widest first. Pages of equal width compare as 0 and keep their order in a
 * stable sort.
 */
package at.apa.pdfwlclient.data.comparator;

import com.selvivex.epaper.model.IPage;

import java.util.Comparator;

public class PageComparator implements Comparator<IPage> {
    @Override
    public int compare(IPage o1, IPage o2) {
        if (o1.getWidth() == o2.getWidth()) {
            return 0;
        } else if (o1.getWidth() > o2.getWidth()) {
            return -1;
        } else {
            return 1;
        }
    }
}

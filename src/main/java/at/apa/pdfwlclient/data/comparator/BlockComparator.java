/*
 * Sorts blocks so that those marked as first come after all others. Any other pair compares equal,
 * so a stable sort keeps their order.
 */
package at.apa.pdfwlclient.data.comparator;

import com.selvivex.epaper.model.Block;

import java.util.Comparator;

public class BlockComparator implements Comparator<Block> {
    @Override
    public int compare(final Block o1, final Block o2) {
        if (o1.isFirstBlock() && !o2.isFirstBlock()) {
            return 1;
        } else if (!o1.isFirstBlock() && o2.isFirstBlock()) {
            return -1;
        } else {
            return 0;
        }
    }
}

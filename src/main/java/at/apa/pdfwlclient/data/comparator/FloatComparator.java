/*
 * Sorts Float values in descending order. Values equal by reference or by float value compare as
 * 0.
 */
package at.apa.pdfwlclient.data.comparator;

import java.util.Comparator;

public class FloatComparator implements Comparator<Float> {
    @Override
    public int compare(Float val1, Float val2) {
        if (val1 == val2 || val1.floatValue() == val2.floatValue()) {
            return 0;
        } else if (val1 > val2) {
            return -1;
        } else {
            return 1;
        }
    }
}

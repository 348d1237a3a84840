/*
 * Holds a polygon as parallel x and y vertex arrays plus a vertex count, and answers hit tests and
 * vertex extremes by scanning the first polySides entries of those arrays.
 */
package at.apa.pdfwlclient.data;

import android.graphics.Point;

import java.io.Serializable;

public class Polygon implements Serializable {
    private static final long serialVersionUID = -6015453023048115118L;

    //the following data can thankfully be serialized
    private int polySides;
    private int [] polyX;
    private int [] polyY;


    /**
     * Keeps the given arrays rather than copying them, so later changes to them show here. Both
     * must hold at least ps entries, and ps must be at least 1 for the getters, which start from
     * index 0.
     */
    public Polygon(int [] px, int [] py, int ps) {

        polyX = px;
        polyY = py;
        polySides = ps;
    }
    /**
     * Even-odd ray test: each edge crossing the horizontal line at y flips the result when its
     * crossing lies left of x. For the square (0,0),(10,0),(10,10),(0,10) and the point (5,5),
     * only the left edge, crossing at x=0, counts, so the result is true.
     */
    public boolean contains(int x, int y) {
        boolean oddTransitions = false;
        for (int i = 0, j = polySides -1; i < polySides; j=i++) {
            // An edge counts only with one end strictly below y and the other at or above it, so a
            // vertex lying on y is counted once.
            if ((polyY[i] < y && polyY[j] >= y) || (polyY[j] < y && polyY[i] >= y)) {
                if ( (polyX[i]+ (y-polyY[i]) / (float) (polyY[j]-polyY[i]) * (polyX[j]-polyX[i])) < x) {
                    oddTransitions = !oddTransitions;
                }
            }
        }
        return oddTransitions;
    }



    public int getHeight() {
        int min = polyY[0];
        int max = polyY[0];

        for(int i = 1; i < polySides; ++i) {
            if(polyY[i] < min) {
                min = polyY[i];
            }

            if(polyY[i] > max) {
                max = polyY[i];
            }
        }

        return max - min;
    }

    /**
     * Returns a vertex, not a bounding-box corner: the smallest y wins, and ties go to the smaller
     * x.
     */
    public Point getTopLeft() {
        int curX = polyX[0];
        int curY = polyY[0];

        for(int i = 1; i < polySides; ++i) {
            if(polyY[i] < curY || (polyY[i] == curY && polyX[i] < curX)) {
                curX = polyX[i];
                curY = polyY[i];
            }
        }

        return new Point(curX, curY);
    }

    /**
     * Picks the largest x, and ties go to the larger y.
     */
    public Point getBottomRight() {
        int curX = polyX[0];
        int curY = polyY[0];

        for(int i = 1; i < polySides; ++i) {
            if(polyX[i] > curX || (polyX[i] == curX && polyY[i] > curY)) {
                curX = polyX[i];
                curY = polyY[i];
            }
        }

        return new Point(curX, curY);
    }

}

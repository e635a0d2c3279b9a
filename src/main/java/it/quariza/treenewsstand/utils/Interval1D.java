package it.quariza.treenewsstand.utils;

/**
 * Closed interval with low <= high, enforced by the constructor; a single point such as [4, 4] is
 * allowed.
 */
public class Interval1D implements Comparable<Interval1D> {
    public final int low;  // left endpoint
    public final int high; // right endpoint

    /**
     * Initializes a new interval [left, right].
     *
     * @param left  the left endpoint
     * @param right the right endpoint
     * @throws RuntimeException if (left > right)
     */
    public Interval1D(int left, int right) {
        if (left > right) throw new RuntimeException("Illegal interval");
        this.low = left;
        this.high = right;
    }

    /**
     * Does this interval intersect that one?
     *
     * @param that the other interval
     * @return <tt>true</tt> if this interval intersects the argument interval;
     * <tt>false</tt> otherwise
     */
    public boolean intersects(Interval1D that) {
        // Endpoints are inclusive, so [1, 3] and [3, 5] intersect but [1, 3] and [4, 5] do not.
        return that.high >= this.low && this.high >= that.low;
    }

    /**
     * Does this interval contain x?
     *
     * @param x the value
     * @return <tt>true</tt> if this interval contains the value <tt>x</tt>;
     * <tt>false</tt> otherwise
     */
    public boolean contains(int x) {
        return (low <= x) && (x <= high);
    }

    /**
     * Compares this interval to that interval by left endpoint, then by
     * right endpoint.
     *
     * @param that the other interval
     * @return <tt>-1</tt> if this interval orders before that interval,
     * <tt>+1</tt> if it orders after, and <tt>0</tt> if both endpoints are equal
     */
    @Override
    public int compareTo(Interval1D that) {
        // Orders by low, then high: [1, 5] < [1, 7] < [2, 3].
        if (this.low < that.low) return -1;
        if (this.low > that.low) return +1;
        if (this.high < that.high) return -1;
        if (this.high > that.high) return +1;
        return 0;
    }

    /**
     * Returns the string representation of the one-dimensional interval.
     *
     * @return the string representation of this interval
     */
    @Override
    public String toString() {
        return "[" + low + ", " + high + "]";
    }

}

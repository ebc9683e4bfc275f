package cb.mega.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Stores values under keys of a fixed number of dimensions and finds the nearest to a key. Past
 * the size limit the oldest point is dropped.
 */
public final class KdTree {

    // Farthest first
    private static final Comparator FARTHEST = new Comparator() {
        public int compare(Object a, Object b) {
            return Double.compare(((DataPoint)b).distance, ((DataPoint)a).distance);
        }
    };

    private int dimensions, sizeLimit;
    // Oldest first
    private LinkedList points;

    public KdTree(int dimensions, int sizeLimit) {
        this.dimensions = dimensions;
        this.sizeLimit = sizeLimit;
        points = new LinkedList();
    }

    public void addPoint(double[] key, Object value) {
        points.add(new DataPoint(key, value, 0));
        if (points.size() > sizeLimit) {
            points.removeFirst();
        }
    }

    /**
     * The count points nearest the key by Euclidean distance, nearest first if sorted.
     */
    public List nearestNeighbors(double[] key, int count, boolean sorted) {

        // Keep the count nearest so far, the farthest of them on top
        PriorityQueue nearest = new PriorityQueue(count + 1, FARTHEST);
        for (Object o : points) {
            DataPoint point = (DataPoint)o;
            double sum = 0;
            for (int i = 0; i < dimensions; i++) {
                sum += (point.key[i] - key[i]) * (point.key[i] - key[i]);
            }
            nearest.add(new DataPoint(point.key, point.value, Math.sqrt(sum)));
            if (nearest.size() > count) {
                nearest.poll();
            }
        }

        List result = new ArrayList(nearest);
        if (sorted) {
            Collections.sort(result, Collections.reverseOrder(FARTHEST));
        }
        return result;
    }
}

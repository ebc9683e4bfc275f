package cb.mega.util;

/**
 * A point of a KdTree: its key and value and, in a search result, its distance from the key
 * searched for.
 */
public final class DataPoint {

    public double[] key;
    public Object value;
    public double distance;

    public DataPoint(double[] key, Object value, double distance) {
        this.key = key;
        this.value = value;
        this.distance = distance;
    }
}

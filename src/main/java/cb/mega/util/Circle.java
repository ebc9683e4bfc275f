package cb.mega.util;

import java.awt.geom.Point2D;
import java.util.Arrays;

/**
 * A circle, such as a wave's front at one tick.
 */
public final class Circle {

    private Point2D.Double center;
    private double radius;

    public Circle(Point2D.Double center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    /**
     * The points where the segment crosses this circle, the one nearest its start first.
     */
    public Point2D.Double[] intersections(LineSegment segment) {

        // Points start + t * (end - start) with t in 0..1 at distance radius from the centre
        double dx = segment.end.x - segment.start.x;
        double dy = segment.end.y - segment.start.y;
        double fx = segment.start.x - center.x;
        double fy = segment.start.y - center.y;
        double a = dx * dx + dy * dy;
        double b = 2 * (fx * dx + fy * dy);
        double c = fx * fx + fy * fy - radius * radius;
        double root = Math.sqrt(b * b - 4 * a * c);

        // A miss gives NaN here and so no points
        double[] ts = {(-b - root) / (2 * a), (-b + root) / (2 * a)};
        Point2D.Double[] points = new Point2D.Double[2];
        int count = 0;
        for (int i = 0; i < 2; i++) {
            if ((ts[i] >= 0) && (ts[i] <= 1) && ((i == 0) || (root > 0))) {
                points[count++] = new Point2D.Double(segment.start.x + ts[i] * dx,
                  segment.start.y + ts[i] * dy);
            }
        }

        return Arrays.copyOf(points, count);
    }
}

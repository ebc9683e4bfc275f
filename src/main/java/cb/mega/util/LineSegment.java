package cb.mega.util;

import java.awt.geom.Point2D;

/**
 * A straight path between two points, such as a bullet's over one tick.
 */
public final class LineSegment {

    Point2D.Double start, end;

    public LineSegment(Point2D.Double start, Point2D.Double end) {
        this.start = start;
        this.end = end;
    }
}

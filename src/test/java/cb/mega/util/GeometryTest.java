/*
 * Tests that circle and segment crossings come back in the order the segment runs, the bearing
 * span a robot covers seen from a point, and a four-dimensional KdTree capped at 1000 points. The
 * tree test checks its answers against brute-force Euclidean distances over the newest 1000 of
 * 1200 random keys, so it also checks that the 200 oldest were dropped.
 */
package cb.mega.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cb.mega.BattleComponent;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * The geometry and the nearest-neighbour search that waves rest on.
 */
public class GeometryTest {

    @Test
    public void aCircleIsCrossedNearestTheSegmentStartFirst() {
        Circle circle = new Circle(new Point2D.Double(0, 0), 10);
        // The segment runs left to right, so the crossing at x = -10 comes first and the reversed
        // segment below gives the opposite order.
        Point2D.Double[] through = circle.intersections(segment(-20, 0, 20, 0));
        assertEquals("[Point2D.Double[-10.0, 0.0], Point2D.Double[10.0, 0.0]]", Arrays.toString(through));
        Point2D.Double[] back = circle.intersections(segment(20, 0, -20, 0));
        assertEquals("[Point2D.Double[10.0, 0.0], Point2D.Double[-10.0, 0.0]]", Arrays.toString(back));
        // The segment starts at the centre, inside the circle, so only the exit at (0, 10) counts.
        assertEquals(1, circle.intersections(segment(0, 0, 0, 20)).length);
        // The line y = 11 passes outside radius 10, so there is no crossing.
        assertEquals(0, circle.intersections(segment(-20, 11, 20, 11)).length);
        // Both ends lie inside the circle, so the segment never reaches the boundary.
        assertEquals(0, circle.intersections(segment(-5, 0, 5, 0)).length);
    }

    @Test
    public void aRobotCoversTheBearingsOfItsCorners() {
        AngleRange range = BattleComponent.botAngleRange(new Point2D.Double(0, 0), new Point2D.Double(0, 100));
        // The expected bounds are the bearings to corners at (±18, 82), which is a box 18 wide on
        // each side of a target 100 away.
        assertEquals(-Math.atan2(18, 82), range.getStart(), 1e-9);
        assertEquals(Math.atan2(18, 82), range.getEnd(), 1e-9);
    }

    @Test
    public void theNearestPointsAreExactAndTheOldestGoPastTheLimit() {
        // A fixed seed makes the 1200 keys the same on every run.
        Random random = new Random(1);
        KdTree tree = new KdTree(4, 1000);
        double[][] keys = new double[1200][4];
        for (int i = 0; i < keys.length; i++) {
            for (int d = 0; d < 4; d++) {
                keys[i][d] = random.nextDouble();
            }
            tree.addPoint(keys[i], Integer.valueOf(i));
        }

        // Against every distance from the 1000 newest
        double[] key = {0.5, 0.5, 0.5, 0.5};
        double[] distances = new double[1000];
        // Only keys 200 to 1199 should remain, because the tree holds 1000 points and these are
        // the newest.
        for (int i = 200; i < 1200; i++) {
            double sum = 0;
            for (int d = 0; d < 4; d++) {
                sum += (keys[i][d] - key[d]) * (keys[i][d] - key[d]);
            }
            distances[i - 200] = Math.sqrt(sum);
        }
        Arrays.sort(distances);
        // With true, the results are compared slot by slot with the sorted distances, so they must
        // come back nearest first.
        List nearest = tree.nearestNeighbors(key, 50, true);
        assertEquals(50, nearest.size());
        for (int i = 0; i < 50; i++) {
            DataPoint point = (DataPoint)nearest.get(i);
            assertEquals(distances[i], point.distance, 1e-12);
            // assertSame checks that the tree keeps the caller's own key array.
            assertSame(keys[((Integer)point.value).intValue()], point.key);
        }
        // Asking for 5000 returns only the 1000 points kept.
        assertEquals(1000, tree.nearestNeighbors(key, 5000, false).size());
        // The farthest point kept sits at index 999.
        assertEquals(distances[999], ((DataPoint)tree.nearestNeighbors(key, 5000, true).get(999)).distance, 1e-12);
    }

    static LineSegment segment(double x1, double y1, double x2, double y2) {
        return new LineSegment(new Point2D.Double(x1, y1), new Point2D.Double(x2, y2));
    }
}

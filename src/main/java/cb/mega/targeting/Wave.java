/*
 * Holds one detected enemy wave: origin, fire tick, speed, aim angle, lateral direction, and
 * per-bin danger and visited marks.
 */
package cb.mega.targeting;

import java.awt.geom.Point2D;

final class Wave {

    EnemyInfo target;
    double angle, speed;
    int direction;
    long fireTime;
    Point2D.Double origin;
    double[] factors, danger;
    int[] visited;

    Wave(WaveSurfer s) {

        origin = new Point2D.Double();
        danger = new double[141];
        visited = new int[141];
    }
}

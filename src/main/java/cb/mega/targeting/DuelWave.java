/*
 * One detected enemy shot: origin, fire tick, speed, reference bearing and orientation, features,
 * and per-bin danger and visited marks.
 */
package cb.mega.targeting;

import java.awt.geom.Point2D;

final class DuelWave {
   EnemyData enemy;
   Point2D.Double origin;
   double speed;
   double absoluteBearing;
   long fireTime;
   int orientation;
   double[] factors;
   double[] danger;
   int[] visited;

   DuelWave(DuelStrategy owner) {
      this.origin = new Point2D.Double();
      this.danger = new double[141];
      this.visited = new int[141];
   }
}

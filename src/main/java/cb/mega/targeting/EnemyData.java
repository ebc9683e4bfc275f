/*
 * Per-enemy memory: newest-first scan history, live waves, energy and last position, and a
 * four-dimensional KdTree of guess factors kept across rounds.
 */
package cb.mega.targeting;

import cb.mega.util.KdTree;

import java.awt.geom.Point2D;
import java.util.ArrayList;

final class EnemyData {
   public long waveCount = 0L;
   boolean active;
   double energy;
   Point2D.Double lastPosition;
   ArrayList waves;
   ArrayList velocities;
   ArrayList bearings;
   KdTree factorStats;

   EnemyData(DuelStrategy owner) {
      this.lastPosition = new Point2D.Double();
      this.waves = new ArrayList();
      this.velocities = new ArrayList();
      this.bearings = new ArrayList();
      this.factorStats = new KdTree(4, 5000);

      // seed every speed with two initial guess factors
      for(double speed = 0.0D; speed <= 8.0D; ++speed) {
         // Speeds 0 to 8 give factor 0 from 0 to 2 in steps of 0.25, as in onScannedRobot; 18
         // points in all.
         double[] point = new double[]{speed * 2.0D * 0.125D, 0.0D, 0.0D, 10.0D};
         this.factorStats.addPoint(point, new Double(0.0D));
         this.factorStats.addPoint(point, new Double(speed / 8.0D));
      }

   }
}

/*
 * Records one of our bullets so its path can be projected.
 */
package cb.mega.targeting;

import java.awt.geom.Point2D;

final class FiredShot {
   Point2D.Double origin;
   long time;
   double heading;
   double power;
   double velocity;

   FiredShot(DuelStrategy owner) {
   }
}

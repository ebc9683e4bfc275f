package cb.mega;

import cb.mega.util.AngleRange;
import cb.mega.util.BulletFiredEvent;

import java.awt.geom.Point2D;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.util.Utils;

/**
 * Base of every strategy: the robot's events, one move a tick, and shared geometry.
 */
public abstract class BattleComponent {

    // --- EVENTS ---

    public abstract void onStatus(StatusEvent e);

    public abstract void onScannedRobot(ScannedRobotEvent e);

    public abstract void onRobotDeath(RobotDeathEvent e);

    public abstract void onBulletHit(BulletHitEvent e);

    public abstract void onBulletMissed(BulletMissedEvent e);

    public abstract void onBulletHitBullet(BulletHitBulletEvent e);

    public abstract void onHitByBullet(HitByBulletEvent e);

    public abstract void onBulletFired(BulletFiredEvent e);

    public abstract void onRoundStart(int n);

    // Called once a tick; sets the robot's movement
    public abstract void act();

    // --- GEOMETRY ---
    // Angles are Robocode's: radians, 0 is north, clockwise.

    public static Point2D.Double project(Point2D.Double from, double angle, double distance) {
        return new Point2D.Double(from.x + Math.sin(angle) * distance,
          from.y + Math.cos(angle) * distance);
    }

    public static double absoluteBearing(Point2D.Double from, Point2D.Double to) {
        return Math.atan2(to.x - from.x, to.y - from.y);
    }

    // The widest angle a robot at full speed 8 can cover while the bullet flies
    public static double maxEscapeAngle(double bulletSpeed) {
        return Math.asin(8 / bulletSpeed);
    }

    public static double clamp(double min, double value, double max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * The absolute bearings from origin that the 36 by 36 robot body at botPosition covers.
     */
    public static AngleRange botAngleRange(Point2D.Double origin, Point2D.Double botPosition) {

        double center = absoluteBearing(origin, botPosition);
        double min = 0, max = 0;

        // Widen the range to each corner of the body, measured from the bearing to its centre
        for (int corner = 0; corner < 4; corner++) {
            Point2D.Double point = new Point2D.Double(botPosition.x + ((corner & 1) == 0 ? -18 : 18),
              botPosition.y + ((corner & 2) == 0 ? -18 : 18));
            double offset = Utils.normalRelativeAngle(absoluteBearing(origin, point) - center);
            min = Math.min(min, offset);
            max = Math.max(max, offset);
        }
        return new AngleRange(center + min, center + max);
    }
}

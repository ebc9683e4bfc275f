/*
 * Holds one fired bullet's start point, fire tick, heading, power and speed.
 */
package cb.mega.targeting;

import java.awt.geom.Point2D;

final class BulletRecord {

    Point2D.Double origin;

    long fireTime;
    double heading;
    double power;
    double speed;

    BulletRecord(WaveSurfer s) {
    }
}

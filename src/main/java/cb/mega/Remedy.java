package cb.mega;

import cb.mega.targeting.StrategySwitcher;
import cb.mega.util.BulletFiredEvent;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

/**
 * The robot: a spinning or locked radar, a head-on gun, and StrategySwitcher moving the body.
 */
public class Remedy extends TeamRobot {

    /**
     * Made in the first round and kept for the whole battle, so what the strategies learn carries
     * from round to round. Its calls on the first round's robot still reach the robot later.
     */
    private static StrategySwitcher strategy;

    public void run() {

        if (strategy == null) {
            strategy = new StrategySwitcher(this);
        }
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        strategy.onRoundStart(getRoundNum());

        while (true) {
            // Spin the radar until a lock holds it
            if (getRadarTurnRemainingRadians() == 0) {
                setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
            }
            strategy.act();
            execute();
        }
    }

    public void onScannedRobot(ScannedRobotEvent e) {

        strategy.onScannedRobot(e);
        if (isTeammate(e.getName())) {
            return;
        }

        // With one enemy left, lock the radar on it so it is scanned every tick
        double absBearing = getHeadingRadians() + e.getBearingRadians();
        if (getOthers() == 1) {
            setTurnRadarRightRadians(2 * Utils.normalRelativeAngle(absBearing - getRadarHeadingRadians()));
        }

        // Head-on gun
        setTurnGunRightRadians(Utils.normalRelativeAngle(absBearing - getGunHeadingRadians()));
        Bullet bullet = setFireBullet(2);
        if (bullet != null) {
            strategy.onBulletFired(new BulletFiredEvent(bullet, getTime()));
        }
    }

    public void onStatus(StatusEvent e) {
        // The first status comes before the first run() has made the switcher
        if (strategy != null) {
            strategy.onStatus(e);
        }
    }

    public void onRobotDeath(RobotDeathEvent e) {
        strategy.onRobotDeath(e);
    }

    public void onBulletHit(BulletHitEvent e) {
        strategy.onBulletHit(e);
    }

    public void onBulletMissed(BulletMissedEvent e) {
        strategy.onBulletMissed(e);
    }

    public void onBulletHitBullet(BulletHitBulletEvent e) {
        strategy.onBulletHitBullet(e);
    }

    public void onHitByBullet(HitByBulletEvent e) {
        strategy.onHitByBullet(e);
    }
}

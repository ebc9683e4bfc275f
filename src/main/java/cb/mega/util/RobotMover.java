package cb.mega.util;

import cb.mega.BattleComponent;
import cb.mega.Remedy;

import java.awt.geom.Point2D;

import robocode.util.Utils;

/**
 * Drives the robot to a point: turns the short way toward it, backing up when it lies behind.
 */
public final class RobotMover {

    private Remedy robot;

    public RobotMover(Remedy robot) {
        this.robot = robot;
    }

    // Sets the turn and the move; the robot executes them
    public void goTo(Point2D.Double destination) {

        Point2D.Double position = new Point2D.Double(robot.getX(), robot.getY());
        double turn = Utils.normalRelativeAngle(
          BattleComponent.absoluteBearing(position, destination) - robot.getHeadingRadians());
        double distance = position.distance(destination);

        // Behind us: back up, turning toward the reversed heading
        if (Math.abs(turn) > Math.PI / 2) {
            turn = Utils.normalRelativeAngle(turn + Math.PI);
            distance = -distance;
        }
        robot.setTurnRightRadians(turn);
        robot.setAhead(distance);
    }
}

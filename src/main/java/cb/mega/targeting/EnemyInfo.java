package cb.mega.targeting;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import cb.mega.util.KdTree;

/**
 * Stores data about a robot. Used for surfer strategy waves.
 */
final class EnemyInfo {

    boolean alive;
    public long waveCount = 0;
    double energy;
    Point2D.Double position = new Point2D.Double();

    ArrayList activeWaves = new ArrayList();
    ArrayList velocities,
              headings = new ArrayList();
    KdTree guessFactorStats;

    EnemyInfo(WaveSurfer s) {

        velocities = new ArrayList();

        guessFactorStats = new KdTree(4, 5000);

        double[] tempPoint;
        // Seeds 18 points. Speeds 0 to 8 give factor [0] from 0 to 2, with factor [3] at 10.
        // Each key gets guess factor 0 and speed / 8.
        for (double speed = 0; speed <= 8; speed += 1) {

            tempPoint = new double[4];
            tempPoint[0] = speed * 2 * 0.125;
            tempPoint[1] = 0.0;
            tempPoint[2] = 0.0;
            tempPoint[3] = 10;

            guessFactorStats.addPoint(tempPoint, Double.valueOf(0));
            guessFactorStats.addPoint(tempPoint, Double.valueOf(speed / 8));
        }
    }
}

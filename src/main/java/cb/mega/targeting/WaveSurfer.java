package cb.mega.targeting;

import cb.mega.BattleComponent;
import cb.mega.Remedy;
import cb.mega.util.AngleRange;
import cb.mega.util.BulletFiredEvent;
import cb.mega.util.Circle;
import cb.mega.util.DataPoint;
import cb.mega.util.LineSegment;
import cb.mega.util.RobotMover;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.util.Utils;

/**
 * Wave surfing movement that dodges enemy waves using guess-factor statistics.
 */
public final class WaveSurfer extends BattleComponent {

    private Remedy robot;
    private RobotMover mover;
    /**
     * Enemy name to EnemyInfo. Entries are created on first scan, death or bullet hit and are
     * never removed, so dead robots stay in every loop below.
     */
    private HashMap enemies;
    /**
     * Holds BulletRecord entries for our own bullets in flight. They are added in onBulletFired
     * and dropped once they leave the field or hit a bullet or a robot.
     */
    private ArrayList bullets;
    /**
     * Points visited by simulateMove. act clears it first, so it only holds the current tick's
     * predictions.
     */
    private ArrayList trail;
    
    private Rectangle2D.Double battleField;
    private Point2D.Double position;
    private Point2D.Double lastPosition;
    private Point2D.Double earlierPosition;
    private Point2D.Double destination;
    private Point2D.Double battleCenter;
    
    private long currentTime;
    private Wave targetWave;
    private double myEnergy;

    // --- CONSTRUCTOR ---

    public WaveSurfer(Remedy r) {

        robot = r;
        mover = new RobotMover(r);
        enemies = new HashMap();
        bullets = new ArrayList();
        trail = new ArrayList();

        // Inset by 20 on each side. An 800 by 600 field gives x from 20 to 780 and y from 20 to
        // 580.
        battleField = new Rectangle2D.Double(20, 20,
          r.getBattleFieldWidth() - 36 - 4, r.getBattleFieldHeight() - 36 - 4);
        position = new Point2D.Double();
        lastPosition = new Point2D.Double();
        earlierPosition = new Point2D.Double();
        destination = new Point2D.Double();
        battleCenter = new Point2D.Double(r.getBattleFieldWidth() / 2,
          r.getBattleFieldHeight() / 2);

        targetWave = null;
    }

    // --- SYSTEM EVENTS METHODS ---

    @Override
    public final void onStatus(StatusEvent e) {

        // Update my position
        myEnergy = robot.getEnergy();
        // Shift the history before reading the new position; in the other order all three points
        // would end up equal. earlierPosition is our position two status events ago.
        earlierPosition.setLocation(lastPosition);
        lastPosition.setLocation(position);
        position.setLocation(robot.getX(), robot.getY());

        // Set the 'current time'
        currentTime = robot.getTime();
    }

    /**
     * Tracks each enemy and turns its energy drops into waves aimed at us. It then updates the
     * enemy and ages all waves. Teammates are ignored.
     */
    @Override
    public final void onScannedRobot(ScannedRobotEvent e) {

        double absBearing, velocity;
        EnemyInfo enemy;
        String name;

        // Ignore scanned robot if it is teammate
        if (robot.isTeammate(name = e.getName())) {
            return;
        }

        // See if a robotinfo object already exists for the scanned robot. If not, create it
        if (!enemies.containsKey(name)) {
            enemies.put(name, new EnemyInfo(this));
        }

        // Store the info in a variable for later use
        enemy = (EnemyInfo)enemies.get(name);

        // Mark the enemy as alive
        enemy.alive = true;

        // Store our lateral velocity and the enemy's absolute bearing
        velocity = robot.getVelocity() * Math.sin(e.getBearingRadians());
        // Our speed times the sine of the bearing is our lateral velocity as this enemy sees it.
        // Headings store the bearing from the enemy back to us. Both lists are newest first, with
        // index 0 being this scan.
        absBearing = e.getBearingRadians() + robot.getHeadingRadians();
        enemy.velocities.add(0, Double.valueOf(velocity));
        enemy.headings.add(0, Double.valueOf(absBearing + Math.PI));

        // If we have detected as enemy bullet, create a new wave
        double deltaEnergy = enemy.energy - e.getEnergy();
        // An energy drop between 0.09 and 3.01 is read as a shot of power 0.1 to 3. Damage from
        // our own hits is already subtracted in onBulletHit, so it is not mistaken for a shot. At
        // least three scans are needed because index 2 is read below.
        if ((deltaEnergy < 3.01) && (deltaEnergy > 0.09) && (enemy.headings.size() > 2)) {

            // Get the closest enemy to this one
            EnemyInfo targetEnemy, closestEnemy = null;
            double distance, closestDist = Double.POSITIVE_INFINITY;
            Iterator ie = enemies.keySet().iterator();
            while (ie.hasNext()) {

                // If this is not the enemy firing, check it's distance
                if ((targetEnemy = ((EnemyInfo)enemies.get(ie.next()))) != enemy &&
                    targetEnemy.alive && (distance = targetEnemy.position.distance(enemy.position)) < closestDist) {

                    closestEnemy = targetEnemy;
                    closestDist = distance;
                }
            }

            // Only assume the bullet was aimed at us when no other enemy is
            // notably closer to the one firing
            if ((e.getDistance() - 50 < closestDist) || (closestEnemy == null)) {

                // Add new wave
                Wave wave = new Wave(this);
                wave.target = enemy;
                // The drop is seen one tick after the bullet left, so the wave starts a tick
                // earlier. Its direction and angle come from two scans back, index 2.
                wave.fireTime = robot.getTime() - 1;
                wave.speed = Rules.getBulletSpeed(deltaEnergy);
                // +1 when our lateral velocity then was zero or positive, else -1. It signs guess
                // factors relative to that movement.
                wave.direction = (((Double)enemy.velocities.get(2)).doubleValue() >= 0) ? 1 : -1;

                // Set the gun position and main lateral direction
                wave.angle = ((Double)enemy.headings.get(2)).doubleValue();
                // Copy, so the wave keeps a fixed origin. This is the enemy position from the
                // previous scan, because enemy.energy and enemy.position are only updated after
                // this block.
                wave.origin = (Point2D.Double)enemy.position.clone();

                // Predict this waves safe MEA, using earlier position as the starting point
                double dir = 20 * wave.direction;
                double heading = robot.getHeadingRadians();
                while (battleField.contains(project(earlierPosition, heading, dir))) {
                    dir *= 1.1;
                }

                // Update the shot's factors to match the current situation
                wave.factors = new double[4];
                // The four factors form the tree key and must keep this order, matching the seeds
                // in EnemyInfo. [0] is a quarter of the lateral speed, 2 at speed 8. [1] falls
                // with distance, 0.4 at 240. [2] falls with wall room, 0.35 at 120. [3] falls as
                // waves accumulate: 10 at first, 5 after 200.
                wave.factors[0] = 2 * Math.abs(((Double)enemy.velocities.get(2)).doubleValue()) * 0.125;
                wave.factors[1] = 1.2 / (1 + e.getDistance() * (1 / 120.0));
                wave.factors[2] = 0.7 / (1 + Math.abs(dir) * (1 / 120.0));
                wave.factors[3] = 10.0 / (1 + enemy.waveCount * 0.005);

                // Get the danger for each bin from our statistics table
                List buffer = wave.target.guessFactorStats.nearestNeighbors(wave.factors, 50, false);
                // Each of up to 50 neighbours adds 1/(1+distance), spread by a bell that halves 3
                // bins away. With a neighbour at bin 70, bin 73 gets weight/2 and bin 76 weight/5.
                for (ie = buffer.iterator(); ie.hasNext();) {
                    DataPoint dp = (DataPoint)ie.next();
                    int botIndex = guessFactorToBin(((Double)dp.value).doubleValue());
                    double weight = 1 / (1 + dp.distance);
                    for (int i = 0; i < 141; i++) {
                        wave.danger[i] += weight / (Math.pow((botIndex - i) / 3.0, 2) + 1);
                    }
                }

                // If no data is found, set all bins to one
                if (buffer.isEmpty()) {
                    // With no neighbours every bin gets a flat danger of 1.
                    for (int i = 0; i < 141; i++) {
                        wave.danger[i] = 1;
                    }
                }

                // After this, waveCount rises by one per detected wave and lowers factor [3] of the
                // next wave.
                enemy.activeWaves.add(wave);

                // Count the wave
                enemy.waveCount++;
            }
        }

        // Update the enemy's last detected energy
        enemy.energy = e.getEnergy();

        // Update his position
        enemy.position = project(position, absBearing, e.getDistance());

        // Update our bullet records and the enemy waves
        updateWaves();
    }

    /**
     * Creates the entry if needed, so a robot that dies unseen is still recorded as dead.
     */
    @Override
    public final void onRobotDeath(RobotDeathEvent e) {

        // See if a robotinfo object already exists for the robot that died. If not, create it
        if (!enemies.containsKey(e.getName())) {
            enemies.put(e.getName(), new EnemyInfo(this));
        }

        ((EnemyInfo)enemies.get(e.getName())).alive = false;
    }

    @Override
    public final void onBulletHit(BulletHitEvent e) {

        EnemyInfo enemy;

        // See if a robotinfo object already exists for the robot our bullet hit. If not, create it
        if (!enemies.containsKey(e.getName())) {
            enemies.put(e.getName(), new EnemyInfo(this));
        }

        enemy = ((EnemyInfo)enemies.get(e.getName()));
        // Lower the stored energy by our damage so this loss is not read as a shot at the next
        // scan. A power 3 bullet removes 16.
        enemy.energy -= Rules.getBulletDamage(e.getBullet().getPower());

        // Drop the record of our bullet, matched as in onBulletHitBullet
        Point2D.Double bulletLoc = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
        for (int i = 0; i < bullets.size(); i++) {
            BulletRecord bulletRecord = (BulletRecord)bullets.get(i);
            Point2D.Double bulletPos = project(bulletRecord.origin, bulletRecord.heading,
              (currentTime - 1 - bulletRecord.fireTime) * bulletRecord.speed);
            if ((bulletPos.distance(bulletLoc) < 20) &&
                (Math.abs(bulletRecord.power - e.getBullet().getPower()) < 0.01)) {
                bullets.remove(i);
                break;
            }
        }
    }

    @Override
    public final void onBulletMissed(BulletMissedEvent e) {
    }

    /**
     * Drops the record of our bullet and treats the enemy bullet as a wave hit at its location,
     * which adds a point to that enemy's tree.
     */
    @Override
    public final void onBulletHitBullet(BulletHitBulletEvent e) {

        BulletRecord bulletRecord;
        Point2D.Double bulletPos;

        // Find the record of our bullet that was hit
        Point2D.Double bulletLoc = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
        // Our bullet is matched at its position one tick back, within 20 pixels and 0.01 power.
        // Only the first match is removed.
        for (int i = 0; i < bullets.size(); i++) {

            // Create our bullet position
            bulletRecord = (BulletRecord)bullets.get(i);
            bulletPos = project(bulletRecord.origin, bulletRecord.heading,
              (currentTime - 1 - bulletRecord.fireTime) * bulletRecord.speed);

            // Are they the same bullet?
            if ((bulletPos.distance(bulletLoc) < 20) &&
                (Math.abs(bulletRecord.power - e.getBullet().getPower()) < 0.01)) {

                // Remove our bullet record
                bullets.remove(i);
                break;
            }
        }

        // Check for bullet on bullet collisions on enemy waves
        bulletLoc = new Point2D.Double(e.getHitBullet().getX(), e.getHitBullet().getY());
        Iterator ie = enemies.keySet().iterator();
        while (ie.hasNext()) {

            // Get the next enemy
            EnemyInfo enemy = (EnemyInfo)enemies.get(ie.next());

            // Check for at least 1 active wave
            if (enemy.activeWaves.isEmpty()) {
                continue;
            }

            // A wave matches when its radius is within 50 of the distance to the enemy bullet and
            // its speed fits that bullet's power. The first match wins.
            Wave wave = null, wave2;
            for (int i = 0; i < enemy.activeWaves.size(); i++) {

                // Get the wave
                wave2 = (Wave)enemy.activeWaves.get(i);

                // Find the correct wave
                if ((Math.abs((currentTime - wave2.fireTime) * wave2.speed - wave2.origin.distance(bulletLoc)) < 50) &&
                    (Math.abs(wave2.speed - Rules.getBulletSpeed(e.getHitBullet().getPower())) < 0.001)) {

                    wave = wave2;
                    break;
                }
            }

            // Did we find a wave?
            if (wave != null) {

                // Record the hit
                recordWaveHit(wave, bulletLoc);

                // Remove the wave
                enemy.activeWaves.remove(enemy.activeWaves.lastIndexOf(wave));

                // Recalculate the danger in each wave
                for (int i = 0; i < enemy.activeWaves.size(); i++) {

                    // Get the wave
                    wave = (Wave)enemy.activeWaves.get(i);

                    // Get the danger for each bin from our statistics table, starting afresh
                    wave.danger = new double[141];
                    List buffer = wave.target.guessFactorStats.nearestNeighbors(wave.factors, 50, false);
                    // Adds neighbour weights, now including the recorded hit, onto each remaining
                    // wave's cleared bins.
                    for (Iterator ie2 = buffer.iterator(); ie2.hasNext();) {
                        DataPoint dp = (DataPoint)ie2.next();
                        int botIndex = guessFactorToBin(((Double)dp.value).doubleValue());
                        double weight = 1 / (1 + dp.distance);
                        for (int b = 0; b < 141; b++) {
                            wave.danger[b] += weight / (Math.pow((botIndex - b) / 3.0, 2) + 1);
                        }
                    }

                    // If no data is found, set all bins to one
                    if (buffer.isEmpty()) {
                        for (int i2 = 0; i2 < 141; i2++) {
                            wave.danger[i2] = 1;
                        }
                    }
                }

                // Only the first enemy with a matching wave is handled.
                return;
            }
        }

    }

    @Override
    public final void onHitByBullet(HitByBulletEvent e) {

        Point2D.Double bulletLoc = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());

        // Get a handle on the bullet's owner
        EnemyInfo enemy;
        String enemyName = e.getBullet().getName();

        // Only handle bullets from enemies we know about
        if (enemies.containsKey(enemyName)) {

            enemy = (EnemyInfo)enemies.get(enemyName);

            // Make sure we have any active waves
            if (enemy.activeWaves.isEmpty()) {
                return;
            }

            // Loop through all the waves, looking for the correct one
            Wave wave = null, wave2;
            // Same matching as onBulletHitBullet, but the radius is compared with our own
            // position, and only the bullet owner's waves are searched.
            for (int i = 0; i < enemy.activeWaves.size(); i++) {

                // Get the wave in this bin
                wave2 = (Wave)enemy.activeWaves.get(i);

                // See if this is the right bullet
                if ((Math.abs((currentTime - wave2.fireTime) * wave2.speed - position.distance(wave2.origin)) < 50) &&
                    (Math.abs(wave2.speed - Rules.getBulletSpeed(e.getBullet().getPower())) < 0.001)) {

                    wave = wave2;
                    break;
                }
            }

            // Did we find a wave?
            if (wave != null) {

                // Record the hit
                recordWaveHit(wave, bulletLoc);

                // Remove the wave
                enemy.activeWaves.remove(enemy.activeWaves.lastIndexOf(wave));

                // Recalculate the danger in each wave
                for (int i = 0; i < enemy.activeWaves.size(); i++) {

                    // Get the wave
                    wave2 = (Wave)enemy.activeWaves.get(i);

                    // Get the danger for each bin from our statistics table, starting afresh
                    wave2.danger = new double[141];
                    List buffer = wave2.target.guessFactorStats.nearestNeighbors(wave2.factors, 50, false);
                    for (Iterator ie2 = buffer.iterator(); ie2.hasNext();) {
                        DataPoint dp = (DataPoint)ie2.next();
                        int botIndex = guessFactorToBin(((Double)dp.value).doubleValue());
                        double weight = 1 / (1 + dp.distance);
                        for (int b = 0; b < 141; b++) {
                            wave2.danger[b] += weight / (Math.pow((botIndex - b) / 3.0, 2) + 1);
                        }
                    }

                    // If no data is found, set all bins to one
                    if (buffer.isEmpty()) {
                        for (int i2 = 0; i2 < 141; i2++) {
                            wave2.danger[i2] = 1;
                        }
                    }

                }

                return;
            }

        }
    }

    /**
     * guessFactorStats and waveCount are kept across rounds, so learning carries over.
     * Everything tied to positions and time is cleared. Energy restarts at 100.
     */
    @Override
    public final void onRoundStart(int n) {

        EnemyInfo enemy;

        // Mark every robot as dead until it is scanned again
		for (Iterator ie = enemies.keySet().iterator(); ie.hasNext();) {

            enemy = ((EnemyInfo)enemies.get(ie.next()));
			enemy.alive = false;

            // Clear all active waves
            enemy.activeWaves.clear();

            // Clear all old headings and velocities
            enemy.headings.clear();
            enemy.velocities.clear();

            // Re-set the enemy energy level
            enemy.energy = 100.0;
        }

        // Clear the bullet trail
        trail.clear();

        // Clear all bullet waves
        bullets.clear();

        // Clear the next destination
        destination.setLocation(robot.getX(), robot.getY());
    }

    // --- MOVEMENT METHODS ---

    @Override
    public final void act() {

        // Clear the trail
        trail.clear();

        Iterator ie;

        // Find the firstly reached enemy wave
        EnemyInfo enemy;
        Wave wave = null;
        double distance, closest = Double.POSITIVE_INFINITY;
        for (ie = enemies.keySet().iterator(); ie.hasNext();) {

            enemy = (EnemyInfo)enemies.get(ie.next());
            for (int i = 0; i < enemy.activeWaves.size(); i++) {

                Wave temp = (Wave)enemy.activeWaves.get(i);
                // distance is the gap between us and the wave front. Waves within one tick of
                // reaching us are skipped, and the nearest remaining one is surfed.
                if (((distance = position.distance(temp.origin) - (currentTime - temp.fireTime) *
                  temp.speed) > temp.speed) && (distance < closest)) {

                    wave = temp;
                    closest = distance;
                }
            }
        }

        // No wave found?
        if (wave == null) {

            // Get the closest enemy
            EnemyInfo closestEnemy = null;
            double minDist = Double.POSITIVE_INFINITY;
            for (ie = enemies.keySet().iterator(); ie.hasNext();) {

                // Get the next enemy
                EnemyInfo checkEnemy = (EnemyInfo)enemies.get(ie.next());

                // Make sure it's alive
                if (!checkEnemy.alive) {
                    continue;
                }

                // Find the closest distance to that enemy
                if ((distance = position.distance(checkEnemy.position)) < minDist) {

                    minDist = distance;
                    closestEnemy = checkEnemy;
                }
            }

            // If we found no enemies, wander around
            if (closestEnemy == null) {
                // With no live enemy the cap is 1000 / 2.1, so the random 100 to 250 step always
                // applies.
                minDist = 1000;
            } else
                minDist = closestEnemy.position.distance(position) - 36;

            // Move away from the enemy, but don't get too far away
            distance = 100 + (Math.random() * 150);
            // Never move more than about half way to the closest enemy. One 336 away gives a cap
            // of (336 - 36) / 2.1, about 143.
            distance = Math.min(distance, minDist / 2.1);

            // Find the safest position around us at that distance
            double bestDest = Double.POSITIVE_INFINITY;
            // 24 directions: a full turn in steps of π/12, 15 degrees.
            for (double angle = 0; angle < 6.283185307179586; angle += 0.2617993877991494) {

                // Create the position
                Point2D.Double newPos = project(position, angle, distance);

                // Make sure it's a valid battlefield position
                newPos.x = clamp(battleField.getMinX(), newPos.x, battleField.getMaxX());
                newPos.y = clamp(battleField.getMinY(), newPos.y, battleField.getMaxY());

                // Get the risk at the position
                double risk = riskAt(newPos);

                // Get the best destination out of all the positions
                if ((risk < bestDest) && (position.distance(newPos) > (distance / 2))) {

                    bestDest = risk;
                    destination.setLocation(newPos);
                }
            }

            // Move to the requested destination
            mover.goTo(destination);
            return;
        }

        // Did we find a wave?
        if (wave != targetWave) {

            // New wave, new answers
            targetWave = wave;
            // A new wave discards the old plan, so staying where we stand is the baseline.
            destination.setLocation(position);
        }

        // Find the next enemy wave
        Wave nextWave = null;
        double minDistance = Double.POSITIVE_INFINITY;
        for (ie = enemies.keySet().iterator(); ie.hasNext();) {

            // Get the current enemy
            enemy = (EnemyInfo)enemies.get(ie.next());

            // Loop through his waves
            for (int i = 0; i < enemy.activeWaves.size(); i++) {

                // Get the wave
                Wave temp = (Wave)enemy.activeWaves.get(i);
                // The second wave is the nearest other one, chosen by the same one-tick rule, for
                // a two-wave look-ahead.
                if (temp != wave) {
                    if (((distance = position.distance(temp.origin) - (currentTime - temp.fireTime) *
                      temp.speed) > temp.speed) && (distance < minDistance)) {

                        nextWave = temp;
                        minDistance = distance;
                    }
                }
            }
        }

        // Calculate our current risk. Time to check against two waves now
        double bestDanger = riskAt(destination) * ((nextWave == null) ?
          waveDanger(wave, destination) : waveDanger(wave, destination) + waveDanger(nextWave, destination));

        // Find an alternative position if possible
        Point2D.Double newPosition;
        // Danger is the risk from living enemies times the summed bin danger of one or two waves.
        // Four paths are tried: forward or back, each turning either way, and each must beat the
        // best so far.
        double altDanger;

        // Surf the wave
        newPosition = simulateMove(wave, 1, 1, 0, position, robot.getVelocity(), robot.getHeadingRadians());
        if ((altDanger = riskAt(newPosition) * ((nextWave == null) ? waveDanger(wave, newPosition) :
          waveDanger(wave, newPosition) + waveDanger(nextWave, newPosition))) < bestDanger) {

            // Update the danger for the new position
            bestDanger = altDanger;
            destination.setLocation(newPosition);
        }

        // Surf the wave
        newPosition = simulateMove(wave, -1, 1, 0, position, robot.getVelocity(), robot.getHeadingRadians());
        if ((altDanger = riskAt(newPosition) * ((nextWave == null) ? waveDanger(wave, newPosition) :
          waveDanger(wave, newPosition) + waveDanger(nextWave, newPosition))) < bestDanger) {

            // Update the danger for the new position
            bestDanger = altDanger;
            destination.setLocation(newPosition);
        }

        // Surf the wave
        newPosition = simulateMove(wave, -1, -1, 0, position, robot.getVelocity(), robot.getHeadingRadians());

        if ((altDanger = riskAt(newPosition) * ((nextWave == null) ? waveDanger(wave, newPosition) :
          waveDanger(wave, newPosition) + waveDanger(nextWave, newPosition))) < bestDanger) {

            // Update the danger for the new position
            bestDanger = altDanger;
            destination.setLocation(newPosition);
        }

        // Surf the wave
        newPosition = simulateMove(wave, 1, -1, 0, position, robot.getVelocity(), robot.getHeadingRadians());
        // This is the last candidate, so bestDanger needs no update.
        if ((altDanger = riskAt(newPosition) * ((nextWave == null) ? waveDanger(wave, newPosition) :
          waveDanger(wave, newPosition) + waveDanger(nextWave, newPosition))) < bestDanger) {

            // Use the new position
            destination.setLocation(newPosition);
        }

        // Move to the new position as decided above
        mover.goTo(destination);
    }

    /**
     * Drops our bullets that left the field and enemy waves that have passed us, then marks wave
     * bins our bullets have swept.
     */
    private void updateWaves() {

        int i;
        BulletRecord bulletRecord;
        Iterator ie;
        EnemyInfo enemy;
        Wave wave;
        Point2D.Double bulletPos, last;
        double raduis, bulletRaduis, lastRaduis, lastWaveRadius;

        // Remove our bullets that have left the battlefield
        for (i = 0; i < bullets.size(); i++) {

            bulletRecord = (BulletRecord)bullets.get(i);
            bulletPos = project(bulletRecord.origin, bulletRecord.heading,
              (currentTime - bulletRecord.fireTime) * bulletRecord.speed);

            if (!battleField.contains(bulletPos)) {
                // Step back after removing so the next record is not skipped.
                bullets.remove(i--);
            }
        }

        // Each enemy
        for (ie = enemies.keySet().iterator(); ie.hasNext();) {

            // A wave is dropped once its radius passes us by more than 50.
            enemy = (EnemyInfo)enemies.get(ie.next());

            // Loop through all the waves looking for any that are out-of-range
            for (i = 0; i < enemy.activeWaves.size(); i++) {

                // Get the wave
                wave = (Wave)enemy.activeWaves.get(i);

                // Check to see if the wave is out of range of the bot
                if ((currentTime - wave.fireTime) * wave.speed > position.distance(wave.origin) + 50) {

                    // Remove the wave
                    enemy.activeWaves.remove(i--);
                }
            }
        }

        // Loop through each enemy
        for (ie = enemies.keySet().iterator(); ie.hasNext();) {

            enemy = (EnemyInfo)enemies.get(ie.next());

            // Loop through all the waves
            for (int i2 = 0; i2 < enemy.activeWaves.size(); i2++) {

                // Get the wave
                wave = (Wave)enemy.activeWaves.get(i2);

                // Find the bullet line
                for (Iterator ie2 = bullets.iterator(); ie2.hasNext();) {

                    bulletRecord = (BulletRecord)ie2.next();
                    bulletPos = project(bulletRecord.origin, bulletRecord.heading,
                      (currentTime - bulletRecord.fireTime) * bulletRecord.speed);
                    bulletRaduis = bulletPos.distance(wave.origin);
                    // Our bullet is tested against the ring the wave covered this tick, between
                    // its radius one tick ago and now.
                    raduis = (currentTime - wave.fireTime) * wave.speed;

                    // Bullet traversed the wave?
                    if (bulletRaduis <= raduis) {

                        // Create a segment between the last two line positions
                        last = project(bulletRecord.origin, bulletRecord.heading,
                          (currentTime - 1 - bulletRecord.fireTime) * bulletRecord.speed);

                        lastRaduis = last.distance(wave.origin);
                        lastWaveRadius = (currentTime - 1 - wave.fireTime) * wave.speed;

                        // The bullet must have been outside the wave last tick and inside it now,
                        // so each crossing is marked only on the tick it happens.
                        if (lastRaduis >= lastWaveRadius) {

                            LineSegment segment = new LineSegment(last, bulletPos);
                            // Three cases are handled. The step crosses the whole ring, starts in
                            // the ring and leaves through the inner circle, or enters through the
                            // outer circle and stays in the ring. A step that stays inside the
                            // ring marks nothing.
                            Circle circleA = new Circle(wave.origin, lastWaveRadius);
                            Circle circleB = new Circle(wave.origin, raduis);

                            // This bullet line has traveled over the wave
                            if ((lastRaduis > raduis) && (bulletRaduis < lastWaveRadius)) {

                                // We traveled complete over the wave
                                Point2D.Double[] points1 = circleA.intersections(segment);
                                Point2D.Double[] points3 = circleB.intersections(segment);

                                // Create the segment
                                AngleRange rangeOfIntersect = new AngleRange(
                                  absoluteBearing(wave.origin, points3[0]),
                                  absoluteBearing(wave.origin, points1[0]));

                                int index1 = binIndex(wave, rangeOfIntersect.getStart());
                                int index2 = binIndex(wave, rangeOfIntersect.getEnd());
                                int minBin = Math.min(index1, index2);
                                int maxBin = Math.max(index1, index2);

                                // Loop through all bins created by this collision
                                for (i = minBin; i <= maxBin; i++) {

                                    // waveDanger skips marked bins, so the arc our bullet swept
                                    // adds no danger.
                                    wave.visited[i] = 1;
                                }
                            } else

                            // The bullet line has traveled inside the wave ring
                            if ((lastRaduis <= raduis) && (bulletRaduis < lastWaveRadius)) {

                                Point2D.Double[] points1 = circleA.intersections(segment);

                                // Create the segment
                                AngleRange rangeOfIntersect = new AngleRange(
                                  absoluteBearing(wave.origin, last),
                                  absoluteBearing(wave.origin, points1[0]));

                                int index1 = binIndex(wave, rangeOfIntersect.getStart());
                                int index2 = binIndex(wave, rangeOfIntersect.getEnd());
                                int minBin = Math.min(index1, index2);
                                int maxBin = Math.max(index1, index2);

                                // Loop through all bins created by this collision
                                for (i = minBin; i <= maxBin; i++) {
                                    wave.visited[i] = 1;
                                }
                            } else

                            // The bullet line has traveled outside but into the wave ring
                            if ((lastRaduis > raduis) && (bulletRaduis >= lastWaveRadius)) {

                                Point2D.Double[] points3 = circleB.intersections(segment);
                                AngleRange rangeOfIntersect = new AngleRange(
                                  absoluteBearing(wave.origin, points3[0]),
                                  absoluteBearing(wave.origin, bulletPos));

                                int index1 = binIndex(wave, rangeOfIntersect.getStart());
                                int index2 = binIndex(wave, rangeOfIntersect.getEnd());
                                int minBin = Math.min(index1, index2);
                                int maxBin = Math.max(index1, index2);

                                // Loop through all bins created by this collision
                                for (i = minBin; i <= maxBin; i++) {

                                    wave.visited[i] = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The offset from the wave's firing angle, divided by the escape angle and signed by the wave
     * direction, gives a guess factor. Values beyond ±1 land in the edge bins.
     */
    private static int binIndex(Wave wave, double angle) {

        // Get the guess-factor
        final double angleOffset = angle - wave.angle;
        final double factor = Utils.normalRelativeAngle(angleOffset) /
          maxEscapeAngle(wave.speed) * wave.direction;

        return guessFactorToBin(factor);
    }

    // Convert a guess-factor to a bin index
    public static int guessFactorToBin(double g) {

        // Maps -1..1 onto bins 0..140, with 0 at bin 70. For example 0.5 gives 105, and anything
        // past the ends is clamped.
        return (int)clamp(0, g * 70.0 + 70.0, 140);
    }

    // Record data that occured when the wave hit
    private static void recordWaveHit(Wave wave, Point2D.Double enemyLoc) {

        // Get the enemy's object data
        EnemyInfo enemy = wave.target;

        // Record the hit angle from the wave
        final double angle = absoluteBearing(wave.origin, enemyLoc);
        // The factor is clamped to -1..1 and stored under the wave's own factors, so later waves
        // with similar factors find this hit.
        final double angleOffset = angle - wave.angle;
        final double gFactor = clamp(-1, Utils.normalRelativeAngle(angleOffset) /
          maxEscapeAngle(wave.speed) * wave.direction, 1);

        // Place it in the tree
        enemy.guessFactorStats.addPoint(wave.factors, Double.valueOf(gFactor));
    }

    /**
     * Simulate our next move to test how accurate it is for avoiding a wave
     */
    private Point2D.Double simulateMove(Wave wave, int forward, int turnDirection, int state, Point2D.Double predictedPosition, double predictedVelocity, double predictedHeading) {

        // Steps Robocode movement with a full turn each tick until the wave reaches us, a wall is
        // hit, or 500 ticks pass.
        double maxTurning;

        Point2D.Double newLocation = (Point2D.Double)predictedPosition.clone();

        int ticks = 0;
        boolean intercepted = false;

        do {

            // Calculate the bots turning radius
            maxTurning = 0.004363323129985824 * (40 - 3 * Math.abs(predictedVelocity));
            // The turn is 0.25 degree times (40 - 3|v|), that is 10 - 0.75|v| degrees: 10 at rest,
            // 4 at speed 8. Speed changes by 1 a tick, or by 2 when braking against the current
            // motion, and is capped at 8.
            predictedHeading = Utils.normalRelativeAngle(predictedHeading + (turnDirection * maxTurning));

            // Are we accelerating or brarking?
            predictedVelocity += (predictedVelocity * forward < 0) ? 2 * forward : forward;

            // Set the bounds for our velocity
            predictedVelocity = clamp(-8.0, predictedVelocity, 8.0);

            // Add the new predicted position to the trail list
            trail.add(newLocation);

            // Find our new predicted location
            newLocation = project(newLocation, predictedHeading, predictedVelocity);

            // Increase the ticks taken until the wave collides
            ticks++;

            // Check whether the wave reaches this location
            if (newLocation.distance(wave.origin) < ((currentTime - wave.fireTime) * wave.speed) + (ticks * wave.speed) + wave.speed) {
                // The wave counts as arriving one tick early, since an extra wave speed is added
                // to its radius.
                intercepted = true;
            }

            // If we hit a wall, stop here
            if (!battleField.contains(newLocation)) {

                // Update the new location so we return a value within our battlefield
                newLocation.x = clamp(battleField.getMinX(), newLocation.x, battleField.getMaxX());
                // Hitting a wall ends the path at the clamped point, even before the wave arrives.
                newLocation.y = clamp(battleField.getMinY(), newLocation.y, battleField.getMaxY());

                // Return the new location now
                return newLocation;
            }

            // Keep looping until we timeout or intercept the wave
        } while (!intercepted && (ticks < 500));

        return newLocation;
    }

    /**
     * Use the bot's current GuessFactors to determine how safe a position is in a given wave
     */
    private static double waveDanger(Wave wave, Point2D.Double pos) {

        // Sums unvisited bins across the angles our robot body covers from the wave origin.
        double danger = 0;
        final AngleRange range = BattleComponent.botAngleRange(wave.origin, pos);

        int index1 = binIndex(wave, range.getStart());
        int index2 = binIndex(wave, range.getEnd());
        int minBin = Math.min(index1, index2);
        int maxBin = Math.max(index1, index2);

        // Add up all the bins in our range
        for (int i = minBin; i <= maxBin; i++) {
            if (wave.visited[i] == 0) {
                danger += wave.danger[i];
            }
        }

        return danger;
    }

    /**
     * Find the risk from the living enemies at the requested location
     */
    private double riskAt(Point2D.Double loc) {

        double totalPower = 0, factor;
        EnemyInfo enemy;
        // Each living enemy adds a weight over its squared distance, so one 100 away counts 4
        // times one 200 away. The energy ratio is clamped to 0.3..2, so 100 against our 50 gives
        // 1.96. The angle term runs from 1 to 2 and is highest when loc, we and the enemy lie on
        // one line.
        Iterator ie;

        // Get the risk for every bot
        for (ie = enemies.keySet().iterator(); ie.hasNext();) {

            // Get the next enemy
            enemy = (EnemyInfo)enemies.get(ie.next());

            // Check for dead robots
            if (!enemy.alive) {
                continue;
            }

            // Get our current risk
            factor = clamp(0.3, enemy.energy / (1 + myEnergy), 2);

            // Weight by the angle between us and him as seen from the location
            factor *= 1 + Math.abs(Math.cos(absoluteBearing(loc, position) - absoluteBearing(loc, enemy.position)));

            // Drop off with the squared distance
            totalPower += factor / loc.distanceSq(enemy.position);
        }

        // Return the result
        if (totalPower == 0) {

            // Without living enemies, use the distance to the battlefield center
            totalPower += 1 / loc.distanceSq(battleCenter);
        }

        // Without living enemies the value grows toward the field centre, so wandering favours the
        // edges.
        return totalPower;
    }

    // --- GAME EVENT PROCESSING ---

    @Override
    public final void onBulletFired(BulletFiredEvent e) {

        // Instantiate a new record for the fired bullet
        final BulletRecord bulletRecord = new BulletRecord(this);
        // Records our bullet so updateWaves and onBulletHitBullet can project it from origin,
        // heading and speed.
        bulletRecord.origin = new Point2D.Double(e.getBullet().getX(),
          e.getBullet().getY());
        bulletRecord.fireTime = e.getTime();
        bulletRecord.heading = e.getBullet().getHeadingRadians();
        bulletRecord.power = e.getBullet().getPower();
        bulletRecord.speed = e.getBullet().getVelocity();

        // Add our new record to our collection
        bullets.add(bulletRecord);
    }
}

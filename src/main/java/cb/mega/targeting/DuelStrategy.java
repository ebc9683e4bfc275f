/*
 * Tracks enemy shots as waves and steers around them. onStatus keeps a three-step history of our
 * position and the current time, which every other handler reads. onScannedRobot turns an enemy
 * energy drop into a DuelWave whose danger bins come from that enemy's KdTree; onBulletFired
 * records our bullets, and updateWaves, run after each scan, expires shots and waves and marks
 * bins our bullets crossed. A bullet hitting us or meeting ours logs a guess factor and rebuilds
 * that enemy's other waves. act() simulates both orbit directions against the nearest two waves,
 * or orbits the nearest enemy when none is pending.
 */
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
 * Wave-surfing movement for one-on-one battles. Each detected enemy shot becomes a DuelWave whose
 * 141 danger bins come from a nearest-neighbor lookup of past hits. act() then orbits the enemy in
 * whichever direction is predicted to be less dangerous.
 */
public final class DuelStrategy extends BattleComponent {
   private Remedy robot;
   private RobotMover movement;
   /**
    * Enemy name to EnemyData; an entry is created on the first scan or first bullet hit and is
    * kept across rounds, with only part of it reset by onRoundStart.
    */
   private HashMap enemies;
   /**
    * Our own bullets still in flight as FiredShot records; each is projected along its heading to
    * place it at a given tick.
    */
   private ArrayList shots;
   /**
    * Positions appended by simulateWave; cleared at the start of each surf in act() and at round
    * start.
    */
   private ArrayList visitedPoints;
   /**
    * Field shrunk by 19 on every side: on an 800 by 600 field it spans x 19 to 781 and y 19 to
    * 581. Shared by wall checks, orbit targets and shot expiry.
    */
   private Rectangle2D.Double fieldBounds;
   private Point2D.Double myPosition;
   private Point2D.Double previousPosition;
   /**
    * Position from two onStatus calls ago; the wall-distance factor of a new wave is measured from
    * this point.
    */
   private Point2D.Double olderPosition;
   /**
    * Set only in onStatus; every wave radius in this class is (currentTime - fireTime) times
    * speed.
    */
   private long currentTime;
   /**
    * Orbit sense, +1 or -1, used only when no wave is pending; act() flips it when walls squeeze
    * the orbit angle too far.
    */
   private int direction = 1;

   public DuelStrategy(Remedy robot) {
      this.robot = robot;
      this.movement = new RobotMover(robot);
      this.enemies = new HashMap();
      this.shots = new ArrayList();
      this.visitedPoints = new ArrayList();
      this.fieldBounds = new Rectangle2D.Double(19.0D, 19.0D, robot.getBattleFieldWidth() - 36.0D - 2.0D, robot.getBattleFieldHeight() - 36.0D - 2.0D);
      this.myPosition = new Point2D.Double();
      this.previousPosition = new Point2D.Double();
      this.olderPosition = new Point2D.Double();
   }

   @Override
   public final void onStatus(StatusEvent event) {
      // The history is shifted before the new position is read, so olderPosition ends up two calls
      // old and previousPosition one.
      this.olderPosition.setLocation(this.previousPosition);
      this.previousPosition.setLocation(this.myPosition);
      this.myPosition.setLocation(this.robot.getX(), this.robot.getY());
      this.currentTime = this.robot.getTime();
   }

   @Override
   public final void onScannedRobot(ScannedRobotEvent event) {
      String name = event.getName();
      if (this.robot.isTeammate(name)) {
         return;
      }

      if (!this.enemies.containsKey(name)) {
         this.enemies.put(name, new EnemyData(this));
      }

      EnemyData enemy = (EnemyData)this.enemies.get(name);
      enemy.active = true;
      // Our own velocity component across the line to the enemy; its sign later sets a wave's
      // orientation.
      double lateralVelocity = this.robot.getVelocity() * Math.sin(event.getBearingRadians());
      double bearing = event.getBearingRadians() + this.robot.getHeadingRadians();
      // Both lists grow at the front, so index 0 is this scan and index 2 is two scans earlier;
      // onRoundStart clears them.
      enemy.velocities.add(0, new Double(lateralVelocity));
      // Stored turned by pi, giving the bearing from the enemy back to us, which becomes the
      // wave's reference bearing.
      enemy.bearings.add(0, new Double(bearing + Math.PI));
      // Positive when the enemy lost energy since the last scan; for example 100 to 98 gives 2, a
      // bullet of speed 14.
      double energyDrop = enemy.energy - event.getEnergy();
      // an energy drop in the range of a bullet's power means the enemy fired on the previous tick
      if (energyDrop < 3.01D && energyDrop > 0.09D && enemy.bearings.size() > 2) {
         DuelWave wave = new DuelWave(this);
         wave.enemy = enemy;
         // The shot left on the tick before the drop was seen, so the wave's radius is counted
         // from one tick back.
         wave.fireTime = this.robot.getTime() - 1L;
         wave.speed = Rules.getBulletSpeed(energyDrop);
         // Orientation and bearing both come from index 2, two scans back; a lateral velocity of
         // exactly zero counts as +1.
         wave.orientation = ((Double)enemy.velocities.get(2)).doubleValue() >= 0.0D ? 1 : -1;
         wave.absoluteBearing = ((Double)enemy.bearings.get(2)).doubleValue();
         wave.origin = (Point2D.Double)enemy.lastPosition.clone();
         // Starts 20 units along our heading, backwards when orientation is -1, and grows by 10%
         // (22, 24.2, 26.62, ...) while the point stays inside the field, giving a rough distance
         // to the wall. If olderPosition is itself outside the bounds the loop ends at once with
         // 20.
         double wallDistance = wave.orientation * 20;
         double heading = this.robot.getHeadingRadians();

         while(this.fieldBounds.contains(project(this.olderPosition, heading, wallDistance))) {
            wallDistance *= 1.1D;
         }

         // Four features for the KdTree: factor 0 is the absolute lateral velocity over 4, so 8
         // gives 2; factor 1 maps distance 120 to 0.6 and shrinks with distance; factor 2 maps a
         // wall distance of 120 to 0.35; factor 3 is 10 for the first wave and 5 after 200, so
         // points logged early sit far from those logged late on this axis.
         wave.factors = new double[4];
         wave.factors[0] = 2.0D * Math.abs(((Double)enemy.velocities.get(2)).doubleValue()) * 0.125D;
         wave.factors[1] = 1.2D / (1.0D + event.getDistance() * 0.008333333333333333D);
         wave.factors[2] = 0.7D / (1.0D + Math.abs(wallDistance) * 0.008333333333333333D);
         wave.factors[3] = 10.0D / (1.0D + enemy.waveCount * 0.005D);
         // Each neighbor carries a logged guess factor in value and its feature-space distance;
         // the seed points from EnemyData give a new enemy data to draw on.
         List neighbors = wave.enemy.factorStats.nearestNeighbors(wave.factors, 50, false);
         Iterator neighborIterator = neighbors.iterator();

         while(neighborIterator.hasNext()) {
            DataPoint neighbor = (DataPoint)neighborIterator.next();
            // Each neighbor adds a bump centered on its bin: a bin 3 away gets half the weight,
            // one 6 away a fifth.
            int center = factorToIndex(((Double)neighbor.value).doubleValue());
            // Farther neighbors contribute less; one at distance 0 contributes 1.
            double weight = 1.0D / (1.0D + neighbor.distance);

            for(int bin = 0; bin < 141; ++bin) {
               wave.danger[bin] += weight / (Math.pow((center - bin) / 3.0D, 2.0D) + 1.0D);
            }
         }

         // With no neighbors every bin gets danger 1, so directions are then scored only by how
         // many bins the robot covers.
         if (neighbors.isEmpty()) {
            for(int bin = 0; bin < 141; ++bin) {
               wave.danger[bin] = 1.0D;
            }
         }

         // waveCount is never reset, so factor 3 keeps shrinking across rounds.
         enemy.waves.add(wave);
         ++enemy.waveCount;
      }

      // Energy and position are updated only after detection, since the energy drop and the wave
      // origin need the previous scan's values.
      enemy.energy = event.getEnergy();
      enemy.lastPosition = project(this.myPosition, bearing, event.getDistance());
      // Runs on every enemy scan, so expiry and bullet-crossing marks advance only when a scan
      // arrives.
      this.updateWaves();
   }

   @Override
   public final void onRobotDeath(RobotDeathEvent event) {
   }

   @Override
   public final void onBulletHit(BulletHitEvent event) {
      // An enemy hit before it was scanned still gets an entry so its energy can be tracked.
      if (!this.enemies.containsKey(event.getName())) {
         this.enemies.put(event.getName(), new EnemyData(this));
      }

      EnemyData enemy = (EnemyData)this.enemies.get(event.getName());
      // Subtracting our damage now keeps the next scan from reading that loss as a shot.
      enemy.energy -= Rules.getBulletDamage(event.getBullet().getPower());
      // Drops the record of our bullet, matched as in onBulletHitBullet.
      Point2D.Double bulletPosition = new Point2D.Double(event.getBullet().getX(), event.getBullet().getY());

      for(int index = 0; index < this.shots.size(); ++index) {
         FiredShot shot = (FiredShot)this.shots.get(index);
         Point2D.Double shotPosition = project(shot.origin, shot.heading, (this.currentTime - 1L - shot.time) * shot.velocity);
         if (shotPosition.distance(bulletPosition) < 20.0D && Math.abs(shot.power - event.getBullet().getPower()) < 0.01D) {
            this.shots.remove(index);
            break;
         }
      }
   }

   @Override
   public final void onBulletMissed(BulletMissedEvent event) {
   }

   @Override
   public final void onBulletHitBullet(BulletHitBulletEvent event) {
      Point2D.Double bulletPosition = new Point2D.Double(event.getBullet().getX(), event.getBullet().getY());

      for(int index = 0; index < this.shots.size(); ++index) {
         FiredShot shot = (FiredShot)this.shots.get(index);
         // Each recorded bullet is projected to one tick before currentTime; the first within 20
         // units of the collision and within 0.01 in power is removed.
         Point2D.Double shotPosition = project(shot.origin, shot.heading, (this.currentTime - 1L - shot.time) * shot.velocity);
         if (shotPosition.distance(bulletPosition) < 20.0D && Math.abs(shot.power - event.getBullet().getPower()) < 0.01D) {
            this.shots.remove(index);
            break;
         }
      }

      // The enemy bullet's position at the collision is logged as the hit point for its wave.
      Point2D.Double hitPosition = new Point2D.Double(event.getHitBullet().getX(), event.getHitBullet().getY());
      Iterator names = this.enemies.keySet().iterator();

      while(names.hasNext()) {
         EnemyData enemy = (EnemyData)this.enemies.get(names.next());
         if (enemy.waves.isEmpty()) {
            continue;
         }

         DuelWave hitWave = null;

         for(int index = 0; index < enemy.waves.size(); ++index) {
            DuelWave wave = (DuelWave)enemy.waves.get(index);
            // A wave matches when its radius now is within 50 of the collision point's distance
            // from its origin and its speed equals the bullet's speed to 0.001; the first match in
            // list order wins.
            if (Math.abs((this.currentTime - wave.fireTime) * wave.speed - hitPosition.distance(wave.origin)) < 50.0D && Math.abs(Rules.getBulletSpeed(event.getHitBullet().getPower()) - wave.speed) < 0.001D) {
               hitWave = wave;
               break;
            }
         }

         if (hitWave != null) {
            logHit(hitWave, hitPosition);
            // DuelWave keeps Object.equals, so lastIndexOf finds this exact wave.
            enemy.waves.remove(enemy.waves.lastIndexOf(hitWave));
            // After the hit is logged, every remaining wave of this enemy gets the
            // nearest-neighbor profile computed again, so the new data point counts.
            Iterator waveIterator = enemy.waves.iterator();

            while(waveIterator.hasNext()) {
               DuelWave wave = (DuelWave)waveIterator.next();
               wave.danger = new double[141];
               List neighbors = wave.enemy.factorStats.nearestNeighbors(wave.factors, 50, false);
               Iterator neighborIterator = neighbors.iterator();

               while(neighborIterator.hasNext()) {
                  DataPoint neighbor = (DataPoint)neighborIterator.next();
                  int center = factorToIndex(((Double)neighbor.value).doubleValue());
                  double weight = 1.0D / (1.0D + neighbor.distance);

                  for(int bin = 0; bin < 141; ++bin) {
                     wave.danger[bin] += weight / (Math.pow((center - bin) / 3.0D, 2.0D) + 1.0D);
                  }
               }

               if (neighbors.isEmpty()) {
                  for(int bin = 0; bin < 141; ++bin) {
                     wave.danger[bin] = 1.0D;
                  }
               }
            }

            // Stops after the first enemy with a matching wave, so one collision is logged at most
            // once.
            return;
         }
      }
   }

   @Override
   public final void onHitByBullet(HitByBulletEvent event) {
      // The bullet's position is logged as the hit point, but the wave is matched using our own
      // distance to its origin.
      Point2D.Double hitPosition = new Point2D.Double(event.getBullet().getX(), event.getBullet().getY());
      String name = event.getBullet().getName();
      EnemyData enemy;
      // Only the named enemy's waves are searched; with no entry or no waves the hit is ignored.
      if (this.enemies.containsKey(name) && !(enemy = (EnemyData)this.enemies.get(name)).waves.isEmpty()) {
         DuelWave hitWave = null;

         for(int index = 0; index < enemy.waves.size(); ++index) {
            DuelWave wave = (DuelWave)enemy.waves.get(index);
            if (Math.abs((this.currentTime - wave.fireTime) * wave.speed - this.myPosition.distance(wave.origin)) < 50.0D && Math.abs(Rules.getBulletSpeed(event.getBullet().getPower()) - wave.speed) < 0.001D) {
               hitWave = wave;
               break;
            }
         }

         if (hitWave != null) {
            logHit(hitWave, hitPosition);
            // As in onBulletHitBullet, the logged wave is removed and the rest get their danger
            // rebuilt so the new point counts.
            enemy.waves.remove(enemy.waves.lastIndexOf(hitWave));
            Iterator waveIterator = enemy.waves.iterator();

            while(waveIterator.hasNext()) {
               DuelWave wave = (DuelWave)waveIterator.next();
               wave.danger = new double[141];
               List neighbors = wave.enemy.factorStats.nearestNeighbors(wave.factors, 50, false);
               Iterator neighborIterator = neighbors.iterator();

               while(neighborIterator.hasNext()) {
                  DataPoint neighbor = (DataPoint)neighborIterator.next();
                  int center = factorToIndex(((Double)neighbor.value).doubleValue());
                  double weight = 1.0D / (1.0D + neighbor.distance);

                  for(int bin = 0; bin < 141; ++bin) {
                     wave.danger[bin] += weight / (Math.pow((center - bin) / 3.0D, 2.0D) + 1.0D);
                  }
               }

               if (neighbors.isEmpty()) {
                  for(int bin = 0; bin < 141; ++bin) {
                     wave.danger[bin] = 1.0D;
                  }
               }
            }
         }
      }

   }

   @Override
   public final void onRoundStart(int round) {
      // Per-round state is cleared, but factorStats, waveCount and lastPosition survive, so
      // learned guess factors carry into the next round; energy restarts at 100 for the first drop
      // check.
      Iterator names = this.enemies.keySet().iterator();

      while(names.hasNext()) {
         EnemyData enemy = (EnemyData)this.enemies.get(names.next());
         enemy.active = false;
         enemy.waves.clear();
         enemy.bearings.clear();
         enemy.velocities.clear();
         enemy.energy = 100.0D;
      }

      this.visitedPoints.clear();
      this.shots.clear();
   }

   @Override
   public final void act() {
      // Picks the wave that reaches us soonest; remaining is our distance from its origin minus
      // its radius, and waves with at most one tick of travel left are skipped.
      DuelWave closestWave = null;
      double closestDistance = Double.POSITIVE_INFINITY;
      Iterator names = this.enemies.keySet().iterator();

      while(names.hasNext()) {
         EnemyData enemy = (EnemyData)this.enemies.get(names.next());

         for(int index = 0; index < enemy.waves.size(); ++index) {
            DuelWave wave = (DuelWave)enemy.waves.get(index);
            double remaining = this.myPosition.distance(wave.origin) - (this.currentTime - wave.fireTime) * wave.speed;
            if (remaining > wave.speed && remaining < closestDistance) {
               closestWave = wave;
               closestDistance = remaining;
            }
         }
      }

      if (closestWave == null) {
         // no wave to surf: orbit the nearest enemy, reversing when walls force too sharp a turn
         double enemyDistance = Double.POSITIVE_INFINITY;
         // With no active enemy the distance stays infinite and the bearing 0, which selects the
         // far-range offset.
         double enemyBearing = 0.0D;
         names = this.enemies.keySet().iterator();

         while(names.hasNext()) {
            EnemyData enemy = (EnemyData)this.enemies.get(names.next());
            if (enemy.active) {
               double distance = this.myPosition.distance(enemy.lastPosition);
               if (distance < enemyDistance) {
                  enemyDistance = distance;
                  enemyBearing = absoluteBearing(this.myPosition, enemy.lastPosition);
               }
            }
         }

         // Orbit angle off the enemy bearing: about 1.47 rad beyond 250, which edges closer, and
         // about 2.27 rad when nearer, which edges away.
         double offset = 1.5707963267948966D + (enemyDistance > 250.0D ? -0.1D : 0.7D);

         Point2D.Double destination;
         // The offset drops by 0.02 before every try, so the first point tried is already 0.02 in;
         // it keeps dropping until the 170-unit point fits in the field.
         do {
            destination = project(this.myPosition, enemyBearing + this.direction * (offset -= 0.02D), 170.0D);
         } while(!this.fieldBounds.contains(destination));

         // Going below 0.8976 means walls bent the orbit hard, so the other direction is used next
         // time; from 1.47 that takes 29 steps of 0.02, from 2.27 it takes 69.
         if (offset < 0.8975979010256552D) {
            this.direction = -this.direction;
         }

         this.movement.goTo(destination);
         return;
      }

      // visitedPoints is emptied before the simulateWave runs below refill it.
      this.visitedPoints.clear();
      // Second-soonest wave by the same rule, passed to scoreDanger to look one wave ahead.
      double secondDistance = Double.POSITIVE_INFINITY;
      DuelWave secondWave = null;
      names = this.enemies.keySet().iterator();

      while(names.hasNext()) {
         EnemyData enemy = (EnemyData)this.enemies.get(names.next());

         for(int index = 0; index < enemy.waves.size(); ++index) {
            DuelWave wave = (DuelWave)enemy.waves.get(index);
            if (wave != closestWave) {
               double remaining = this.myPosition.distance(wave.origin) - (this.currentTime - wave.fireTime) * wave.speed;
               if (remaining > wave.speed && remaining < secondDistance) {
                  secondWave = wave;
                  secondDistance = remaining;
               }
            }
         }
      }

      // Ties go to +1, since -1 is chosen only when its danger is strictly smaller.
      double dangerCounterClockwise = this.scoreDanger(closestWave, secondWave, -1);
      double dangerClockwise = this.scoreDanger(closestWave, secondWave, 1);
      // Bearing from the enemy's last position to us; adding or subtracting the fixed offset gives
      // the orbit heading, which findSafeAngle then bends off the walls.
      double enemyBearing = absoluteBearing(closestWave.enemy.lastPosition, this.myPosition);
      if (dangerCounterClockwise < dangerClockwise) {
         this.driveTowards(this.findSafeAngle(this.myPosition, enemyBearing - 1.427996660722633D, -1));
      } else {
         this.driveTowards(this.findSafeAngle(this.myPosition, enemyBearing + 1.427996660722633D, 1));
      }

   }

   /**
    * Called after each enemy scan: drops our bullets that left the field and waves that passed us
    * by more than 50 units, then marks wave bins our bullets crossed.
    */
   private void updateWaves() {
      for(int index = 0; index < this.shots.size(); ++index) {
         FiredShot shot = (FiredShot)this.shots.get(index);
         // A shot's position is its origin projected along its heading by elapsed ticks times
         // velocity; the index steps back after a removal so the next element is not skipped.
         if (!this.fieldBounds.contains(project(shot.origin, shot.heading, (this.currentTime - shot.time) * shot.velocity))) {
            this.shots.remove(index);
            --index;
         }
      }

      Iterator names = this.enemies.keySet().iterator();

      while(names.hasNext()) {
         EnemyData enemy = (EnemyData)this.enemies.get(names.next());

         for(int index = 0; index < enemy.waves.size(); ++index) {
            DuelWave wave = (DuelWave)enemy.waves.get(index);
            // A wave is dropped once its radius passes our distance to its origin by 50; at speed
            // 14 from 400 away that is after 33 ticks (462 > 450).
            if ((this.currentTime - wave.fireTime) * wave.speed > this.myPosition.distance(wave.origin) + 50.0D) {
               enemy.waves.remove(index);
               --index;
            }
         }
      }

      // mark the bins of each wave that our own bullets crossed during the last tick
      names = this.enemies.keySet().iterator();

      while(names.hasNext()) {
         EnemyData enemy = (EnemyData)this.enemies.get(names.next());
         Iterator waveIterator = enemy.waves.iterator();

         while(waveIterator.hasNext()) {
            DuelWave wave = (DuelWave)waveIterator.next();
            Iterator shotIterator = this.shots.iterator();

            while(shotIterator.hasNext()) {
               FiredShot shot = (FiredShot)shotIterator.next();
               Point2D.Double shotPosition = project(shot.origin, shot.heading, (this.currentTime - shot.time) * shot.velocity);
               double shotDistance = shotPosition.distance(wave.origin);
               double waveRadius = (this.currentTime - wave.fireTime) * wave.speed;
               // The shot must be inside the current radius but not inside the previous one a tick
               // ago, so its last step met the ring the wave swept this tick.
               if (shotDistance <= waveRadius) {
                  Point2D.Double lastShotPosition = project(shot.origin, shot.heading, (this.currentTime - 1L - shot.time) * shot.velocity);
                  double lastShotDistance = lastShotPosition.distance(wave.origin);
                  double lastWaveRadius = (this.currentTime - 1L - wave.fireTime) * wave.speed;
                  if (!(lastShotDistance < lastWaveRadius)) {
                     LineSegment segment = new LineSegment(lastShotPosition, shotPosition);
                     Circle lastWaveCircle = new Circle(wave.origin, lastWaveRadius);
                     Circle waveCircle = new Circle(wave.origin, waveRadius);
                     AngleRange range = null;
                     // Both ends lie outside the ring on opposite sides: the bullet crossed it
                     // fully, so the range runs between its crossings of the new and old circles.
                     if (lastShotDistance > waveRadius && shotDistance < lastWaveRadius) {
                        Point2D.Double[] lastIntersections = lastWaveCircle.intersections(segment);
                        Point2D.Double[] intersections = waveCircle.intersections(segment);
                        range = new AngleRange(absoluteBearing(wave.origin, intersections[0]), absoluteBearing(wave.origin, lastIntersections[0]));
                     } else if (lastShotDistance <= waveRadius && shotDistance < lastWaveRadius) {
                        Point2D.Double[] lastIntersections = lastWaveCircle.intersections(segment);
                        range = new AngleRange(absoluteBearing(wave.origin, lastShotPosition), absoluteBearing(wave.origin, lastIntersections[0]));
                     } else if (lastShotDistance > waveRadius && shotDistance >= lastWaveRadius) {
                        Point2D.Double[] intersections = waveCircle.intersections(segment);
                        range = new AngleRange(absoluteBearing(wave.origin, intersections[0]), absoluteBearing(wave.origin, shotPosition));
                     }

                     // Left null when both ends lie within the ring; such a step marks no bins and
                     // moves on to the next shot.
                     if (range == null) {
                        continue;
                     }

                     // Both bearings become bins and everything between them is marked, whichever
                     // end is larger.
                     int firstIndex = guessFactorIndex(wave, range.getStart());
                     int secondIndex = guessFactorIndex(wave, range.getEnd());
                     int lowIndex = Math.min(firstIndex, secondIndex);
                     int highIndex = Math.max(firstIndex, secondIndex);

                     for(int bin = lowIndex; bin <= highIndex; ++bin) {
                        wave.visited[bin] = 1;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * The angle off the wave's bearing, normalized to -pi..pi, is divided by maxEscapeAngle for the
    * wave speed and multiplied by orientation, so factors are relative to the direction stored for
    * the wave.
    */
   private static int guessFactorIndex(DuelWave wave, double angle) {
      double offset = Utils.normalRelativeAngle(angle - wave.absoluteBearing);
      return factorToIndex(offset / maxEscapeAngle(wave.speed) * wave.orientation);
   }

   /**
    * Maps a factor in -1..1 onto bins 0..140 with 0 at bin 70; the cast truncates, so 0.51 gives
    * 105, and values beyond 1 or -1 clamp to the ends.
    */
   public static int factorToIndex(double factor) {
      return (int)clamp(0.0D, factor * 70.0D + 70.0D, 140.0D);
   }

   /**
    * Stores the hit's guess factor, clamped to -1..1, under the wave's features, where later
    * nearestNeighbors calls for this enemy can return it.
    */
   private static void logHit(DuelWave wave, Point2D.Double hitPosition) {
      wave.enemy.factorStats.addPoint(wave.factors, new Double(clamp(-1.0D, Utils.normalRelativeAngle(absoluteBearing(wave.origin, hitPosition) - wave.absoluteBearing) / maxEscapeAngle(wave.speed) * wave.orientation, 1.0D)));
   }

   // turns the angle away from the walls until a point 150 ahead lies inside the field
   private double findSafeAngle(Point2D.Double position, double angle, int turnDirection) {
      if (!this.fieldBounds.contains(project(position, angle, 150.0D))) {
         // Steps of 0.07 in turnDirection until the point fits, then 0.007 back until it doesn't,
         // then 0.0007 forward until it does, ending just inside the wall within 0.0007; an angle
         // whose point already fits is returned unchanged.
         do {
            angle += turnDirection * 0.07D;
         } while(!this.fieldBounds.contains(project(position, angle, 150.0D)));

         do {
            angle -= turnDirection * 0.007D;
         } while(this.fieldBounds.contains(project(position, angle, 150.0D)));

         do {
            angle += turnDirection * 0.0007D;
         } while(!this.fieldBounds.contains(project(position, angle, 150.0D)));

         return angle;
      } else {
         return angle;
      }
   }

   // predicts our movement until the wave reaches us; returns position, tick count, velocity and heading
   private Object[] simulateWave(DuelWave wave, int orbitDirection, int ticks, Point2D.Double start, double startVelocity, double startHeading) {
      // Cloned so the walk and the visitedPoints entries do not share the caller's point object.
      Point2D.Double position = (Point2D.Double)start.clone();
      double velocity = startVelocity;
      double heading = startHeading;
      // reached is set once the wave gets us; the loop also stops at 500 total ticks, counting any
      // ticks passed in.
      int reached = 0;

      do {
         // Each tick aims at the orbit angle around the enemy's last position, bent off walls by
         // findSafeAngle, taken relative to the current heading.
         double turn = this.findSafeAngle(position, absoluteBearing(wave.enemy.lastPosition, position) + orbitDirection * 1.427996660722633D, orbitDirection) - heading;
         double moveDirection = 1.0D;
         // When the target lies behind, the robot drives in reverse: the turn is flipped by pi and
         // motion goes backward.
         if (Math.cos(turn) < 0.0D) {
            turn += Math.PI;
            moveDirection = -1.0D;
         }

         double normalTurn = Utils.normalRelativeAngle(turn);
         // The turn limit shrinks with speed: its factor is 40 at rest and 16 at speed 8.
         double maxTurn = 0.004363323129985824D * (40.0D - 3.0D * Math.abs(velocity));
         heading = Utils.normalRelativeAngle(heading + clamp(-maxTurn, normalTurn, maxTurn));
         // Accelerates by 1 in the chosen direction or brakes by 2 when moving against it; 8
         // forward with reverse chosen gives 6, and 0 gives 1 or -1.
         velocity = clamp(-8.0D, velocity + (velocity * moveDirection < 0.0D ? moveDirection * 2.0D : moveDirection), 8.0D);
         this.visitedPoints.add(position);
         position = project(position, heading, velocity);
         ++ticks;
         // Reached when the predicted point is inside the wave radius one tick past the count;
         // since ticks includes the count passed in, a chained run judges the second wave at the
         // later time.
         if (position.distance(wave.origin) < (this.currentTime - wave.fireTime) * wave.speed + ticks * wave.speed + wave.speed) {
            reached = 1;
         }
      } while(reached == 0 && ticks < 500);

      // Arrival position, tick count so far, speed and heading, so a further run can continue from
      // this state.
      return new Object[]{position, new Integer(ticks), new Double(velocity), new Double(heading)};
   }

   private double scoreDanger(DuelWave wave, DuelWave nextWave, int orbitDirection) {
      // Orbits in orbitDirection until the first wave arrives and scores the bins covered there.
      Object[] result = this.simulateWave(wave, orbitDirection, 0, this.myPosition, this.robot.getVelocity(), this.robot.getHeadingRadians());
      Point2D.Double position = (Point2D.Double)result[0];
      int ticks = ((Integer)result[1]).intValue();
      double velocity = ((Double)result[2]).doubleValue();
      double heading = ((Double)result[3]).doubleValue();
      double danger = dangerOf(wave, position);
      // For the following wave, tries orbiting both ways from the arrival state and staying at the
      // arrival point, and adds the lowest of the three.
      if (nextWave != null) {
         Object[] clockwiseResult = this.simulateWave(nextWave, 1, ticks, position, velocity, heading);
         Object[] counterClockwiseResult = this.simulateWave(nextWave, -1, ticks, position, velocity, heading);
         Point2D.Double clockwisePosition = (Point2D.Double)clockwiseResult[0];
         Point2D.Double counterClockwisePosition = (Point2D.Double)counterClockwiseResult[0];
         double stayDanger = dangerOf(nextWave, position);
         double clockwiseDanger = dangerOf(nextWave, clockwisePosition);
         double counterClockwiseDanger = dangerOf(nextWave, counterClockwisePosition);
         return danger + Math.min(stayDanger, Math.min(clockwiseDanger, counterClockwiseDanger));
      } else {
         return danger;
      }
   }

   private static double dangerOf(DuelWave wave, Point2D.Double position) {
      // The two angles from botAngleRange become bins, and danger is summed over every bin between
      // them.
      AngleRange range = botAngleRange(wave.origin, position);
      int firstIndex = guessFactorIndex(wave, range.getStart());
      int secondIndex = guessFactorIndex(wave, range.getEnd());
      int lowIndex = Math.min(firstIndex, secondIndex);
      int highIndex = Math.max(firstIndex, secondIndex);
      double danger = 0.0D;

      for(int bin = lowIndex; bin <= highIndex; ++bin) {
         // Bins crossed by one of our bullets add nothing.
         if (wave.visited[bin] == 0) {
            danger += wave.danger[bin];
         }
      }

      return danger;
   }

   private void driveTowards(double angle) {
      double turn;
      // A target more than a quarter turn off the heading is reached backwards; a turn of 2.5 rad
      // becomes a left turn of about 0.64 with setBack.
      if (Math.abs(turn = Utils.normalRelativeAngle(angle - this.robot.getHeadingRadians())) > 1.5707963267948966D) {
         if (turn < 0.0D) {
            this.robot.setTurnRightRadians(turn + Math.PI);
         } else {
            this.robot.setTurnLeftRadians(Math.PI - turn);
         }

         this.robot.setBack(100.0D);
      } else {
         if (turn < 0.0D) {
            this.robot.setTurnLeftRadians(turn * -1.0D);
         } else {
            this.robot.setTurnRightRadians(turn);
         }

         this.robot.setAhead(100.0D);
      }

      this.robot.setMaxVelocity(8.0D);
   }

   @Override
   public final void onBulletFired(BulletFiredEvent event) {
      // Origin and time come from the fire event, so the position at tick t is origin plus (t -
      // time) times velocity along heading; power is kept for matching in the hit handlers.
      FiredShot shot = new FiredShot(this);
      shot.origin = new Point2D.Double(event.getBullet().getX(), event.getBullet().getY());
      shot.time = event.getTime();
      shot.heading = event.getBullet().getHeadingRadians();
      shot.power = event.getBullet().getPower();
      shot.velocity = event.getBullet().getVelocity();
      this.shots.add(shot);
   }
}

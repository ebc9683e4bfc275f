/*
 * Drives a Remedy event by event on a Mockito mock of ITeamRobotPeer, and checks what its
 * StrategySwitcher and the two strategies under it do. Each test sets the time with tick(), feeds
 * scans, bullet events and deaths through the robot's own handlers, and then reads private state
 * by reflection or captures the movement the mock was told to make. Because the mock's execute()
 * throws EndOfRound, run() makes one pass of its loop and returns, so startRound() can begin a
 * round just as Robocode does. @Before starts the first round, so every test begins with a freshly
 * made switcher that has acted once.
 */
package cb.mega.targeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyDouble;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cb.mega.BattleComponent;
import cb.mega.Remedy;
import cb.mega.util.DataPoint;

import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.ITeamRobotPeer;
import robocode.util.Utils;

/**
 * Remedy and its strategies driven event by event, on a test double of Robocode's robot peer.
 */
public class StrategiesTest {

    // Ends run() the way Robocode ends a round: from inside execute()
    static class EndOfRound extends RuntimeException {
    }

    /**
     * The mock reports every heading as 0, so a scan bearing of EAST is also the absolute bearing
     * east. An enemy 300 away at that bearing stands at 700,300.
     */
    static final double EAST = Math.PI / 2;

    // Where shoot() places the shooter
    double shooterBearing = EAST;

    ITeamRobotPeer peer;
    Remedy robot;
    StrategySwitcher switcher;
    WaveSurfer surfer;
    DuelStrategy duel;

    @Before
    public void firstRound() throws Exception {
        // Clears Remedy's static switcher, so no test inherits what an earlier one taught it.
        field(Remedy.class, "strategy").set(null, null);
        peer = mock(ITeamRobotPeer.class);
        when(peer.getBattleFieldWidth()).thenReturn(800.0);
        when(peer.getBattleFieldHeight()).thenReturn(600.0);
        // Three others keeps the switcher on its melee path. The duel tests set this to 1.
        when(peer.getOthers()).thenReturn(3);
        when(peer.getVelocity()).thenReturn(8.0);
        // Ends run()'s endless loop at the first execute(), after strategy.act() has run once.
        doThrow(new EndOfRound()).when(peer).execute();
        // The robot starts at the middle of the 800 by 600 field.
        at(400, 300);
        startRound();
        switcher = (StrategySwitcher)get(null, Remedy.class, "strategy");
        surfer = (WaveSurfer)get(switcher, StrategySwitcher.class, "surfer");
        duel = (DuelStrategy)get(switcher, StrategySwitcher.class, "duelStrategy");
    }

    // --- Rounds ---

    @Test
    public void aNewRoundClearsPerRoundStateAndKeepsWhatWasLearned() throws Exception {
        // Sets up a wave, a bullet of ours and a logged hit: the state a new round must either
        // clear or keep.
        shoot("E", 98);
        fire(EAST);
        scanAt(4, "E", 96, EAST, 300);
        hitBy("E", 0.5, 2);
        Object trees = surferEnemy("E").guessFactorStats;

        // A new Remedy instance runs, as Robocode makes one each round, but it must reuse the
        // static switcher.
        startRound();

        assertSame(switcher, get(null, Remedy.class, "strategy"));
        EnemyInfo info = surferEnemy("E");
        EnemyData data = duelEnemy("E");
        assertTrue(info.activeWaves.isEmpty() && data.waves.isEmpty());
        assertTrue(info.headings.isEmpty() && data.bearings.isEmpty());
        assertEquals(100, info.energy, 0);
        assertEquals(100, data.energy, 0);
        assertTrue(bullets(surfer, "bullets").isEmpty() && bullets(duel, "shots").isEmpty());
        assertSame(trees, info.guessFactorStats);
        // Asking for 99 neighbours returns every stored point while fewer are held, since the
        // queue only drops points past the count. So this checks that both trees still hold the
        // same number of points after the round change.
        assertEquals(19, info.guessFactorStats.nearestNeighbors(new double[4], 99, false).size());
        assertEquals(19, data.factorStats.nearestNeighbors(new double[4], 99, false).size());
        // Wave counts survive the round change, unlike the waves themselves.
        assertEquals(2, info.waveCount);
        assertEquals(2, data.waveCount);
    }

    @Test
    public void aWaveFarPastUsIsDropped() throws Exception {
        shoot("E", 98);
        // At tick 25 the wave fired at tick 2 has gone 23 ticks of 14, that is 322, only 22 past
        // our 300, so it is still kept.
        scanAt(25, "E", 98, EAST, 300);
        assertEquals(1, surferEnemy("E").activeWaves.size());
        assertEquals(1, duelEnemy("E").waves.size());
        // 26 ticks of 14 is 364, more than 50 past our 300
        scanAt(28, "E", 98, EAST, 300);
        assertTrue(surferEnemy("E").activeWaves.isEmpty());
        assertTrue(duelEnemy("E").waves.isEmpty());
    }

    // --- Switching ---

    @Test
    public void bothStrategiesHearEveryEventAndTheDuelMovesWithOneLeft() throws Exception {
        shoot("E", 98);
        assertEquals(1, surferEnemy("E").activeWaves.size());
        assertEquals(1, duelEnemy("E").waves.size());

        // With three others the melee surfer drives, and it never sets a maximum velocity.
        switcher.act();
        // Only the duel drives with a set maximum velocity
        verify(peer, never()).setMaxVelocity(anyDouble());
        when(peer.getOthers()).thenReturn(1);
        switcher.act();
        verify(peer).setMaxVelocity(8.0);
        // and the radar locks on the last enemy
        scan("E", 98, EAST, 300);
        // The radar lock turns twice the gap to the enemy: normalRelativeAngle(EAST - 0) is pi/2,
        // doubled to pi.
        verify(peer).setTurnRadar(Math.PI);
    }

    // --- Shot detection ---

    @Test
    public void aDropMakesAWaveFromThePreviousScan() throws Exception {
        // A drop of 2 is a bullet of power 2, flying 20 - 3 * 2 = 14 a tick. It is dated to tick
        // 2, the scan before the drop was seen.
        shoot("E", 98);
        Wave wave = (Wave)surferEnemy("E").activeWaves.get(0);
        DuelWave wave2 = (DuelWave)duelEnemy("E").waves.get(0);
        assertEquals(14, wave.speed, 1e-9);
        assertEquals(14, wave2.speed, 1e-9);
        assertEquals(2, wave.fireTime);
        assertEquals(2, wave2.fireTime);
        // The origin is where the enemy stood at that earlier scan, 300 east of 400.
        assertEquals(700, wave.origin.x, 1e-9);
        assertEquals(700, wave2.origin.x, 1e-9);
        assertEquals(1, wave.direction);
        assertEquals(1, wave2.orientation);
        // The wave's angle points from the shooter back to us, west, that is -pi/2.
        assertEquals(-EAST, Utils.normalRelativeAngle(wave.angle), 1e-9);
        assertEquals(-EAST, Utils.normalRelativeAngle(wave2.absoluteBearing), 1e-9);
        assertEquals(4, wave.factors.length);

        // Each bin sums the 50 nearest logged factors, weighted by 1 / (1 + distance)
        double expected = 0;
        // Recomputes the surfer's expected danger at bin 90 from the same four-feature query, the
        // 50 nearest points and the same weighting.
        List near = surferEnemy("E").guessFactorStats.nearestNeighbors(wave.factors, 50, false);
        for (int i = 0; i < near.size(); i++) {
            DataPoint point = (DataPoint)near.get(i);
            double bins = (WaveSurfer.guessFactorToBin(((Double)point.value).doubleValue()) - 90) / 3.0;
            expected += 1 / (1 + point.distance) / (bins * bins + 1);
        }
        assertEquals(expected, wave.danger[90], 1e-9);
        // Both strategies must build the same danger profile for the same shot.
        assertArrayEquals(wave.danger, wave2.danger, 1e-9);
    }

    @Test
    public void onlyADropInTheShotWindowAfterThreeScansIsAShot() throws Exception {
        // Energies 100, 100, 97 give a drop of 3, the largest legal power, so it makes a wave. A
        // drop of 0.09 falls below the 0.1 minimum, a drop of 3.01 exceeds 3, and with only two
        // scans there is no history to judge a drop.
        assertEquals("[1, 1]", waves("A", 100, 100, 97));
        assertEquals("[0, 0]", waves("B", 0.09, 0.09, 0));
        assertEquals("[0, 0]", waves("C", 3.01, 3.01, 0));
        assertEquals("[0, 0]", waves("D", 100, 98));

        // Our own hit is taken off first
        tick(1);
        scan("F", 100, EAST, 300);
        tick(2);
        scan("F", 100, EAST, 300);
        // Our power 0.5 bullet does 4 * 0.5 = 2 damage, the whole drop seen at tick 3, so no shot
        // is inferred.
        robot.onBulletHit(new BulletHitEvent("F", 98, new Bullet(EAST, 700, 300, 0.5, "Remedy", "F", false, 1)));
        tick(3);
        scan("F", 98, EAST, 300);
        assertEquals(0, surferEnemy("F").activeWaves.size());
        assertEquals(0, duelEnemy("F").waves.size());

        // A teammate is neither tracked nor shot at
        when(peer.isTeammate("T")).thenReturn(true);
        // Clears earlier calls, so the check below sees only what the teammate's scans caused.
        // Those scans fall by 1 a tick and would otherwise look like shots.
        clearInvocations(peer);
        for (int t = 1; t <= 3; t++) {
            scanAt(t, "T", 100 - t, EAST, 300);
        }
        assertFalse(enemies(surfer).containsKey("T") || enemies(duel).containsKey("T"));
        verify(peer, never()).setFire(anyDouble());
    }

    @Test
    public void theSurferSkipsAShotWhenAnotherEnemyIsClearlyCloserToTheShooter() throws Exception {
        // N stands 100 from E, which is 300 from us
        tick(1);
        scan("N", 100, EAST, 200);
        // With N 100 from E and E 300 from us, the surfer makes no wave but the duel strategy
        // still does.
        assertEquals("[0, 1]", waves("E", 100, 100, 98));
    }

    // --- Melee surfing ---

    @Test
    public void theSurferLeavesTheDangerousSpotOfAWave() throws Exception {
        shoot("E", 98);
        switcher.act();
        // A move longer than 20 shows the surfer left its spot rather than holding still.
        assertTrue(Math.abs(move()) > 20);
    }

    @Test
    public void withNoWaveTheSurferWandersAtMostHalfWayToTheNearestEnemy() throws Exception {
        tick(1);
        scan("E", 100, EAST, 200);
        switcher.act();
        // With E 200 away, the move is (200 - 36) / 2.1, about 78.1.
        assertEquals((200 - 36) / 2.1, Math.abs(move()), 1e-6);
    }

    // --- Duel surfing ---

    @Test
    public void theDuelOrbitsTowardTheSideOurBulletsMadeSafe() throws Exception {
        when(peer.getOthers()).thenReturn(1);
        shoot("E", 98);
        DuelWave wave = (DuelWave)duelEnemy("E").waves.get(0);
        // Bins above 70 lie the way we were moving, north
        for (int i = 71; i < 141; i++) {
            wave.visited[i] = 1;
        }
        switcher.act();
        assertTrue(move() > 0);

        java.util.Arrays.fill(wave.visited, 0);
        for (int i = 0; i < 70; i++) {
            wave.visited[i] = 1;
        }
        // Clears the first act's calls, so move() reads the second act's setMove.
        clearInvocations(peer);
        switcher.act();
        assertTrue(move() < 0);
    }

    @Test
    public void theDuelSmoothsItsOrbitAlongTheWalls() throws Exception {
        when(peer.getOthers()).thenReturn(1);
        // Puts the robot 30 from the east wall, with the shooter 300 to the west at 470,300.
        at(770, 300);
        shooterBearing = -EAST;
        shoot("E", 98);
        switcher.act();
        Point2D.Double ahead = BattleComponent.project(new Point2D.Double(770, 300), driveAngle(), 150);
        // A point 150 along the chosen drive must stay at least 19 inside every wall of the 800 by
        // 600 field.
        assertTrue(ahead.toString(), ahead.x <= 781 && ahead.x >= 19 && ahead.y <= 581 && ahead.y >= 19);
    }

    @Test
    public void withNoWaveTheDuelClosesInFromAfarAndBacksOffNearby() throws Exception {
        when(peer.getOthers()).thenReturn(1);
        tick(1);
        scan("E", 100, EAST, 350);
        switcher.act();
        // From 350 away the drive has a component toward the enemy (east); from 150 away its
        // component points away.
        assertTrue(Math.cos(driveAngle() - EAST) > 0);

        clearInvocations(peer);
        scan("E", 100, EAST, 150);
        switcher.act();
        assertTrue(Math.cos(driveAngle() - EAST) < 0);
        // backing up rather than turning round
        assertTrue(move() < 0 && Math.abs(turn()) < Math.PI / 2);
    }

    @Test
    public void theDuelReversesWhenAWallForcesASharpTurn() throws Exception {
        when(peer.getOthers()).thenReturn(1);
        // 40 from both the top and the east wall, with the enemy 300 to the west.
        at(760, 560);
        tick(1);
        scan("E", 100, -EAST, 300);
        switcher.act();
        assertEquals(-1, get(duel, DuelStrategy.class, "direction"));
    }

    // --- Learning from enemy bullets ---

    @Test
    public void aHitLogsItsGuessFactorAndAddsDangerToTheOtherWaves() throws Exception {
        // Two waves, both fired at tick 2 and both at speed 14, so the hit below can only be told
        // apart by order.
        shoot("E", 98);
        shoot("E", 96);
        Wave first = (Wave)surferEnemy("E").activeWaves.get(0);
        Wave second = (Wave)surferEnemy("E").activeWaves.get(1);
        DuelWave first2 = (DuelWave)duelEnemy("E").waves.get(0);
        DuelWave second2 = (DuelWave)duelEnemy("E").waves.get(1);
        double before = second.danger[105], before2 = second2.danger[105];

        // At tick 23 the first wave has flown 21 ticks of 14, 294, which is where hitBy places the
        // bullet. Factor 0.5 is bin 70 + 0.5 * 70 = 105.
        hitBy("E", 0.5, 2);

        assertEquals(1, surferEnemy("E").activeWaves.size());
        assertEquals(1, duelEnemy("E").waves.size());
        assertTrue(second.danger[105] > before && second2.danger[105] > before2);
        // The duel strategy logs 0.5 under the first wave's features, within 0.01.
        List near = duelEnemy("E").factorStats.nearestNeighbors(first2.factors, 1, false);
        assertEquals(0.5, ((Double)((DataPoint)near.get(0)).value).doubleValue(), 0.01);

        // A new wave alike in its features is more dangerous about the logged factor than before
        shoot("E", 94);
        Wave third = (Wave)surferEnemy("E").activeWaves.get(1);
        DuelWave third2 = (DuelWave)duelEnemy("E").waves.get(1);
        double[] added = new double[141], added2 = new double[141];
        for (int i = 0; i < 141; i++) {
            added[i] = third.danger[i] - first.danger[i];
            added2[i] = third2.danger[i] - first2.danger[i];
        }
        // The rise in danger of the new, similar wave over the first must peak within 2 bins of
        // 105.
        assertEquals(105, peak(added), 2);
        assertEquals(105, peak(added2), 2);
    }

    @Test
    public void aHitMatchesTheWaveOfItsRadiusAndSpeed() throws Exception {
        shoot("E", 98);
        shoot("E", 96);
        // A power 3 bullet flies at 11 and a power 1.9995 bullet at 14.0015, so neither matches a
        // wave of speed 14 and both waves stay.
        hitBy("E", 0.5, 3);
        hitBy("E", 0.5, 1.9995);
        assertEquals(2, surferEnemy("E").activeWaves.size());
        assertEquals(2, duelEnemy("E").waves.size());

        // Bullet meets bullet: the wave whose radius lies within 50 of the enemy bullet's place
        Wave wave = (Wave)surferEnemy("E").activeWaves.get(1);
        DuelWave wave2 = (DuelWave)duelEnemy("E").waves.get(1);
        double before = wave.danger[70], before2 = wave2.danger[70];
        tick(23);
        // Both points lie on the wave's centre line at radius 294 minus 60 and minus 40; only the
        // nearer is within 50 of the front.
        Point2D.Double far = BattleComponent.project(wave.origin, wave.angle, 294 - 60);
        Point2D.Double near = BattleComponent.project(wave.origin, wave.angle, 294 - 40);
        robot.onBulletHitBullet(new BulletHitBulletEvent(ours(), bullet(far, 2)));
        assertEquals(2, surferEnemy("E").activeWaves.size());
        robot.onBulletHitBullet(new BulletHitBulletEvent(ours(), bullet(near, 2)));
        assertEquals(1, surferEnemy("E").activeWaves.size());
        assertEquals(1, duelEnemy("E").waves.size());
        // The matched bullet lies on the wave's centre line, factor 0, bin 70, which gains danger.
        assertTrue(wave.danger[70] > before && wave2.danger[70] > before2);
    }

    // --- Bullet shadows ---

    @Test
    public void ourBulletMarksTheBinsWhereItCrossesAWave() throws Exception {
        shoot("E", 98);
        Wave wave = (Wave)surferEnemy("E").activeWaves.get(0);
        DuelWave wave2 = (DuelWave)duelEnemy("E").waves.get(0);
        // Our bullet leaves 400,300 at tick 3 heading east at 14, toward the wave's front coming
        // west from 700.
        fire(EAST);
        // The fronts meet at tick 13.2
        for (long t = 4; t <= 14; t++) {
            scanAt(t, "E", 98, EAST, 300);
        }
        assertEquals(1, wave.visited[70]);
        assertEquals(1, wave2.visited[70]);
        assertEquals(1, sum(wave.visited));
        assertEquals(1, sum(wave2.visited));

        // The record goes when the bullet leaves the field
        scanAt(40, "E", 98, EAST, 300);
        assertTrue(bullets(surfer, "bullets").isEmpty() && bullets(duel, "shots").isEmpty());
    }

    @Test
    public void aBulletThatEntersTheSweptRingMarksOnlyItsPathInsideIt() throws Exception {
        shoot("E", 98);
        Wave wave = (Wave)surferEnemy("E").activeWaves.get(0);
        DuelWave wave2 = (DuelWave)duelEnemy("E").waves.get(0);
        // 70 degrees: a path that reaches the swept ring late and at an angle.
        fire(Math.toRadians(70));
        for (long t = 4; t <= 14; t++) {
            scanAt(t, "E", 98, EAST, 300);
        }
        // At tick 13 it was at bin 101, outside the front; at 14 it enters at bin 105 and stops at 107
        assertEquals(3, sum(wave.visited));
        assertEquals(3, sum(wave2.visited));
        assertEquals(1, wave.visited[107]);
        assertEquals(1, wave2.visited[107]);
    }

    @Test
    public void ourBulletThatHitsARobotMarksNoWaveAfter() throws Exception {
        shoot("E", 98);
        fire(EAST);
        // It hits N, 100 east of us, at tick 10; one tick back it was at x 484
        tick(10);
        // The bullet stops at N, so the wave from E, crossed only after tick 10, gets no marks.
        robot.onBulletHit(new BulletHitEvent("N", 96, new Bullet(EAST, 490, 300, 2, "Remedy", "N", false, 1)));
        for (long t = 11; t <= 14; t++) {
            scanAt(t, "E", 98, EAST, 300);
        }
        assertEquals(0, sum(((Wave)surferEnemy("E").activeWaves.get(0)).visited));
        assertEquals(0, sum(((DuelWave)duelEnemy("E").waves.get(0)).visited));
    }

    @Test
    public void aBulletThatMissesAWaveMarksNothingAndGoesWhenABulletDestroysIt() throws Exception {
        shoot("E", 98);
        Wave wave = (Wave)surferEnemy("E").activeWaves.get(0);
        // Heading 0 sends our bullet north, away from the wave's front, so it crosses no bins.
        fire(0);
        for (long t = 4; t <= 14; t++) {
            scanAt(t, "E", 98, EAST, 300);
        }
        assertEquals(0, sum(wave.visited));
        assertEquals(0, sum(((DuelWave)duelEnemy("E").waves.get(0)).visited));

        // Our bullet, 14 a tick north from tick 3, was at y 440 one tick back
        robot.onBulletHitBullet(new BulletHitBulletEvent(bullet(new Point2D.Double(400, 445), 2),
          bullet(new Point2D.Double(100, 100), 1)));
        // The destroyed bullet is found by its position near our shot's path, and both shot lists
        // empty.
        assertTrue(bullets(surfer, "bullets").isEmpty() && bullets(duel, "shots").isEmpty());
    }

    // --- Helpers ---

    void startRound() {
        // A new instance each round, as Robocode makes one, bound to the same mock.
        robot = new Remedy();
        robot.setPeer(peer);
        try {
            // One loop pass: the switcher is made on the first call only, told the round started,
            // then acts once before execute() throws.
            robot.run();
        } catch (EndOfRound e) {
            // as at every round's end
        }
        // Forgets the round start's calls, so each test verifies only its own.
        clearInvocations(peer);
    }

    void at(double x, double y) {
        when(peer.getX()).thenReturn(x);
        when(peer.getY()).thenReturn(y);
    }

    void tick(long time) {
        when(peer.getTime()).thenReturn(time);
        // Passes a null StatusEvent, which Remedy hands on to the switcher as it stands; the
        // current time comes from the mocked getTime.
        robot.onStatus(null);
    }

    void scan(String name, double energy, double bearing, double distance) {
        // The enemy's heading and velocity are 0, and it is no sentry.
        robot.onScannedRobot(new ScannedRobotEvent(name, energy, bearing, distance, 0, 0, false));
    }

    void scanAt(long time, String name, double energy, double bearing, double distance) {
        tick(time);
        scan(name, energy, bearing, distance);
    }

    // Three scans of an enemy 300 away, the last with the given energy: a shot fired at tick 2
    void shoot(String name, double energy) {
        // Energy 2 above the last scan for two ticks, then the drop at tick 3: one shot of power 2
        // fired at tick 2.
        scanAt(1, name, energy + 2, shooterBearing, 300);
        scanAt(2, name, energy + 2, shooterBearing, 300);
        scanAt(3, name, energy, shooterBearing, 300);
    }

    // The wave counts of a new enemy 300 east scanned with these energies; it dies after
    String waves(String name, double... energies) throws Exception {
        for (int i = 0; i < energies.length; i++) {
            scanAt(i + 1, name, energies[i], EAST, 300);
        }
        // The counts are read after the death, so they show what was tracked while the enemy
        // lived.
        robot.onRobotDeath(new RobotDeathEvent(name));
        return "[" + surferEnemy(name).activeWaves.size() + ", " + duelEnemy(name).waves.size() + "]";
    }

    // An enemy bullet of this power hits us at tick 23, at this guess factor of the wave fired at 2
    void hitBy(String name, double factor, double power) throws Exception {
        Wave wave = (Wave)surferEnemy(name).activeWaves.get(0);
        tick(23);
        // From tick 2 to 23 a speed-14 bullet covers 21 * 14 = 294, at the given fraction of the
        // escape angle off the wave's centre line.
        Point2D.Double place = BattleComponent.project(wave.origin,
          wave.angle + factor * BattleComponent.maxEscapeAngle(14), 294);
        robot.onHitByBullet(new HitByBulletEvent(0, new Bullet(0, place.x, place.y, power, name, "Remedy", false, 2)));
    }

    // Remedy fires once, at its next scan at tick 3, along this heading
    void fire(double heading) {
        // The first setFire returns this bullet and every later one returns null, so only one shot
        // of ours is recorded.
        when(peer.setFire(anyDouble())).thenReturn(new Bullet(heading, 400, 300, 2, "Remedy", null, true, 1), (Bullet)null);
        scanAt(3, "E", 98, EAST, 300);
    }

    Bullet ours() {
        // Our side of a bullet-meets-bullet event; these tests check only what happens to the
        // enemy's bullet.
        return bullet(new Point2D.Double(0, 0), 2);
    }

    static Bullet bullet(Point2D.Double place, double power) {
        // An enemy bullet fired by E, placed where a test needs it to meet our wave or shot
        // records.
        return new Bullet(0, place.x, place.y, power, "E", null, false, 3);
    }

    double move() {
        ArgumentCaptor distance = ArgumentCaptor.forClass(Double.class);
        // Captures each setMove since the last clearing; getValue gives the latest.
        verify(peer, atLeastOnce()).setMove(((Double)distance.capture()).doubleValue());
        return ((Double)distance.getValue()).doubleValue();
    }

    double turn() {
        ArgumentCaptor angle = ArgumentCaptor.forClass(Double.class);
        verify(peer, atLeastOnce()).setTurnBody(((Double)angle.capture()).doubleValue());
        return ((Double)angle.getValue()).doubleValue();
    }

    // Where the robot drives, from heading 0: along the turn, reversed when it backs up
    double driveAngle() {
        // With heading 0 the turn is the new heading; backing up drives the opposite way, pi
        // further round.
        return turn() + (move() < 0 ? Math.PI : 0);
    }

    EnemyInfo surferEnemy(String name) throws Exception {
        return (EnemyInfo)enemies(surfer).get(name);
    }

    EnemyData duelEnemy(String name) throws Exception {
        return (EnemyData)enemies(duel).get(name);
    }

    static HashMap enemies(BattleComponent strategy) throws Exception {
        // Reads the field from the strategy's own class, since each strategy keeps its own enemies
        // map.
        return (HashMap)get(strategy, strategy.getClass(), "enemies");
    }

    static ArrayList bullets(BattleComponent strategy, String name) throws Exception {
        return (ArrayList)get(strategy, strategy.getClass(), name);
    }

    /**
     * Returns the first index of the largest value; ties keep the earlier bin.
     */
    static int peak(double[] bins) {
        int best = 0;
        for (int i = 0; i < bins.length; i++) {
            best = bins[i] > bins[best] ? i : best;
        }
        return best;
    }

    static int sum(int[] bins) {
        int sum = 0;
        for (int i = 0; i < bins.length; i++) {
            sum += bins[i];
        }
        return sum;
    }

    static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        // Opens private fields and the static switcher to the tests.
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, Class type, String name) throws Exception {
        return field(type, name).get(o);
    }
}

/*
 * Forwards every battle event to both strategy components in turn, so each keeps its own tracking
 * state current even while it is not moving the robot. Only act differs: each call picks one
 * strategy from the count of remaining opponents and lets it alone drive movement.
 */
package cb.mega.targeting;

import cb.mega.BattleComponent;
import cb.mega.Remedy;
import cb.mega.util.BulletFiredEvent;

import java.util.ArrayList;
import java.util.Iterator;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;

/**
 * Facilitates the swapping of strategy components. Automatically selects an approprite
 * strategy dependant on the situation.
 */
public final class StrategySwitcher extends BattleComponent {
    // Strategy components
    private BattleComponent surfer, duelStrategy;
    // Strategy selection
    private ArrayList strategies;
    /**
     * Reassigned at the start of each act call before it is used, so the constructor's choice
     * never reaches an act call.
     */
    private BattleComponent activeStrategy;
    // Other fields
    private Remedy robot;
    // --- CONSTRUCTOR ---
    public StrategySwitcher(Remedy r) {
        // Kept so act can read the opponent count.
        robot = r;
        // Instantiate strategies
        strategies = new ArrayList();
        // List order sets delivery order: the surfer gets each event before the duel strategy.
        surfer = new WaveSurfer(r);
        strategies.add(surfer);
        duelStrategy = new DuelStrategy(r);
        strategies.add(duelStrategy);
        // Initial strategy is surfer
        activeStrategy = surfer;
    }
    // --- MULTIPLEXER METHODS ---
    @Override
    public final void onStatus(StatusEvent e) {
        BattleComponent s;
        // The update clause runs after the body has fetched the next strategy, so each one
        // receives the event exactly once; the handlers below use the same pattern.
        for (Iterator i = strategies.iterator(); i.hasNext(); s.onStatus(e)) {
            s = (BattleComponent) i.next();
        }
    }
    @Override
    public final void onScannedRobot(ScannedRobotEvent e) {
        BattleComponent s;
        for (Iterator i = strategies.iterator(); i.hasNext(); s.onScannedRobot(e)) {
            s = (BattleComponent) i.next();
        }
    }
    @Override
    public final void onRobotDeath(RobotDeathEvent e) {
        BattleComponent s;
        for (Iterator i = strategies.iterator(); i.hasNext(); s.onRobotDeath(e)) {
            s = (BattleComponent) i.next();
        }
    }
    @Override
    public final void onBulletHit(BulletHitEvent e) {
        BattleComponent s;
        for (Iterator i = strategies.iterator(); i.hasNext(); s.onBulletHit(e)) {
            s = (BattleComponent) i.next();
        }
    }
    @Override
    public final void onBulletMissed(BulletMissedEvent e) {
        BattleComponent s;
        for (Iterator i = strategies.iterator(); i.hasNext(); s.onBulletMissed(e)) {
            s = (BattleComponent) i.next();
        }
    }
    @Override
    public final void onBulletHitBullet(BulletHitBulletEvent e) {
        BattleComponent s;
        for (Iterator i = strategies.iterator(); i.hasNext(); s.onBulletHitBullet(e)) {
            s = (BattleComponent) i.next();
        }
    }
    @Override
    public final void onHitByBullet(HitByBulletEvent e) {
        BattleComponent s;
        for (Iterator i = strategies.iterator(); i.hasNext(); s.onHitByBullet(e)) {
            s = (BattleComponent) i.next();
        }
    }
    @Override
    public final void onBulletFired(BulletFiredEvent e) {
        BattleComponent s;
        for (Iterator i = strategies.iterator(); i.hasNext(); s.onBulletFired(e)) {
            s = (BattleComponent) i.next();
        }
    }
    /**
     * The round number is passed on unchanged to both strategies.
     */
    @Override
    public final void onRoundStart(int n) {
        BattleComponent s;
        for (Iterator i = strategies.iterator(); i.hasNext(); s.onRoundStart(n)) {
            s = (BattleComponent) i.next();
        }
    }
    // --- MOVEMENT METHODS ---
    @Override
    public final void act() {
        // One or zero remaining opponents select the duel strategy, so getOthers of 1 or 0 gives
        // the duel strategy and 3 gives the surfer.
        if (robot.getOthers() <= 1) {
            // Use duel strategy if only one enemy
            activeStrategy = duelStrategy;
        } else {
            // Use surfer otherwise
            activeStrategy = surfer;
        }
        // Only the selected strategy moves the robot, while both still receive every event above.
        activeStrategy.act();
    }
}

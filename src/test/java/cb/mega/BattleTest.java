/*
 * Runs a real three-round battle on the Robocode engine against three sample robots that shoot,
 * and checks the result. A battle listener gathers four things: how many rounds started, Remedy's
 * printed output each turn, the set of rounded positions it stood on, and its bullet damage from
 * the final results. The assertions then read these after the engine closes.
 */
package cb.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;

import org.junit.Test;

import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.RoundStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * A real battle on the Robocode engine: Remedy against three samples that shoot.
 */
public class BattleTest {

    @Test
    public void fightsEveryRoundScanningFiringAndMoving() {

        // Fixes the engine's random seed, so every run plays the same battle and the damage and
        // movement thresholds below hold from run to run.
        System.setProperty("RANDOMSEED", "7");
        RobocodeEngine.setLogMessagesEnabled(false);
        // The engine's home is the working directory, so the test has to run where the Robocode
        // libraries and the robot classes can be found.
        RobocodeEngine engine = new RobocodeEngine(new File("").getAbsoluteFile());
        final StringBuilder output = new StringBuilder();
        final HashSet positions = new HashSet();
        // The anonymous listener can only capture final locals, so these one-element arrays carry
        // its counts out to the assertions.
        final int[] rounds = new int[1];
        final double[] damage = new double[1];
        engine.addBattleListener(new BattleAdaptor() {
            public void onRoundStarted(RoundStartedEvent e) {
                rounds[0]++;
            }
            public void onTurnEnded(TurnEndedEvent e) {
                // Takes robot 0 of each snapshot as Remedy, the first robot named in the selection
                // below.
                IRobotSnapshot remedy = e.getTurnSnapshot().getRobots()[0];
                output.append(remedy.getOutputStreamSnapshot());
                // Rounding to whole units and keeping the points in a set means only distinct
                // spots count, so the set's size measures how widely Remedy moved.
                positions.add(Math.round(remedy.getX()) + "," + Math.round(remedy.getY()));
            }
            public void onBattleCompleted(BattleCompletedEvent e) {
                for (int i = 0; i < e.getIndexedResults().length; i++) {
                    // Matched by prefix, as the selection itself is with cb.mega.Remedy*.
                    if (e.getIndexedResults()[i].getTeamLeaderName().startsWith("cb.mega.Remedy")) {
                        damage[0] = e.getIndexedResults()[i].getBulletDamage();
                    }
                }
            }
        });

        // Three rounds on an 800 by 600 field; the second argument makes runBattle wait until the
        // battle is over.
        engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600),
          engine.getLocalRepository("cb.mega.Remedy*,sample.Fire,sample.SpinBot,sample.Walls")), true);
        engine.close();

        assertEquals(3, rounds[0]);
        // Any exception text in the printed output fails the test, and the whole output becomes
        // the failure message.
        assertFalse(output.toString(), output.toString().contains("Exception"));
        assertTrue("hit nothing", damage[0] > 0);
        assertTrue("hardly moved", positions.size() > 300);
    }
}

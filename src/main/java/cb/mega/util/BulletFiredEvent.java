package cb.mega.util;

import robocode.Bullet;

/**
 * One of our bullets, just fired, and the time it was fired.
 */
public final class BulletFiredEvent {

    private Bullet bullet;
    private long time;

    public BulletFiredEvent(Bullet bullet, long time) {
        this.bullet = bullet;
        this.time = time;
    }

    public Bullet getBullet() {
        return bullet;
    }

    public long getTime() {
        return time;
    }
}

package cb.mega.util;

/**
 * An arc of absolute angles, from start to end.
 */
public final class AngleRange {

    private double start, end;

    public AngleRange(double start, double end) {
        this.start = start;
        this.end = end;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }
}

package net.lorvifen.npc.core;

/** Hand grip on a turning valve: contact for 100 of every 180 degrees, then a lifted return swing. */
public final class NpcValveMotion {
    private NpcValveMotion() {}

    public record Grip(float angle, float lift, boolean contact) {}

    public static Grip grip(double turn, int hand) {
        // The second hand is offset 90 degrees. The double modulo keeps negative turns in 0..180.
        double phase = (((turn + (hand == 0 ? 0 : 90)) % 180.0) + 180.0) % 180.0;
        // During contact the angle moves linearly from -50 to 50.
        if (phase <= 100.0) return new Grip((float) (phase - 50.0), 0, true);

        // Hermite return swing from 50 to -50 over 80 degrees. The end tangents of 80 match the
        // contact slope of 1 per degree. Lift peaks at 0.15 midway.
        double t = (phase - 100.0) / 80.0, t2 = t * t, t3 = t2 * t;
        double angle = (2 * t3 - 3 * t2 + 1) * 50 + (t3 - 2 * t2 + t) * 80
                + (-2 * t3 + 3 * t2) * -50 + (t3 - t2) * 80;
        return new Grip((float) angle, (float) (Math.pow(Math.sin(Math.PI * t), 2) * 0.15), false);
    }
}

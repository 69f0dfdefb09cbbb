/*
 * Holds combat traits imported for an NPC, rejects out-of-range values, and scales incoming damage
 * by the resistance that matches the damage kind.
 */
package net.lorvifen.npc.core;

public final class NpcImportedTraits {
    public boolean immuneToFire;
    public boolean potionImmune;
    public boolean noFallDamage;
    public boolean canDrown = true;
    public int healthRegen;
    public int combatRegen;
    public double armor;
    public double armorToughness;
    public double knockbackResistance;
    public double meleeResistance;
    public double projectileResistance;
    public double explosionResistance;

    /**
     * Regen values fail with "imported_traits". Each double then throws "combat_traits" at the
     * first one outside its own maximum.
     */
    public void validate() {
        if (healthRegen < 0 || healthRegen > 2048 || combatRegen < 0 || combatRegen > 2048) {
            throw new IllegalArgumentException("imported_traits");
        }
        bounded(armor, 30D);
        bounded(armorToughness, 20D);
        bounded(knockbackResistance, 1D);
        bounded(meleeResistance, 100D);
        bounded(projectileResistance, 100D);
        bounded(explosionResistance, 100D);
    }

    private static void bounded(double value, double max) {
        // NaN and infinities fail the finiteness check before the range test.
        if (!Double.isFinite(value) || value < 0D || value > max) {
            throw new IllegalArgumentException("combat_traits");
        }
    }

    public float reduce(float amount, boolean projectile, boolean explosion, boolean melee) {
        // Explosion takes precedence over projectile, and projectile over melee. With no flag set,
        // damage passes unchanged. Example: amount 10, projectile, resistance 25 gives 10 × 0.75 =
        // 7.5; resistance 100 gives 0.
        double resistance = explosion ? explosionResistance
                : projectile ? projectileResistance : melee ? meleeResistance : 0D;
        return (float) (amount * (1D - resistance / 100D));
    }
}

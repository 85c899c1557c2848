// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    /** The damage after reductions; here only the Resistance effect reduces it (20% a level). */
    public double getFinalDamage() {
        if (entity instanceof LivingEntity living) {
            PotionEffect resistance = living.getPotionEffect(PotionEffectType.DAMAGE_RESISTANCE);
            if (resistance != null) {
                return damage * Math.max(0, 1 - 0.2 * (resistance.getAmplifier() + 1));
            }
        }
        return damage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * This stub lists fewer causes than Bukkit, which also has ones such as HOT_FLOOR and
     * CRAMMING.
     */
    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING,
        BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE, STARVATION, POISON, MAGIC, WITHER, FALLING_BLOCK,
        THORNS, DRAGON_BREATH, FREEZE, SONIC_BOOM, KILL, CUSTOM
    }
}

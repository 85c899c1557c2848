// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Health, attributes, potion effects and death. damage() fires the damage event and applies its
 * final damage unless cancelled; at 0 health the entity dies (EntityDeathEvent, then removed).
 */
public class LivingEntity extends Entity {

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    protected double health;
    private boolean removeWhenFarAway = true;
    private boolean ai = true;
    private LivingEntity target;
    protected Player killer;
    protected Entity lastDamager;

    public LivingEntity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected LivingEntity(UUID uuid, EntityType type, Location location) {
        super(uuid, type, location);
        for (Attribute attribute : Attribute.values()) {
            double value = attribute == Attribute.GENERIC_MAX_HEALTH ? type.getDefaultMaxHealth() : attribute.getDefaultValue();
            attributes.put(attribute, new AttributeInstance(attribute, value));
        }
        health = getMaxHealth();
    }

    private double getMaxHealth() {
        return attributes.get(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    public double getHealth() {
        return Math.min(health, getMaxHealth());
    }

    /** Throws IllegalArgumentException outside 0..max; 0 kills. */
    public void setHealth(double health) {
        double max = getMaxHealth();
        if (health < 0 || health > max || Double.isNaN(health)) {
            throw new IllegalArgumentException("Health must be between 0 and " + max + ", but was " + health);
        }
        this.health = health;
        if (health == 0 && !dead) {
            die();
        }
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public void damage(double amount) {
        damage(amount, null);
    }

    /** Fires EntityDamageByEntityEvent (EntityDamageEvent without a source) and applies its final damage unless cancelled. */
    public void damage(double amount, Entity source) {
        if (dead) {
            return;
        }
        EntityDamageEvent event = source == null
                ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        fire(event);
        if (event.isCancelled() || dead) {
            return;
        }
        if (source != null) {
            lastDamager = source;
            if (source instanceof Player player) {
                killer = player;
            }
        }
        // No invulnerability ticks here: each call takes off the full final damage, while on
        // Bukkit a hit soon after another deals only its excess.
        health = Math.max(0, getHealth() - Math.max(0, event.getFinalDamage()));
        if (health <= 0) {
            die();
        }
    }

    /** Fires EntityDeathEvent with the killer known, then leaves the world. A named entity's death is printed. */
    protected void die() {
        dead = true;
        health = 0;
        // Drops always start as an empty list in this stub, unlike Bukkit, which fills them with
        // the entity's loot.
        fire(new EntityDeathEvent(this, new ArrayList<>()));
        if (getCustomName() != null) {
            printDeath();
        }
        if (getWorld() != null) {
            getWorld().removeEntity(this);
        }
    }

    protected void printDeath() {
        if (Bukkit.getServer() != null) {
            String text = getName() + (lastDamager == null ? " died" : " was slain by " + lastDamager.getName());
            Bukkit.getServer().print(ChatColor.stripColor(text));
        }
    }

    /** Replaces an effect of the same type when the new one is stronger, or as strong and longer. */
    public boolean addPotionEffect(PotionEffect effect) {
        if (dead) {
            return false;
        }
        PotionEffect old = effects.get(effect.getType());
        boolean stronger = old == null || effect.getAmplifier() > old.getAmplifier()
                || effect.getAmplifier() == old.getAmplifier()
                && !old.isInfinite() && (effect.isInfinite() || effect.getDuration() > old.getDuration());
        if (stronger) {
            effects.put(effect.getType(), effect);
        }
        return stronger;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    protected void clearPotionEffects() {
        effects.clear();
    }

    /**
     * Only stored; nothing here reads it, so unlike on Bukkit no entity despawns when far from
     * players.
     */
    public void setRemoveWhenFarAway(boolean remove) {
        this.removeWhenFarAway = remove;
    }

    /** The player who hurt this entity last (its killer once dead), or null. */
    public Player getKiller() {
        return killer;
    }

    public Location getEyeLocation() {
        // A fixed 1.62 above the feet for every type, whereas Bukkit uses each entity's own eye
        // height.
        return getLocation().add(0, 1.62, 0);
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public LivingEntity getTarget() {
        return target;
    }

    /**
     * Only stored; nothing here reads it, whereas on Bukkit a mob without AI stops moving and
     * acting.
     */
    public void setAI(boolean ai) {
        this.ai = ai;
    }

    /** Stand-in internal: one game tick; potion effects count down and wear off. */
    @Override
    public void tick() {
        super.tick();
        if (dead) {
            return;
        }
        for (PotionEffect effect : effects.values()) {
            if (effect.isInfinite()) {
                continue;
            }
            if (effect.getDuration() <= 1) {
                effects.remove(effect.getType(), effect);
            } else {
                effects.replace(effect.getType(), effect, effect.withDuration(effect.getDuration() - 1));
            }
        }
    }
}

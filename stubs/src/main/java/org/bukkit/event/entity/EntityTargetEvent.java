// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** A mob is about to target an entity (or forget its target when the target is null). */
public class EntityTargetEvent extends EntityEvent implements Cancellable {

    private Entity target;
    private boolean cancelled;

    /**
     * Takes no TargetReason, unlike Bukkit's constructor.
     */
    public EntityTargetEvent(Entity entity, Entity target) {
        super(entity);
        this.target = target;
    }

    public Entity getTarget() {
        return target;
    }

    public void setTarget(Entity target) {
        this.target = target;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}

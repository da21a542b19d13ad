package io.mpos.shared.accessories;

import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;

import java.util.EnumSet;

/**
 * an implementation of {@link AccessoryUpdateRequirement}
 */
public class DefaultAccessoryUpdateRequirement implements AccessoryUpdateRequirement {

    /**
     * the {@link AccessoryUpdateRequirementStatus}
     */
    AccessoryUpdateRequirementStatus mAccessoryUpdateRequirementStatus;

    /**
     * the affected {@link AccessoryUpdateRequirementComponent}s
     */
    EnumSet<AccessoryUpdateRequirementComponent> mAccessoryUpdateRequirementComponent;


    /**
     * Create a new {@link DefaultAccessoryUpdateRequirement}
     *
     * @param updateRequirementStatus    the {@link AccessoryUpdateRequirementStatus}
     * @param updateRequirementComponent a {@link EnumSet} of {@link AccessoryUpdateRequirementComponent}
     */
    public DefaultAccessoryUpdateRequirement(
            AccessoryUpdateRequirementStatus updateRequirementStatus,
            EnumSet<AccessoryUpdateRequirementComponent> updateRequirementComponent) {
        // The set is stored as given, not copied. Later add or remove calls change the caller's
        // set as well, and the caller's changes show up here.
        mAccessoryUpdateRequirementStatus = updateRequirementStatus;
        mAccessoryUpdateRequirementComponent = updateRequirementComponent;
    }

    @Override
    public AccessoryUpdateRequirementStatus getUpdateRequirementStatus() {
        return mAccessoryUpdateRequirementStatus;
    }

    @Override
    public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents() {
        // Returns the live set, so changes by the caller affect this requirement.
        return mAccessoryUpdateRequirementComponent;
    }

    /**
     * Sets the {@link AccessoryUpdateRequirementStatus} on the {@link io.mpos.accessories.AccessoryUpdateRequirement}
     * @param status the desired status
     */
    public void setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus status) {
        mAccessoryUpdateRequirementStatus = status;
    }

    /**
     * Sets the EnumSet of {@link AccessoryUpdateRequirementComponent} that will be affected by the update
     * @param components a {@link EnumSet} of the affected {@link AccessoryUpdateRequirementComponent}
     */
    public void setAccessoryUpdateRequirementComponent(EnumSet<AccessoryUpdateRequirementComponent> components) {
        mAccessoryUpdateRequirementComponent = components;
    }

    /**
     * Adds one {@link AccessoryUpdateRequirementComponent} to the EnumSet already present
     * @param component the component to add
     */
    public void addRequiredComponent(AccessoryUpdateRequirementComponent component) {
        // Throws NullPointerException if the set is null or component is null. Adding a component
        // already present changes nothing.
        mAccessoryUpdateRequirementComponent.add(component);
    }

    /**
     * Removes one {@link AccessoryUpdateRequirementComponent} from the EnumSet already present
     * @param component the component to remove
     */
    public void removeRequiredComponent(AccessoryUpdateRequirementComponent component) {
        // Removing a component that is absent is a no-op; a null set throws NullPointerException.
        mAccessoryUpdateRequirementComponent.remove(component);
    }

    /**
     * Check whether the {@link AccessoryUpdateRequirementComponent} given will be affected by the update
     * @param component the {@link AccessoryUpdateRequirementComponent} to check if affected
     * @return true if it is affected, false otherwise
     */
    public boolean affects(AccessoryUpdateRequirementComponent component) {
        // A null component yields false on a non-null EnumSet.
        return mAccessoryUpdateRequirementComponent.contains(component);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultAccessoryUpdateRequirement)) return false;

        DefaultAccessoryUpdateRequirement that = (DefaultAccessoryUpdateRequirement) o;

        // Null-safe set comparison. The status is an enum, so identity comparison below is
        // sufficient.
        if (mAccessoryUpdateRequirementComponent != null ? !mAccessoryUpdateRequirementComponent.equals(that.mAccessoryUpdateRequirementComponent) : that.mAccessoryUpdateRequirementComponent != null)
            return false;
        if (mAccessoryUpdateRequirementStatus != that.mAccessoryUpdateRequirementStatus)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash depends on the mutable set; changing components while the object is a HashMap
        // key or HashSet member makes it unreachable there.
        int result = mAccessoryUpdateRequirementStatus != null ? mAccessoryUpdateRequirementStatus.hashCode() : 0;
        result = 31 * result + (mAccessoryUpdateRequirementComponent != null ? mAccessoryUpdateRequirementComponent.hashCode() : 0);
        return result;
    }


    @Override
    public String toString() {
        return "DefaultAccessoryUpdateRequirement{" +
                "mAccessoryUpdateRequirementStatus=" + mAccessoryUpdateRequirementStatus +
                ", mAccessoryUpdateRequirementComponent=" + mAccessoryUpdateRequirementComponent +
                '}';
    }
}

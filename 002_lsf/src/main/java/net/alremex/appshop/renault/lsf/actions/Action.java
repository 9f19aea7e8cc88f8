package net.alremex.appshop.renault.lsf.actions;

/**
 * Base of every action sent on the RxBus: a type string that listeners match on, and an optional
 * payload.
 */
public class Action {

    private final String type;

    private final Object payload;

    public Action(String type) {
        this(type, null);
    }

    public Action(String type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", payload=" + payload + "}";
    }
}

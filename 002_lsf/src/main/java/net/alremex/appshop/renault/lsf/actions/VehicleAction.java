package net.alremex.appshop.renault.lsf.actions;

public class VehicleAction extends Action {
    /**
     * Each constant's name becomes the action type string, so renaming one changes what listeners
     * match on.
     */
    public enum VehicleActionEnum {
        LOAD_VEHICLES, CLEAR_VEHICLES, VERIFY_VEHICLE_UPDATES ;
    }

    public VehicleAction(VehicleActionEnum actionType) {
        super(actionType.toString());
    }

    public VehicleAction(VehicleActionEnum actionType, Object payload) {
        super(actionType.toString(), payload);
    }
}

package net.alremex.appshop.renault.lsf.actions;

public class DeviceAction extends Action {

    /**
     * Each constant's name becomes the action type string, so renaming one changes what listeners
     * match on.
     */
    public enum DeviceActionEnum {
        NEW_DEVICE, REMOVE_DEVICE, SET_STORAGE, REFRESH_STORAGE, CLEAN_ALL_SYNCHROPOINTS
    }

    public DeviceAction(DeviceActionEnum actionType) {
        super(actionType.toString());
    }

    public DeviceAction(DeviceActionEnum actionType, Object payload) {
        super(actionType.toString(), payload);
    }
}

package net.alremex.appshop.renault.lsf.actions;

public class SendLogsAction extends Action {

    /**
     * Each constant's name becomes the action type string, so renaming one changes what listeners
     * match on.
     */
    public enum SendLogsActionEnum {
        PURGE_WORK_DIRECTORY, SEND_LOGS, SAVE_ZIP_TO_LOCAL
    }

    public SendLogsAction(SendLogsActionEnum actionType) {
        super(actionType.toString());
    }

    public SendLogsAction(SendLogsActionEnum actionType, Object payload) {
        super(actionType.toString(), payload);
    }
}

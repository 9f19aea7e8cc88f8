package net.alremex.appshop.renault.lsf.actions;

public class DownloadAction extends Action {
    /**
     * Each constant's name becomes the action type string, so renaming one changes the string that
     * listeners match on.
     */
    public enum DownloadActionEnum {
        SELECT_UNSELECT_ALL_ITEMS, SELECT_ITEM, UNSELECT_ITEM, LOAD_DOWNLOADS, CLEAR_DOWNLOADS, START_DOWNLOADS, PAUSE_DOWNLOADS, RESUME_DOWNLOADS, RESTART_DOWNLOADS_IN_ERROR, RETRY_AFTER_ERROR
    }

    public DownloadAction(DownloadActionEnum actionType) {
        super(actionType.toString());
    }

    /**
     * The payload is passed through unchanged, and its meaning depends on the action type.
     */
    public DownloadAction(DownloadActionEnum actionType, Object payload) {
        super(actionType.toString(), payload);
    }
}

package net.alremex.appshop.renault.lsf.actions;

/**
 * Application action.
 */
public class AppAction extends Action {
    /**
     * Each constant's name becomes the action type string, so renaming one changes the string that
     * listeners match on.
     */
    public enum AppActionEnum {
        LOGIN, CHECK_INTERNET_CONNECTION, VERIFY_PARAMS, CHECK_UPDATES, CLEAN_LOCAL_CACHE, UPDATE_LOCAL_CACHE_STATUS, CHECK_DEALER_REPO, STOP_APPLICATION, CHANGE_PAGE, RELOAD_MARKDOWN
    }

    /**
     * The type string is the constant's name, because this enum does not override toString.
     */
    public AppAction(AppActionEnum actionType) {
        super(actionType.toString());
    }

    public AppAction(AppActionEnum actionType, Object payload) {
        super(actionType.toString(), payload);
    }
}

/*
 * Fixed horizontal offsets for four scenes, each a multiple of an 800-wide scene width, with HOME
 * at zero.
 */
package net.alremex.appshop.renault.lsf.ui;

public enum ScenePosition {

    VEHICLES(-Constants.SCENE_WIDTH),
    HOME(0),
    PREFERENCES(Constants.SCENE_WIDTH),
    HELP(2 * Constants.SCENE_WIDTH);

    public final int x;

    ScenePosition(int x) {
        this.x = x;
    }

    public static class Constants {
        public final static int SCENE_WIDTH = 800;
    }

}

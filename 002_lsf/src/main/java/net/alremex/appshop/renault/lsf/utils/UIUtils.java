/*
 * Static helpers for JavaFX nodes. Visibility and disabled state are set by binding, selection
 * uses the "selected" pseudo-class, and tooltips are installed or removed later on the application
 * thread.
 */
package net.alremex.appshop.renault.lsf.utils;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;

public abstract class UIUtils {

    public static void setVisible(ObservableValue<? extends Boolean> visible, Node... view) {
        for (Node v : view) {
            v.visibleProperty().bind(visible);
            // Binding managed together with visible makes a hidden node give up its layout space
            // as well.
            v.managedProperty().bind(visible);
        }
    }

    public static void setDisable(ObservableValue<? extends Boolean> disable, Node... view) {
        for (Node v : view) {
            v.disableProperty().bind(disable);
        }
    }
    /**
     * Binds to a new property holding the constant, which replaces any earlier binding; a plain
     * set on an already bound property would throw.
     */
    public static void setVisible(boolean visible, Node... view) {
        setVisible(new SimpleBooleanProperty(visible), view);
    }
    public static void setDisable(boolean disable, Node... view) {
        setDisable(new SimpleBooleanProperty(disable), view);
    }

    public static void setSelect(boolean select,Node... view){
        for (Node v : view) {
            v.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), select);
        }
    }

    public static void installToolTip(Node node, Tooltip t) {
        Platform.runLater(() -> Tooltip.install(node, t));
    }

    public static void uninstallToolTip(Node node, Tooltip t) {
        Platform.runLater(() -> Tooltip.uninstall(node, t));
    }
}

/*
 * Starts the program through ProgramHarness and checks the main window from the JavaFX side: the
 * title, the navigation nodes, which screen is on top of rootPane, and the popups opened from the
 * vehicles and settings screens. The two tests run in @Order and share one window; the first
 * relies on no settings being saved yet, so the settings screen comes up first. The helpers read
 * and act on nodes on the JavaFX thread through fx and fxRun, and waitFor polls until the screen
 * has changed.
 */
package net.alremex.appshop.renault.lsf.ui.main;

import static net.alremex.appshop.renault.lsf.ProgramHarness.fx;
import static net.alremex.appshop.renault.lsf.ProgramHarness.fxRun;
import static net.alremex.appshop.renault.lsf.ProgramHarness.node;
import static net.alremex.appshop.renault.lsf.ProgramHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.alremex.appshop.renault.lsf.ProgramHarness;
import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.dto.VehicleDTO;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.ui.ScenePosition;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program started as the launcher starts it: main window, first start on settings, every
 * screen and popup.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@org.junit.jupiter.api.Order(1)
class MainWindowTest {

    @BeforeAll
    static void startProgram() {
        ProgramHarness.start();
    }

    /**
     * rootPane is a StackPane, whose last child is drawn on top, so that child is the screen
     * currently shown.
     */
    private static Parent front() {
        return fx(() -> {
            List<Node> children = ((StackPane) node("rootPane")).getChildren();
            return (Parent) children.get(children.size() - 1);
        });
    }

    private static boolean selected(String buttonId) {
        // The navigation button of the active screen carries the "selected" pseudo-class.
        return fx(() -> node(buttonId).getPseudoClassStates().contains(PseudoClass.getPseudoClass("selected")));
    }

    private static void closePopups() {
        // The window list is copied first because closing a stage changes Window.getWindows()
        // while the stream runs; every window except the primary stage is closed.
        fxRun(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w != MainApplication.primaryStage)
                .map(Stage.class::cast).forEach(Stage::close));
    }

    private static void click(String buttonId) {
        // fire() runs the button's action as a click would, on the JavaFX thread.
        fxRun(() -> ((Button) node(buttonId)).fire());
    }

    @Test
    @Order(1)
    void mainWindowShowsTitleNavigationAndFooter_andFirstStartOpensSettings() {
        assertEquals("Map Package Toolbox_DEV", fx(() -> MainApplication.primaryStage.getTitle()));
        for (String id : new String[] { "buttonHome", "buttonVehicles", "buttonPref", "buttonHelp", "updateText" }) {
            assertNotNull(node(id), id);
        }
        // dev profile: the simulation buttons are shown
        assertTrue(fx(() -> node("buttonSimulateConnect1").isVisible()));
        // no saved settings: the settings screen comes first
        waitFor(() -> selected("buttonPref"));
        MainController controller = MainApplication.fxmlLoader.getController();
        // The front pane is compared by identity with the controller's cached view for the
        // settings screen.
        waitFor(() -> front() == controller.views.get(ScenePosition.PREFERENCES));
        // The settings screen is expected to hold three tabs.
        assertEquals(3, fx(() -> ((TabPane) front().lookup("#tabPane")).getTabs().size()));
    }

    @Test
    @Order(2)
    void navigationOpensEachScreen_andTheVerifyAndSendLogsPopups() {
        MainController controller = MainApplication.fxmlLoader.getController();
        String[][] steps = { { "buttonHome", "HOME" }, { "buttonVehicles", "VEHICLES" }, { "buttonHelp", "HELP" },
                { "buttonPref", "PREFERENCES" }, { "buttonHome", "HOME" } };
        // Each step clicks a button and waits until both the matching screen is in front and that
        // button is marked selected.
        for (String[] step : steps) {
            click(step[0]);
            // The second entry of the step is the ScenePosition constant's name.
            Parent expected = controller.views.get(ScenePosition.valueOf(step[1]));
            waitFor(() -> front() == expected && selected(step[0]));
        }

        // a vehicle on the key gives its line on the vehicles screen, whose button opens the popup
        DownloadState downloadState = MainApplication.injector.getInstance(DownloadState.class);
        // A vehicle added to downloadState.vehicles is enough to build its line and its verify
        // button.
        VehicleDTO vehicle = new VehicleDTO();
        vehicle.setSvin("VF1TEST0000000001");
        vehicle.setModelBrand("Brand");
        vehicle.setModelName("Model");
        vehicle.setDate(new Date());
        fxRun(() -> downloadState.vehicles.add(vehicle));
        // The line is built asynchronously, so the button is awaited before it is fired.
        waitFor(() -> node("verifyButton") != null);
        fxRun(() -> ((Button) node("verifyButton")).fire());
        // The popup is found in any open window by the ids of its close button and its up-to-date
        // node.
        waitFor(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().lookup("#closeButton") != null
                && w.getScene().lookup("#allUpToDate") != null)));

        // the send-logs form opens from the settings screen
        closePopups();
        // The button is looked up in the settings view itself, which need not be the front screen
        // at this point.
        fxRun(() -> ((Button) controller.views.get(ScenePosition.PREFERENCES).lookup("#sendLogButton")).fire());
        waitFor(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().lookup("#refText") != null)));
        closePopups();
        // Clearing the list removes the added line, so the test does not leave it on the vehicles
        // screen.
        fxRun(() -> downloadState.vehicles.clear());
    }
}

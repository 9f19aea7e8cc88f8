/*
 * Keeps the application available from the system tray. It builds one exit action and, when
 * MenuToolkit returns a toolkit, installs an application menu with a quit item. It then builds the
 * tray icon and its Open/Exit menu on the Swing thread. A listener on the vehicle list reopens the
 * window whenever vehicles are added. If there is no tray support or tray setup fails, the window
 * is opened and JavaFX is allowed to exit when its last window closes. Every open goes through
 * Platform.runLater.
 */
package net.alremex.appshop.renault.lsf.service;

import de.codecentric.centerdevice.MenuToolkit;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Menu;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.swing.SwingUtilities;

import net.alremex.appshop.renault.lsf.controller.MainApplication;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.state.DownloadState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppToTrayService {
    
    private static final Logger LOG = LoggerFactory.getLogger(AppToTrayService.class);
    
    @Inject
    protected I18nService i18nService;
    
    @Inject
    private DownloadState downloadState;
    
    public void addAppToTray(Runnable openAction, Class<? extends Application> clazz) {
        Runnable exitAction = exitAction();
        handleOsXToolbar(exitAction);
        
        // AWT tray objects are created on the event dispatch thread via invokeLater.
        SwingUtilities.invokeLater(() -> {
            addAppToTray(clazz, openAction, exitAction);
        });
        
        // Only the first change of each notification is inspected, after the required next() call.
        downloadState.vehicles.addListener((ListChangeListener<Object>) c -> {
            c.next();
            if (c.wasAdded()) {
                LOG.debug("New vehicle authentified : waking up client...");
                doOpen(openAction);
            }
        });
    }
    
    private void addAppToTray(Class<? extends Application> clazz, Runnable openAction, Runnable exitAction) {
        try {
            // ensure awt toolkit is initialized.
            Toolkit.getDefaultToolkit();
            
            // Without a tray the window can't be reopened later, so it is shown now and closing it
            // ends the application.
            if (!SystemTray.isSupported()) {
                LOG.warn("No system tray support, application exiting.");
                doOpen(openAction);
                Platform.setImplicitExit(true);
            } else {
                // Implicit exit is turned off so the JavaFX runtime keeps running while the window
                // is hidden and can be reopened from the tray.
                Platform.setImplicitExit(false);
                // set up a system tray icon.
                TrayIcon trayIcon = getTrayIcon(clazz);
                trayIcon.addActionListener((ActionEvent event) -> {
                    doOpen(openAction);
                });
                
                // if the user selects the default menu item (which includes the
                // app
                // name),
                // show the main app stage.
                MenuItem openItem = getOpenMenuItem(openAction);
                MenuItem exitItem = getExitMenuItem(exitAction);
                
                // set up a popup menu for the application.
                setPopupMenu(trayIcon, openItem, exitItem);
                
                // add the application tray icon to the system tray.
                SystemTray.getSystemTray().add(trayIcon);
            }
        } catch (AWTException | IOException e) {
            // An IOException while loading the icon image and an AWTException while adding it to
            // the tray both take the same fallback as the no-tray case.
            LOG.error("Unable to init system tray", e);
            doOpen(openAction);
            Platform.setImplicitExit(true);
        }
    }
    
    /**
     * Separators go between items only, so open and exit give: Open, separator, Exit.
     */
    private void setPopupMenu(TrayIcon trayIcon, MenuItem... items) {
        final PopupMenu popup = new PopupMenu();
        boolean first = true;
        for (MenuItem item : items) {
            if (first) {
                first = false;
            } else {
                popup.addSeparator();
            }
            popup.add(item);
        }
        trayIcon.setPopupMenu(popup);
    }
    
    private MenuItem getOpenMenuItem(Runnable openAction) {
        MenuItem openItem = new java.awt.MenuItem(getAppTitle());
        openItem.addActionListener((ActionEvent event) -> {
            doOpen(openAction);
        });
        // Font.decode(null) yields the plain 12-point Dialog font, made bold here so the open item
        // stands out as the main entry.
        Font defaultFont = Font.decode(null);
        Font boldFont = defaultFont.deriveFont(Font.BOLD);
        openItem.setFont(boldFont);
        return openItem;
    }
    
    private String getAppTitle() {
        return i18nService.get("application.title") + MainApplication.getAppTitleSuffix();
    }
    
    private MenuItem getExitMenuItem(Runnable exitAction) {
        MenuItem exitItem = new java.awt.MenuItem(i18nService.get("application.exit"));
        exitItem.addActionListener((ActionEvent event) -> {
            exitAction.run();
        });
        return exitItem;
    }
    
    private TrayIcon getTrayIcon(Class<? extends Application> clazz) throws IOException {
        Image image;
        // ImageIO.read leaves the stream it is given open.
        try (InputStream in = getInputStream(Constants.Application.TRAY_ICON_IMAGE_PATH, clazz)) {
            image = ImageIO.read(in);
        }
        // A throwaway TrayIcon reports the tray slot width. Scaling with height -1 keeps the
        // aspect ratio, so a 256x256 image in a 16-pixel slot becomes 16x16.
        int trayIconWidth = new TrayIcon(image).getSize().width;
        TrayIcon trayIcon = new TrayIcon(image.getScaledInstance(trayIconWidth, -1, java.awt.Image.SCALE_SMOOTH),
                i18nService.get("application.tooltip") + MainApplication.getAppTitleSuffix());
        return trayIcon;
    }
    
    private InputStream getInputStream(String resourcePath, Class<? extends Application> clazz) {
        return clazz.getResourceAsStream(resourcePath);
    }
    
    private void doOpen(Runnable openAction) {
        // Callers run on the AWT thread or in a list listener, so the open action is handed to the
        // JavaFX thread.
        Platform.runLater(openAction);
    }
    
    private void handleOsXToolbar(Runnable exitAction) {
        MenuToolkit tk = MenuToolkit.toolkit();
        if (tk != null) {
            String title = getAppTitle();
            Menu applicationMenu = new Menu(title);
            
            tk.setApplicationMenu(applicationMenu);
            javafx.scene.control.MenuItem exitItem = tk.createQuitMenuItem(title);
            exitItem.setText(i18nService.get("application.exit"));
            exitItem.setOnAction((actionEvent) -> {
                exitAction.run();
            });
            applicationMenu.getItems().add(exitItem);
        }
    }
    
    /**
     * Platform.exit stops JavaFX, and System.exit(0) then ends the JVM even while AWT tray threads
     * are still running.
     */
    private Runnable exitAction() {
        return () -> {
            Platform.exit();
            System.exit(0);
        };
    }
    
    public void exit() {
        // Builds a fresh runnable each time, but it behaves the same as the tray and menu exit
        // items.
        exitAction().run();
    }
}

/*
 * Shows the map help texts only after a download has succeeded. A listener on the shared download
 * state fills both text nodes with their translations each time a change leaves the state at
 * SUCCESS.
 */
package net.alremex.appshop.renault.lsf.ui.help;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.text.Text;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.state.DownloadState;
import net.alremex.appshop.renault.lsf.state.DownloadStateEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Help3Controller implements Initializable {
	
	private static final Logger LOG = LoggerFactory.getLogger(Help3Controller.class);

	@FXML
	private Text helpCarto1Text;
	
	@FXML
	private Text helpCarto2Text;
	
	@Inject
	private I18nService i18nService;
	
	@Inject
	private DownloadState downloadState;
	
    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	
    	downloadState.state.addListener((observable, oldValue, newValue) -> {
    		Platform.runLater(()->{
    			// The current state is read again on the FX thread instead of using newValue, so a
    			// state that changed again before this runs is not taken as success. Until then
    			// both texts keep their FXML content.
    			if (downloadState.state.get().equals(DownloadStateEnum.SUCCESS.toString()))
    	    		i18nService.textLoader().add(helpCarto1Text, "help.carto1").add(helpCarto2Text, "help.carto2").process();
    		});
    	});
    }
}

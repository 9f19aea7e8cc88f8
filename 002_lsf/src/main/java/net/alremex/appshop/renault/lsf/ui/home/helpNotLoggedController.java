/*
 * Sets the not-logged-in help label to its translation when the view is initialized.
 */
package net.alremex.appshop.renault.lsf.ui.home;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.i18n.TextLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class helpNotLoggedController implements Initializable{
	private static final Logger LOG = LoggerFactory.getLogger(helpNotLoggedController.class);
	
	@FXML
	public Label helpNotLoggedLabel;
	
	protected TextLoader textLoader;

	@Inject
	private I18nService i18nService;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// A loader is taken from the injected i18n service, so injection must have happened before
		// FXML initialization calls this method.
		this.textLoader = this.i18nService.textLoader();

		this.textLoader.add(this.helpNotLoggedLabel, "dealer.help.userNotLogged").process();
	}
}

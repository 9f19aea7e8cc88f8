/*
 * Fills the USB help text node with its translation when the FXML view is initialized.
 */
package net.alremex.appshop.renault.lsf.ui.help;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.text.Text;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.i18n.I18nService;

public class Help2Controller implements Initializable {

	@FXML
	private Text helpUsbText;

	@Inject
	private I18nService i18nService;
	
	@Override
    public void initialize(URL location, ResourceBundle resources) {
		// The i18n service must be injected before FXML calls initialize, since its text loader is
		// used here.
		i18nService.textLoader().add(helpUsbText, "help.usb").process();
	}
	
	
}

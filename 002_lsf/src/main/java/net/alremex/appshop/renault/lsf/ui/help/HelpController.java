/*
 * Fills the four text nodes of the help pane with their translations once, when the view is
 * initialized.
 */
package net.alremex.appshop.renault.lsf.ui.help;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.text.Text;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.service.i18n.I18nService;

public class HelpController implements Initializable {

	@FXML
	private Text helpStepsText;

	@FXML
	private Text help2Minutes;

	@FXML
	private Text helpFat;

	@FXML
	private Text helpBack;

	@Inject
	private I18nService i18nService;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Each add pairs a node with its key, and the single process call applies the whole batch.
		i18nService.textLoader().add(helpStepsText, "help.steps").add(help2Minutes, "help.2minutes")
				.add(helpFat, "help.fat").add(helpBack, "help.back").process();
	}

}

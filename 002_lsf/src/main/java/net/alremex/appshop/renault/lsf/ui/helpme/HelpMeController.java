/*
 * Displays the translated help document in a web view. The Markdown text for the current language
 * is rendered to HTML, written to a temporary file, and loaded from that file along with the app
 * font and a stylesheet. This rendering happens once at initialization and again for every
 * RELOAD_MARKDOWN application action received on the bus. The back button handler asks for a page
 * change to the downloads screen.
 */
package net.alremex.appshop.renault.lsf.ui.helpme;

import com.vladsch.flexmark.ast.Node;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.options.MutableDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.actions.Action;
import net.alremex.appshop.renault.lsf.actions.AppAction;
import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.RxBus;
import net.alremex.appshop.renault.lsf.service.i18n.AbstractTranslationBundle;
import net.alremex.appshop.renault.lsf.service.i18n.I18nService;
import net.alremex.appshop.renault.lsf.service.system.SystemService;
import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpMeController implements Initializable {

	private static final Logger LOG = LoggerFactory.getLogger(HelpMeController.class);
	
	@FXML
	public WebView webview;
	
	@FXML
	public Text helpMeTitle;
	
	@FXML
	public Button backButton;
	
	@Inject
	protected I18nService i18nService;
	
	@Inject
	private RxBus rxBus;

	@Inject
	private SystemService systemService;
	
	@Inject
	private PreferencesService preferencesService;
	
	/**
	 * The title and back button are translated before the first render, and then the bus
	 * subscription is registered.
	 */
	public void initialize(URL location, ResourceBundle resources) {
		this.i18nService.textLoader().add(helpMeTitle, "helpme.title").add(backButton, "helpme.back").process();
		reload();
		
		rxBus.subscribeComputation(action -> {
			// Only AppAction messages are inspected; other actions on the bus are ignored. Among
			// app actions, only RELOAD_MARKDOWN triggers a new render.
			if(action instanceof AppAction){
				LOG.info("Receive action {}",action);
				String type = ((Action)action).getType();
				if(type.equals(AppAction.AppActionEnum.RELOAD_MARKDOWN.toString())){
					reload();
				}
			}

		});
	}
	
	/**
	 * Asks the navigation, through the bus, to switch to the DOWNLOADS screen; this controller
	 * does not change scenes itself.
	 */
	public void goToMainScene() {
		rxBus.send(new AppAction(AppAction.AppActionEnum.CHANGE_PAGE, AppState.ScreenStatesEnum.DOWNLOADS.toString()));
	}
	
	@SuppressWarnings("deprecation")
	public void reload(){
		
		// The prepended meta line declares UTF-8, the same charset the file is written with below,
		// so the web view reading the file decodes it as UTF-8.
		String text = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n\n"+i18nService.get("helpme.markdown");
		
		MutableDataSet options = new MutableDataSet();

        // The tables extension renders pipe tables in the help text as HTML tables. Parser and
        // renderer share the same options, so both know about the extension.
        options.set(Parser.EXTENSIONS, Arrays.asList(TablesExtension.create()));
        
        Parser parser = Parser.builder(options).build();
        Node document = parser.parse(text);
        HtmlRenderer renderer = HtmlRenderer.builder(options).build();
        String htmlText =  renderer.render(document); 
        
		PreferenceModelView preferences = preferencesService.getPreferences();
		Locale language = preferences.getLanguage();
		
		File translationsDir = systemService.getTmpDir(AbstractTranslationBundle.TRANSLATIONS_DIR_NAME);
		
		// There is one file per language tag; for example, a French-France locale gives
		// fr-FR.html. Each render overwrites only the file for the current language.
		Path path = Paths.get(translationsDir.getPath(), language.toLanguageTag() + ".html");
		try(OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(path.toFile()),
				StandardCharsets.UTF_8)) {

			os.write(htmlText,0,htmlText.length());
            os.flush();
		} catch (Exception e) {
			// A write failure is only logged. The load below still runs and shows whatever file is
			// already at that path.
			LOG.error("Problem occured with html file for help ", e);
		}
		
		// The WebView, font and stylesheet work runs on the FX thread, because reload is also
		// called from the bus callback.
		Platform.runLater(()->{
				try {
					WebEngine webEngine = webview.getEngine();
					
					// The font is registered on every reload before the page is loaded. The size
					// 12 only affects the Font object returned, which is not kept.
					Font.loadFont(getClass().getResource("/fonts/RenaultLife-Regular.ttf").toExternalForm(), 12);
					webEngine.setUserStyleSheetLocation(getClass().getResource("style_webview.css").toExternalForm());
					webEngine.load(path.toUri().toURL().toString());
					
				} catch (MalformedURLException e) {
					LOG.error("Error when converting path "+path.toString()+" to url: ",e);
				}
		});
	}
}

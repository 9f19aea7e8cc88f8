/*
 * Migrates user preferences from an older Preferences node into a node keyed by application name
 * and environment, then starts the application. realMain2 reads the env property and runs the
 * migration, and only then calls launch, so startup sees the migrated values. The migration runs
 * only while the old node exists. It reads the old values with defaults, writes the non-null ones
 * to the new node, syncs, and deletes the old node. On Windows it then replaces any old autostart
 * entries under the current user's Run key with one entry for this env's dealer executable.
 * initInjection builds the Guice injector used by the rest of the application.
 */
package net.alremex.appshop.renault.lsf.controller;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import net.alremex.appshop.renault.lsf.service.Constants;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelView;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelViewImpl;

import org.apache.commons.lang3.SystemUtils;

public class MainApplicationImpl extends MainApplication {

	/**
	 * Windows runs the commands stored under this HKEY_CURRENT_USER key at user logon; every read,
	 * delete and write of a startup entry here uses this path.
	 */
	private static final String REG_STARTUP_KEY_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

	/**
	 * Base names of the autostart values; the suffixes "_preprod" and "_dev" are appended to form
	 * the other names that are checked and written.
	 */
	private static final String RLINK_2_TOOLBOX = "R-Link 2 Toolbox";
	
	private static final String RLINK_2_TOOLBOX_DEALER = "R-Link 2 Toolbox (DEALER)";

	public static void main(String[] args) throws Exception {
        realMain2(args);
	}

	/**
	 * The migration runs only if this node exists; it is read and then removed, so a successful
	 * run happens at most once per user.
	 */
	private static String getOldPathNameOnOs() {
		return "net.alremex.appshop.renault.lsf.service.PreferencesService";
	}

	@Override
	protected void initInjection() {
		// The injector fills this instance's injected members and then backs injectorInstance, a
		// lookup function the rest of the application can call without holding the injector.
		injector = Guice.createInjector(new InjectionModule());
		injector.injectMembers(this);
		injectorInstance = injector::getInstance;
	}

	public static void realMain2(String[] args) throws Exception {
        // String.valueOf turns a missing "env" entry into the text "null" rather than null, and
        // that text would then be used as a node name and a registry suffix.
        String env = String.valueOf(getApplicationProperties().get("env"));
        // Must run before launch so that preferences read during startup come from the migrated
        // node.
        copyAndRemoveOldPreferences(env);
	    launch(args);
	}

	private static void copyAndRemoveOldPreferences(String env) throws BackingStoreException {
		if (Preferences.userRoot().nodeExists(getOldPathNameOnOs())) {
			PreferenceModelViewImpl oldPreferences = new PreferenceModelViewImpl(getOldPreferences());
			copyOldPreferences(oldPreferences, env);
			// Removal comes after the copy; if copyOldPreferences throws, the old node stays and
			// the migration is tried again on the next start.
			removeOldPreferences();
			// The startup entry lives in the Windows registry.
			if (SystemUtils.IS_OS_WINDOWS) {
				manageStartupKey(env);
			}
		}
	}

	private static void manageStartupKey(String env) {
		boolean startupKeyExisted = false;
		List<String> possibleKeys = new ArrayList<>();
		possibleKeys.add(RLINK_2_TOOLBOX);
		possibleKeys.add(RLINK_2_TOOLBOX.concat("_preprod"));
		possibleKeys.add(RLINK_2_TOOLBOX.concat("_dev"));
		possibleKeys.add(RLINK_2_TOOLBOX_DEALER);
		possibleKeys.add(RLINK_2_TOOLBOX_DEALER.concat("_preprod"));
		possibleKeys.add(RLINK_2_TOOLBOX_DEALER.concat("_dev"));

		// There is no break because checkIfKeyExists deletes each value it finds, so all six names
		// must be visited to remove them all.
		for (String keyName : possibleKeys) {
			if (checkIfKeyExists(keyName)) {
				startupKeyExisted = true;
			}
		}

		// A new entry is written only if the user had at least one old autostart entry; users
		// without one get none.
		if (startupKeyExisted) {
			createRegistryEntry(env);
		}
	}

	private static boolean checkIfKeyExists(String keyName) {
		// Null here means the read failed. Optional.ofNullable never returns null, so a non-null
		// keyValue marks a successful read, even when it holds an empty Optional.
		Optional<String> keyValue = null;
		boolean response = false;
		try {
			keyValue = Optional.ofNullable(Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, REG_STARTUP_KEY_PATH, keyName));
		} catch (Exception ex) {
			// Any read error, such as the value being absent, is swallowed and leaves keyValue
			// null, which counts as not found.
			ex.getMessage();
		}
		if (keyValue != null) {
			// A found entry is deleted at once, so the old names end up absent whether or not a
			// new entry is written later.
			Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, REG_STARTUP_KEY_PATH, keyName);
			response = true;
		}
		return response;
	}

	private static PreferenceModelViewImpl getOldPreferences() {
		PreferenceModelViewImpl preferencesDTO = new PreferenceModelViewImpl();
		Preferences oldConfig = Preferences.userRoot().node(getOldPathNameOnOs());
		// Each missing key falls back to a default: language "en", the system proxy mode, HTTP
		// type, port 3128, empty strings, and false for the manual dealer setting.
		preferencesDTO.languageProperty().setValue(Locale.forLanguageTag(oldConfig.get(PreferenceModelView.LANGUAGE_KEY, "en")));
		preferencesDTO.proxyModeProperty().setValue(oldConfig.get(PreferenceModelView.PROXY_MODE_KEY, Constants.Preference.PROXY_MODE_SYSTEM));
		preferencesDTO.proxyTypeProperty().setValue(oldConfig.get(PreferenceModelView.PROXY_TYPE_KEY, Constants.Preference.PROXY_TYPE_HTTP));
		preferencesDTO.proxyHostProperty().setValue(oldConfig.get(PreferenceModelView.PROXY_HOST_KEY, ""));
		preferencesDTO.proxyPortProperty().setValue(oldConfig.getInt(PreferenceModelView.PROXY_PORT_KEY, 3128));
		preferencesDTO.proxyUserProperty().setValue(oldConfig.get(PreferenceModelView.PROXY_USER_KEY, ""));
		preferencesDTO.proxyPasswordProperty().setValue(oldConfig.get(PreferenceModelView.PROXY_PASSWORD_KEY, ""));
		preferencesDTO.localCachePathProperty().set(oldConfig.get(PreferenceModelViewImpl.LOCAL_CACHE_KEY, ""));
		preferencesDTO.dealerRepoUrlProperty().set(oldConfig.get(PreferenceModelViewImpl.DEALER_URL_KEY, ""));
		preferencesDTO.dealerRepoManualSettingProperty().set(oldConfig.getBoolean(PreferenceModelViewImpl.DEALER_MANUAL_SETTING_KEY, false));
		return preferencesDTO;
	}

	private static void copyOldPreferences(PreferenceModelViewImpl oldconfigModel, String env) throws BackingStoreException {
		// The node PreferencesService reads: base path, then appName, then env.
		Preferences newConfig = Preferences.userRoot().node("net.alremex.appshop.renault.lsf.service.Preferences/" + getApplicationProperties().get("appName") + "/" + env);
        // For example, appName "toolbox" and env "dev" give the node .../Preferences/toolbox/dev.
        // Only the locale's language code is stored, so fr-FR is saved as "fr".
        safePut(oldconfigModel.getLanguage().getLanguage(), v -> newConfig.put(PreferenceModelView.LANGUAGE_KEY, v));
        safePut(oldconfigModel.getProxyMode(), v -> newConfig.put(PreferenceModelView.PROXY_MODE_KEY, v));
        safePut(oldconfigModel.getProxyHost(), v -> newConfig.put(PreferenceModelView.PROXY_HOST_KEY, v));
        // The Integer port is unboxed only after safePutInt has checked it for null.
        safePutInt(oldconfigModel.getProxyPort(), v -> newConfig.putInt(PreferenceModelView.PROXY_PORT_KEY, v));
        safePut(oldconfigModel.getProxyType(), v -> newConfig.put(PreferenceModelView.PROXY_TYPE_KEY, v));
        safePut(oldconfigModel.getProxyUser(), v -> newConfig.put(PreferenceModelView.PROXY_USER_KEY, v));
        safePut(oldconfigModel.getProxyPassword(), v -> newConfig.put(PreferenceModelView.PROXY_PASSWORD_KEY, v));
        safePut(oldconfigModel.getLocalCachePath(), v -> newConfig.put(PreferenceModelViewImpl.LOCAL_CACHE_KEY, v));
        safePut(oldconfigModel.getDealerRepoUrl(), v -> newConfig.put(PreferenceModelViewImpl.DEALER_URL_KEY, v));
        safePutBoolean(oldconfigModel.getDealerRepoManualSetting(), v -> newConfig.putBoolean(PreferenceModelViewImpl.DEALER_MANUAL_SETTING_KEY, v));
        // sync writes the new node to the backing store before removeOldPreferences deletes the
        // source.
        newConfig.sync();
	}

	/**
	 * Preferences.put rejects a null value with NullPointerException, so null values are skipped
	 * and their keys stay unset in the new node.
	 */
	private static void safePut(String value, Consumer<String> put) {
		if (value != null) {
			put.accept(value);
		}
	}

	private static void safePutBoolean(Boolean value, Consumer<Boolean> put) {
		if (value != null) {
			put.accept(value);
		}
	}

	private static void safePutInt(Integer value, IntConsumer put) {
		if (value != null) {
			put.accept(value);
		}
	}

	private static void removeOldPreferences() throws BackingStoreException {
		Preferences.userRoot().node(getOldPathNameOnOs()).removeNode();
	}
	
	private static void createRegistryEntry(String env) {
		String exePath = getExePath(env);
		// The name is always the dealer variant, whichever old name was found. An env equal to
		// Constants.Profile.PROD gives "R-Link 2 Toolbox (DEALER)", and env "preprod" gives
		// "R-Link 2 Toolbox (DEALER)_preprod".
		String newExePathKey = env.equals(Constants.Profile.PROD) ? RLINK_2_TOOLBOX_DEALER : RLINK_2_TOOLBOX_DEALER
				.concat("_").concat(env);

		Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, REG_STARTUP_KEY_PATH, newExePathKey, exePath);
	}

	private static String getExePath(String env) {
		// Builds %LOCALAPPDATA%\<folder>\<folder>.exe, where the folder and the executable share
		// the env-suffixed dealer name.
		String exePath = System.getenv("LOCALAPPDATA").concat("\\");
		String executableName = "";
		if (env.equals(Constants.Profile.PROD)) {
			// R-Link 2 Toolbox (DEALER)
			executableName = RLINK_2_TOOLBOX_DEALER.concat(".exe");
			exePath = exePath.concat(RLINK_2_TOOLBOX_DEALER).concat("\\").concat(executableName);
		} else {
			// R-Link 2 Toolbox (DEALER)_preprod or R-Link 2 Toolbox (DEALER)_dev
			String envSuffix = "_".concat(env);
			executableName = RLINK_2_TOOLBOX_DEALER.concat(envSuffix).concat(".exe");
			exePath = exePath.concat(RLINK_2_TOOLBOX_DEALER).concat(envSuffix).concat("\\")
					.concat(executableName);

		}
		// The quotes keep a path with spaces together as one command. For env "dev" the value is
		// "<LOCALAPPDATA>\R-Link 2 Toolbox (DEALER)_dev\R-Link 2 Toolbox (DEALER)_dev.exe" inside
		// double quotes.
		exePath = "\"".concat(exePath).concat("\"");
		return exePath;
	}
}

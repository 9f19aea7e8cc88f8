// Stand-in for the Windows personal certificate store on other systems: a JCA provider named "SunMSCAPI"
// offering the keystore type "Windows-MY". Registered only for runs and tests (stubs/signin/java.security).
package stubs.signin;

import java.security.Provider;

public final class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("SunMSCAPI", "1.0", "Stand-in Windows-MY keystore backed by a PKCS#12 file");
        put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
    }
}

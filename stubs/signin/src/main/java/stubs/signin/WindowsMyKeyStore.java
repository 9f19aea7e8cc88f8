// Stand-in for the Windows personal certificate store: the key entries of the PKCS#12 file named by the system
// properties "signin.keystore" and "signin.keystore.password", handed out without a password as Windows does.
package stubs.signin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

public final class WindowsMyKeyStore extends KeyStoreSpi {

    private KeyStore store;

    private char[] password = new char[0];

    /** Reads the file again on every load, as the program re-initialises the store after each sign-in. */
    @Override
    public void engineLoad(InputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            store = KeyStore.getInstance("PKCS12");
            String file = System.getProperty("signin.keystore");
            password = System.getProperty("signin.keystore.password", "").toCharArray();
            if (file == null || !Files.exists(Paths.get(file))) {
                store.load(null, null);
            } else {
                try (InputStream in = Files.newInputStream(Paths.get(file))) {
                    store.load(in, password);
                }
            }
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }

    private List<String> keyAliases() {
        try {
            return Collections.list(store.aliases()).stream().filter(this::engineIsKeyEntry).collect(Collectors.toList());
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(keyAliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return keyAliases().contains(alias);
    }

    @Override
    public int engineSize() {
        return keyAliases().size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        try {
            return store.isKeyEntry(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public Key engineGetKey(String alias, char[] ignored) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return engineIsKeyEntry(alias) ? store.getKey(alias, password) : null;
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            return engineIsKeyEntry(alias) ? store.getCertificateChain(alias) : null;
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        try {
            return engineIsKeyEntry(alias) ? store.getCertificate(alias) : null;
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        try {
            return store.getCreationDate(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (String alias : keyAliases()) {
            if (cert.equals(engineGetCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("read-only stand-in");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("read-only stand-in");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("read-only stand-in");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("read-only stand-in");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("read-only stand-in");
    }
}

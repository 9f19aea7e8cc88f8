/*
 * Carries proxy settings for an OkHttp client: an optional proxy selector, an optional proxy, an
 * authenticator and credentials. The two credential setters return this so calls can be chained,
 * while the other setters return nothing. toString reports only whether a password is set.
 */
package net.alremex.appshop.renault.lsf.dto;

import java.net.Proxy;
import java.net.ProxySelector;
import java.util.Optional;

import okhttp3.Authenticator;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ProxyDTO {
    /**
     * These Optional fields stay null, not Optional.empty, until a setter assigns them.
     */
    private Optional<ProxySelector> proxySelector;
    private Optional<Proxy> proxy;
    private Authenticator authenticator;
    private String proxyUser;
    private String proxyPassword;

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public Optional<ProxySelector> getProxySelector() {
        return proxySelector;
    }

    public void setProxySelector(Optional<ProxySelector> proxySelector) {
        this.proxySelector = proxySelector;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public ProxyDTO setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
        return this;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public ProxyDTO setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
        return this;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("proxySelector", proxySelector)
                .append("proxy", proxy)
                .append("authenticator", authenticator)
                .append("proxyUser", proxyUser)
                .append("proxyPassword", proxyPassword == null || proxyPassword.isEmpty() ? "NO" : "YES")
                .toString();
    }
}

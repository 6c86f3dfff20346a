// Stand-in for the device's AndroidKeyStore provider, which only a phone has: a provider of that
// name whose key store holds its keys in memory.
package com.bralatra.app.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryKeyStore extends KeyStoreSpi {
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public static void install() {
        KEYS.clear();
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new Provider("AndroidKeyStore", "1.0", "in-memory key store") {
                {
                    put("KeyStore.AndroidKeyStore", InMemoryKeyStore.class.getName());
                }
            });
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return KEYS.get(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        KEYS.put(alias, key);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return KEYS.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public int engineSize() {
        return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return KEYS.containsKey(alias);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }
}

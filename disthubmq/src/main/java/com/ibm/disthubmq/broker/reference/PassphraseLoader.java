package com.ibm.disthubmq.broker.reference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** The GetSecureData for SSL_PASSPHRASE_LOADER: the passphrase comes from where the argument says:
 * "env:NAME" an environment variable, "property:NAME" a system property, anything else a file
 * (or class path resource) whose first line is the passphrase.
 */
public class PassphraseLoader implements GetSecureData {

    private final String where;

    public PassphraseLoader(String where) {
        this.where = where;
    }

    public Object getData() throws IOException {
        String value;
        if (where == null) throw new IOException("no passphrase source given");
        if (where.startsWith("env:")) {
            value = System.getenv(where.substring(4));
        } else if (where.startsWith("property:")) {
            value = System.getProperty(where.substring(9));
        } else {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    SimpleFileUtil.staticOpenInputStream(where, null, null), StandardCharsets.UTF_8))) {
                value = r.readLine();
            }
        }
        if (value == null) throw new IOException("no passphrase at " + where);
        return value;
    }
}

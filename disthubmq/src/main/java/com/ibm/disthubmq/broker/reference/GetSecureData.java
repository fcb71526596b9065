package com.ibm.disthubmq.broker.reference;

import java.io.IOException;

/** Gives a secret (e.g. the SSL keystore passphrase) from wherever the implementation keeps it.
 * Implementations are loaded by name and have a public constructor taking one String.
 */
public interface GetSecureData {

    Object getData() throws IOException;
}

package com.ibm.disthubmq.broker.reference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Opens the files the broker reference classes read (keystores, passphrase files). */
public class SimpleFileUtil {

    /** Opens name as a file (relative names under dir, or the working directory when dir is null),
     * else as a resource of the class path of loader (this class's loader when null).
     */
    public static InputStream staticOpenInputStream(String name, String dir, ClassLoader loader) throws IOException {
        File f = new File(name);
        if (dir != null && !f.isAbsolute()) f = new File(dir, name);
        if (f.isFile()) return new FileInputStream(f);
        InputStream in = (loader != null ? loader : SimpleFileUtil.class.getClassLoader()).getResourceAsStream(name);
        if (in == null) throw new FileNotFoundException(name);
        return in;
    }
}

package com.ibm.disthubmq.broker.reference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Opens the files the broker reference classes read (keystores, passphrase files). */
public class SimpleFileUtil {

    /** Opens name as a file, else as a class path resource. The other two arguments are not used (callers
     * pass null).
     */
    public static InputStream staticOpenInputStream(String name, Object dir, Object loader) throws IOException {
        File f = new File(name);
        if (f.isFile()) return new FileInputStream(f);
        InputStream in = SimpleFileUtil.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new FileNotFoundException(name);
        return in;
    }
}

package com.ibm.disthubmq.impl.client;

import java.applet.Applet;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
   The settings of the client library. One global instance (getBaseConfig) is used unless a
   connection is handed its own. initialize takes the values of a configuration class's
   same-named static fields and then an applet's same-named parameters.
 */
public class BaseConfig {

    /** Runs a task on a thread of the caller's choosing (THREADER). */
    public interface Threader {
        void schedule(Runnable task);
    }

    /** The Security implementation, loaded by name (public no-arg constructor). */
    public static String CLIENT_SECURITY_IMPL =
        "com.ibm.disthubmq.broker.reference.security.RealSecurity";

    /** Set once a connection uses the configuration; initialize then refuses changes. */
    public static boolean noMoreChanges = false;

    private static final BaseConfig global = new BaseConfig();

    public boolean ENABLE_TCP_NODELAY = true;
    /** Reader buffer hint and largest accepted frame (plus allowance), in bytes. */
    public int EXPECTED_MESSAGE_SIZE = 4096;
    public int MAX_MESSAGE_SIZE = 1048576;
    public int MESSAGE_SIZE_EXTRA_ALLOWANCE = 1024;
    /** Client heartbeat interval in ms; 0 = no ConnectionMonitor. */
    public long CLIENT_PING_INTERVAL = 0L;
    public boolean ENABLE_CLIENT_FLOW_CONTROL = false;
    public boolean ENABLE_QOP_SECURITY = false;

    /** Authentication protocols by name, separated by spaces or commas. */
    public String AUTH_PROTOCOLS = "PASSWORD";
    /** Authentication timeout in ms; 0 = none. */
    public long AUTH_TIMEOUT = 0L;
    /** Runs the authentication timer; null = a new thread. */
    public Threader THREADER = null;

    public String SSL_CLASS = "com.ibm.disthubmq.broker.reference.security.JSSEAdaptor";
    public String SSL_CLASS_ARGS = "Sun";
    /** Space-separated cipher suites; null = the provider's default. */
    public String SSL_CIPHER_SUITES = null;
    public String SSL_PASSPHRASE_LOADER = "com.ibm.disthubmq.broker.reference.PassphraseLoader";
    public String SSL_PASSPHRASE_ARGS = null;
    public String SSL_KEYRING_FILE = null;

    public static BaseConfig getBaseConfig() {
        return global;
    }

    /**
       Takes the global configuration from the static fields of configClass that have the name
       of a setting, then from the applet's parameters of that name (when an applet is given).
     */
    public static synchronized void initialize(Class configClass, Applet applet) {
        if (noMoreChanges)
            throw new IllegalStateException("configuration already in use by a connection");
        Field[] fields = BaseConfig.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getName().equals("noMoreChanges")) continue;
            try {
                if (configClass != null && configClass != BaseConfig.class) {
                    Field src;
                    try {
                        src = configClass.getField(f.getName());
                    } catch (NoSuchFieldException absent) {
                        src = null;
                    }
                    if (src != null && Modifier.isStatic(src.getModifiers()))
                        set(f, src.get(null));
                }
                if (applet != null) {
                    String p = applet.getParameter(f.getName());
                    if (p != null) set(f, p);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(f.getName() + ": " + e);
            }
        }
    }

    // sets one setting of the global instance, converting a String to the field's type
    private static void set(Field f, Object v) throws IllegalAccessException {
        Class t = f.getType();
        if (v instanceof String && t != String.class) {
            String s = ((String) v).trim();
            if (t == boolean.class) v = Boolean.valueOf(s);
            else if (t == int.class) v = Integer.valueOf(s);
            else if (t == long.class) v = Long.valueOf(s);
        }
        else if (v instanceof Number && t == long.class) v = Long.valueOf(((Number) v).longValue());
        else if (v instanceof Number && t == int.class) v = Integer.valueOf(((Number) v).intValue());
        else if (v != null && t == String.class) v = v.toString();
        f.set(Modifier.isStatic(f.getModifiers()) ? null : global, v);
    }
}

package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.client.Checkpoint;
import com.ibm.disthubmq.client.Connector;
import com.ibm.disthubmq.client.Event;
import com.ibm.disthubmq.client.Listener;
import com.ibm.disthubmq.client.Message;
import com.ibm.disthubmq.client.MessageBodyHandle;
import com.ibm.disthubmq.client.SubscriptionListener;
import com.ibm.disthubmq.client.Topic;
import com.ibm.disthubmq.impl.formats.ByteSequence;
import com.ibm.disthubmq.impl.formats.Envelop;
import com.ibm.disthubmq.impl.formats.Framing;
import com.ibm.disthubmq.impl.formats.MessageDataHandle;
import com.ibm.disthubmq.impl.formats.MessageHandle;
import com.ibm.disthubmq.impl.formats.PropagationContext;
import com.ibm.disthubmq.impl.formats.ReleaseTable;
import com.ibm.disthubmq.impl.formats.Schema;
import com.ibm.disthubmq.impl.formats.SchemaRegistry;
import com.ibm.disthubmq.impl.net.SocketFamilyManager;
import com.ibm.disthubmq.impl.util.Assert;
import com.ibm.disthubmq.impl.util.DebugState;
import com.ibm.disthubmq.impl.util.DoPrivileged;
import com.ibm.disthubmq.impl.util.ExceptionWrapper;
import com.ibm.disthubmq.impl.util.FastHashtable;
import com.ibm.disthubmq.impl.util.FeatureSet;
import com.ibm.disthubmq.impl.util.SegmentReader;
import com.ibm.disthubmq.impl.util.SimplestSegmentReader;
import com.ibm.disthubmq.impl.util.StampPair;
import com.ibm.disthubmq.impl.util.VectorClock;
import com.ibm.disthubmq.spi.ClientExceptionConstants;
import com.ibm.disthubmq.spi.ClientTranslate;
import com.ibm.disthubmq.spi.ExceptionBuilder;
import com.ibm.disthubmq.spi.LogConstants;
import com.ibm.disthubmq.spi.LogRecorder;
import com.ibm.disthubmq.spi.Principal;

import java.applet.Applet;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
   The core behaviors of a connection.
   <P>
 */
public class ConnectorImpl 
extends PropagationContext 
implements Connector, Runnable, LogConstants, ClientExceptionConstants, Envelop.Constants {
	private static final String copyright =
		"Licensed Material - Property of Sample Corp. \n" +
		"5648-C63 (c) Copyright Sample Corp. 2000, 2001, 2003 - All Rights Reserved. \n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure \n" +
		"restricted by GSA ADP Schedule Contract with Sample Corp.";
    private static final DebugObject debug = new DebugObject("ConnectorImpl");
    
    private static boolean initialized = false;

    // error codes returned by the server in reply messages
    public static final int ERROR_CONNECTION_DROPPED      =      -5;
    public static final int ERROR_SUBSCRIBE_NOT_AUTHORIZED =     -7;
    public static final int ERROR_INVALID_SUBJECT_SYNTAX  =     -15;
    public static final int ERROR_INVALID_QUERY_SYNTAX    =     -16;
    public static final int ERROR_INVALID_SUBSCRIPTION_MODE =   -17;
    public static final int ERROR_SECURITY_GENERAL        =     -18;
    public static final int ERROR_DURSVC_TMP_UNAVAILABLE  =     -19;
    public static final int ERROR_INVALID_RECONNID        =     -20;
    public static final int ERROR_PFS_PROBLEM             =     -21;
    public static final int ERROR_INVALID_CPID            =     -22;
    public static final int ERROR_DUPLICATE_CPID          =     -23;
    public static final int ERROR_ILLEGAL_STATE           =     -24;
    public static final int ERROR_DS_NOT_EXIST            =     -25;
    public static final int ERROR_NO_MATCHSPACE           =     -26;
    public static final int ERROR_NO_DURCON               =     -27;
    public static final int ERROR_BROKER_ERROR            =     -28;
    public static final int ERROR_NONJMS_TOPIC            =     -29;
    public static final int ERROR_CONNMON_TIMEOUT         =     -30;

    protected Socket socket;
    private SegmentReader rdr;
	private OutputStream  outStream;
    protected Listener listener;
	protected SubscriptionListener sublistener;
    protected Dispatcher dispatcher;
    protected Exception lastException;

    protected Security security;

    protected String tempTopicPrefix;

    protected MessageHandle pingReply;
    protected MessageHandle notUnderstood;

    protected long messageId;

    // shared empty message id for newly built messages
    private static byte[] empty = new byte[0];

    protected static final int DEFAULT_PRIORITY = 4;
    static final int CONTROL_PRIORITY = 40;

    protected boolean pre1_2;

    private short interpId = 0x0001; // default interpretation id

    protected int[] outReqs;
    protected static final int NUM_OUTREQS = 8;
    protected Object[] responseHolders;

    private static final Class[] consArgs = {String.class, String.class, BaseConfig.class};

    // threads
    protected Thread lThread;
    protected Thread connMon;

    // client-initiated connection monitoring
    volatile long pingClock = System.currentTimeMillis();
    volatile long lastMRTime; // last message receive time
    int pingCnt = 0;

    protected boolean active  = true;
    public BaseConfig baseConfig;
    
    private FastHashtable topicCache = new FastHashtable();
    
    // result codes used to pass constants between client & server from messages
    public static final int LOGGING_SUCCESS = 100;
    public static final int LOGGING_FAILURE = 101;
    public static final int LOGGING_NOTENABLED = 102;
    
    protected String clientId = null;
    protected String publisherId = null;
    
    protected Hashtable allDurableSubs = new Hashtable();
    public Hashtable allSubs = new Hashtable();

    protected boolean durable_connection = false;

    protected boolean have_matchspace = false;

    protected Object hear;

    // to do matchspace, clients need an extra object
    public MinimalMatchMaker match;

    protected FeatureSet features = new FeatureSet();
    private String hostAndPort = null;
    private long rwr = 0L, rwfm = 0L;
    private int maxWindowSize;

    protected ConnectorImpl() {}

    protected Class configClass()
    {
        return BaseConfig.class;
    }

    public ConnectorImpl(String host, String localHost, int port,
                         String user, String password, 
                         Listener hear, boolean startThreads, BaseConfig config, boolean durable_connection)
    throws IOException {
        this.durable_connection = durable_connection;
        this.have_matchspace = false;
        this.hear = hear;
        connect(host, localHost, port, user, password, null, startThreads, config);
    }

    public ConnectorImpl(String host, String localHost, int port,
                         String user, String password, 
                         Listener hear, boolean startThreads, BaseConfig config)
    throws IOException {
        this(host, localHost, port, user, password, hear, startThreads, config, false);
    }

    public ConnectorImpl(String host, String localHost, int port,
                         String user, String password,
						 SubscriptionListener hearSub, boolean startThreads, BaseConfig config)
    throws IOException {
        this(host, localHost, port, user, password, hearSub, startThreads, config, true);
    }

    public ConnectorImpl(String host, String localHost, int port,
                         Principal princ,
                         Listener hear, boolean startThreads, BaseConfig config)
    throws IOException {
        this.durable_connection = hear instanceof SubscriptionListener;
        this.hear = hear;
        connect(host, localHost, port, null, null, princ, startThreads, config);
    }


    private void connect(String host, String localHost, int port,
                         String user, String password, Principal princ, 
                         boolean startThreads, BaseConfig config)
    throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "ConnectorImpl",
                        host,
                        localHost,
                        new Integer(port),
                        princ,
                        user,
                        listener,
                        new Boolean(startThreads));
        }
        synchronized (this) {
            if (config != null) baseConfig = config;
            else baseConfig = BaseConfig.getBaseConfig();
            BaseConfig.noMoreChanges = true;

            getSecurity(user, password);

            if (princ == null) princ = security.createPrincipal(user, password);

            if (durable_connection) {
				sublistener = (SubscriptionListener) hear;
				allocateMatchSupport();
            }
            else {
				listener = (Listener) hear;
            }

            socket = SocketFamilyManager.createSocket(host, localHost, port);
            if (baseConfig.ENABLE_TCP_NODELAY) {
                try {
                    socket.setTcpNoDelay(true);
                }
                catch (SocketException ignoreIt) {
                    // The call only renders an additional benefit.
                }
            }
            releaseVersion = security.authorize(socket, princ);
            pre1_2 = releaseVersion < 0x00010002;
            for (int i = 0; 
                 i < ReleaseTable.releases.length; 
                 i++) {
                if (ReleaseTable.releases[i].release == releaseVersion) {
                    interpId = ReleaseTable.releases[i].interp;
                    break;
                }
            }

            outStream = socket.getOutputStream();

            rdr = new SimplestSegmentReader(socket.getInputStream(), baseConfig.EXPECTED_MESSAGE_SIZE);
            rdr.setParms(Framing.MAGIC, baseConfig.MAX_MESSAGE_SIZE+baseConfig.MESSAGE_SIZE_EXTRA_ALLOWANCE);

            rdr.prepGet(null);
        
            outReqs = new int[NUM_OUTREQS];
            responseHolders = new Object[NUM_OUTREQS];

            pingReply = newMessage(3, "", CONTROL_PRIORITY);
            notUnderstood = newMessage(9, "", CONTROL_PRIORITY);
            notUnderstood.setInt(46, 0x00010002);
        	while (tempTopicPrefix==null) {	
        		handleMessage(receive()); // to get TEMP/ info
        	}
        }
        
		// start the threads outside the synchronized block
		if (startThreads) {
			if (durable_connection) {
				dispatcher = new Dispatcher(sublistener, this);
			} else {
				dispatcher = new Dispatcher(listener, this);
			}
            DoPrivileged.createAndStartThread(dispatcher, true);
			lThread = DoPrivileged.createAndStartThread(this, false);
        }

		if (baseConfig.CLIENT_PING_INTERVAL>0) {
            // for client-side heartbeat
            pingClock = System.currentTimeMillis();
            connMon = DoPrivileged.createAndStartThread(new ConnectionMonitor(this), true);
        }

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "ConnectorImpl");
        }
    }

    private Security getSecurity(String user, String password) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "getSecurity");
        }

        if (security == null) {
            try {
                if (debug.debugIt(16)) debug.debug(-153415734321212L, "getSecurity", "Loading impl: "+BaseConfig.CLIENT_SECURITY_IMPL);

                security = (Security)Class.forName(BaseConfig.CLIENT_SECURITY_IMPL).getConstructor().newInstance();
            
            } catch (Exception e) {
                throw new IOException(ExceptionBuilder.buildReasonString(111981380,
                                                                         new Object[] { new ExceptionWrapper(e)}));
            }
        }

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "getSecurity", security);
        }
        return security;
    }

	public synchronized void allocateMatchSupport() throws IOException
	{
		if (have_matchspace)
			return;

		try {
			Class cMatch = Class.forName("com.ibm.disthubmq.impl.client.MinimalMatchMakerImpl");
			match = (MinimalMatchMaker)cMatch.newInstance();
			have_matchspace = true;
		}
		catch (Exception e) {
			throw new IOException(ExceptionBuilder.buildReasonString(713132917,null));
		}

		return;
	}

    protected synchronized int getTrackingNumber() {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "getTrackingNumber");
        }

        int i = 1;
        while (i<outReqs.length && outReqs[i]!=0) i++;
        if (i==outReqs.length) {
            int[] newReqs = new int[outReqs.length*2];
            System.arraycopy(outReqs, 0, newReqs, 0, outReqs.length);
            outReqs = newReqs;
            Object[] newHolders = new Object[responseHolders.length*2];
            System.arraycopy(responseHolders, 0, newHolders, 0, responseHolders.length);
            responseHolders = newHolders;
        }
        // mark the slot start
        outReqs[i] = Integer.MIN_VALUE;

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "getTrackingNumber", new Integer(i));
        }
        return i;
    }

    private synchronized boolean isTrackingNumber(int trackingNumber) {
        return trackingNumber >= 0 && trackingNumber < outReqs.length
            && trackingNumber < responseHolders.length;
    }

    protected synchronized int waitFor(int i) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "waitFor", new Integer(i));
        }

        while (outReqs[i]==Integer.MIN_VALUE && lastException==null) {
            try {
                wait();
            }
            catch (InterruptedException ignore) {
            }
        }

        checkException();
    
        // Get the status, and clear the slot out
        int m = outReqs[i];
        outReqs[i] = 0;

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "waitFor", new Integer(m));
        }
        return m;
    }

    protected static MessageHandle newMessage(int type, String topic, int priority) {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "newMessage", new Integer(type), topic, new Integer(priority));
        }

        MessageHandle message = SchemaRegistry.getMessageHandle();
        message.setByteArray(0, empty);
        message.setBoolean(1, false);
        message.setChoice(145, 0);
        message.setByte(2, (byte)priority);
        message.setBoolean(3, false);
        message.setString(4, topic);
        message.setLong(5,0L);
        message.setLong(6,0L);
        message.setBoolean(7,false);
	  message.setBoolean(8,false);
        message.setBoolean(9,false);
        message.setBoolean(10,false);
        message.setChoice(147, 1);
        message.setChoice(149, type);

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "newMessage", message);
        }
        return message;
    }

    static MessageHandle newNormalMessage(String topic, int sid, String reconn, int clientdata) {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "normalMessage", topic, new Integer(sid), reconn, new Integer(clientdata));
        }
        MessageHandle message = newMessage(
            1, topic, DEFAULT_PRIORITY);
        if (reconn==null) {
            message.setChoice(150, 0);
        }
        else {
            message.setString(12,  reconn);
        }
        if (clientdata == 0) {
            message.setChoice(151, 0);
	    }
	    else {
            message.setInt(13, clientdata);
	    }
        message.setChoice(152, sid);
        message.setLong(11, 0L);

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "normalMessage", message);
        }
        return message;
    }

    protected static MessageHandle newControlMessage(int id, int trackingNumber) {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "newControlMessage", new Integer(id), new Integer(trackingNumber));
        }

        MessageHandle message = newMessage(
            10, "", DEFAULT_PRIORITY);
        if (trackingNumber==0) {
            message.setChoice(161, 0);
	    }
	    else {
            message.setInt(47, trackingNumber);
	    }
        message.setChoice(162, id);

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "newControlMessage", message);
        }

        return message;
    }

    public Exception getException() {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "getException");
        }
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "getException", lastException);
        }
        return lastException;
    }

    protected void checkException() throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "checkException");
        }

        if (lastException != null) {
            // close out the connection, so it'll be null next test
            rdr = null;
            if (dispatcher != null) { 
                dispatcher.shutdown();
            }
            shutdown();
        }
        
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "checkException");
        }
    }

    private void shutdown() throws IOException {
        try {
		// half-close the socket through reflection where the methods exist
            try {
			Method m = socket.getClass().getMethod( "shutdownInput", null );
	        	if (m != null) m.invoke( socket, null );
			m = socket.getClass().getMethod( "shutdownOutput", null );
	        	if (m != null) m.invoke( socket, null );
            }
			catch ( NoSuchMethodException ignoreit ) {
            	}
			catch ( Throwable e ) {} // random add'l troubles...ignore...
            // and close()
            socket.close();
        } catch (IOException e) {
            // we're excusably ignoring the error - no
            // recovery in this case....
        }

        if (lastException == null) {
            return;
        }

        if (lastException instanceof IOException) {
            throw (IOException)lastException;
        }
	    if (lastException instanceof RuntimeException) {
            throw (RuntimeException)lastException;
        } else {
            throw new IOException(ExceptionBuilder.buildReasonString(322992620,
                                                                     new Object[] {lastException}));
        }
    }

    public Topic createTopic(String name) throws IOException {
	    return createTopicInternal(name,false);
    }

	synchronized TopicImpl createTopicInternal(String name, boolean temp) throws IOException {
		if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "createTopicInternal", name, new Boolean(temp));
        }

		TopicImpl topic;
		if (temp && name.startsWith("\u0001TEMP/")) {
			topic = new TopicImpl(name, true );
		} else {	
			topic = (TopicImpl)topicCache.get(name);
			if (topic==null) {
				topic = new TopicImpl(name);
				topicCache.put(name, topic);
			}
			if (!topic.propertiesSet) requestProperties(name);
		}

        	if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "createTopicInternal", topic);
        	}
        return topic;
    	}
    
	private synchronized void requestProperties(String name) throws IOException {
		if (pre1_2) {
            ((TopicImpl)topicCache.get(name)).setProperties(new String[][]{TopicImpl.propertyKeys,TopicImpl.propertyDefaults});
            return;
        	}
        
		int trackingNumber = getTrackingNumber();
        
		MessageHandle controlMessage = newControlMessage(
            14,
            trackingNumber);
		controlMessage.setString(65,name);
	        
		MessageBodyHandle[] table = new MessageBodyHandle[TopicImpl.propertyKeys.length];
		for (int i=0; i<TopicImpl.propertyKeys.length; i++) {
			table[i] = controlMessage.newTableRow(66);
			table[i].setString(0,TopicImpl.propertyKeys[i]);
		}
        
		controlMessage.setTable(66, table);
	        
		send(controlMessage);
	        
		waitFor(trackingNumber);
    	}

    public Topic createTemporaryTopic(String qualifier) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "createTemporaryTopic");
        }
        TopicImpl topic = new TopicImpl(createTemporaryTopicString(qualifier),true);
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "createTemporaryTopic", topic);
        }
        return topic;
    }

	public synchronized void initTopic(TopicImpl t) throws IOException {
		if (t.isTemporary()) return;
	    
		TopicImpl h = (TopicImpl)topicCache.get(t.fullName);
	    if (h==null) {
			topicCache.put(t.fullName, t);
			h = t;
		}
        
	    if (!h.propertiesSet) requestProperties(h.fullName);
	    if (h!=t) t.setProperties(h);
	}
    
    protected String createTemporaryTopicString(String qualifier) {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "createTemporaryTopicString");
        }

        String name = tempTopicPrefix + "/" + qualifier;
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "createTemporaryTopicString", name);
        }
        return name;
    }

    public void startDelivery() throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "startDelivery");
        }

        int trackingNumber = getTrackingNumber();

        send(newControlMessage(
            5, 
            trackingNumber));
        waitFor(trackingNumber);

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "startDelivery");
        }
    }

    public void stopDelivery() throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "stopDelivery");
        }

        int trackingNumber = getTrackingNumber();

        send(newControlMessage(
            7, 
            trackingNumber));
        waitFor(trackingNumber);

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "stopDelivery");
        }
    }

    public int subscribe(Topic topic, String selector) throws IOException {
	if (pre1_2)
		return subscribe(topic, selector, 1);
	else
		return subscribe(topic, selector, 2);
    }

    public int subscribe(Topic topicTopic, String selector, int subMode) throws IOException {

	if (pre1_2 && (subMode != 1)) {
		throw new IOException(ExceptionBuilder.buildReasonString(-535566704,new Object[] {topicTopic}));
        }
	SubscriptionInfo subInfo = new SubscriptionInfo();
    	subInfo.topic = topicTopic.toString();
    	subInfo.rawtopic = topicTopic;
    	subInfo.selector = selector;
    	subInfo.subMode = subMode;
    	subInfo.reconnId = null;

	subInfo.isJMSdurable = false;
	return subscribeInternal(subInfo,false);
    }

    public int subscribeInternal(SubscriptionInfo subInfo, boolean reactivate) throws IOException {

    	Topic topicTopic = subInfo.rawtopic;
    	String selector = subInfo.selector;
    	int subMode = subInfo.subMode;

	if (!have_matchspace)
		if ( subMode == 4) {
			throw new MinimalIOException(ERROR_NO_MATCHSPACE,ExceptionBuilder.buildReasonString(713132917,null));
		}

	if (have_matchspace) {
    		try {
    			match.addMatchTarget(topicTopic, selector, subInfo);
		}
		catch (IOException e ) {
			match.removeSubscription(subInfo);
	       		throw e;
		}
	}

    	subInfo.nonDurable = (subMode != 4);
    	subInfo.active = false;

		int result = -1;
    	
		try {
			result = subscribeInternalReqReply(subInfo, reactivate);
			if (have_matchspace && result<=0) {  // error condition
					match.removeSubscription(subInfo);
       		}
		}
		catch (IOException e) {
			if (have_matchspace) {
				match.removeSubscription(subInfo);
        	}
			throw e;
		}
    	
		return result;
	}

    protected int subscribeInternalReqReply(SubscriptionInfo subInfo, boolean reactivate) throws IOException {
    	String topicString = subInfo.rawtopic.toStringInternal();
    	String selector = subInfo.selector;
    	int result = -1;
    	int subMode = subInfo.subMode;

    	synchronized (this) {

    		// A temporary topic must belong to this connection
            
    		if (topicString.startsWith("\u0001TEMP/") && 
    		    !topicString.startsWith(tempTopicPrefix))
    		    throw new IllegalArgumentException(ExceptionBuilder.buildReasonString(32172136,new Object[] {topicString} ));
            
    		// Grab a tracking number
            
    		if (selector==null) selector="";

    		int trackingNumber = getTrackingNumber();
        
    		MessageHandle controlMessage = null;

    		responseHolders[trackingNumber] = subInfo;

    		if (reactivate) {
    			controlMessage = newControlMessage(22, trackingNumber);
    			controlMessage.setString(75, subInfo.reconnId);
    			controlMessage.setString(76, MessageImpl.toDefaultExternalTopic(topicString));
    			controlMessage.setString(77, subInfo.selector);

    			// Send the delivered vector clock as the checkpoint

    			MessageBodyHandle[] table = new MessageBodyHandle[subInfo.Delivered.size()];
    			Enumeration vcenum = subInfo.Delivered.allElements();
    			int it = 0;
    			while (vcenum.hasMoreElements()) {
    				StampPair thisPair = (StampPair) vcenum.nextElement();
    				table[it] = controlMessage.newTableRow(78);
    				table[it].setLong(0, thisPair.pid);
    				table[it].setLong(1, thisPair.stamp);
    				it++;
    			}
    			controlMessage.setTable(78, table);
    		} else {
    			controlMessage = newControlMessage(
    				1, 
    				trackingNumber);
    			controlMessage.setString(48, MessageImpl.toDefaultExternalTopic(topicString));
    			controlMessage.setString(49, selector.trim());

    			if (subMode==2 ||
    			    subMode==1 ||
    			    subMode==3 ||
    			    subMode==4)
    			{
    				if (subInfo.multicastEnabled) {
    					controlMessage.setInt(
    						50,
    						2);
    					controlMessage.setChoice(164,1);
    					controlMessage.setBoolean(
    						52,
    						true);
    					controlMessage.setBoolean(
    						53,
    						subInfo.multicastReliable);
    				} else {
    					controlMessage.setChoice(164,
    					0);
    					controlMessage.setInt(
    						50,
    						subMode);
    				}
    			} else throw new IllegalArgumentException(ExceptionBuilder.buildReasonString(2004894880, new Object[] {new Integer(subMode)}));

    			if (subInfo.appName == null) {
    				controlMessage.setString(51, null);
    			} else {
    				controlMessage.setString(51, subInfo.appName);
    			}
    		}

    		send(controlMessage);
    		result = waitFor(trackingNumber);

        	switch (result) {
        		case ERROR_SECURITY_GENERAL:
            		throw new MinimalIOException(ERROR_SECURITY_GENERAL, ExceptionBuilder.buildReasonString(-821104835,
                                                                                        new Object[] {topicString}));    
	            case ERROR_CONNECTION_DROPPED:
	            	throw new MinimalIOException(ERROR_CONNECTION_DROPPED,ExceptionBuilder.buildReasonString(1024325086,null));
		        case ERROR_SUBSCRIBE_NOT_AUTHORIZED:
	            	throw new MinimalIOException(ERROR_SUBSCRIBE_NOT_AUTHORIZED,ExceptionBuilder.buildReasonString(-1155560158,new Object[] {topicString}));
		        case ERROR_INVALID_SUBJECT_SYNTAX:
	            	throw new MinimalIOException(ERROR_INVALID_SUBJECT_SYNTAX,ExceptionBuilder.buildReasonString(-2048318799, 
                                                                                          new Object[] {topicString, selector, new Integer(result)}));    
		        case ERROR_INVALID_QUERY_SYNTAX:
	            	throw new MinimalIOException(ERROR_INVALID_QUERY_SYNTAX,ExceptionBuilder.buildReasonString(-2048318799,  
                                                                                          new Object[] {topicString, selector, new Integer(result)}));    
        		case ERROR_INVALID_SUBSCRIPTION_MODE:
	            	throw new MinimalIOException(ERROR_INVALID_SUBSCRIPTION_MODE,ExceptionBuilder.buildReasonString(731058151,
                                                                                          new Object[] {topicString, new Integer(subMode)}));    
		        case ERROR_DURSVC_TMP_UNAVAILABLE:
	            	throw new MinimalIOException(ERROR_DURSVC_TMP_UNAVAILABLE,ExceptionBuilder.buildReasonString(-1329786502,
                                                                                          new Object[] {topicString, selector, new Integer(subMode)}));    
		        case ERROR_INVALID_RECONNID:
	            	throw new MinimalIOException(ERROR_INVALID_RECONNID,ExceptionBuilder.buildReasonString(-468882815,null));    
		        case ERROR_INVALID_CPID:
	            	throw new MinimalIOException(ERROR_INVALID_CPID,ExceptionBuilder.buildReasonString(-292024369,null));    
        		case ERROR_PFS_PROBLEM:
	            	throw new MinimalIOException(ERROR_PFS_PROBLEM,ExceptionBuilder.buildReasonString(-827599405,
                                                                                          new Object[] {topicString, selector, new Integer(subMode)}));    

	            case ERROR_ILLEGAL_STATE:
		            throw new MinimalIOException(ERROR_ILLEGAL_STATE,ExceptionBuilder.buildReasonString(-1329786502,
                                                                                          new Object[] {topicString, selector, new Integer(subMode)}));    
		        case ERROR_DS_NOT_EXIST:
		            throw new MinimalIOException(ERROR_DS_NOT_EXIST,ExceptionBuilder.buildReasonString(-1725415636,  
                                                                                          new Object[] {topicString, selector, new Integer(subMode)}));    
        		default: {
            		Assert.condition(result>0);
        		}
        	}
        }

		if (debug.debugIt(64)) {
        	debug.debug(-142394261359015L, "subscribe", new Integer(result));
        }

		return result;
	}

    public void unsubscribe(int id) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "unsubscribe", new Integer(id));
        }

        int trackingNumber = getTrackingNumber();

        MessageHandle controlMessage = newControlMessage(
            3,
            trackingNumber);
        controlMessage.setInt(60,id);
        controlMessage.setChoice(170,0);

        send(controlMessage);
        
        waitFor(trackingNumber);

		SubscriptionInfo subInfo = (SubscriptionInfo)allSubs.get(new Integer(id));
		if (subInfo != null) removeSubscription(subInfo);
   		
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "unsubscribe");
        }
    }

    public synchronized void close(boolean immediate) {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "close", new Boolean(immediate));
        }
    
        if (rdr==null) {
            return;
        }

        try {
            if (!immediate) {
                int trackingNumber = getTrackingNumber();

                send(newControlMessage(
                    9,
                    trackingNumber));
                
                waitFor(trackingNumber);
            }

            // mark the connection closed
            rdr = null;

            if (dispatcher!=null) { 
                dispatcher.shutdown();
            }

            shutdown();
            
            if (lThread!=null) {
                lThread.stop();
            }
        } catch (IOException e) {
            lastException = e;
        }

        active = false;

        notifyAll();
    
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "close");
        }
    }

    // The client-side listener thread
    public void run() {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "run");
        }

        try {
            while (rdr != null) {
                byte[] buffer = receive();
                lastMRTime = pingClock;
                pingCnt = 0;
                handleMessage(buffer);
            }
        } catch (Exception e) {
            setException(e);
        }
    
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "run");
        }
    }

    protected void setException(Exception e) {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "setException", e);
        }

        boolean setIt = false;
    
        synchronized (this) {
            if (lastException==null) {
                lastException = e;
                setIt = true;
                notifyAll();
            }
        }

        if (setIt) {
            synchronized (features) {
                features.notifyAll(); // a waitForFeatureExchange ends with the exception
            }
            connectionDropped();        
        }
    
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "setException");
        }
    }
    
    // Only called when setException recorded the first exception
    protected void connectionDropped() {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "connectionDropped");
        }
        if (durable_connection) {
			sublistener.exception(new MinimalIOException(ERROR_CONNECTION_DROPPED, ExceptionBuilder.buildReasonString(-46578067,null)));
		} else if (dispatcher != null) {
			dispatcher.enqueue(null);
		} else { // no threads were started
			listener.exception(new MinimalIOException(ERROR_CONNECTION_DROPPED, ExceptionBuilder.buildReasonString(-46578067,null)));
		}
        active = false;
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "connectionDropped");
        }
    }

    protected boolean isActive() {
        if (debug.debugIt(32)) 
	{
		debug.debug(-165922073994779L, "isActive");
        }

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "isActive", new Boolean(active));
        }
        return active;
    }

    protected byte[] receive() throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "receive");
        }

        byte[] frame = rdr.get();

        if (frame==null) { 
            throw new EOFException(ExceptionBuilder.buildReasonString(-359372290, null));
        }
        rdr.prepGet(null);
        // update the stopwatch for connection monitoring
        lastMRTime = pingClock;
        pingCnt = 0;
        
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "receive", frame);
        }

        return frame;
    }

    protected void handleMessage(byte[] msg) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "handleMessage", msg);
        }

        MessageHandle message = 
            SchemaRegistry.getMessageHandle(msg, security.incoming(msg));
        
        if (baseConfig.ENABLE_QOP_SECURITY && message != null &&
            (security.getQop(message) > Framing.qop(msg))) {
            Byte q1 = new Byte(Framing.qop(msg));
            Byte q2 = new Byte(security.getQop(message));
            Integer m = new Integer(message.getChoice(149));
            throw new IOException(
                ExceptionBuilder.buildReasonString(1481488182, new Object[] {q1, q2, m}));
            
        }
        
        // This can happen if they send stuff before we're ready for it
        
        if (message!=null) {

            switch (message.getChoice(149)) {
            case 1: 
                handleNormal(message); 
                break;
            case 10:
                handleControl(message); 
                break;
            case 8:
                security.qopUpdate(message); 
                break;
            case 4: 
            case 6:
                throw new IOException(ExceptionBuilder.buildReasonString(1024325086,null));
            case 7:
                handleFeatureExchange(message);
                break;
            case 3: 
                break;
            case 2: 
                send(pingReply); 
                break;
            case 5: 
                handleConnGrant(message); 
                break;
            default:
                send(notUnderstood);                
            }
        
            if (message.getByte(2)!=CONTROL_PRIORITY) {
                synchronized (this) {
                    rwfm++; 
                }
            }
        }
        
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "handleMessage");
        }
    }

    protected void handleConnGrant(MessageHandle message) {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "handleConnGrant", message);
        }

        int tg = message.getInt(35);
        int tg1 = message.getInt(36);
        messageId = (long)(message.getInt(37))<<32;
        tempTopicPrefix = "\u0001TEMP/" + tg + "/" + tg1;

		// Get the cid 
		if (message.isPresent(38))
			clientId = message.getString(38);
		else {
			if (debug.debugIt(16))
				debug.debug(-153415734321212L,"congrant"," no clientid supplied ");
		}
		if (message.isPresent(39))
			publisherId = message.getString(39);
		else {
			if (debug.debugIt(16))
				debug.debug(-153415734321212L,"congrant"," no publisherid supplied ");
		}
		if (debug.debugIt(16))
			debug.debug(-153415734321212L,"congrant"," clientid="+clientId+" publisherId="+publisherId);

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "handleConnGrant");
        }
    }
    
    protected void handleNormal(MessageHandle message) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "handleNormal", message);
        }
        
        switch (message.getChoice(152)) {
        case 1:
            postTrack(message, 1);
            break;
        case 3:
            postTrack(message, message.getInt(16));
            break;
        case 4: // no difference in processing
        case 5:
			newJMSMessage(message);
			break;
		default:
			throw new IOException(ExceptionBuilder.buildReasonString(1024325086, null));
		}

    	if (debug.debugIt(64)) {
			debug.debug(-142394261359015L, "handleNormal");
    }
    }

	protected void deliverUntargeted(SubscriptionInfo subInfo, MessageHandle mmessage) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "deliverUntargeted", subInfo.topic, mmessage);
	}
	
        MessageImpl message = constructMessageImpl(mmessage);
        Assert.condition(subInfo!=null);

	      if (debug.debugIt(16))
		debug.debug(-153415734321212L,"deliverUntargeted:subInfo!=null");

		boolean deliver = true;
		if (mmessage.isPresent(10)) {
			if (mmessage.getBoolean(10) &&
				!subInfo.getCatchup(mmessage.getLong(5))) {
				deliver = false;
    }
		}

		if (deliver) {
	        if (debug.debugIt(16))
			debug.debug(-153415734321212L,"deliverUntargeted: in if (deliver)");

              message.subInfo = subInfo;
		  message.targetted = false;
	        if (debug.debugIt(16))
			debug.debug(-153415734321212L,"deliverUntargeted: before newMessageForClient");
              newMessageForClient(subInfo, message);
        }


        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "deliverUntargeted");
        }
        }

	protected void newJMSMessage(MessageHandle mmessage) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "newJMSMessage", mmessage);
		}

	    	long gsPub = 0, gsTic = 0;
	    	boolean catchup = false;

		    // Check for the catchup flag
        	if (mmessage.isPresent(10)) {
	    			catchup = mmessage.getBoolean(10);
	    			if (catchup) {
	    				gsPub = mmessage.getLong(5);
	    				gsTic = mmessage.getLong(6);
	    			}
				} 

		if (have_matchspace) {
			// targeted at a single subscription
			if (mmessage.isPresent(32)) {
				int subId = mmessage.getInt(32);
		
				Integer subKey = new Integer(subId);
				SubscriptionInfo subInfo = (SubscriptionInfo)allSubs.get(subKey);
				if (subInfo==null) return;

				if (match.doesThisMatch(this, subInfo, mmessage)) {
		    	    		if (subInfo.getCatchup(gsPub)) {
					throw new IOException(ExceptionBuilder.buildReasonString(-2055181549,new Object[]{subInfo.reconnId,new Long(gsPub)}));
		    	    		} else {
		    				MessageImpl message = constructMessageImpl(mmessage);
		    				message.subInfo = subInfo;
		    				message.targetted = true;

		    				newMessageForClient(subInfo, message);
		    	    }
				}
			} else {
				match.matchAndDeliver(this, catchup, gsPub, gsTic, mmessage);
			}
			}
		else {
                                MessageImpl message = constructMessageImpl(mmessage);
                                message.subInfo = null;
                                message.targetted = false;

                                newMessageForClient(null,message);
		}

		if (debug.debugIt(64)) {
			debug.debug(-142394261359015L, "newJMSMessage");
        }
        }
	
    private void initTminFromSubReply(SubscriptionInfo thisSubInfo, MessageDataHandle message) throws IOException
	{
		if (!message.isPresent(56)) {
			if (debug.debugIt(2))
				debug.debug(2L,"extractTmins"," no data present, return with nothing");
			throw new IOException(ExceptionBuilder.buildReasonString(-534058329,new Object[] {thisSubInfo.reconnId}));
		}

		MessageBodyHandle[] t = message.getTable(56);
		for (int i=0;i<t.length;i++) {
			long pub = t[i].getLong(0);
			long stamp = t[i].getLong(1);
			
			thisSubInfo.Tmin.set(new Long(pub),stamp);
		}

		if (thisSubInfo.subMode == 4) {
			thisSubInfo.reconnId = message.getString(55);
		}
	}
	
    private void
    initTminFromReactivateReply(SubscriptionInfo thisSubInfo, MessageDataHandle message)
    {
    	MessageBodyHandle[] t = message.getTable(81);
    	for (int i = 0; i < t.length; i++){
    		// Initialize TMin
    		long pub = t[i].getLong(0);
   			long stamp = t[i].getLong(1);
    		thisSubInfo.Tmin.set(new Long(pub),stamp);
    	}
    	// Initialize reconnectId
    	thisSubInfo.reconnId = message.getString(79);
    }

	protected synchronized void completeSubscribe(int subId, int trackingNumber, MessageDataHandle message, boolean isReactivate)
	  throws IOException {
		    	    
		if (subId<0)
            return;

	// Get to associated SubscriptionInfo object
		if (!isTrackingNumber(trackingNumber) ||
		    !(responseHolders[trackingNumber] instanceof SubscriptionInfo)) {
			throw new IOException(ExceptionBuilder.buildReasonString(1024325086,null));
		}
    	SubscriptionInfo thisSubInfo = (SubscriptionInfo)responseHolders[trackingNumber];

        thisSubInfo.subid = subId;

		if (thisSubInfo.subMode != 1) {
					if (isReactivate)
        	initTminFromReactivateReply(thisSubInfo, message);
        	else
            	initTminFromSubReply(thisSubInfo, message);
		}

		if (debug.debugIt(16)) debug.debug(-153415734321212L,"completeSubscribe: id="+subId+",,reconnId="+thisSubInfo.reconnId);

        if (thisSubInfo.subMode == 4) {
                if (!isReactivate) { // only for subscribe, not reactivate

				MessageBodyHandle[] t = message.getTable(57);
				for (int i=0;i<t.length;i++) {
				    long pid = t[i].getLong(0);
				    long stamp = t[i].getLong(1);
						thisSubInfo.Delivered.set(new Long(pid),stamp);
					}
            	}
	        	thisSubInfo.initializeCatchup();
            	allDurableSubs.put(thisSubInfo.reconnId,thisSubInfo);
        }

    	Integer subKey = new Integer(thisSubInfo.subid);
    	allSubs.put(subKey, thisSubInfo);

    	thisSubInfo.active = true;
	}

    private void extractQueryResults(MessageDataHandle message, int trackingNumber)
    {
	    if (debug.debugIt(32)) {
	        debug.debug(-165922073994779L, "extractQueryResults");
    	}
    	// Extract the results

        MessageBodyHandle table[] = message.getTable(81);
        String results[] = new String[table.length];
        for (int it = 0; it < table.length; it++) {
	        String name = table[it].getString(0);
	        String topic = table[it].getString(1);
	        String selector = table[it].getString(2);
            results[it] = name + " " + topic + " " + selector;
        }
        if (isTrackingNumber(trackingNumber)) {
            responseHolders[trackingNumber] = results;
        }
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "extractQueryResults");
        }
    }

    protected void signalCatchupComplete(MessageHandle message, int subId) {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "signalCatchupComplete", new Integer(subId));
		}
        
        Integer subKey = new Integer(subId);
        SubscriptionInfo thisSubInfo = (SubscriptionInfo)allSubs.get(subKey);
        if (thisSubInfo==null) {
        	if (debug.debugIt(2)) debug.debug(2L,"signalCatchupComplete","attempted catchup on UNKNOWN subscriber subid="+subId);
            return;
		}

		MessageBodyHandle table[] = message.getTable(90);
        for (int i=0;i<table.length;i++) {
			long pub = table[i].getLong(0);
            thisSubInfo.changeCatchup(new Long(pub),true);
			if (debug.debugIt(16))
				debug.debug(16L,"signalCatchupComplete","catchup state now complete for pub="+pub);
		}

    if (debug.debugIt(64)) {
			debug.debug(-142394261359015L, "signalCatchupComplete");
        }
    }

    protected void signalGap(MessageHandle message, int subId) throws IOException {
        if (debug.debugIt(2)) {
            debug.debug(2L, "signalGap", new Integer(subId));
		}
        
        Integer subKey = new Integer(subId);
        SubscriptionInfo thisSubInfo = (SubscriptionInfo)allSubs.get(subKey);
        if (thisSubInfo==null) {
            return;
		}

		long pub = message.getLong(92);
		long tic = message.getLong(94);
		if (thisSubInfo.getCatchup(pub)) {
				throw new IOException(ExceptionBuilder.buildReasonString(1329450079, new Object[]{thisSubInfo.reconnId,new Long(pub)}));
		} else {

				MessageImpl gapHolder = constructDummyMessageImpl();
				gapHolder.subInfo = thisSubInfo;
				gapHolder.targetted = true;

				gapHolder.gapMsg = true;
				gapHolder.gsPub = pub;
				gapHolder.gsTic = tic;

				newMessageForClient(thisSubInfo, gapHolder);
    }

    if (debug.debugIt(2)) {
			debug.debug(2L, "signalGap");
        }
    }

    public void newMessageForClient (SubscriptionInfo subInfo,MessageImpl msg) {
    	if (debug.debugIt(32)) {
			debug.debug(-165922073994779L, "newMessageForClient1", subInfo, msg);
		}
	msg.subInfo = subInfo;
	dispatcher.enqueue(msg);

    	if (debug.debugIt(64)) {
			debug.debug(-142394261359015L, "newMessageForClient");
    	}
    }
    
    public MessageImpl constructMessageImpl(MessageHandle mmessage) {
    	return new MessageImpl(mmessage, this);
    }
    public MessageImpl constructDummyMessageImpl() {
    	return new MessageImpl();
    }

    protected void signalSilence(MessageHandle messageCntl, int subId) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "signalSilence", new Integer(subId));
		}
        
		long tempPub = messageCntl.getLong(96);

		if (subId<0) { // to all gapless

			Enumeration e = allDurableSubs.elements();
			while (e.hasMoreElements()) {
				SubscriptionInfo thisSubInfo = (SubscriptionInfo)e.nextElement();
				if (thisSubInfo.getCatchup(tempPub)) {
								signalSilence(thisSubInfo,tempPub,messageCntl.getLong(98),false);
							}
						}
          return;
        }

				      Integer subKey = new Integer(subId);
				      SubscriptionInfo thisSubInfo = (SubscriptionInfo)allSubs.get(subKey);
				      if (thisSubInfo==null) {
				      	                                    return;
			}
			
				      if (thisSubInfo.getCatchup(tempPub)) {
							throw new IOException(ExceptionBuilder.buildReasonString(-1572478949,new Object[]{thisSubInfo.reconnId,thisSubInfo.appName,new Long(messageCntl.getLong(98)),new Long(tempPub)}));
			}  else  {
							signalSilence(thisSubInfo,tempPub,messageCntl.getLong(98), true);
			}
    }

	protected void signalSilence(SubscriptionInfo subInfo, long gstemp, long gstick, boolean targetted) {
    	MessageImpl mmessage = constructDummyMessageImpl();
		mmessage.subInfo = subInfo;
		mmessage.targetted = targetted;
                  mmessage.silenceMsg = true;
		mmessage.gsPub = gstemp;
		mmessage.gsTic = gstick;
	newMessageForClient(subInfo, mmessage);
	if (debug.debugIt(64)) {
			debug.debug(-142394261359015L, "signalSilence");
	}
	}


    protected void handleControl(MessageHandle message) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "handleControl", message);
        }
        
        int result = -1;
        
        switch (message.getChoice(162)) {
            case 2: {
                int subId = message.getInt(54);
				int trackingNumber = message.getInt(
                    47);

				if (debug.debugIt(16)) {
					debug.debug(-153415734321212L, "subscribeReply", "just in, for id="+subId+" and track="+trackingNumber);
				}
                
				completeSubscribe(subId, trackingNumber, message, false);
                
                postTrack(message, subId);
            }
            break;
            case 23: {
                int subId = message.getInt(80);
				int trackingNumber = message.getInt(
                    47);

				if (debug.debugIt(16)) {
					debug.debug(-153415734321212L, "reactivateReply", "just in, for id="+subId+" and track="+trackingNumber);
				}
				completeSubscribe(subId, trackingNumber, message, true);
				
				postTrack(message, subId);
            }  
            break;
			case 4: {
	            result = 1; // success unless stated otherwise
		            if (message.isPresent(63))
		            result = message.getInt(63);

        	        int trackingNumber = message.getInt(
                    		47);

				    if (debug.debugIt(16)) {
						debug.debug(-153415734321212L, "unsubscribeReply", "just in, status="+result+" and track="+trackingNumber);
					}

            postTrack(message, result);
            }
            break;
            case 6: 
            case 8:
            case 10: {
            result = 1; // controls return success or exception (only)

        int trackingNumber = message.getInt(
            47);

		if (debug.debugIt(16)) {
			debug.debug(-153415734321212L, "start/stopDel/disc reply", "just in, track="+trackingNumber);
		}

            postTrack(message, result);
    		}
            break;
        case 13: {
            result = message.getInt(
                64);
			int trackingNumber = message.getInt(
                47);

			if (debug.debugIt(16)) {
				debug.debug(-153415734321212L, "publishReply", "just in, status="+result+" and track="+trackingNumber);
			}

            postTrack(message, result);
        }
        break;
        case 15: {
            int trackingNumber = message.getInt(
                47);

			if (debug.debugIt(16)) {
				debug.debug(-153415734321212L, "topicQueryReply", "just in, track="+trackingNumber);
			}

			registerTopicProperties(message);
            postTrack(message, 1);
        }
        break;
        case 17: {
            result = message.getInt(
                70);
			int trackingNumber = message.getInt(
                47);

			if (debug.debugIt(16)) {
				debug.debug(-153415734321212L, "setClientIdReply", "just in, status="+result+" and track="+trackingNumber);
			}

            postTrack(message, result);
        }
        break;
        case 19: {
            result = message.getInt(
                72);
			int trackingNumber = message.getInt(
                47);

			if (debug.debugIt(16)) {
				debug.debug(-153415734321212L, "setPublisherIdReply", "just in, status="+result+" and track="+trackingNumber);
			}

            postTrack(message, result);
        }
        break;
        case 21: {
            result = message.getInt(74);
			int trackingNumber = message.getInt(
                47);

			if (debug.debugIt(16)) {
				debug.debug(-153415734321212L, "deactivateReply", "just in, status="+result+" and track="+trackingNumber);
		    }

            postTrack(message, result);
    	}
        break;
        case 25: {
            int trackingNumber = message.getInt(47);

	    if (debug.debugIt(16)) {
			debug.debug(-153415734321212L, "querySubscriptionseply", "just in, track="+trackingNumber);
	    }

	    extractQueryResults(message, trackingNumber);
            postTrack(message, 0);
    	}
        break;
        case 27: {
            result = message.getInt(88);
			int trackingNumber = message.getInt(47);

			if (debug.debugIt(16)) {
				debug.debug(-153415734321212L, "releaseReply", "just in, status="+result+" and track="+trackingNumber);
		    }

            postTrack(message, result);
    	}
        break;
        case 28: {
            signalCatchupComplete(message, message.getInt(89));
        }
        break;
        case 29: {
			int subId = message.getInt(91);

			if (debug.debugIt(16)) {
				debug.debug(-153415734321212L, "gap control", "just in, id="+subId);
		    }

			signalGap(message, subId);
        }
        break;
        case 30: {
          	int subId = -1;  	// assume meant for all gapless durable subscribers
          	if (message.isPresent(95)) {
		        subId = message.getInt(95);
          	}

			if (debug.debugIt(16)) {
				debug.debug(-153415734321212L, "silence control", "just in, id="+subId);
		    }

			signalSilence(message, subId);
        }
        break;
	    default:
        	throw new IOException(ExceptionBuilder.buildReasonString(1024325086,null));
        }

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "handleControl");
        }
    }

    private synchronized void registerTopicProperties(MessageHandle message) throws IOException 
    {
        MessageBodyHandle table[] = message.getTable(68);
        String[][] topicProperties = {
            new String[table.length],
            new String[table.length]};
        for (int i=0; i<table.length; i++) {
            topicProperties[0][i] = 
                table[i].getString(0);
            topicProperties[1][i] =
                table[i].getString(1);
        }
        
        String topicString = message.getString(
            67);
        ((TopicImpl)topicCache.get(topicString)).setProperties(topicProperties);
    }

    protected void handleFeatureExchange(MessageHandle message) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "handleFeatureExchange", message);
        }
        if (!message.getBoolean(42)) {
            MessageBodyHandle fe[] = message.getTable(43);
            for (int i=0; i<fe.length; i++) {
                String name = fe[i].getString(0);
                String vers = fe[i].getString(1);
                String comm = fe[i].getString(2);

                features.put(name, vers, comm);
            }

            featureExchangeComplete();
        }
        else {
            MessageHandle response = newMessage(7, "", DEFAULT_PRIORITY);
            response.setBoolean(42, false);
            response.setTable(43, null);
            
            send(response);
        }

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "handleFeatureExchange");
        }
    }

	private synchronized void postTrack(MessageBodyHandle message, int payload) {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "postTrack", message, new Integer(payload));
        }    

        int trackingNumber = message.getInt(
            47);

        if (isTrackingNumber(trackingNumber)) {
            outReqs[trackingNumber] = payload;
        }
        notifyAll();
            
        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "postTrack");
        }    
    }
    
    public void send(Message imessage) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "sendMessage", imessage);
        }
        
        MessageImpl mImpl = (MessageImpl)imessage;

    	    mImpl.prepareToSend(this);

    	    mImpl.setPersistent(false);
        if (!mImpl.getPersistent()) {
                send(mImpl.cursor);
        }
        else {
		
			if (pre1_2) { // persistent messages need a 1.2 server
				throw new IOException(ExceptionBuilder.buildReasonString(-535566704,new Object[] {mImpl.getTopic()}));
    }
            
			int trackingNumber = getTrackingNumber();
        
			mImpl.cursor.setInt(13, trackingNumber);
    	    	send(mImpl.cursor);

    	    	int status = waitFor(trackingNumber);
    	    	
			if (status == LOGGING_FAILURE ) {
				throw new IOException(ExceptionBuilder.buildReasonString(877951616,null));
		} else if (status == LOGGING_NOTENABLED ) {
				throw new IOException(ExceptionBuilder.buildReasonString(-535566704,new Object[] {mImpl.getTopic()}));
        }
			else if (status != LOGGING_SUCCESS) {
				throw new IOException(ExceptionBuilder.buildReasonString(-175032159,null));
        }

        }
 
	   if (debug.debugIt(64))
		 debug.debug(-142394261359015L, "sendMessage");
       }
 
    // send is synchronized to assure continguous output from different threads
    public synchronized void send(MessageHandle message) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "send", message);
        }
        
        if (message==null) {
            throw new IllegalArgumentException(ExceptionBuilder.buildReasonString(-1124040193,null));
		}

        checkException();
        
        MessageHandle reEncoded = 
            SchemaRegistry.reEncode(
                interpId, 
                message);

        if (reEncoded.getChoice(149)==1) {
            reEncoded.setLong(11,++messageId);
        }

        try {
			byte msgProtection = security.getQop(reEncoded);

            for (ByteSequence bs = getPropagationMessages(reEncoded.getSchemata()); bs!=null; bs = bs.next) {
                outStream.write(bs.frame, bs.offset, bs.framelen);
				}

			byte[] buf = security.outgoing(reEncoded,msgProtection);
			outStream.write(buf, 0, Framing.fullLength(buf));

            outStream.flush();
        }
        catch (Exception e) {
            setException(e);
        }
    	
	    checkException();
    	
		if (debug.debugIt(64)) {
        	debug.debug(-142394261359015L, "send");
        }
    }

	public String hostandportString() {
                if (debug.debugIt(32)) {
                        debug.debug(-165922073994779L, "hostandportString");
                }

		if (hostAndPort==null)
		    hostAndPort = socket.getInetAddress().toString()+':'+ socket.getPort()+':'+ socket.getLocalPort();

                if (debug.debugIt(64)) {
                        debug.debug(-142394261359015L, "hostandportString",hostAndPort);
                }
		return hostAndPort;

	}
                                        
	private final ByteSequence getPropagationMessages(Schema[] s) throws IOException {
		if (debug.debugIt(32)) {
			debug.debug(-165922073994779L, "getPropagationMessages", s);
		}
    	
    	ByteSequence bs = SchemaRegistry.
    							getPropagationMessages(s, this);
    	ByteSequence root = null;
    	while (bs != null) {
			byte[] buf = security.framePropagationMessage(bs.frame);
    		if (root==null)
    			root = new ByteSequence(buf, 0, buf.length);
    		else 
    			root.append(new ByteSequence(buf, 0, buf.length));
    		bs = bs.next;
    	}
    		
    	if (debug.debugIt(64)) {
    		debug.debug(-142394261359015L, "getPropagationMessages", root);
    	}
	return root;
    }
   
	public String getClientId() {
		return clientId;
	}
        
	public void setClientId(String cid) throws IOException {
		if (debug.debugIt(32)) {
	    	debug.debug(-165922073994779L, "setClientId", cid);
		}
		if (pre1_2||(!durable_connection&&!have_matchspace)) 
			throw new MinimalIOException(ERROR_NO_DURCON,ExceptionBuilder.buildReasonString(-661252090,null));

		int trackingNumber = getTrackingNumber();
		MessageHandle controlMessage = newControlMessage(16,trackingNumber);
		controlMessage.setString(69, cid);
	    
		send(controlMessage);
		int result =  waitFor(trackingNumber);

		if (result==0) {
			clientId = cid;
				if (debug.debugIt(64)) {
				debug.debug(-142394261359015L, "setClientId");
			}
			return;
			    }
			    
		switch (result) {
						case ERROR_DUPLICATE_CPID: {
				throw new MinimalIOException(
						ERROR_DUPLICATE_CPID,
						ExceptionBuilder.buildReasonString(-2131585332,
										new Object[] {"client", cid}));
						}
						case ERROR_ILLEGAL_STATE: {
				throw new MinimalIOException(
						ERROR_ILLEGAL_STATE,
						ExceptionBuilder.buildReasonString(569731919,null));
						}
						case ERROR_INVALID_CPID: {
				throw new MinimalIOException(
						ERROR_INVALID_CPID,
						ExceptionBuilder.buildReasonString(-292024369,null));
				    }
				default: {
				throw new MinimalIOException(
						ERROR_BROKER_ERROR,
						ExceptionBuilder.buildReasonString(1024325086,null));
						}
				}
		}
		
	public String getPublisherId() {
        return publisherId;
	}
        
	public void setPublisherId(String pid) throws IOException {
		if (debug.debugIt(32)) {
		    debug.debug(-165922073994779L, "setPublisherId", pid);
		}
		
		if (pre1_2 || (!durable_connection)) 
			throw new MinimalIOException(ERROR_NO_DURCON,ExceptionBuilder.buildReasonString(-661252090, null));

		int trackingNumber = getTrackingNumber();
		MessageHandle controlMessage = newControlMessage(18, trackingNumber);
		controlMessage.setString(71, pid);
		    
	    send(controlMessage);

	    int result =  waitFor(trackingNumber);
	    
	    if (result==0) {
        	publisherId = pid;
	    	if (debug.debugIt(64)) {
		        debug.debug(-142394261359015L, "setPublisherId");
		    }
	    	return;
	    }
	
	    switch (result) {
        case ERROR_DUPLICATE_CPID: {
            if (debug.debugIt(2)) 
                debug.debug(-175584356845707L,"Attempting to set a duplicate publisher id");
      
            throw new MinimalIOException(
                ERROR_DUPLICATE_CPID,
                ExceptionBuilder.buildReasonString(-2131585332, 
                    new Object[] {"publisher", pid}));
		}  
        case ERROR_ILLEGAL_STATE: {
            throw new MinimalIOException(
                ERROR_ILLEGAL_STATE,
                ExceptionBuilder.buildReasonString(569731919,null));
        }
        case ERROR_INVALID_CPID: {
            throw new MinimalIOException(
                ERROR_INVALID_CPID,
                ExceptionBuilder.buildReasonString(-292024369,null));
       }
        default: {
            throw new MinimalIOException(
                ERROR_BROKER_ERROR,
                ExceptionBuilder.buildReasonString(1024325086,null));
       }
        }
    }


    public String newSubscription(Topic rawtopic, String selector) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "newSubscription-1", "pre-id");
        }

	    if ((pre1_2)||(!durable_connection)) {
			throw new IOException(ExceptionBuilder.buildReasonString(-661252090, null));
	    }
	    	SubscriptionInfo subInfo = new SubscriptionInfo();

    	    subInfo.topic = rawtopic.toString();
    	    subInfo.rawtopic = rawtopic;
    	    subInfo.selector = selector;
    	    subInfo.subMode = 4;
    	    subInfo.reconnId = null; // assigned from the subscribe reply
    	subInfo.isJMSdurable = false;

		    subscribeInternal(subInfo,false);
    	
        return subInfo.reconnId;
	}

	public String newSubscription(Topic rawtopic, String selector, Checkpoint checkPoint) throws IOException {
		throw new IOException(ExceptionBuilder.buildReasonString(-1699776069,new Object[] {"Explicit Start Point"}));
	}

	public String newSubscription(Topic rawtopic, String selector, long delta) throws IOException {
		throw new IOException(ExceptionBuilder.buildReasonString(-1699776069,new Object[] {"Explicit Start Point"}));
	}

	public void reactivate(String reconnId,  Checkpoint realClock) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "reactivate", reconnId);
        }

		if ((pre1_2)||(!durable_connection)) {
			throw new IOException(ExceptionBuilder.buildReasonString(-661252090,null));
		}
		
		SubscriptionInfo subInfo = new SubscriptionInfo();
		CheckpointImpl sclientclock = (CheckpointImpl)realClock;
                subInfo.topic = sclientclock.topic;
                subInfo.selector = sclientclock.selector;
                subInfo.Delivered = sclientclock.vc.clonep();
		subInfo.subMode = 4;
                        subInfo.reconnId = reconnId;

                        subInfo.rawtopic = createTopic(subInfo.topic);
	        subscribeInternal(subInfo,true);

		return;
	}

protected void removeSubscription(SubscriptionInfo subInfo) throws IOException {
	if (subInfo.subMode == 4)
   		allDurableSubs.remove(subInfo.reconnId);
	allSubs.remove(new Integer(subInfo.subid));

		if (have_matchspace) match.removeSubscription(subInfo);

    	synchronized (subInfo) {
	    	subInfo.active = false;
    	}
	    if (!subInfo.isJMSdurable) {	// it's nonjms, durable or non-durable
			dispatcher.purgeQ(subInfo);
	    }
}
		
    public void deactivate(String reconnId) throws IOException 
    {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "deactivate", reconnId);
        }

        if (pre1_2||(!durable_connection&&!have_matchspace)) {
            throw new MinimalIOException(ERROR_NO_DURCON,ExceptionBuilder.buildReasonString(-661252090, null));
    	    }
    		
    	    int trackingNumber = getTrackingNumber();
    	    MessageHandle controlMessage =
    		    newControlMessage(20, trackingNumber);
    	    controlMessage.setString(73,reconnId);
    	    
            send(controlMessage);
        
    	    int result = waitFor(trackingNumber);
    	    
		if (result==-1) {
			throw new MinimalIOException(ERROR_INVALID_RECONNID,ExceptionBuilder.buildReasonString(-468882815, null));
		}

		SubscriptionInfo subInfo = (SubscriptionInfo)allDurableSubs.get(reconnId);
		if (subInfo != null) removeSubscription(subInfo);
   		
   		if (debug.debugIt(64)) {
	        debug.debug(-142394261359015L, "deactivate");
		}
	}

	public void unsubscribe(String name) throws IOException {
    	if (debug.debugIt(32)) {
        	debug.debug(-165922073994779L, "unsubscribe", name);
    	}

   		unsubscribe(name,name,0);

    	if (debug.debugIt(64)) {
        	debug.debug(-142394261359015L, "unsubscribe");
    	}
	}

	public void unsubscribe(String name, String cpid, int flags) throws IOException {
    	if (debug.debugIt(32)) {
        	debug.debug(-165922073994779L, "unsubscribe-DMS", name+" "+flags);
    	}
		
		if (pre1_2||(!durable_connection&&!have_matchspace)) 
			throw new MinimalIOException(ERROR_NO_DURCON,ExceptionBuilder.buildReasonString(-661252090, null));

		int trackingNumber = getTrackingNumber();
        MessageHandle controlMessage =
		    newControlMessage(3, trackingNumber);
        controlMessage.setInt(60, -1);
		controlMessage.setInt(61, flags);
		controlMessage.setString(62,name);
        
        send(controlMessage);
        
    	int result = waitFor(trackingNumber);
    	if (result==-1) {
	    	throw new MinimalIOException(ERROR_INVALID_RECONNID,ExceptionBuilder.buildReasonString(-468882815, null));
    	}

		if (cpid != null) {
    		SubscriptionInfo subInfo = (SubscriptionInfo)allDurableSubs.get(cpid);
    		if (subInfo != null) removeSubscription(subInfo);
 
   			if (debug.debugIt(64)) {
        		debug.debug(-142394261359015L, "unsubscribe-DMS");
    		}
		}
	}

	public String[] querySubscriptions(Topic rawtopic,String selector) throws IOException {
                if (debug.debugIt(32)) {
                        debug.debug(-165922073994779L, "querySubscriptions",rawtopic,selector);
    	}

		if (pre1_2||(!durable_connection&&!have_matchspace)) 
	    		throw new MinimalIOException(ERROR_NO_DURCON,ExceptionBuilder.buildReasonString(-661252090, null));

    		String topicString = rawtopic.toString();
        
		int trackingNumber = getTrackingNumber();
        MessageHandle controlMessage =
		    newControlMessage(24, trackingNumber);
    		controlMessage.setString(82,topicString);
		controlMessage.setString(83,selector);
    		send(controlMessage);
                    
    		waitFor(trackingNumber);
                    
    		String[] result = (String[])responseHolders[trackingNumber];
    		responseHolders[trackingNumber] = null;
    		return result;
	}

	public void release(String cpid, Checkpoint realClock) throws IOException {
        	if (debug.debugIt(32)) {
            		debug.debug(-165922073994779L, "release", cpid);
        	}

                CheckpointImpl sclientclock = (CheckpointImpl)realClock;
		      release(cpid,sclientclock.vc,false);

        	if (debug.debugIt(64)) {
            		debug.debug(-142394261359015L, "release");
        	}
		}

// Incremental checkpoint support
public void release(String cpid, VectorClock releaseTo, boolean doReply) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(-165922073994779L, "release-I", cpid, releaseTo.toString());
        }
        
		if (pre1_2||(!durable_connection&&!have_matchspace)) 
			throw new MinimalIOException(ERROR_NO_DURCON,ExceptionBuilder.buildReasonString(-661252090,null));

        int trackingNumber = -1;
        if (doReply) {
           trackingNumber = getTrackingNumber();
        }
        MessageHandle controlMessage =
            newControlMessage(26, trackingNumber);
        controlMessage.setString(85,
                                 cpid);
        controlMessage.setBoolean(86, 
                                  doReply);
        
        // Handle the vector-clock
        
        MessageBodyHandle[] table = new MessageBodyHandle[releaseTo.size()];
        Enumeration vcenum = releaseTo.allElements();
        int it = 0;
        while (vcenum.hasMoreElements()) {
            StampPair thisPair = (StampPair) vcenum.nextElement();
            table[it] = controlMessage.newTableRow(
                                                   87);
            table[it].setLong(0, thisPair.pid);
            table[it].setLong(1, thisPair.stamp);
            it++;
        }
        controlMessage.setTable(87, table);


        send(controlMessage);
                    
        if (doReply) {
            if (waitFor(trackingNumber)==-1) {
                throw new IOException(ExceptionBuilder.buildReasonString(1616081624,null));
            }
        }

        if (debug.debugIt(64)) {
            debug.debug(-142394261359015L, "release-I");
        }
}


	public Checkpoint checkpoint(Event latestSeen, String cpid) throws IOException {
        	if (debug.debugIt(32)) {
            		debug.debug(-165922073994779L, "checkpoint-full", cpid);
        	}
		
		if (pre1_2||(!durable_connection&&!have_matchspace)) 
            		throw new MinimalIOException(ERROR_NO_DURCON,ExceptionBuilder.buildReasonString(-661252090, null));

        	SubscriptionInfo subInfo = (SubscriptionInfo)allDurableSubs.get(cpid);
        	if (subInfo == null) throw new IOException(ExceptionBuilder.buildReasonString(-468882815,null));

		CheckpointImpl result = null;
		
        	synchronized (subInfo) {
	    		MessageImpl lateEvent = (MessageImpl)latestSeen;
			
	    		if (latestSeen!=null && lateEvent != subInfo.latest) 
				throw new IOException(ExceptionBuilder.buildReasonString(317394304,null));
            
                	result= new CheckpointImpl(subInfo.topic,
                          	subInfo.selector,
                          	subInfo.Delivered.clonep());
		}
        
        	if (debug.debugIt(64)) {
            		debug.debug(-142394261359015L, "checkpoint-full");
        	}

		return result;
		}

// Incremental checkpoint support 
	public Checkpoint.Increment checkpoint(Event latestSeen, String reconnID, Checkpoint prevCp) 
						throws IOException {
                if (debug.debugIt(32)) {
                    debug.debug(-165922073994779L, "checkpoint-incr", reconnID);
                }

		if (pre1_2||(!durable_connection&&!have_matchspace)) 
			throw new MinimalIOException(ERROR_NO_DURCON,ExceptionBuilder.buildReasonString(-661252090, null));
        
                SubscriptionInfo subInfo = (SubscriptionInfo)allDurableSubs.get(reconnID);
                if (subInfo == null) throw new IOException(ExceptionBuilder.buildReasonString(-468882815,null));

                CheckpointImpl sclientclock = (CheckpointImpl)prevCp;
                VectorClock newClones = null;
                
                synchronized (subInfo) {
                    MessageImpl jMessage = (MessageImpl)latestSeen;
                    if (latestSeen != null && jMessage != subInfo.latest) {
                       throw new IOException(ExceptionBuilder.buildReasonString(317394304,null));
                    }

                    newClones = subInfo.Delivered.getIncrementFromOld(sclientclock.vc);
                }
                Checkpoint.Increment result = new CheckpointImpl.IncrementImpl(newClones);

                if (debug.debugIt(64)) {
                    debug.debug(-142394261359015L, "checkpoint-incr");
                }
    
                return result;
            }

    public boolean isInitiallyGapless(String topic) throws IOException {
        return true;
}
    
    public void advanceRecvWindow(int qty) throws IOException
    {
		if (!baseConfig.ENABLE_CLIENT_FLOW_CONTROL) return;
    	
		Assert.condition(qty>=0);

		synchronized (this) {
			if (rwfm+qty<rwr) {
				Assert.failure("regression on receive window from "+rwr+" to "+(rwfm+qty));
			}
                             
			if (rwfm+qty==rwr) return;
                
			long thisDelta = (rwfm+qty)-rwr;
                	if ( (maxWindowSize > 0) && (thisDelta*2 >= maxWindowSize) ) { 
				// tell the server how far the receive window has advanced
				MessageHandle controlMessage = newControlMessage(31, 0);
	
				controlMessage.setLong(99, rwr+1);
				controlMessage.setLong(100, thisDelta);
		
				send(controlMessage);
    	
				rwr = rwr+thisDelta;
			}
		}
		} 

    public synchronized void setMaxWindowSize(int w) {
			maxWindowSize = w;
	}

    public static void initialize(Class configObject) {
        initialize(configObject, null);
    }

    public static void initialize(Class configObject, Applet context) {
        synchronized (ConnectorImpl.class) {
            if (!initialized) {
                if (!ExceptionBuilder.isTranslatorSet()) {
                    try {
                        ClientTranslate trans = (ClientTranslate)
                                Class.forName("com.ibm.disthubmq.impl.client.DefaultClientTranslate").newInstance();
                        ExceptionBuilder.setTranslator(trans);
                    } catch (Exception e) {
                        // If it wasn't set, that's cool.  it doesn't have to be.
                    }
                }
                
                if (ClientServices.logRecorder==null) {
                    try {
                        ClientServices.logRecorder = (LogRecorder) Class.forName("com.ibm.disthubmq.impl.client.ClientLogRecorder").newInstance();
                    } catch (Exception e) {
                        ; // That's cool, we don't have to have loggers.
                    }
                }

                if (ClientServices.logRecorder!=null) {
                    Logger.start();
                    try {
                        ClientServices.logRecorder.locked();
                        ClientServices.logRecorder.start();
                        Logger.connect();
                    } catch(Exception e) {
                        try {
                            ClientServices.logRecorder.stop();
                        } catch(Exception e2) {}
                        ClientServices.logRecorder = null;
                    }
                }
                
                BaseConfig.initialize(configObject, context);

				DebugState.update();	    
				initialized = true;
            }
        }
    }

    public FeatureSet getFeatureSet() {
        return features;
    }

    protected void featureExchangeComplete() {
        if (debug.debugIt(32)) {
            debug.debug(32L, "featureExchangeComplete");
        }
        synchronized (features) {
            features.notifyAll();
        }
        if (debug.debugIt(64)) {
            debug.debug(64L, "featureExchangeComplete");
        }
    }

	protected void waitForFeatureExchange(String key) throws IOException {
        if (debug.debugIt(32)) {
            debug.debug(32L, "waitForFeatureExchange");
        }

        synchronized (features) {
            while (features.get(key) == null && lastException == null) {
                try {
                    features.wait();
                } catch (InterruptedException ignore) { }
            }
        }

		checkException();

        if (debug.debugIt(64)) {
            debug.debug(64L, "waitForFeatureExchange");
        }
    }
}

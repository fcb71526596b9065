/*
 * Creates the queues and channels listed in a sample's configuration element on a named queue
 * manager, as a runnable that reports progress. run connects a PCF agent, then sends one create
 * command for each "queue" child and then for each "channel" child. Each command is built from the
 * child's attributes by getQueueRequest or getChannelRequest through addRequestParameter. Any
 * failure while connecting or sending ends the run as an InvocationTargetException, and the agent
 * is disconnected in every case.
 */
package com.ibm.etools.mft.samples.common;

import com.ibm.mq.MQException;
import com.ibm.mq.pcf.CMQC;
import com.ibm.mq.pcf.CMQCFC;
import com.ibm.mq.pcf.CMQXC;
import com.ibm.mq.pcf.MQSCConstants;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.ibm.mq.pcf.PCFParameter;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CreateQueuesOperation implements IRunnableWithProgress {
	public static final String copyright = "Licensed Material - Property of Example Corp. 5724-E11, 5724-E26 (c)Copyright Example Corp. 2002, 2003 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

  	String qmgrName;
  	IConfigurationElement sample;
  	// 273 (0x111): native x86 encoding
  	int encoding = 273;
  	/**
  	 * Coded character set id given to the agent; it stays 0 unless the four-argument constructor
  	 * supplies one.
  	 */
  	int ccsid = 0;

  	public CreateQueuesOperation(String qmgrName, IConfigurationElement sample) {
  		this.qmgrName = qmgrName;
  		this.sample = sample;
  	}

  	public CreateQueuesOperation(String qmgrName, IConfigurationElement sample, int encoding, int ccsid) {
  		this.qmgrName = qmgrName;
  		this.sample = sample;
  		this.encoding = encoding;
  		this.ccsid = ccsid;
  	}

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      PCFMessageAgent agent = new PCFMessageAgent();
      IConfigurationElement[] queues = sample.getChildren("queue"); //$NON-NLS-1$
      IConfigurationElement[] channels = sample.getChildren("channel"); //$NON-NLS-1$
      try {
        monitor.beginTask(getFormattedString("queueWizard.operation.connecting", qmgrName), 1); //$NON-NLS-1$
        agent.connect(qmgrName);
        agent.setWaitInterval(10);
  			agent.setEncoding(encoding);
  			agent.setCharacterSet(ccsid);

        monitor.done();
        monitor.beginTask(getString("queueWizard.operation.creating"), queues.length); //$NON-NLS-1$
        String queueName;
        for (int ii = 0; ii < queues.length; ii++) {
          queueName = queues[ii].getAttribute("name"); //$NON-NLS-1$
          // Progress counts one unit per queue child. A child without a name attribute ends the
          // loop, so no queue listed after it is created.
          if (queueName != null) {
              monitor.setTaskName(getString("queueWizard.operation.createQueue") + ' ' + queueName); //$NON-NLS-1$
              agent.send(getQueueRequest(queues[ii]));
              monitor.worked(1);
          } else break;
        }
        monitor.beginTask("Creating channels", channels.length); //$NON-NLS-1$
        String channelName;
        for (int ii = 0; ii < channels.length; ii++) {
          channelName = channels[ii].getAttribute("name"); //$NON-NLS-1$
          // The channel phase follows the same rule: a channel without a name stops all channels
          // after it.
          if (channelName != null) {
              monitor.setTaskName("Creating channel " + channelName); //$NON-NLS-1$
              agent.send(getChannelRequest(channels[ii]));
              monitor.worked(1);
          } else break;
        }
      } catch (Exception e) {
        // Failures from connecting and from building or sending any request are wrapped here, and
        // the wizard later unwraps them to read the MQ reason code.
        throw new InvocationTargetException(e);
      } finally {
        monitor.done();
        try {
          // A failure to disconnect is swallowed so it cannot replace the exception or the result
          // of the run.
          agent.disconnect();
        } catch (MQException ignored) { }
      }
}

  private PCFMessage getQueueRequest(IConfigurationElement queue) {
    PCFMessage queueRequest = new PCFMessage(CMQCFC.MQCMD_CREATE_Q);
    queueRequest.addParameter(CMQC.MQCA_Q_NAME, queue.getAttribute("name")); //$NON-NLS-1$
    // A qtype attribute goes through the MQSC mapping; without one, the queue is created as a
    // local queue.
    if (queue.getAttribute("qtype") != null) { //$NON-NLS-1$
		  addRequestParameter(queueRequest, "qtype", queue.getAttribute("qtype")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    else queueRequest.addParameter(CMQC.MQIA_Q_TYPE, CMQC.MQQT_LOCAL);
    // Replace set to 1 lets the command overwrite an existing queue of the same name instead of
    // failing.
    queueRequest.addParameter(CMQCFC.MQIACF_REPLACE, 1);
    String[] attributeNames = queue.getAttributeNames();
    // Every attribute is offered, including name and qtype, but addRequestParameter skips
    // parameters that are already present, so the values set above win.
    for (int ii = 0; ii < attributeNames.length; ii++)
	    addRequestParameter(queueRequest, attributeNames[ii], queue.getAttribute(attributeNames[ii]));
    return queueRequest;
  }
  private PCFMessage getChannelRequest(IConfigurationElement channel) {
    PCFMessage channelRequest = new PCFMessage(CMQCFC.MQCMD_CREATE_CHANNEL);
    channelRequest.addParameter(CMQXC.MQCACH_CHANNEL_NAME, channel.getAttribute("name"));
    // Unlike addRequestParameter, an exception from building the chltype parameter is not caught
    // here, so it ends the whole run.
    channelRequest.addParameter(MQSCConstants.createPCFParameter("chltype", channel.getAttribute("chltype")));
    channelRequest.addParameter(CMQCFC.MQIACF_REPLACE, 1);
    String[] attributeNames = channel.getAttributeNames();
    for (int ii = 0; ii < attributeNames.length; ii++)
	    addRequestParameter(channelRequest, attributeNames[ii], channel.getAttribute(attributeNames[ii]));
    return channelRequest;
  }

  void addRequestParameter(PCFMessage queueRequest, String key, String value) {
	  try {
	    PCFParameter parameter = MQSCConstants.createPCFParameter(key, value);
		  // The test is on the parameter id, not the key, so when two keys map to the same id only
		  // the first one added is kept.
		  if (queueRequest.getParameterValue(parameter.getParameter()) == null)
		    queueRequest.addParameter(parameter);
	  } catch(Exception e) {
	    // An attribute that cannot be made into a PCF parameter is logged and dropped, and the
	    // rest of the request still goes out.
	    SamplesPlugin.log("Ignoring PCF configuration attribute: " + key + '=' + value); //$NON-NLS-1$
	  }
	}

	String getString(String key) {
		return SamplesPlugin.getResourceString(key);
	}
	public String getFormattedString(String key, Object arg) {
		return MessageFormat.format(getString(key), new Object[]{arg});
	}
}

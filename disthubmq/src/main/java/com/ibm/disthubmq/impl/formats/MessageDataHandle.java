package com.ibm.disthubmq.impl.formats;

import com.ibm.disthubmq.client.MessageBodyHandle;

/** The fields of a received or built message, as handed to the code that reads them. */
public interface MessageDataHandle extends MessageBodyHandle {
}

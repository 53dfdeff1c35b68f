package alt.dev.szmail;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQueue;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szobject.SZStore;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;

/****************************************************************************
*
*
*
*	J A V A  I M P L E M E N T A T I O N.
*
*	SZTransportAgent delivers the mail in an identity's outgoing queue
*	through javax.mail.Transport objects, independent from the UI.
*	SZTransportAgent implements the SZQueue delegate protocol and the
*	SZRegistry registrant protocol. setup() creates one cached agent per
*	SZIdentity.
*
*/

public final class SZTransportAgent implements SZQueue.Delegate, Runnable {

//
//	I N S T A N C E   V A R I A B L E S.
//

/* identity */

private SZIdentity _identity = null;

/* thread */

private transient Thread _thread = null;

//
//	C O N S T R U C T O R S.
//

private SZTransportAgent() {}

/**
 * One agent per identity, keyed by the identity. Every read and write of this map happens while
 * holding the map's own lock, so two setup calls cannot create two agents for the same identity.
 */
private static final Map _cache = new HashMap();

private static final Map cache() {
	return (_cache);
}

/**
 * Returns the cached agent for the identity, or creates, wires and registers one. A new agent
 * becomes the delegate of the identity's outgoing queue before its first pass starts, so later
 * queue changes also reach it. The first pass sends mail that was queued before setup ran. Throws
 * IllegalArgumentException on a null identity.
 */
private static SZTransportAgent agentWithIdentity(SZIdentity identity) {
	if (identity != null) {
		Map aCache = cache();
		SZTransportAgent anAgent = null;
		SZQueue anOutgoingQueue = null;
		synchronized (aCache) {
			anAgent = (SZTransportAgent)aCache.get(identity);
			if (anAgent == null) {
				anOutgoingQueue = identity.outgoingQueue();
				anAgent = new SZTransportAgent();
				anAgent.setIdentity(identity);
				anOutgoingQueue.setDelegate(anAgent);
				anAgent.queueDidChange(anOutgoingQueue);
				SZRegistry.register(anAgent);
				aCache.put(identity, anAgent);
			}
		}
		return (anAgent);
	} else {
		throw new IllegalArgumentException(
			"SZTransportAgent.agentWithIdentity: null identity."
		);
	}
}

/**
 * Makes sure every identity has an agent. Calling this again reuses cached agents and starts
 * nothing new unless a queue change asks for it. A null collection does nothing.
 */
public static void setup() {
	Collection someIdentities = SZIdentity.identities();
	if (someIdentities != null) {
		Iterator anIterator = null;
		SZIdentity anIdentity = null;
		anIterator = someIdentities.iterator();
		while (anIterator.hasNext()) {
			anIdentity = (SZIdentity)anIterator.next();
			agentWithIdentity(anIdentity);
		}
	}
}

private SZIdentity identity() {
	return (_identity);
}

private void setIdentity(SZIdentity identity) {
	if (identity != null) {
		_identity = identity;
	} else {
		throw new IllegalArgumentException(
			"SZTransportAgent.setIdentity: null value."
		);
	}
}

/* thread */

private synchronized Thread thread() {
	return (_thread);
}

private synchronized void setThread(Thread thread) {
	_thread = thread;
}


//
//	I M P L E M E N T A T I O N   S Z R E G I S T R A N T.
//

public String registryID() {
	// For example, an identity named "home" gives "transport.agent.home". The identity must be set
	// first.
	StringBuffer anID = new StringBuffer();
	anID.append("transport.agent.");
	anID.append(identity().name());
	return (anID.toString());
}

public String registryName() {
	return ("transport agent");
}

public int registryStatus() {
	return (1);
}


//
//	I M P L E M E N T A T I O N   S Z Q U E U E   D E L E G A T E.
//

public synchronized void queueDidChange(SZQueue queue) {
	// Keeps at most one delivery thread per agent. A new thread starts only when there is none or
	// the last one has ended; a live thread keeps looping until the queue is empty.
	if (queue != null) {
		synchronized (this) {
			Thread aThread = thread();
			if ((aThread == null) || (aThread.isAlive() == false)) {
				aThread = new Thread(SZSystem.group(), this);
				// Minimum priority keeps delivery behind other work in the process.
				aThread.setPriority(Thread.MIN_PRIORITY);
				aThread.start();
				setThread(aThread);
			}
		}
	} else {
		throw new IllegalArgumentException(
			"SZTransportAgent.queueDidChange: null queue."
		);
	}
}


//
//	I M P L E M E N T A T I O N   R U N N A B L E.
//

private void send(Message aMessage, Transport aMessageTransport, URLName anURLName) throws MessagingException {
	// Connects only when not already connected, sends to every recipient of the message, and then
	// closes the transport, also when sending fails. A failure to close is only logged, so a
	// message that was handed over still counts as sent. Failures from connect or sendMessage
	// reach the caller, which handles the retry.
	if (aMessage != null) {
		if (aMessageTransport != null) {
			if (anURLName != null) {
				Address someAddresses[] = aMessage.getAllRecipients();
				SZLog.debug("someAddresses: " + someAddresses);
				SZLog.debug("someAddresses: " + Arrays.asList(someAddresses));
				if (aMessageTransport.isConnected() == false) {
					String aHost = anURLName.getHost();
					String aUser = anURLName.getUsername();
					String aPassword = anURLName.getPassword();
					SZLog.debug("aHost: " + aHost);
					SZLog.debug("aUser: " + aUser);
					aMessageTransport.connect(aHost, aUser, aPassword);
				}
				try {
					aMessageTransport.sendMessage(aMessage, someAddresses);
				} finally {
					try {
						aMessageTransport.close();
					} catch (Exception anException) {
						SZLog.debug(anException);
					}
				}
			} else {
				throw new IllegalArgumentException(
					"SZTransportAgent.send: null url name."
				);
			}
		} else {
			throw new IllegalArgumentException(
				"SZTransportAgent.send: null transport."
			);
		}
	} else {
		throw new IllegalArgumentException(
			"SZTransportAgent.send: null message."
		);
	}
}

/**
 * Works through the outgoing queue until it is empty or the system is exiting. Store changes are
 * saved once, after the loop ends.
 */
private void runImplementation() throws Exception {
	// Message-IDs sent during this pass. An item whose ID is already here is removed without being
	// sent again.
	Collection someMessageIDs = new HashSet();
	SZEnvelope anEnvelope = null;
	Object anObject = null;
	String aMessageID = null;
	SZMail aMail = null;
	SZIdentity anIdentity = identity();
	SZStore anObjectStore = anIdentity.objectStore();
	SZQueue anOutgoingQueue = anIdentity.outgoingQueue();
	anIdentity.exceptionQueue();
	SZLog.debug("anIdentity: " + anIdentity);
	while (hasNext(anOutgoingQueue) == true) {
		anObject = anOutgoingQueue.next();
		if (anObject instanceof SZMail) {
			aMail = (SZMail)anObject;
		} else {
			SZLog.warning(
				anObject.getClass().getName() +
				"' not instance of '" +
				SZMail.class.getName() +
				"'."
			);
			// Any object that is not a mail ends this pass. Nothing is removed from the queue.
			break;
		}
		if (aMail.hasMessageIDHeader() == true) {
			aMessageID = aMail.messageID();
			anEnvelope = SZEnvelope.envelopeWithMessageIDInStore(aMessageID, anObjectStore);
			SZLog.debug("aMessageID: " + aMessageID);
			SZLog.debug("anEnvelope: " + anEnvelope);
			if (anEnvelope != null) {
				SZAccount anAccount = anEnvelope.account();
				SZTransport aTransport = anAccount.transport();
				URLName anURLName = aTransport.urlName();
				Transport aMessageTransport = aTransport.messageTransport();
				MimeMessage aMessage = aMail.message();
				SZLog.debug("anURLName: " + anURLName);
				SZLog.debug("aMessageTransport: " + aMessageTransport);
				SZLog.debug("aMessage: " + aMessage);
				try {
					if (someMessageIDs.contains(aMessageID) == false) {
						send(aMessage, aMessageTransport, anURLName);
						someMessageIDs.add(aMessageID);
						SZLog.debug(
							Integer.toString(
								someMessageIDs.size()
							)
						);
					}
					// Reached both after a send and for an ID already sent in this pass.
					anOutgoingQueue.remove();
				} catch (Exception anException) {
					SZLog.warning("Failed to deliver message because: " + anException.getMessage());
					SZLog.debug("Will try again in five minutes.");
					try {
						// 300000 ms is five minutes. The failed item stays queued.
						Thread.sleep(300000);
					} catch (Exception anSleepException) {
						SZLog.debug(anSleepException);
					}
				}
			} else {
				// No envelope for this Message-ID yet. The item stays queued and the loop pauses
				// one second before checking again.
				try {
					Thread.sleep(1000);
				} catch (Exception anSleepException) {
					SZLog.warning(anSleepException);
				}
			}
		} else {
			SZLog.warning(
				"No Message-ID header. Giving up."
			);
			// Without a Message-ID there is no envelope to look up and no duplicate check, so the
			// item is dropped unsent.
			anOutgoingQueue.remove();
		}
		Thread.yield();
	}
	anObjectStore.saveChanges();
}

/**
 * Whether the delivery loop goes on. When it ends, the thread is cleared under the agent's lock,
 * which queueDidChange also holds, so mail queued after this look starts a new thread.
 */
private synchronized boolean hasNext(SZQueue queue) {
	boolean aResult = (queue.hasNext() == true) && (SZSystem.shouldExit() == false);
	if (aResult == false) {
		setThread(null);
	}
	return (aResult);
}

/**
 * Catches Throwable so the thread only logs on failure. A thread that ended early stays set but is
 * no longer alive, so the next queueDidChange starts a fresh one.
 */
public void run() {
	try {
		runImplementation();
	} catch (Throwable anException) {
		SZLog.warning(anException);
	}
}

}

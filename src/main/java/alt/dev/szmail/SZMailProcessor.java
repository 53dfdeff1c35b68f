package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZException;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZNotification;
import alt.dev.szfoundation.SZQueue;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szobject.SZStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
Mail processor. This class translates messages within a
given mail queue into mails in the objectStore of an SZIdentity.
<p>
You can use SZMailProcessor to clean your inbox of mail you
don't want.
 
<p>
The key point to understand: SZIdentity holds both the inbox 
(the incoming mail queue), and the objectStore. 

<p>
SZMailProcessor handles the task of feeding information 
from the former to the latter.
*/

public final class SZMailProcessor
implements SZQueue.Delegate, Runnable
{

//	Private constants.
//-----------------------------------------------------------------------------

/**
Whether we delete duplicate messages, and messages rejected by the mail
filter.
*/

	private static final boolean ShouldDeleteDuplicates =
		SZConfiguration.get(SZMailProcessor.class).get("delete.duplicates", false);

//	Public constants.
//-----------------------------------------------------------------------------

/**
Notification posted at the start of each processing run, before any mail
is processed.
*/
	
public static final String WillProcessNotification =
	SZMailProcessor.class.getName() + ".WillProcess";

/**
Notification posted for each new mail.
*/
	
public static final String ProcessNotification =
	SZMailProcessor.class.getName() + ".Process";
	
/**
Notification posted after processing, before saving changes.
*/
	
public static final String DidProcessNotification =
	SZMailProcessor.class.getName() + ".DidProcess";

//	Private class variables.
//-----------------------------------------------------------------------------
	
/**
The cache of the current processors.
*/
	
private static final Map _cache = new HashMap();

//	Private instance variables.
//-----------------------------------------------------------------------------

transient private SZIdentity _identity = null;
transient private Thread _thread = null;

//	Private initialization.
//-----------------------------------------------------------------------------

private SZMailProcessor()
{ }

//	Private class methods.
//-----------------------------------------------------------------------------

/**
Returns the global cache.
*/
	
private static Map cache()
{ return (_cache); }

//	Public class methods.
//-----------------------------------------------------------------------------

/**
Returns the mail processor for the given identity. If a processor for this
identity already exists, it is returned; otherwise, a new processor
is created and registered.
*/
	
public static SZMailProcessor processorWithIdentity(SZIdentity identity)
{

//	Check...
	
	if (identity == null)
		throw new IllegalArgumentException("SZMailProcessor.processorWithIdentity: "
			+ "null identity.");
	
//	Init...
	
	SZMailProcessor processor = null;
	Map cache = cache();
	
//	Bootstrap...
	
	synchronized (cache)
		{
		
	//	Look for it...
	
		processor = (SZMailProcessor)cache.get(identity);
		
	//	Not there?
	
		if (processor == null)
			{
			SZQueue input = identity.queue();
			processor = new SZMailProcessor();
			processor.setIdentity(identity);
			// The delegate is set before the first queueDidChange call, so changes arriving from
			// here on reach this processor; that call drains mail already waiting in the queue.
			input.setDelegate(processor);
			processor.queueDidChange(input);
			SZRegistry.register(processor);
			// Created and cached under the cache lock, so each identity gets exactly one processor
			// and one queue delegate.
			cache.put(identity, processor);
			SZLog.debug(identity);
			}
	
		}
	
//	Finis.
	
	return (processor);
 
}

//-----------------------------------------------------------------------------

/**
Sets up a mail processor for every known inbox/identity.
*/
	
public static void setup()
{
Collection identities = SZIdentity.identities();
SZLog.debug(identities);
if (identities == null)
	return;
Iterator i = identities.iterator();
while (i.hasNext())
	SZMailProcessor.processorWithIdentity((SZIdentity)i.next());
}
	
//	Public instance methods.
//-----------------------------------------------------------------------------
//	identity
//-----------------------------------------------------------------------------

/**
Returns the identity.
*/
	
private SZIdentity identity()
{ return (_identity); }

/**
Sets the identity.
*/
	
private void setIdentity(SZIdentity value)
{

//	Check...
	
	if (value == null)
		throw new IllegalArgumentException("SZMailProcessor.setIdentity: null value.");
	
	_identity = value;
	
}

//-----------------------------------------------------------------------------
//	thread
//-----------------------------------------------------------------------------
	
/**
Returns the receiver's thread, if any.
*/
	
synchronized private Thread thread()
{ return (_thread); }

/**
Sets the receiver's thread.
*/
	
synchronized private void setThread(Thread value)
{ _thread = value; }
	
//	SZRegistry methods.
//-----------------------------------------------------------------------------

/**
Returns the receiver's registry ID.
*/
	
public String registryID()
{
return ("mail.processor." + this.identity().name());
}
	
/**
Returns the receiver's registry name.
*/
	
public String registryName()
{
return ("mail processor");
}
	
/**
Returns the receiver's registry status.
*/
	
public int registryStatus()
{
return (1);
}
	
//	SZQueue.Delegate methods.
//-----------------------------------------------------------------------------
//	queueDidChange
//-----------------------------------------------------------------------------

/**
Implementation of SZQueue.Delegate required method. This method does
double-duty: it also starts the receiver's processor, unless it is already
running. The processing happens in a new thread so that little work is done
in the caller's thread.
*/

synchronized public void queueDidChange(SZQueue queue)
{

//	Check...

	if (queue == null)
		throw new IllegalArgumentException("SZMailProcessor.queueDidChange: null queue.");

//	Bail...

	Thread thread = this.thread();
	// Only one worker thread per processor: a change while it is running does not start another;
	// it picks up new items through hasNext(queue).
	if ((thread == null) || !thread.isAlive())
		{
		thread = new Thread(SZSystem.group(), this);
		thread.setPriority(Thread.MIN_PRIORITY);
		this.setThread(thread);
		thread.start();
		}

}

//	Runnable methods.
//-----------------------------------------------------------------------------

/**
Processes each message in the receiver's queue. Messages accepted by the
mail filter and not yet in the store are converted into SZEnvelopes; then
each message is removed from the queue.

<p>
When processing a message fails, the exception is added to the receiver's
identity's exception queue, and processing carries on. If you implement
mail handling, make sure you look in your mail's exception queue and
occasionaly clear out the exceptions.
*/

private void runImplementation()
{

//	Init...

	SZIdentity identity = this.identity();
	SZStore store = identity.objectStore();
	SZQueue queue = identity.queue();
	SZQueue exQueue = identity.exceptionQueue();
	int count = 0;

//	While there...

	while (this.hasNext(queue))
		{
			{
			Object o = queue.next();
			if (o instanceof SZMail)
				{
				try
					{
					SZMail mail = (SZMail)o;

				//	Process this...

					if (SZMail.mailFilter().accept(mail.message()))
						{
						String messageID = SZMail.messageIDForMessage(mail.message());
						SZEnvelope envelope = SZEnvelope.envelopeWithMessageIDInStore(messageID, store);
						// Duplicates are detected by message ID in the identity's store, so a
						// message fetched twice yields one envelope.
						if (envelope == null)
							{
							envelope = SZEnvelope.envelopeWithMailInStore(mail, store, null);
							SZNotification.Center.defaultCenter().postNotification(new SZNotification(
								SZMailProcessor.ProcessNotification, identity, null));
							}
						else
							{
							SZLog.debug("Duplicate message: " + messageID);
							if (ShouldDeleteDuplicates)
								{
								SZLog.debug("Deleting message: " + messageID);
								mail.delete();
								}
							}
						}
					else if (ShouldDeleteDuplicates)
						{
						SZLog.debug("Deleting message");
						mail.delete();
						}

				//	Count it...

					count++;
					SZLog.debug("" + count);

				//	Remove it from the queue...

					queue.remove();

					}
				catch (Exception e)
					{
					SZException ex = SZException.exceptionWithMessage(e.getMessage());
					ex.setObject(o);
					ex.setClassName(this.getClass().getName());
					ex.setMethodName("runImplementation");
					ex.setStackTrace(e);

				//	Address the problem...

					exQueue.add(ex);
					// The failing message is removed as well; otherwise the loop would meet it
					// again and fail forever.
					queue.remove();
					SZLog.warning(e);
					e.printStackTrace();
					SZLog.warning(((SZMail)o).file());

				//	Fall through...

					store.clear();
					}
				}
			else if (o != null)
				throw new IllegalStateException("SZMailProcessor.runImplementation: "
					+ o.getClass().getName() + "' not instance of '"
					+ SZMail.class.getName() + "'.");
			}
		}

//	Finis.

}

/**
Whether the loop goes on. When it ends, the thread is cleared under the
receiver's lock, which queueDidChange also holds, so mail queued after this
look starts a new thread.
*/

synchronized private boolean hasNext(SZQueue queue)
{
boolean result = queue.hasNext() && !SZSystem.shouldExit();
if (!result)
	this.setThread(null);
return (result);
}
		
//-----------------------------------------------------------------------------

/**
Implementation of Runnable required method.
*/
	
public void run()
{

//	Init...

	SZIdentity identity = this.identity();
	SZStore store = identity.objectStore();
	SZNotification.Center nc = SZNotification.Center.defaultCenter();
	nc.postNotification(new SZNotification(SZMailProcessor.WillProcessNotification, identity, null));

//	Do the dance...

	try
		{ this.runImplementation(); }
	catch (Exception e)
		{ SZLog.warning(e); }

//	...and the samba...

	nc.postNotification(new SZNotification(SZMailProcessor.DidProcessNotification, identity, null));
	// Saves even when runImplementation threw, so envelopes made before the failure are kept.
	store.saveChanges();

	}
	
//-----------------------------------------------------------------------------

}

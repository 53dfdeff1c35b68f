/*
 * Builds message threads over stored envelopes: each SZReply is a stored object keyed by message
 * ID, holding the envelope with that ID, the reply it answers and the replies that answer it.
 * Attaching an envelope turns the message IDs in its References header, or else its In-Reply-To
 * header, into a chain of replies, creating placeholder replies with no envelope for messages not
 * yet seen, and links each child and parent in both directions. subject(), path(), thread() and
 * allEnvelopes() walk that graph to find a thread root and gather envelopes sharing a normalized
 * subject. aggregateReplies groups replies by subject, wrapping groups of two or more in unstored
 * Aggregate replies.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCountedSet;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZID;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * SZReply relates one envelope to any in-reply-to message, and is used
 * to group all envelopes for a thread.
 * 
 */

public class SZReply extends SZObject implements Comparable {

	/**
	 * Used for missing or blank subjects, and by subject() as a sign that its cached value should
	 * be recomputed.
	 */
	private static final String NoSubject = "(no subject)";

	private static final String MessageIDKey = "messageID";
	private static final String EnvelopeKey = "envelope";
	private static final String InReplyToKey = "inReplyTo";
	private static final String RepliesKey = "replies";

	private static final String[] UniqueKeys = new String[] { MessageIDKey };
	private static final String[] Keys = new String[] {};

	/**
	 * Matches the message ID exactly and returns null when no reply has it.
	 */
	public static SZReply existingReplyWithIDInStore(String messageID, SZStore store) {
		if (messageID != null) {
			if (store != null) {
				SZSpecification specification = new SZSpecification(SZReply.class, new SZQualifier.KeyValue(MessageIDKey, "equal", messageID));
				SZReply reply = (SZReply) store.objectWithSpecification(specification);

				return reply;
			} else {
				throw new IllegalArgumentException("SZReply.replyWithMessageIDInStoreWithDate: null store.");
			}
		} else {
			throw new IllegalArgumentException("SZReply.replyWithMessageIDInStoreWithDate: null message id.");
		}
	}

	/**
	 * Lookup and creation happen under the store's monitor, so two threads sharing this store
	 * object cannot each create a reply for the same ID; saveChanges runs at once so the next
	 * lookup finds it. New replies take the given date, so placeholders get the creation date of
	 * the envelope that referenced them.
	 */
	private static SZReply replyWithMessageIDInStoreWithDate(String messageID, SZStore store, SZDate date) {
		if (messageID != null) {
			if (store != null) {

				SZReply reply = null;

				synchronized (store) { // for multiple threads
					if ((reply = existingReplyWithIDInStore(messageID, store)) == null) {
						reply = (SZReply) SZObject.createInstanceOfClassInStore(SZReply.class, store, date);

						reply.setMessageID(messageID);
						reply.saveChanges();
					}
				}

				return reply;

			} else {
				throw new IllegalArgumentException("SZReply.replyWithMessageIDInStoreWithDate: null store.");
			}
		} else {
			throw new IllegalArgumentException("SZReply.replyWithMessageIDInStoreWithDate: null message id.");
		}
	}

	/**
	 * The envelope is set only once, so a placeholder made earlier from another message's
	 * references gains its envelope when its own message arrives, and later calls keep the first
	 * envelope.
	 */
	static SZReply replyForEnvelope(SZEnvelope envelope) {
		if (envelope != null) {
			SZReply reply = replyWithMessageIDInStoreWithDate(envelope.messageID(), envelope.store(), envelope.creationDate());

			if (reply.envelope() == null)
				reply.setEnvelope(envelope);

			return reply;
		} else {
			throw new IllegalArgumentException("SZReply.replyForEnvelope: null envelope.");
		}
	}

	// Strips one leading "Re:", "Re[n]:" or "Re(n):" prefix.
	public static String replySubject(String subject) {
		String result = subject;
		// The length check guarantees a third character to inspect; a subject starting with "re"
		// but followed by anything else, such as "Rex", is left as is apart from trimming.
		if (result != null && result.length() > 2 && (result.charAt(0) == 'R' || result.charAt(0) == 'r') && (result.charAt(1) == 'E' || result.charAt(1) == 'e')) {
			StringBuffer buffer = new StringBuffer(result);
			char character = buffer.charAt(2);
			if (character == ':') {
				buffer.delete(0, 3);
			} else if (character == '[' || character == '(') {
				int i = 3, length = buffer.length();
				while (i < length && (buffer.charAt(i) >= '0' && buffer.charAt(i) <= '9'))
					++i;
				// The i < length - 1 test keeps i + 1 in range. Example: "Re[3]: Hello" has the
				// digit at index 3, ']' at 4 and ':' at 5, so six characters are deleted and "
				// Hello" trims to "Hello". "Re[]:" has no digits and becomes empty, hence "(no
				// subject)".
				if (i < length - 1 && (buffer.charAt(i) == ']' || buffer.charAt(i) == ')') && buffer.charAt(i + 1) == ':') {
					buffer.delete(0, i + 2);
				}
			}

			result = SZString.trimWhitespace(buffer.toString());
		}
		// The result is never null or blank.
		if (result == null || result.trim().length() == 0)
			result = NoSubject;
		return result;
	}

	/**
	 * Grouping goes through a HashMap, so the order of the returned groups is unspecified; an
	 * empty input gives null rather than an empty collection.
	 */
	public static Collection aggregateReplies(Collection replies) {
		if (replies != null) {

			Collection aggregateReplies = new ArrayList();
			Map subjectMap = new HashMap();

			Object subject;
			Iterator iterator = replies.iterator(), keyIterator;
			SZReply reply;
			Collection subjectReplies, result = null;

			while (iterator.hasNext()) {
				reply = (SZReply) iterator.next();
				subject = reply.subject();
				subjectReplies = (Collection) subjectMap.get(subject);

				if (subjectReplies == null) {
					subjectReplies = new ArrayList();
					subjectMap.put(subject, subjectReplies);
				}

				subjectReplies.add(reply);
			}

			keyIterator = subjectMap.keySet().iterator();
			while (keyIterator.hasNext()) {
				subject = keyIterator.next();
				aggregateReplies.add(Aggregate.aggregateWithSubjectAndReplies((String) subject, (Collection) subjectMap.get(subject)));
			}

			if (aggregateReplies.isEmpty() == false)
				result = aggregateReplies;

			return result;

		} else {
			throw new IllegalArgumentException("SZReply.aggregateReplies: null replies.");
		}
	}

	public String messageID() {
		return (String) valueForKey(MessageIDKey);
	}

	private void setMessageID(String messageID) {
		takeValueForKey(messageID, MessageIDKey);
	}

	public SZEnvelope envelope() {
		return (SZEnvelope) valueForKey(EnvelopeKey);
	}

	/**
	 * Headers such as References list the oldest ancestor first; reversing lets the chain grow
	 * upward from this reply, so references [A, B, C] give this→C, C→B, B→A. A repeated ID is
	 * skipped. Each ancestor is looked up or created with the previous link's store and creation
	 * date, and the chain advances even when setInReplyTo refuses a link.
	 */
	private void setEnvelope(SZEnvelope envelope) {
		takeValueForKey(envelope, EnvelopeKey);
		if (envelope != null) {
			String[] references = envelope.mail().references();
			SZReply reply, lastReply = this;
			if (references == null) {
				String messageID = envelope.mail().inReplyTo();
				if (messageID != null)
					references = new String[] { messageID };
			}
			if (references != null) {
				Collection used = new HashSet();
				List list = Arrays.asList(references);
				Collections.reverse(list);
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					String messageID = (String) iterator.next();
					if (used.add(messageID)) {
						reply = replyWithMessageIDInStoreWithDate(messageID, lastReply.store(), lastReply.creationDate());
						lastReply.setInReplyTo(reply);
						lastReply = reply;
					}
				}
			}
		}
	}

	public SZReply inReplyTo() {
		return (SZReply) valueForKey(InReplyToKey);
	}

	/**
	 * A link is refused if the target is already on this reply's path, which includes this reply
	 * itself, or if this reply is already on the target's path, which includes the target itself.
	 * This keeps the in-reply-to chain free of cycles.
	 */
	private void setInReplyTo(SZReply reply) {
		if (reply != null && path().contains(reply) == false && reply.path().contains(this) == false) {
			takeValueForKey(reply, InReplyToKey);
			// Records the back link so the parent's replies include this reply.
			reply.addToReplies(this);
		}
	}

	public Collection replies() {
		return (Collection) valueForKey(RepliesKey);
	}

	private void setReplies(Collection replies) {
		takeValueForKey(replies, RepliesKey);
	}

	/**
	 * The set is created on first use and written back every time, so in-place additions also pass
	 * through takeValueForKey.
	 */
	private void addToReplies(SZReply reply) {
		if (reply != null) {
			Collection replies = replies();
			if (replies == null)
				replies = new HashSet();
			replies.add(reply);
			setReplies(replies);
		} else {
			throw new IllegalArgumentException("SZReply.addToReplies: null value.");
		}
	}

	public String toString() {
		return subject();
	}

	/**
	 * Cache for subject(); transient, so it is not serialized with the object.
	 */
	private transient String _subject = null;

	public String subject() {
		// Recomputed while it is still the no-subject marker, so an envelope or reply attached
		// later can supply a real subject.
		if (_subject == null || NoSubject.equals(_subject)) {
			SZEnvelope envelope = envelope();
			Collection replies;
			if (envelope != null)
				_subject = replySubject(envelope.subject());
			if (_subject == null)
				_subject = NoSubject;
			// With no subject of its own, the reply takes the first element of an SZCountedSet
			// built from its direct replies' subjects, leaving out the no-subject marker.
			if (NoSubject.equals(_subject) && (replies = replies()) != null) {
				Collection subjects = (Collection) SZKeyValue.valueForKey(replies, "subject");
				if (subjects != null) {
					subjects = SZQualifier.filteredCollectionWithQualifier(subjects, new SZQualifier.KeyValue("toString", "notEqual", NoSubject));
					if (subjects != null)
						_subject = replySubject((String) new SZCountedSet(subjects).iterator().next());
				}
			}
		}

		return _subject;
	}

	// Follows the in-reply-to chain from this reply, stopping at the first repeated reply.
	public Collection path() {
		Collection before = new HashSet();
		Collection path = new ArrayList();
		SZReply reply = this, nextReply;
		path.add(reply);
		// The before set ends the walk if the chain ever loops; the resulting list starts with
		// this reply and ends at the farthest ancestor.
		while (reply != null && before.add(reply)) {
			nextReply = reply.inReplyTo();
			if (nextReply != null)
				if (path.contains(nextReply) == false)
					path.add(nextReply);
			reply = nextReply;
		}
		return path;
	}

	public SZReply thread() {
		SZReply result = null;
		SZLog.debug("Start");
		String aSubject = subject();
		SZLog.debug("aSubject: " + aSubject);
		List aPath = (List) path();
		SZLog.debug("aPath: " + aPath.size());
		Iterator iterator = aPath.iterator();

		// The loop keeps the farthest reply on the path that shares this subject or is a
		// placeholder; this reply always matches itself. Example: for path [this "Hello", P
		// "Hello", Q placeholder, R "Other"] the result is Q.
		while (iterator.hasNext()) {
			SZReply reply = (SZReply) iterator.next();
			if (aSubject.equals(reply.subject()) || reply.envelope() == null)
				result = reply;
		}

		SZLog.debug("Done: " + result);

		if (result != null) {
			Collection aEnvelopes = result.allEnvelopes();
			// A thread needs at least two envelopes, so a lone message returns null.
			if (aEnvelopes == null || aEnvelopes.size() <= 1)
				result = null;
		}

		return result;
	}

	/**
	 * Collects this reply's own envelope and those of its direct replies with the same subject;
	 * returns null when there are none.
	 */
	public Collection envelopes() {
		Collection envelopes = new ArrayList();
		SZEnvelope envelope = envelope();
		Collection replies = replies();
		String subject = subject();

		if (envelope != null)
			envelopes.add(envelope);

		if (replies != null) {
			Iterator iterator = replies.iterator();
			while (iterator.hasNext()) {
				SZReply reply = (SZReply) iterator.next();
				if ((envelope = reply.envelope()) != null && reply.subject().equals(subject))
					envelopes.add(envelope);
			}
		}

		if (envelopes.isEmpty())
			envelopes = null;

		return envelopes;
	}

	/**
	 * Walks down the replies depth first, descending only into children with the same subject as
	 * their parent or into placeholders; before stops any reply from being visited twice, and the
	 * HashSet removes duplicate envelopes. Returns null when nothing is found.
	 */
	private Collection allEnvelopesWithReply(SZReply reply, Collection before) {
		if (reply != null) {

			Collection all = new HashSet();
			Collection envelopes = reply.envelopes();
			Collection replies = reply.replies();

			if (envelopes != null)
				all.addAll(envelopes);

			if (replies != null) {
				Iterator iterator = replies.iterator();
				while (iterator.hasNext()) {
					SZReply subReply = (SZReply) iterator.next();
					if (before.add(subReply) && (subReply.subject().equals(reply.subject()) || subReply.envelope() == null)) {
						envelopes = allEnvelopesWithReply(subReply, before);
						if (envelopes != null)
							all.addAll(envelopes);
					}
				}
			}

			if (all.isEmpty())
				all = null;

			return all;

		} else {
			throw new IllegalArgumentException("SZReply.allEnvelopesWithReply: null reply.");
		}
	}

	public Collection allEnvelopes() {
		return allEnvelopesWithReply(this, new HashSet());
	}

	public SZList list() {
		Collection allEnvelopes = allEnvelopes();

		if (allEnvelopes != null) {
			// Takes the first element of an SZCountedSet built from the lists of all envelopes in
			// the thread.
			Collection lists = (Collection) SZKeyValue.valueForKey(allEnvelopes, "list");
			if (lists != null)
				return (SZList) new SZCountedSet(lists).iterator().next();
		}

		return null;
	}

	public SZDate since() {
		Collection allEnvelopes = allEnvelopes();
		if (allEnvelopes != null) {
			List aList = new ArrayList(allEnvelopes);
			// since() and until() take the first and last element of the same creation-date sort;
			// with no envelopes both fall back to this reply's own creation date.
			Collections.sort(aList, new SZKeyValue.Comparator("creationDate", false));
			return ((SZEnvelope) aList.get(0)).creationDate();
		} else {
			return creationDate();
		}
	}

	public SZDate until() {
		Collection allEnvelopes = allEnvelopes();
		if (allEnvelopes != null) {
			List aList = new ArrayList(allEnvelopes);
			Collections.sort(aList, new SZKeyValue.Comparator("creationDate", false));
			return ((SZEnvelope) aList.get(aList.size() - 1)).creationDate();
		} else {
			return creationDate();
		}
	}

	/**
	 * Orders replies by subject, ignoring case; null or non-reply arguments throw.
	 */
	public int compareTo(Object object) {
		if (object != null) {
			if (object instanceof SZReply)
				return subject().compareToIgnoreCase(((SZReply) object).subject());
			else
				throw new IllegalArgumentException("SZReply.compareTo: '" + object.getClass().getName() + "' not instance of '" + getClass().getName() + "'.");
		} else
			throw new IllegalArgumentException("SZReply.compareTo: null object.");
	}

	/**
	 * An unstored reply standing for several replies that share a subject;
	 * aggregateWithSubjectAndReplies creates one only for groups of two or more, so replies() is
	 * never empty here.
	 */
	private static final class Aggregate extends SZReply {

		/**
		 * Its own subject field: SZReply's cache is private, so this one is separate and is never
		 * recomputed.
		 */
		private String _subject = null;
		private Collection _replies = null;
		private SZID _id = null;

		private static SZReply aggregateWithSubjectAndReplies(String subject, Collection replies) {
			if (subject != null) {
				if (replies != null) {
					if (replies.isEmpty() == false) {
						if (replies.size() > 1) {
							Aggregate reply = new Aggregate();
							reply.setSubject(subject);
							reply.setReplies(replies);
							return reply;
						} else
							return (SZReply) replies.iterator().next();
					} else {
						throw new IllegalArgumentException("SZReply.Aggregate.aggregateWithSubjectAndReplies: empty replies.");
					}
				} else {
					throw new IllegalArgumentException("SZReply.Aggregate.aggregateWithSubjectAndReplies: null replies.");
				}
			} else {
				throw new IllegalArgumentException("SZReply.Aggregate.aggregateWithSubjectAndReplies: null subject.");
			}
		}

		/**
		 * Borrows, then caches, the ID of the first member reply; with HashSet-like collections
		 * which member comes first is not fixed.
		 */
		public SZID id() {
			if (_id == null)
				_id = ((SZObject) replies().iterator().next()).id();
			return _id;
		}

		/**
		 * Borrows the store of the first member reply, so it is not cached.
		 */
		public SZStore store() {
			return ((SZReply) replies().iterator().next()).store();
		}

		public String subject() {
			return _subject;
		}

		private void setSubject(String subject) {
			_subject = subject;
		}

		public Collection replies() {
			return _replies;
		}

		private void setReplies(Collection replies) {
			_replies = replies;
		}

		public Collection envelopes() {
			// Gathers the members' envelopes through SZKeyValue and copies them into a HashSet to
			// drop duplicates; allEnvelopes below does the same for each member's whole thread.
			Collection envelopes = (Collection) SZKeyValue.valueForKey(replies(), "envelopes");
			if (envelopes != null)
				envelopes = new HashSet(envelopes);
			return envelopes;
		}

		public Collection allEnvelopes() {
			Collection allEnvelopes = (Collection) SZKeyValue.valueForKey(replies(), "allEnvelopes");
			if (allEnvelopes != null)
				allEnvelopes = new HashSet(allEnvelopes);
			return allEnvelopes;
		}
	}

}

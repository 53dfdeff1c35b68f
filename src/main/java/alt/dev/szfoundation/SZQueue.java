package alt.dev.szfoundation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A shared, thread-safe FIFO per name, persisted with Java serialization below the system directory. */
public final class SZQueue {
	private static final Map Queues = new HashMap();
	private final String _name;
	private List _items;
	private File _file;
	private Delegate _delegate;

	/** Told after an item was added. */
	public interface Delegate {
		void queueDidChange(SZQueue queue);
	}

	private SZQueue(String name) {
		_name = name;
	}

	/** The one queue of that name. */
	public static synchronized SZQueue queueWithName(String name) {
		if (name == null) throw( new IllegalArgumentException("SZQueue.queueWithName: null name.") );
		SZQueue queue = (SZQueue) Queues.get(name);
		if (queue == null) Queues.put(name, queue = new SZQueue(name));
		return( queue );
	}

	/** Appends the item, persists the queue, then tells the delegate. */
	public void add(Object item) {
		if (item == null) throw( new IllegalArgumentException("SZQueue.add: null item.") );
		Delegate d;
		synchronized (this) {
			items().add(item);
			save();
			d = _delegate;
		}
		if (d != null) d.queueDidChange(this);
	}

	public synchronized boolean hasNext() {
		return( !items().isEmpty() );
	}

	/** The head, left in the queue; null when empty. */
	public synchronized Object next() {
		return( items().isEmpty() ? null : _items.get(0) );
	}

	/** Removes the head and persists the queue. */
	public synchronized void remove() {
		if (!items().isEmpty()) {
			_items.remove(0);
			save();
		}
	}

	public synchronized void setDelegate(Delegate delegate) {
		_delegate = delegate;
	}

	private List items() {
		if (_items == null) {
			_items = new ArrayList();
			_file = new File(new File(SZSystem.systemDirectory(), "Queues"), SZHexCoder.encode(_name.getBytes(StandardCharsets.UTF_8)) + ".queue");
			if (_file.isFile()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(_file))) {
					_items.addAll((Collection) in.readObject());
				} catch (Exception e) {
					SZLog.warning(e);
				}
			}
		}
		return( _items );
	}

	private void save() {
		_file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_file))) {
			out.writeObject(_items);
		} catch (Exception e) {
			SZLog.warning(e);
		}
	}
}

package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.sztext.SZText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 This concrete subclass of SZObject stores information from IP addresses
 gleaned from Mail headers. These Locations are useful if you want check
 for incoming traffic from certain parts of the country, or certain types
 of network addresses.
  
 <p>
 Instances of <code>SZLocation</code> are cached in SZStore, such that
 each address will be looked up no more than once (almost) per mail set.
 
 @see SZIPAddress
 @see SZEnvelope
 */

public final class SZLocation extends SZObject
{

/**
True if we should do location lookups over the network.
*/

	private static final boolean IsLookupEnabled =
		SZConfiguration.get(SZLocation.class).get("lookup.enabled", true);

/**
Key for the location key.
*/

	private static final String KeyKey = "key";
	
/**
Key for the info map.
*/
	
	private static final String InfoKey = "info";

/**
Unique keys specification.
*/

	private static final String[] UniqueKeys = { KeyKey };

/**
Keys specification.
*/

	private static final String[] Keys = { KeyKey };

/**
Returns the location with the given key in the given store, creating it
with the given location info, if not found.
*/

	private static SZLocation locationWithKey(String key,
		SZStore store, Map info)
	{

	//	Check...

		if (key == null)
			throw new IllegalArgumentException(
				"SZLocation.locationWithKey: null key.");
		if (store == null)
			throw new IllegalArgumentException(
				"SZLocation.locationWithKey: null store.");

		SZLocation location = null;

	//	Look it up...

		synchronized (store)
			{
			// Holding the store lock across lookup and create keeps two threads from creating two
			// locations for the same key.
			SZQualifier.KeyValue qualifier =
				new SZQualifier.KeyValue(SZLocation.KeyKey, "equal", key);
			location = (SZLocation)store.objectWithSpecification(
				new SZSpecification(SZLocation.class, qualifier));
			// A null info means lookup only; nothing is created.
			if ((location == null) && (info != null))
				{

			//	Init the location...

				location = (SZLocation)
					SZObject.createInstanceOfClassInStore(SZLocation.class,
					store, SZDate.today());
				location.setKey(key);
				location.setInfo(info);
				location.saveChanges();
				SZLog.info("Creating '" + location + "' (" + location.info() + ")");
				}
			}

	//	Finis.

		return (location);

		}

/**
Returns the locations for the given IP addresses, skipping private and
duplicate addresses. Addresses without a stored location are looked up,
if lookups are enabled. Returns null if no location was found.
*/

	private static Collection locationsWithAddresses(Collection addresses,
		SZStore store)
	{

	//	Check...

		if (addresses == null)
			throw new IllegalArgumentException(
				"SZLocation.locationsWithAddresses: null addresses.");
		if (store == null)
			throw new IllegalArgumentException(
				"SZLocation.locationsWithAddresses: null store.");

		Collection results = null;

	//	Prune out the IP addresses...

		Collection ips = new ArrayList();
		Iterator i = addresses.iterator();
		while (i.hasNext())
			{
			SZIPAddress address = (SZIPAddress)i.next();
			if (address.isPrivate()) continue;
			// Duplicates are found with SZIPAddress.equals, and the first occurrence keeps its
			// place in the order.
			if (ips.contains(address)) continue;
			ips.add(address);
			}
		if (ips.isEmpty()) return (null);

	//	Collect the existing location objects for the IP addresses...

		Map locationsByKey = new HashMap();
		results = new ArrayList();
		List unknowns = new ArrayList();
		i = ips.iterator();
		while (i.hasNext())
			{
			SZIPAddress address = (SZIPAddress)i.next();
			String key = address.value();
			SZLocation location = SZLocation.locationWithKey(key, store, null);
			// Misses are collected so the network is only asked about addresses with no stored
			// location.
			if (location == null)
				unknowns.add(address);
			else
				locationsByKey.put(key, location);
			}

	//	For each unknown, look up the location, and create it...

		if (IsLookupEnabled && !unknowns.isEmpty())
			{
			i = unknowns.iterator();
			while (i.hasNext())
				{
				SZIPAddress address = (SZIPAddress)i.next();
				String key = address.value();
				// Usually null the first time an address is seen, since the fetch runs in the
				// background; the location is created on a later call.
				Map info = Finder.find(key);
				if (info != null)
					{
					SZLocation location = SZLocation.locationWithKey(key, store, info);
					if (location != null) locationsByKey.put(key, location);
					}
				}
			}

	//	For each address, fill in locations...

		i = ips.iterator();
		while (i.hasNext())
			{
			SZIPAddress address = (SZIPAddress)i.next();
			SZLocation location = (SZLocation)locationsByKey.get(address.value());
			if (location != null)
				results.add(location);
			}

		// Null instead of an empty collection, as callers only test for null.
		if (results.isEmpty())
			results = null;

		return (results);

		}
	
//	Public class methods.
//.............................................................................

/**
Returns the first location with a city or state for the given envelope's
addresses, looking at the last address first, else the location of the
sender's domain.
*/

	static SZLocation locationWithEnvelope(SZEnvelope envelope)
	{

	//	Check...

		if (envelope == null)
			throw new IllegalArgumentException(
				"SZLocation.locationWithEnvelope: null envelope.");

	//	Look first at all the addresses...

		Collection addresses = envelope.addresses();
		if (addresses != null)
			{
			List a = new ArrayList(addresses);
			// Reversed so the last address in the envelope is tried first; the first location with
			// a city or state wins, and ones that only have a country are passed over.
			java.util.Collections.reverse(a);
			Collection locations = SZLocation.locationsWithAddresses(a,
				envelope.store());
			if (locations != null)
				{
				Iterator i = locations.iterator();
				while (i.hasNext())
					{
					SZLocation location = (SZLocation)i.next();
					if ((location.city() != null) || (location.state() != null))
						return (location);
					}
				}
			}

	//	Still here?

		if (envelope.sender() != null)
			return (SZLocation.locationWithDomain(envelope.sender().domain()));

	//	Finis.

		return (null);

		}

/**
Returns the InetAddress for the given host name, or www.host name.
*/

	private static InetAddress addressForHost(String host)
	{

	//	Check...

		if (host == null)
			throw new IllegalArgumentException(
				"SZLocation.addressForHost: null host.");

		InetAddress address = SZIPAddress.addressForHost(host);
		if (address == null)
			address = SZIPAddress.addressForHost("www." + host);

		return (address);

		}

/**
Returns the location matching the given domain.
*/

	static SZLocation locationWithDomain(SZDomain domain)
	{

	//	Check...

		if (domain == null)
			throw new IllegalArgumentException(
				"SZLocation.locationWithDomain: null envelope.");

	//	Init...

		String dname = domain.name();
		SZStore store = domain.store();

	//	Try the domain, then each parent domain that still contains a dot...
		
		int dot = -1;
		// Walks up the domain while a dot remains: "mail.example.com" tries "mail.example.com",
		// then "example.com", and stops at "com". A leading dot (indexOf 0) also ends the loop.
		while ((dot = dname.indexOf('.')) > 0)
			{
			InetAddress address = addressForHost(dname);
			if (address != null)
				{
				SZLocation location = SZLocation.locationWithKey(
					address.getHostAddress(), store, null);
				if (location == null)
					{
					Map info = Finder.find(address.getHostAddress());
					if (info != null)
						location = SZLocation.locationWithKey(
							address.getHostAddress(), store, info);
					}
				if (location != null)
					return (location);
				}
			dname = dname.substring(dot + 1);
			}

	//	Still here?

		return (null);

		}

//-----------------------------------------------------------------------------
//	FINDER
//-----------------------------------------------------------------------------

/**
This class does an asynchronous HTTP fetch for location info for an IP address.
We keep track of the current number of outstanding fetches, so that we don't
start a fetch for every message we download.
*/

	private static final class Finder
	implements Runnable
	{

	//	Private constants.
	//.........................................................................

	private static final String BaseURL =
		"http://netgeo.caida.org/perl/netgeo.cgi?method=getRecord&nonblocking=true&target=";

	//	Private class variables.
	//.........................................................................

	private static final Map _results = Collections.synchronizedMap(new HashMap());
	private static final Collection _finders = Collections.synchronizedSet(new HashSet());
	private static int _count = 0;

	//	Private instance variables.
	//.........................................................................

private String _key = null;

	//	Private initialization.
	//.........................................................................

private Finder(String key)
{
setKey(key);
}

	//	Public class method.
	//.........................................................................

/**
Returns the location info fetched for the given key, if any, and otherwise
starts a fetch for it. The key may be an IP address or a host.
*/

static synchronized Map find(String key)
{

//	Check...

	if (key == null)
		throw new IllegalArgumentException(
			"SZLocation.Finder.find: null key.");

//	Init...

	Map info = (Map)_results.get(key);

//	While there's nothing there, launch another thread...

	if ((info == null) && !_finders.contains(key) && (_count < 5))
		{
		Finder finder = new Finder(key);
		String name = Finder.class.getName() + ":" + key;
		Thread thread = new Thread(SZSystem.group(), finder, name);
		// Marking the key as in flight keeps a second thread from fetching the same key before the
		// first one finishes.
		_finders.add(key);
		// Daemon, so pending fetches never keep the process alive at exit.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		}
	else if (info != null)
		_results.remove(key);
		
//	Finis.

	return (info);

}

	//	Private instance methods.
	//.........................................................................

private String key()
{
return (_key);
}

private void setKey(String value)
{

//	Check...

	if (value == null)
		throw new IllegalArgumentException(
			"SZLocation.Finder.setKey: null value.");

	_key = value;

}

	//.........................................................................

private URL url()
{

//	Init...

	URL url = null;

//	Build the url...

	try
		{
		// The key is appended as is; if the URL can't be built, url() returns null and run() skips
		// the fetch.
		String surl = Finder.BaseURL + key();
		url = new URL(surl);
		}
	catch (Exception e)
		{
		SZLog.warning(e);
		}

//	Finis.

	return (url);

}

	//.........................................................................

private Map parseResponse(String response)
{
if (response == null) return (null);
Map info = new HashMap();
StringTokenizer tkz = new StringTokenizer(response, "\n");
while (tkz.hasMoreTokens())
	{
	String token = tkz.nextToken();
	int colon = token.indexOf(':');
	if (colon <= 0) continue;
	String key = token.substring(0, colon).trim();
	if (key.length() == 0) continue;
	int br = token.indexOf("<br>");
	if (br <= 0) continue;
	String value = token.substring(colon + 1, br).trim();
	if (value.length() == 0) continue;
	// Response lines look like "key: value<br>"; both sides are trimmed and lowercased, so "CITY:
	// Springfield<br>" gives "city" -> "springfield". Lines without a colon or "<br>", or with an
	// empty key or value, are skipped.
	info.put(key.toLowerCase(), value.toLowerCase());
	}
// Null rather than an empty map, so run() stores nothing and find() keeps returning null.
if (info.isEmpty())
	info = null;
return (info);
}

	//	Runnable methods.
	//.........................................................................

public void run()
{

//	Init...

	String key = key();
	URL url = url();
	synchronized (Finder.class)
		{ Finder._count++; }
	SZLog.debug("count: " + _count);

//	Bail...

	if ((url != null) && (_count < 5))
		{
		Map info = null;
		SZLog.debug(url);
		HttpURLConnection connection = null;
		try
			{
			connection = (HttpURLConnection)url.openConnection();
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.connect();
			int rc = connection.getResponseCode();
			if (rc == HttpURLConnection.HTTP_OK)
				{
				String response = null;
				Object content = connection.getContent();
				// The content may come back as a stream or a String; any other type leaves
				// response null, which parseResponse maps to null.
				if (content instanceof InputStream)
					{
					try (InputStream stream = (InputStream)content)
						{
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] bytes = new byte[4096];
						int len;
						while ((len = stream.read(bytes)) != -1)
							out.write(bytes, 0, len);
						// Decodes with the platform default charset.
						response = out.toString();
						}
					}
				else if (content instanceof String)
					response = (String)content;
				info = parseResponse(response);
				}
			if (info != null)
				{
				Finder._results.put(key, info);
				SZLog.debug(info);
				}
			}
		catch (Exception e)
			{
			SZLog.warning(e);
			}
		finally
			{
			if (connection != null)
				connection.disconnect();
			}
		}
	// Runs whether or not the fetch worked, so a failed or non-200 lookup can be retried by a
	// later find().
	Finder._finders.remove(key);
	synchronized (Finder.class)
		{ Finder._count--; }

}

	//	End class.
	//.........................................................................

	}

	//-----------------------------------------------------------------------------
		
/**
Returns the key (the IP address).
*/

	public String key()
	{ return ((String)valueForKey(KeyKey)); }

/**
Sets the location key.
*/

	private void setKey(String key)
	{ takeValueForKey(key, KeyKey); }

//-----------------------------------------------------------------------------
//	info
//-----------------------------------------------------------------------------

/**
Returns the location info.
*/

	public Map info()
	{ return ((Map)valueForKey(InfoKey)); }

/**
Sets the info map.
*/

	private void setInfo(Map info)
	{ takeValueForKey(info, InfoKey); }

//-----------------------------------------------------------------------------
//	city
//-----------------------------------------------------------------------------

/**
Returns the receiver's city.
*/

	public String city()
	{ return ((String)info().get("city")); }

//-----------------------------------------------------------------------------
//	state
//-----------------------------------------------------------------------------

/**
Returns the location state.
*/

	public String state()
	{ return ((String)info().get("state")); }

//-----------------------------------------------------------------------------
//	countryCode
//-----------------------------------------------------------------------------

/**
Returns the location country code.
*/

	public String countryCode()
	{ return ((String)info().get("country")); }

//-----------------------------------------------------------------------------
//	country
//-----------------------------------------------------------------------------

/**
Returns the humanly-readable name of the receiver's country, or the country
code if no name is known.
*/

	public String country()
	{

	//	Init...

		String country = this.countryCode();
		if (country != null)
			{
			Collection codes = Arrays.asList(Locale.getISOCountries());
			// Stored values are lowercased, but ISO country codes are upper case, so the code is
			// uppercased before matching.
			String code = country.toUpperCase();
			if ((codes != null) && codes.contains(code))
				{
				String language = Locale.getDefault().getISO3Language();
				Locale locale = new Locale(language, code);
				String name = locale.getDisplayCountry();
				// Keeps the code when the locale has no name for it other than the code itself.
				if ((name != null) && !code.equalsIgnoreCase(name))
					country = name;
				}
			}

	//	Finis.

		return (country);

		}

//-----------------------------------------------------------------------------
//	description
//-----------------------------------------------------------------------------

/**
Returns a short description of the location: the city, else the state, else
the country.
*/

	public String description()
	{

	//	Init...

		String description = "";
	
	//	Pick the most specific part...

		if (this.city() != null)
			description = this.city();
		else if (this.state() != null)
			description = this.state();
		else if (this.country() != null)
			description = this.country();

	//	Finis.

		if (description != null)
			description = SZText.capitalizeText(description);

		// Returns an empty string, never null, when city, state and country are all unknown.
		return (description);

		}

//-----------------------------------------------------------------------------
//	altDescription
//-----------------------------------------------------------------------------

/**
Returns the city, state and country of the location, separated by commas.
*/

	public String altDescription()
	{

	//	Init...

		StringBuffer buffer = new StringBuffer();
	
	//	Append each known part...

		if (this.city() != null)
			buffer.append(SZText.capitalizeText(this.city()));
		if (this.state() != null)
			{
			// Separators only go between parts, so a missing city gives "State, Country" with no
			// leading comma.
			if (buffer.length() > 0) buffer.append(", ");
			buffer.append(SZText.capitalizeText(this.state()));
			}
		if (this.country() != null)
			{
			if (buffer.length() > 0) buffer.append(", ");
			buffer.append(SZText.capitalizeText(this.country()));
			}

	//	Finis.

		return (buffer.toString());

		}

	//-----------------------------------------------------------------------------
		
/**
Returns altDescription().
*/

	public String toString()
	{ return (this.altDescription()); }

//-----------------------------------------------------------------------------

	}

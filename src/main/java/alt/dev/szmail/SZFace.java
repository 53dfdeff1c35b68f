/*
 * Finds and caches small face images for mail addresses, names, domains, organizations and
 * top-level domains. The static face methods build a remote URI under a users, usenix or domains
 * folder of BaseURI. face(String) then looks that URI up in a shared cache, or makes a new SZFace
 * whose local file lies under directory(). Whether a face exists is decided by content(): it reads
 * the local file, or, when neither the file nor an unknown marker is present, starts a
 * low-priority thread running run(), which downloads the image to that file or creates the marker.
 * A first lookup therefore often returns null while the download runs, and the cached instance
 * answers later calls. createFace stores an image fetched from any URI at the same file the
 * address lookup reads.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Address;

//
// A face image looked up in the picons database and cached on disk.
public final class SZFace implements Runnable, Comparable, Externalizable {

	
	
	private static final long TTLBase = 86400000l;       // milliseconds in a day
	/**
	 * Age after which content() deletes a face file or unknown marker, configured in days under
	 * "ttl" with a default of 30, giving 30 * 86400000 = 2592000000 ms; the long TTLBase keeps the
	 * product out of int range.
	 */
	private static final long TTL = SZConfiguration.get(SZFace.class).get("ttl", 30) * TTLBase;
	/**
	 * When false, face(String) makes no new faces, so only faces already in the cache can be
	 * returned.
	 */
	private static final boolean IsLookupEnabled = SZConfiguration.get(SZFace.class).get("lookup.enabled", true);
	//	

	private static final String DirectoryName = "Faces";
	//
	private static final String BaseURI = "http://www.cs.indiana.edu/picons/db/";
	/**
	 * Database folders within BaseURI; file() strips whichever it finds last, so a users URI and a
	 * usenix URI for the same address share one local file.
	 */
	private static final String DomainDB = "domains/";
	private static final String UserDB = "users/";
	private static final String UsenixDB = "usenix/";
	private static final String Unknown = "unknown/";
	//
	private static final String Separator = "/";
	/**
	 * Every face URI and local file ends in this name; href() and the unknown-marker code strip it
	 * to reach the enclosing folder.
	 */
	private static final String FileName = "face.gif";
	/**
	 * Name of the marker directory made beside a face file when the server has no image; while it
	 * exists, no further download is started.
	 */
	private static final String UnknownName = "unknown";
	//
	public static final String ContentType = "image/gif";             // faces are expected to be .gif files
	
	//
	private static final String DomainSeparator = ".";
	/**
	 * Prepended by href() to the reversed folder names to form a site URI.
	 */
	public static final String URIPrefix = "http://";
	public static final String WWWPrefix = "www.";
	//
	private static final String PlaceHolder = "%@";
	//
	private static final String MacPath = "/users/com/mac/";
	/**
	 * Template used by willConnectToURL for faces under MacPath; PlaceHolder is replaced by the
	 * user folder name.
	 */
	private static final String MacURI = "http://homepage.mac.com/%@/.cv/thumbs/me.thumbnail";
	//
	private static final Map _cache = new SZCache();
	//
	private URI _uri = null;
	
	//
	private transient boolean _didCheck = false;
	/**
	 * Transient, so a deserialized face keeps only its URI and reloads content from disk;
	 * _didCheck makes content() load or schedule a download at most once per instance.
	 */
	private transient byte[] _content = null;
	private transient String _contentType = null;

	// 
	public SZFace() {
		super();
	}
	//
	private SZFace(URI value) {
		// Only the static face methods create faces with a URI; the public no-argument constructor
		// serves Externalizable, which sets the URI in readExternal.
		this();
		setURI(value);
	}

	
	// A directory of faces.
	public static final File directory() {
		return new File(SZSystem.systemDirectory(), DirectoryName);
	}

	// True when the file lies below the directory of faces.
	private static final boolean isWithinDirectory(File file) {
		// Both paths are made canonical so that ".." segments cannot place a face outside the
		// faces directory; any failure to resolve counts as outside.
		try {
			String base = directory().getCanonicalPath();
			// The trailing separator stops a sibling folder such as Faces2 from matching the Faces
			// prefix.
			if (base.endsWith(File.separator) == false) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException exception) {
			SZLog.debug(exception);
			return false;
		}
	}

	// Returns the face for a given path.
	private static final SZFace face(String path) {
		// The face.
		SZFace result = null;
		//
		if (path != null) {
			// Faces are keyed by the full remote URI string, in a static cache shared by every
			// lookup and thread.
			result = (SZFace) _cache.get(path);
			if ((result == null) && (IsLookupEnabled == true)) {
				try {
					URI uri = new URI(path);
					// A URI that does not parse, or whose local file would lie outside the faces
					// directory, is neither cached nor returned.
					SZFace candidate = new SZFace(uri);
					//
					if (isWithinDirectory(candidate.file())) {
						result = candidate;
						//
						_cache.put(path, result);
					}
					//
					SZLog.debug(uri);
				} catch (Exception e) {
					SZLog.debug(e);
				}
			}
			// exists() loads the file or starts a download. While the download runs, or after the
			// server had no image, the face stays cached but null is returned, so a later call can
			// still succeed.
			if ((result != null) && (result.exists() == false)) {
				result = null;
			}
		} else {
			throw new IllegalArgumentException("SZFace.face: null path. ");
		}
		//
		return result;
	}
	
	//
	static final SZFace face(SZAddress address) {
		SZFace result = null;
		//
		if (address != null) {
			SZDomain domain = address.domain();
			if (address.isValid() && (domain != null)) {
				// Example: local part User with domain a.b.c builds BaseURI +
				// users/c/b/a/user/face.gif.
				StringBuffer uri = new StringBuffer();
				String path = pathForDomain(domain);
				
				// build face path 
				uri.append(BaseURI);
				uri.append(UserDB);
				uri.append(path);
				uri.append(address.localAddress().toLowerCase());
				uri.append(Separator);
				uri.append(FileName);
				//
				result = face(uri.toString());
				// try alternate database
				if (result == null) {
					// When the users folder yields nothing, the same path is tried under usenix;
					// both map to one local file.
					result = face(SZString.replaceStringWithString(uri.toString(), UserDB, UsenixDB));
				}
			}
		} else {
			throw new IllegalArgumentException("SZFace.face: null address. ");
		}
		//
		return result;
	}
	
	//
	static final SZFace face(SZName name) {
		SZFace result = null;
		//
		if (name != null) {
			List addresses = (List) name.addresses();
			if ((addresses != null) && (addresses.size() > 0)) {
				// Addresses are tried in list order, and the loop stops at the first address that
				// yields a face.
				for (Iterator i = addresses.iterator(); i.hasNext() && (result == null); ) {
					SZAddress address = (SZAddress) i.next();
					//
					result = face(address);
				}
			}
		} else {
			throw new IllegalArgumentException("SZFace.face: null name. ");
		}
		//
		return result;
	}
	
	//
	private static final String pathForDomain(SZDomain domain) {
		// The path.
		String result = null;
		//
		if (domain != null) {
			String name = domain.name();
			if (name != null) {
				// Components are appended last first and the result lowercased, so a.B.c becomes
				// c/b/a/, with the trailing separator the callers rely on.
				List components = SZString.componentsSeparatedByString(name, DomainSeparator);
				if (components != null) {
					StringBuffer path = new StringBuffer();
					//
					for (int i = components.size(); i-- > 0; ) {
						path.append(components.get(i));
						//
						path.append(Separator);						
					}
					//
					result = path.toString().toLowerCase();
				}
			}
		} else {
			throw new IllegalArgumentException("SZFace.pathForDomain: null domain. ");
		}
		//
		return result;
	}

	//
	static final SZFace face(SZDomain domain) {
		SZFace result = null;
		//
		if (domain != null) {
			// First tries the full domain; for example, a.b.c gives BaseURI +
			// domains/c/b/a/unknown/face.gif.
			StringBuffer uri = new StringBuffer();
			String path = pathForDomain(domain);
			String domainPath = null;
			
			// build face path 
			uri.append(BaseURI);
			uri.append(DomainDB);
			uri.append(path);
			uri.append(Unknown);
			uri.append(FileName);
			
			//
			result = face(uri.toString());
			
			// try the parent domains
			if (result == null) {
				// Parent lookup: a.b.c.d reverses to d, c, b, a, and each pass drops the last
				// entry, the leftmost label. It tries domains/d/c/b/ and then domains/d/c/,
				// stopping at two components or at the first face found. A two-part domain gets no
				// parent tries.
				domainPath = domain.name().toLowerCase();
				//
				List splits = SZString.componentsSeparatedByString(domainPath, DomainSeparator);
				
				// reverse path
				Collections.reverse(splits);
				
				//
				while (splits.size() > 2) {
					splits.remove(splits.size() - 1);
					
					// the name
					path = SZString.componentsJoinedByString(splits, Separator);
					
					//
					uri.setLength(0);
					
					//
					uri.append(BaseURI);
					uri.append(DomainDB);
					uri.append(path);
					uri.append(Separator);
					uri.append(Unknown);
					uri.append(FileName);
					//
					result = face(uri.toString());
					//
					if (result != null) {
						break;
					}
				}
			}
		} else {
			throw new IllegalArgumentException("SZFace.face: null domain. ");
		}
		//
		return result;
	}

	//
	static final SZFace face(SZOrganization organization) {
		SZFace result = null;
		//
		if (organization != null) {
			List domains = (List) organization.domains();
			if (domains != null) {
				// Domains are sorted by their natural order first, so the face returned comes from
				// the lowest-ordered domain that has one.
				Collections.sort(domains);
				//
				for (Iterator i = domains.iterator(); i.hasNext() && (result == null); ) {
					SZDomain domain = (SZDomain) i.next();
					//
					result = face(domain);
				}
			}
		} else {
			throw new IllegalArgumentException("SZFace.face: null organization. ");
		}
		//
		return result;
	}

	// Returns a face for a given TLD.
	static final SZFace face(SZTLD tld) {
		SZFace result = null;
		//
		if (tld != null) {
			String code = tld.code();
			if (code != null) {
				// Example: code US gives BaseURI + domains/us/unknown/face.gif, with no parent
				// fallback.
				StringBuffer uri = new StringBuffer();
				
				// build face path 
				uri.append(BaseURI);
				uri.append(DomainDB);
				uri.append(code.toLowerCase());
				uri.append(Separator);
				uri.append(Unknown);
				uri.append(FileName);
				//
				result = face(uri.toString());
			}
		} else {
			throw new IllegalArgumentException("SZFace.face: null tld. ");
		}
		//
		return result;
	}
	
	//
	private static final File fileForAddress(Address address) {
		// The file.
		File result = null;

		//
		if (address != null) {
			// the path
			String path = address.toString().toLowerCase();
			// The last @ separates the local part from the domain; a missing @ or an empty local
			// part (index 0 or less) yields no file.
			int index = path.lastIndexOf('@');
			//
			if (index > 0) {
				StringBuffer name = new StringBuffer();
				String suffix = path.substring(index + 1, path.length());
				
				//
				List components = SZString.componentsSeparatedByString(suffix, DomainSeparator);
				if (components != null) {
					// Example: local part user and domain a.b.c give
					// directory()/c/b/a/user/face.gif, the same file file() derives for the users
					// URI of that address.
					for (int i = components.size(); i-- > 0; ) {
						name.append(components.get(i));
						//
						name.append(File.separator);						
					}
				}
				//
				name.append(path.substring(0, index));
				//
				result = new File(directory(), name.toString() + File.separator + FileName);
				//
				if (isWithinDirectory(result) == false) {
					// A local part or domain containing ".." could resolve outside the faces
					// directory, so such a file is refused.
					result = null;
				}
			}
		} else {
			throw new IllegalArgumentException("SZFace.fileForAddress: null address. ");
		}
		//
		return result;
	}
	
	//
	public static final void createFace(URI uri, Address address) {
		if (uri != null) {
			if (address != null) {
				// Nothing is fetched when the address gives no usable file or a face is already
				// stored there; an existing face is never replaced.
				File file = fileForAddress(address);
				
				//
				SZLog.debug(address);
				SZLog.debug(file);
				
				//
				if ((file != null) && (file.exists() == false)) {
					//
					file.getParentFile().mkdirs();
	
					//
					try {
						// Only a response whose declared content type starts with image/ is copied
						// to the file; anything else writes nothing, and errors are only logged as
						// warnings.
						URLConnection connection = uri.toURL().openConnection();
						String type = connection.getContentType();
						
						//
						if ((type != null) && (type.toLowerCase().startsWith("image/"))) {
							try (InputStream input = new BufferedInputStream(connection.getInputStream());
									OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
								//
								byte[] buffer = new byte[8192];
								int read = 0;
								//
								while ((read = input.read(buffer)) > 0) {
									output.write(buffer, 0, read);
								}
							}
						}
					} catch (Exception e) {
						SZLog.warning(e);
					}
				}
			} else {
				throw new IllegalArgumentException("SZFace.face: null address. ");
			}
		} else {
			throw new IllegalArgumentException("SZFace.face: null uri. ");
		}
	}
	
	
	
	//
	public URI uri() {
		return _uri;
	}
	//
	private void setURI(URI uri) {
		if (uri != null) {
			_uri = uri;
		} else {
			throw new IllegalArgumentException("SZFace.setURI: null value.");
		}
	}
	
	//
	private File file() {
		// Maps the remote URI to a local file: it drops unknown/, keeps what follows the last
		// domains/, else users/, else usenix/, and turns URI separators into file separators.
		// Example: .../domains/c/b/unknown/face.gif becomes directory()/c/b/face.gif.
		File result = null;
		//
		String path = uri().getPath();
		
		//
		path = SZString.replaceStringWithString(path, Unknown, "");
		
		//
		int startIndex = path.lastIndexOf(DomainDB);
		int startLength = DomainDB.length();
		if (startIndex < 0) {
			startIndex = path.lastIndexOf(UserDB);
			startLength = UserDB.length();
		}
		if (startIndex < 0) {
			startIndex = path.lastIndexOf(UsenixDB);
			startLength = UsenixDB.length();
		}
		// A path with none of the database folders is kept whole and still resolved under
		// directory().
		if (startIndex >= 0) {
			path = path.substring(startIndex + startLength, path.length());
		}
		
		//
		path = SZString.replaceStringWithString(path, Separator, File.separator);
		
		//
		result = new File(directory(), path);
		
		//
		return result;
	}
	
	//
	public String path() {
		// Gives the face file's path with the faces directory prefix removed.
		String result = null;
		//
		String file = file().toString();
		//
		String base = directory().toString();
		//
		result = SZString.removePrefix(file, base);
		//
		return result;
	}
	
	//
	public URI href() {
		// Rebuilds a site URI from the folders below Faces. Example: .../Faces/c/b/a/face.gif
		// loses the file name, reverses to a.b.c and becomes URIPrefix + WWWPrefix + a.b.c. With
		// fewer than two folders, or no Faces folder after the start of the path, the result is
		// null.
		URI result = null;
		//
		String path = file().getPath();
		
		// remove file name and separators
		path = SZString.replaceStringWithString(path, File.separator, Separator);
		path = SZString.removeSuffix(path, Separator + FileName);
	
		//
		String match = Separator + DirectoryName + Separator;
		int matchLength = match.length();
	
		//
		int index = path.lastIndexOf(match);
		if (index > 0) {
			List components = SZString.componentsSeparatedByString(path.substring(index + matchLength, path.length()), Separator);
			
			//
			if (components.size() > 1) {
				Collections.reverse(components);
				
				//
				path = SZString.componentsJoinedByString(components, DomainSeparator);
				
				// add protocol and www
				if (path.startsWith(WWWPrefix) == false) {
					path = WWWPrefix + path;
				}
				
				//
				try {
					result = new URI(URIPrefix + path);
				} catch (Exception e) {
					SZLog.debug(e);
				}
			}
		}
		//
		return result;
	}

	//
	private String contentType(InputStream input) {
		// The content type, if the signature is known.
		String result = null;
		//
		if (input != null) {
			// The callers here pass a BufferedInputStream, so the stream is used as given, and
			// reset() returns the signature bytes to it for the caller's own read.
			if (input.markSupported() == false) {
				input = new BufferedInputStream(input);
			}
			//
			try {
				// read the signature
				input.mark(8);
				// Reads the first eight bytes, with -1 for any past the end, and compares leading
				// bytes with known image signatures. The first match wins; a short stream or an
				// unknown signature leaves null.
				int b0= input.read();
				int b1 = input.read();
				int b2 = input.read();
				int b3 = input.read();
				int b4 = input.read();
				int b5 = input.read();
				int b6 = input.read();
				int b7 = input.read();
				//
				input.reset();
				//
				input.mark(-1);
				// try gif
				if ((b0 == 71) && (b1 == 73) && (b2 == 70) && (b3 == 56)) {
					result = "image/gif";
				}
				// try jpg
				else if ((b0 == 255) && (b1 == 216) && (b2 == 255)) {
					result = "image/jpeg";
				}
				// try xbm
				else if ((b0 == 35) && (b1 == 100) && (b2 == 101) && (b3 == 102)) {
					result = "image/x-xbitmap";
				}
				// try png
				else if ((b0 == 137) && (b1 == 80) && (b2 == 78) && (b3 == 71) &&
						(b4 == 13) && (b5 == 10) && (b6 == 26) && (b7 == 10)) {
					result = "image/png";
				}
			} catch (IOException exception) {
				SZLog.debug(exception);
			}
		} else {
			throw new IllegalArgumentException("SZFace.contentType: null input stream.");
		}
		//
		return result;
	}
	
	//
	public String contentType() {
		return _contentType;
	}
	
	//
	public byte[] content() {
		// Runs once per instance even if the load fails; later calls only return whatever _content
		// holds, which run() may fill from its thread.
		if (_didCheck == false) {
			_didCheck = true;
			try {
				File file = file();
				if (file.exists()) {
					// An existing file is typed by its signature and then read whole into memory.
					InputStream input = new BufferedInputStream(new FileInputStream(file));
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					
					byte[] buffer = new byte[8192];
					int bytes = 0;
					
					//
					_contentType = contentType(input);
					
					//
					while ((bytes = input.read(buffer)) > 0) {
	                	output.write(buffer, 0, bytes);
	                }
					output.flush();
					//
					synchronized(this) {
						_content = output.toByteArray();
					}
					//
					input.close();
					
					// check dates and deletes
					long expires = System.currentTimeMillis() - TTL;
					// An expired face file is deleted after being read, so this instance still
					// shows it, but a lookup by a new instance finds no file and downloads it
					// again.
					if (file.lastModified() < expires) {
						file.delete();
					}
				} else {
					//
					String path = file.getPath();
					
					// remove file name and separators
					path = SZString.removeSuffix(path, FileName);
					
					// the unknown file
					File unknown = new File(path, UnknownName);
					
					//
					if (unknown.exists() == false) {
						// the thread.
						String name = getClass().getName() + ":" + uri();
						// With no file and no marker, the download runs in run() on a
						// minimum-priority thread, and null is returned at once.
						Thread thread = new Thread(SZSystem.group(), this, name); 
						thread.setPriority(Thread.MIN_PRIORITY);
						//
						thread.start();
						//
						return null;
					} else {
						// An expired marker is deleted so a later lookup may try the server again;
						// this instance keeps null content.
						long expires = System.currentTimeMillis() - TTL;
						if (unknown.lastModified() < expires) {
							unknown.delete();
						}
					}
				}
			} catch (Exception exception) {
				SZLog.debug(exception);
			}
		}
		//
		synchronized(this) {
			return _content;
		}
	}
	
	//
	public boolean exists() {
		// A face counts only when bytes were read, their signature was recognized and the file is
		// still on disk; calling this can start a download through content().
		if ((content() != null) && (contentType() != null) && (file().exists() == true)) {
			return true;
		} else {
			return false;
		}
	}
	
	//
	protected URL willConnectToURL(URL url) {
		// Hook applied by run() before connecting; it leaves URLs containing unknown/ unchanged
		// and rewrites only those containing MacPath.
		URL result = url;
		//
		if (result != null) {
			String path = result.toString();
			
			//
			if ((path != null) && (path.indexOf(Unknown) < 0)) {
				// check mac
				int macIndex = path.indexOf(MacPath);
				if (macIndex > 0) {
					// Example: .../users/com/mac/name/face.gif keeps name/face.gif, drops the file
					// name and then the slash, and fills MacURI's placeholder with name.
					path = path.substring(macIndex + MacPath.length(), path.length());
					//
					path = SZString.removeSuffix(path, FileName);
					//
					path = SZString.removeSuffix(path, Separator);
					//
					path = SZString.replaceStringWithString(MacURI, PlaceHolder, path);
					//
					try {
						result = new URL(path);
						//
						SZLog.debug(result);
					} catch (Exception exception) {
						SZLog.debug(exception);
					}
				}
			}
		}
		//
		return result;
	}
	
	//
	public void run() {
		// 
		File unknown = null;
		//
		File file = file();
		// Rechecked because the thread runs after content() returns, and the file may have
		// appeared meanwhile.
		if ((file.exists() == false) && isWithinDirectory(file)) {
			// 
			String path = file.getPath();
			
			// remove file name and separators
			path = SZString.removeSuffix(path, FileName);
			
			//
			unknown = new File(path, UnknownName);
			// A marker left by an earlier request blocks a new download until content() expires
			// it.
			if (unknown.exists() == false) {
				//
				try {
					//
					HttpURLConnection connection = (HttpURLConnection) willConnectToURL(uri().toURL()).openConnection();
					//
					String type = connection.getContentType();
					
					//
					if ((connection.getResponseCode() == HttpURLConnection.HTTP_OK) && 
							(type != null) && (type.startsWith("image/"))) {
						//
						SZLog.info("Creating " + file);
						
						//
						file.getParentFile().mkdirs();
						
						//
						int length = connection.getContentLength();
						// The input is buffered so contentType can read the signature and reset,
						// leaving those bytes in the stream for the body read below.
						try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
							//
							_contentType = contentType(input);
							// A length of -1, as with chunked transfer, reads to the end.
							byte[] buffer = (length < 0) ? input.readAllBytes() : new byte[length];
							//
							int offset = 0;
							int count;
							// With a known length, the loop fills the buffer until that many bytes
							// arrive or the stream ends; after readAllBytes the length is
							// negative, so the loop is skipped.
							while ((offset < length) && ((count = input.read(buffer, offset, length - offset)) > 0)) {
								offset += count;
							}
							// A face cut short is not kept.
							if (offset < length) {
								throw new IOException("SZFace.run: " + offset + " of " + length + " bytes.");
							}
							//
							try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
								synchronized(this) {
									_content = buffer;
									//
									output.write(_content);
								}
							}
						}
					} else {
						// A non-OK status or non-image type creates the unknown marker, so
						// content() starts no further download for this face until the marker
						// expires.
						unknown.mkdirs();
					}
					//
					connection.disconnect();
				} catch (Exception exception) {
					SZLog.debug(exception);
					// A face written in part is not kept.
					file.delete();
				}
			}
		}
		//
		return;
	}
	
	//
	public int hashCode() {
		// Equality and hash depend only on the URI, matching how the cache keys faces.
		return uri().hashCode();
	}
	
	//
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		} else if (object instanceof SZFace) {
			return uri().equals(((SZFace) object).uri());
		} else {
			return false;
		}
	}
	
	//	
	public String toString() {
		StringBuffer result = new StringBuffer();
		//
		result.append("<");
		//
		result.append(getClass().getName());
		result.append(":");
		result.append(" ");
		//
		result.append(uri());
		//
		result.append(">");
		//
		return result.toString();
	}
	
	//
	public int compareTo(Object object) {
		int result = 0;
		//
		if (object != null) {
			// Orders by the toString form, which differs between faces only in the URI, so faces
			// sort by URI text; a null argument throws.
			result = toString().compareTo(object.toString());
		} else {
			throw new IllegalArgumentException("SZFace.compareTo: null object.");
		}
		//
		return result;
	}
	
	//
	public void writeExternal(ObjectOutput output) throws IOException {
		// Only the URI is written; the transient content is reloaded from disk after readExternal.
		output.writeObject(uri());
	}

	//
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// setURI rejects null, so a stream holding a null URI fails here.
		setURI((URI) input.readObject());
	}

}

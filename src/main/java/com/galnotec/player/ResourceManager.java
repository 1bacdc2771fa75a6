package com.galnotec.player;

import java.applet.Applet;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads, stores and manages resources, such as images.
 */
public class ResourceManager extends Thread {

	/** Resources present in the player base. */
	public Hashtable _resources = new Hashtable();

	/**
	 * Creates an instance of this class, reading the resources contained in
	 * the given archives.
	 */
	protected ResourceManager(Core core, Vector archives) {
		this.core = core;
		Enumeration elements = archives.elements();
		while (elements.hasMoreElements()) {
			byte[] data = (byte[]) elements.nextElement();

			// if not a plain zip archive, unscramble
			if (data[0] != 'P') {
				for (int i = 0; i < data.length; i++) {
					data[i] ^= 0xAA;
				}
			}

			ZipInputStream zis;
			try {
				zis = new ZipInputStream(new ByteArrayInputStream(data));
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {
					String longname = ze.getName();
					Resource res = new Resource(core, zis, this, longname);
					String shortname = stripNumericPrefix(longname);
					if (!shortname.equals(longname)) {
						aliases.put(shortname, longname);
					}
					_resources.put(longname, res);
					res.readAll();
					loaded.addElement(res);
				}
				zis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Reference to this resource manager's owner core. */
	private Core core;

	/** Resources to be loaded by this manager. */
	private Vector loadQueue = new Vector();

	/** Resources currently loading in this manager. */
	protected Vector pending = new Vector();

	/** Names of resources that failed loading, to prevent repeated retry. */
	private Vector failed = new Vector();

	/** References to the images that are resources. */
	private Hashtable images = new Hashtable();

	/** Number of positive references kept to images that are resources. */
	private Hashtable refCounts = new Hashtable();

	/** Aliases for resources names that had index numbers prepended. */
	private Hashtable aliases = new Hashtable();

	/** Resources created by this manager. */
	private Vector loaded = new Vector();

	/** Flushes images that were last used two frames ago. */
	protected void flushStaleImages() {
		Enumeration elements = images.elements();
		while (elements.hasMoreElements()) {
			WfImage img = (WfImage) elements.nextElement();
			if (img.lastFrame == core.getFrameNumber() - 2) {
				img._flush();
			}
		}
	}

	/**
	 * Prints memory used by completely loaded resources data and image pixels
	 * through the given stream.
	 */
	public void printMemoryUsageInfo(PrintStream output) {
		reportMemoryUsage(output);
	}

	/**
	 * Returns the number of bytes used by completely loaded resources data and
	 * image pixels.
	 */
	public int getMemoryUsage() {
		return reportMemoryUsage(null);
	}

	/**
	 * Calculates and optionally reports memory used by completely loaded
	 * resources data and image pixels.
	 * 
	 * @param output
	 *            Output stream to print the information to, or null for no
	 *            output.
	 */
	private int reportMemoryUsage(PrintStream output) {
		int resourceData = 0;
		Hashtable resourceSizes = new Hashtable();
		Enumeration elements = _resources.keys();
		while (elements.hasMoreElements()) {
			String key = (String) elements.nextElement();
			Resource res = (Resource) _resources.get(key);
			if (res.isComplete()) {
				int bytes = res.data.length;
				resourceData += bytes;
				resourceSizes.put(key, new Integer(bytes));
			}
		}

		int imageData = 0;
		Hashtable imageSizes = new Hashtable();
		elements = images.keys();
		while (elements.hasMoreElements()) {
			String key = (String) elements.nextElement();
			WfImage image = (WfImage) images.get(key);
			if (image.getMemoryUsage() > 0) {
				imageData += image.getMemoryUsage();
				imageSizes.put(key, new Integer(image.getMemoryUsage()));
			}
		}

		if (output != null) {
			output.println(decodeString(""));
			PlayerTools.printLargest(resourceSizes, 0, output);
			output.println(PlayerTools.cutDecimals(resourceData / 1024.0, 2)
					+ decodeString(""));
			output.println();
			output.println(decodeString(""));
			PlayerTools.printLargest(imageSizes, 0, output);
			output.println(PlayerTools.cutDecimals(imageData / 1024.0, 2)
					+ decodeString(""));
		}

		return imageData + resourceData;
	}

	/**
	 * Strips a numeric prefix from a resource name like 123-name.
	 */
	protected static String stripNumericPrefix(String name) {
		// if name has number prefix, return without it,
		// otherwise return unchanged
		String path = name.substring(0, name.lastIndexOf("/") + 1);
		String file = name.substring(name.lastIndexOf("/") + 1);
		int prefixEnd = file.indexOf('-');
		if (prefixEnd != -1) {
			String prefix = file.substring(0, prefixEnd);
			try {
				Long.parseLong(prefix);
				return path
						+ file.substring(prefixEnd + 1, file.length());
			} catch (Exception e) {
				return name;
			}
		}
		return name;
	}

	/** Adds a resource name to the manager's loading queue. */
	public void addToLoadingQueue(String name) {
		loadQueue.insertElementAt(name, 0);
		String shortName = stripNumericPrefix(name);
		if (!shortName.equals(name)) {
			aliases.put(shortName, name);
		}
	}

	/**
	 * Returns an enumeration with references to the Resources created by this
	 * manager.
	 */
	public Enumeration getResources() {
		return loaded.elements();
	}

	/**
	 * Returns the resource with the given name. If it is not known yet, it is
	 * fetched and loaded in a new thread. A resource that is not complete is
	 * put in the list of currently loading resources. The status of the
	 * resource should be analyzed before using its data.
	 */
	public Resource getResource(String name) {
		// if alias, find actual name
		if (aliases.get(name) != null) {
			name = (String) aliases.get(name);
		}

		// fetch resource
		Resource res = (Resource) _resources.get(name);
		if (res == null) {
			res = fetchResource(name);
			if (res == null) {
				return null;
			}
			new Thread(res, decodeString(""))
					.start();
		}
		if (!res.isComplete() && !pending.contains(res)) {
			pending.addElement(res);
		}
		return res;
	}

	/** Returns an Image object with this resource. */
	public Image getImage(String name) {

		// get wfImage object, after fetching resource if needed
		WfImage wfImage = getWFImage(name);
		if (wfImage == null) {
			return null;
		}

		// load the pixels
		int[] pixels = wfImage.fetchPixels();

		DirectColorModel colorModel = null;
		if (wfImage.getImageType() == WfImage.TYPE_INT_RGB) {
			colorModel = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
		} else {
			// if there is any useful alpha, create AWT equivalent
			colorModel = new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF,
					0xFF000000);
		}
		MemoryImageSource source = new MemoryImageSource(wfImage.getWidth(),
				wfImage.getHeight(), colorModel, pixels, 0, wfImage.getWidth());
		return Toolkit.getDefaultToolkit().createImage(source);
	}

	/** Returns a WfImage object with this resource. */
	public WfImage getWFImage(String name) {
		WfImage image = (WfImage) images.get(name);
		if (image != null) {
			// increment reference count
			Integer count = (Integer) refCounts.get(name);
			refCounts.put(name, new Integer(count.intValue() + 1));
			return new WfImage(image);
		}
		Resource r = getResource(name);
		if (r != null) {
			image = new WfImage(core, name);
			refCounts.put(name, new Integer(1));
			images.put(name, image);
			return new WfImage(image);
		}
		return null;
	}

	/**
	 * Decrements reference count on the image from the resource with this name;
	 * if it got to zero, flush image.
	 */
	protected void releaseImage(String name) {
		int count = ((Integer) refCounts.get(name)).intValue() - 1;
		if (count == 0) {
			((WfImage) images.get(name))._flush();
		}
		refCounts.put(name, new Integer(count));
	}

	/** Opens a connection to the named resource and creates the resource. */
	private synchronized Resource fetchResource(String name) {
		try {
			URL url = null;
			URLConnection con = null;
			if (name.startsWith(decodeString("1$\030A"))) {
				name = name.substring(4);
				URL folder = core.getResourceFolderUrl();
				String replacement = core.getDisplay().getParameter(
						decodeString("1$\030\036\177:=\000\035b88\011\011"));
				if (replacement != null) {
					folder = new URL(replacement);
				}
				url = new URL(folder, name);
				con = url.openConnection();
				con.setUseCaches(false);
			} else if (name.indexOf(decodeString("")) != -1) {
				Applet applet = (Applet) core.getDisplay()
						.getAwtContainer();
				url = new URL(applet.getCodeBase(),
						decodeString("") + name);
				con = url.openConnection();
			} else {
				url = new URL(core.getResourceFolderUrl(), name);
				con = url.openConnection();
			}
			Resource res = new Resource(core, new BufferedInputStream(con
					.getInputStream()), this, name);
			_resources.put(name, res);
			loaded.addElement(res);
			return res;
		} catch (Exception e) {
			if (!failed.contains(name)) {
				failed.addElement(name);
				System.out.println(name
						+ decodeString(""));
			}
			return null;
		}
	}

	/** Loads queued resources in the background. */
	public void run() {
		while (!core.destroyed) {
			core.sleepMillis(70L);
			if (loadQueue.size() > 0) {
				String name = loadQueue.lastElement().toString();
				loadQueue.removeElementAt(loadQueue.size() - 1);
				Resource res = (Resource) _resources.get(name);
				if (res == null) {
					res = fetchResource(name);
					if (res != null) {
						res.run();
					}
				}
			}
		}
	}

	private static String decodeString(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int index = i;
			chars[index] = (char) (chars[index] ^ new int[] { 84, 92, 108, 123,
					13 }[i % 5]);
		}
		return new String(chars);
	}
}

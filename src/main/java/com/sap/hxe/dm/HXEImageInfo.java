package com.sap.hxe.dm;

import com.sap.hxe.dm.lang.HXEResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HXEImageInfo {
	public HXEImageInfo(Log log) {
		this.log = log;
	}
	
	/**
	 * Set up the folder version of the HXE image info. xml.
	 * @param version	folder version string
	 */
	public void setFolderVersion(String version) {
		folderVersion = version;
		// The template is tested rather than xml_url, so calling this twice never rewrites an
		// already versioned URL. With version "SPS05",
		// ".../hanaexpress/HANA2latest/HXEImageInfo.xml" becomes
		// ".../hanaexpress/2.0/SPS05/HXEImageInfo.xml".
		if (XML_URL_TEMPLATE.indexOf("/HANA2latest/") > 0)
			xml_url = XML_URL_TEMPLATE.replaceAll("/HANA2latest/", "/2.0/" + folderVersion + "/");
		// The second rewrite starts from xml_url, so it keeps the result of the first one rather
		// than starting again from the template.
		if (XML_URL_TEMPLATE.indexOf("/latestdev/") > 0)
			xml_url = xml_url.replaceAll("/latestdev/", "/2.0/" + folderVersion + "/");
	}
	
	/**
	 * Check if the image info server can be reached.
	 * @return	true if the URL can be contacted, false if it cannot
	 */
	public boolean checkServer() {
		// This only opens a connection with a 5 second connect timeout and reads no body. Any
		// failure, including a URL that is not HTTPS and so fails the cast, reports the server as
		// unreachable.
		try {
			URL				url = new URL(xml_url);
			HttpsURLConnection	httpsConn = (HttpsURLConnection)url.openConnection();
			
			// The Referer header is sent on every request this class makes to the download server.
			httpsConn.setRequestProperty("Referer", "https://www.vendor.example/");
			
			httpsConn.setConnectTimeout(5000);
			httpsConn.connect();
			httpsConn.disconnect();
		} catch (Throwable t) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Load image info. XML and parse the XML
	 * @return	true if no problem, false if ran into IO or parsing errors
	 */
	public boolean loadXML() {
		// After one successful load, later calls return at once and do not fetch the XML again. A
		// failed load leaves the flag false, so the next call tries again.
		if (isXMLLoaded)
			return true;
		
		InputStream		is = null;
		
		try {
			URL				url = new URL(xml_url);
			HttpsURLConnection	httpsConn = (HttpsURLConnection)url.openConnection();
			
			httpsConn.setRequestProperty("Referer", "https://www.vendor.example/");
			
			httpsConn.setConnectTimeout(5000);
			httpsConn.connect();
			
			// External entities are not expanded and any DOCTYPE is rejected, so the remote
			// document cannot pull in other files or define entity expansions.
			DocumentBuilderFactory	dbf = DocumentBuilderFactory.newInstance();
			
			dbf.setExpandEntityReferences(false);
			// setFeature throws ParserConfigurationException if the parser does not support this
			// feature, and that exception is caught below as a load failure.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			
			DocumentBuilder	db = dbf.newDocumentBuilder();
			
			is = httpsConn.getInputStream();
			
			Document doc = db.parse(is);
			ArrayList<Image> imageArray = new ArrayList<Image>();
			
			// The version is read from the root element. If that attribute is absent, getAttribute
			// returns "", not null.
			hxeVersion = doc.getDocumentElement().getAttribute("version");
			
			// getElementsByTagName searches all descendants, so an image element at any depth is
			// collected, not only the direct children of the root.
			NodeList		ImageNodeList = doc.getElementsByTagName(IMAGE_TAG);
			Node			ImageNode;
			
			for (int i = 0; i < ImageNodeList.getLength(); i++) {
				ImageNode = ImageNodeList.item(i);
				
				if (ImageNode.getNodeType() == Node.ELEMENT_NODE) {
					Element	imageElem = (Element) ImageNode;
					String	nameAttr = imageElem.getAttribute("name");
					String	descAttr = imageElem.getAttribute("description");
					// This stays empty for the image itself. It is set only from each package's
					// "detail_description".
					String	detailDescAttr = "";
					String	platformAttr = imageElem.getAttribute("platform");
					String	platformNameAttr = imageElem.getAttribute("platform_name");
					Image	im = new Image(platformAttr, platformNameAttr, descAttr, nameAttr);
					ArrayList<Pkg> pkgArray = new ArrayList<Pkg>();
					// The package search is scoped to this image element, so packages never leak
					// across images. nameAttr and descAttr are reused below for the package
					// values.
					NodeList		packageNodeList = imageElem.getElementsByTagName(PACKAGE_TAG);
					
					for (int j = 0; j < packageNodeList.getLength(); j++) {
						Node	packageNode = packageNodeList.item(j);
						
						if (packageNode.getNodeType() == Node.ELEMENT_NODE) {
							Element		packageElem = (Element) packageNode;
							
							nameAttr = packageElem.getAttribute("name");
							descAttr = packageElem.getAttribute("description");
							detailDescAttr = packageElem.getAttribute("detail_description");
							
							String	fileNameAttr = packageElem.getAttribute("file_name");
							String	md5Attr = packageElem.getAttribute("md5sum");
							String	selectedAttr = packageElem.getAttribute("selected");
							// Boolean.parseBoolean gives true only for "true", ignoring case. A
							// missing or other value means false.
							boolean	selectedAttrBool = Boolean.parseBoolean(selectedAttr);
							String	requireAttr = packageElem.getAttribute("required");
							boolean	requireAttrBool = Boolean.parseBoolean(requireAttr);
							String	dependencyAttr = packageElem.getAttribute("dependency");

							Pkg			pkg = new Pkg(nameAttr, descAttr, detailDescAttr,
									fileNameAttr, md5Attr, selectedAttrBool, requireAttrBool, dependencyAttr);
							NodeList	sourceNodeList = packageElem.getElementsByTagName(SOURCE_TAG);
							// The array is sized to all matching nodes. Non-element slots would
							// stay null, though getElementsByTagName only returns elements.
							Source[]	srcList = new Source[sourceNodeList.getLength()];
							
							for (int k = 0; k < sourceNodeList.getLength(); k++) {
								Node	sourceNode = sourceNodeList.item(k);
								
								if (sourceNode.getNodeType() == Node.ELEMENT_NODE) {
									Element		sourceElem = (Element) sourceNode;
									String		urlAttr = sourceElem.getAttribute("url");
									
									// Source URLs get the same folder rewrite as the XML URL, but
									// only after setFolderVersion has been called.
									if (folderVersion != null) {
										if (urlAttr.indexOf("/HANA2latest/") > 0)
											urlAttr = urlAttr.replaceAll("/HANA2latest/", "/2.0/" + folderVersion + "/");
										if (urlAttr.indexOf("/latestdev/") > 0)
											urlAttr = urlAttr.replaceAll("/latestdev/", "/2.0/" + folderVersion + "/");
									}
									
									String	srcFileNameAttr = sourceElem.getAttribute("file_name");
									
									// A source without its own file name inherits the package file
									// name.
									if (srcFileNameAttr == null || srcFileNameAttr.length() == 0)
										srcFileNameAttr = fileNameAttr;
										
									String	sizeAttr = sourceElem.getAttribute("size");
									// -1 marks "size unknown". A non-numeric size throws
									// NumberFormatException, and that makes the whole load fail.
									long	sizeAttrInt = -1;
									
									if (sizeAttr.length() > 0)
										sizeAttrInt = Long.parseLong(sizeAttr);
									
									// md5Attr is reused here. From this point it holds the source
									// checksum, or null when none is given, and no longer the
									// package value.
									md5Attr = null;
									
									if (sourceElem.getAttribute("md5sum").length() > 0)
										md5Attr = sourceElem.getAttribute("md5sum");
									
									String	srcDescAttr = null;
									
									if (sourceElem.getAttribute("description").length() > 0)
										srcDescAttr = sourceElem.getAttribute("description");
									
									String	lastModifiedAttr = sourceElem.getAttribute("last_modified");
									// -1 marks "unknown". A non-numeric value fails the load the
									// same way a bad size does.
									long	lastModifiedAttrInt = -1;
									
									if (lastModifiedAttr.length() > 0)
										lastModifiedAttrInt = Long.parseLong(lastModifiedAttr);
									
									srcList[k] = new Source(urlAttr, srcFileNameAttr, sizeAttrInt,
											md5Attr, srcDescAttr, lastModifiedAttrInt);
								}
							}
							
							pkg.setSourceList(srcList);
							pkgArray.add(pkg);
						}
					}
					
					im.setPkgList(pkgArray.toArray(new Pkg[0]));
					imageArray.add(im);
				}
			}
			
			// convert to final array
			imageList = imageArray.toArray(new Image[0]);
			// The list and the flag are set only after the whole document has parsed, so a failed
			// parse leaves any earlier imageList in place.
			isXMLLoaded = true;
			
			if (is != null)
				is.close();
			
			return true;
		} catch (ParserConfigurationException pce) {
			log.print(Log.ERROR, pce.toString());
		} catch (FactoryConfigurationError fce) {
			log.print(Log.ERROR, fce.toString());
		} catch (SAXException se) {
			log.print(Log.ERROR, se.toString());
		} catch (IOException ioe) {
			log.print(Log.ERROR, ioe.toString());
		} catch (NumberFormatException nfe) {
			log.print(Log.ERROR, nfe.toString());
		}
		
		// This close runs only on the failure paths. A failure while closing is ignored because
		// the method already returns false.
		try {
			if (is != null)
				is.close();
		} catch (IOException ioe) {
		}
		
		return false;
	}
	
	/**
	 * Get meta data of all images.
	 * @return	true if there is no IO problem, false otherwise
	 */
	public boolean getMetaData() {
		// Every image is tried even after one fails, and the result is false if any single image
		// failed.
		boolean		status = true;
		
		for (int i = 0; i < imageList.length; i++) {
			// The platform is passed too, so a name used on several platforms is fetched for each.
			if (! getMetaData(imageList[i].getPlatform(), imageList[i].getName()))
				status = false;
		}
		
		return status;
	}
	
	/**
	 * Get header data (file name, size, MD5SUM, description, last modified) of requested platform+name.
	 * This is accomplished by opening the URL and only read the HTTP header. 
	 * The description is from the x-amz-meta-description header, which is different from the one defined in the XML.
	 * The XML description give more content on what is in the package, while the x-amz-meta-description is more general,
	 * e.g. Revision 24 Linux.
	 * This method must be called first before getting the source package file name, size, MD5 checksum or description in the Source object.
	 * @param plat		requested platform
	 * @param imageName	requested name
	 * @return			true if there are no IO problems, false otherwise.
	 */
	public boolean getMetaData(String plat, String imageName) {
		try {
			for (int i = 0; i < imageList.length; i++) {
				// A null plat skips the platform check, so the first image with this name on any
				// platform is used.
				if (plat != null && ! imageList[i].getPlatform().equals(plat) 
						|| ! imageList[i].getName().equals(imageName)) {
					continue;
				}
				
				// Metadata is fetched only once per image. A failed fetch does not set the flag,
				// so the next call fetches again.
				if (imageList[i].isMetaDataLoaded())
					return true;
				
				Pkg[]		pkgList = imageList[i].getPkgList();
				
				if (pkgList != null && pkgList.length > 0) {
					for (int j = 0; j < pkgList.length; j++) {
						Source[]	srcList = pkgList[j].getSourceList();
						
						// Each source opens its own connection and reads only the response
						// headers. The first IO error aborts the remaining sources and leaves the
						// flag unset.
						for (int k = 0; k < srcList.length; k++) {
							URL			url = new URL(srcList[k].getURL());
							HttpsURLConnection	httpsConn = (HttpsURLConnection)url.openConnection();
							
							httpsConn.setRequestProperty("Referer", "https://www.vendor.example/");
							httpsConn.setConnectTimeout(5000);
							httpsConn.connect();
							
							// This returns -1 when the server sends no Content-Length, and the
							// sizes of the enclosing package and image then treat that as 0.
							long		contentLength = httpsConn.getContentLengthLong();
							
							// This replaces the size given in the XML.
							srcList[k].setSize(contentLength);
							
							String		md5 = httpsConn.getHeaderField(HEADER_MD5SUM);
							
							// A missing header is stored as "", so after a fetch the checksum and
							// description are never null, unlike their values straight from the
							// XML.
							if (md5 == null)
								md5 = "";
								
							srcList[k].setMD5Sum(md5);
							
							String		desc = httpsConn.getHeaderField(HEADER_DESC);
							
							if (desc == null)
								desc = "";
								
							srcList[k].setDescription(desc);
							
							// This is in milliseconds since the epoch, or 0 when the header is
							// absent.
							long		lastModified = httpsConn.getLastModified();
							
							srcList[k].setLastModified(lastModified);
							
							httpsConn.disconnect();
						}
					}
				}
				
				imageList[i].setMetaDataLoaded(true);
				
				return true;
			}
		} catch (SocketTimeoutException ste) {
			log.print(Log.MSG, getClass().getName() + " - " + ste.getMessage());
		} catch (NoRouteToHostException nrtoe) {
			log.print(Log.MSG, getClass().getName() + " - " + nrtoe.getMessage());
		} catch (MalformedURLException mue) {
			log.print(Log.MSG, getClass().getName() + " - " + mue.getMessage());
		} catch (IOException ioe) {
			log.print(Log.MSG, getClass().getName() + " - " + ioe.getMessage());
		}
		
		// This is also returned when no image matches the name and platform.
		return false;
	}
	
	/**
	 * Get the HXE version attribute.
	 * @return	HXE version 
	 */
	public String getHXEVersion() {
		return hxeVersion;
	}
	
	/**
	 * Get the platform list (e.g. linux, mac) as an array of strings.
	 * @return		the platform list in an array string
	 */
	public ArrayList<String> getImagePlatformArray() {
		ArrayList<String>	array = new ArrayList<String>();
		
		// Each platform is listed once, in the order it first appears in the XML.
		for (int i = 0; i < imageList.length; i++)
			if (! array.contains(imageList[i].getPlatform()))
				array.add(imageList[i].getPlatform());
		
		return array;
	}
	
	/**
	 * Get the platform list (e.g. linux, mac) as an array.
	 * @return		the platform list in an array string
	 */
	public String[] getImagePlatformList() {
		ArrayList<String>	array = getImagePlatformArray();
		
		return array.toArray(new String[0]);
	}
	
	/**
	 * Get the platform name list (e.g. Linux, macOS) as an array.
	 * @return	String array of platform name
	 */
	public ArrayList<String> getImagePlatformNameArray() {
		ArrayList<String>	array = new ArrayList<String>();
		
		for (int i = 0; i < imageList.length; i++)
			if (! array.contains(imageList[i].getPlatformName()))
				array.add(imageList[i].getPlatformName());
		
		return array;
	}
	
	/**
	 * Get the platform name list (e.g. Linux, macOS) as an array.
	 * @return	String array of platform name
	 */
	public String[] getImagePlatformNameList() {
		ArrayList<String>	array = getImagePlatformNameArray();
		
		return array.toArray(new String[0]);
	}
	
	/**
	 * Get the image name list based on the platform as an array.
	 * @param plat String platform to get image name from
	 * @return		the image name list in an array string
	 */
	public ArrayList<String> getImageNameArray(String plat) {
		ArrayList<String>	array = new ArrayList<String>();
		
		for (int i = 0; i < imageList.length; i++)
			if (imageList[i].getPlatform().equals(plat))
				if (! array.contains(imageList[i].getName()))
					array.add(imageList[i].getName());
		
		return array;
	}
	
	/**
	 * Get the image name list based on the platform as an array.
	 * @param plat String platform to get image name from
	 * @return		the image name list in an array string
	 */
	public String[] getImageNameList(String plat) {
		ArrayList<String>	array = getImageNameArray(plat);
		
		return array.toArray(new String[0]);
	}
	
	/**
	 * Get the image name and image description list as an 2-dimension array.
	 * @return	two dimensional array of image name and image description
	 */
	public String[][] getImageNameDescriptionList(String plat) {
		ArrayList<Image>	imArray = new ArrayList<Image>();
		
		for (int i = 0; i < imageList.length; i++)
			if (imageList[i].getPlatform().equals(plat))
				imArray.add(imageList[i]);
		
		// Each row is { name, description } for one image on the platform, in XML order.
		String[][]			list = new String[imArray.size()][2];
		
		for (int i = 0; i < list.length; i++) {
			Image	im = imArray.get(i);
			
			list[i][0] = im.getName();
			list[i][1] = im.getDescription();
		}
		
		return list;
	}
	
	/**
	 * Get the list of Image objects by platform.
	 * @param platform	the platform
	 * @return			a list of Image objects
	 */
	public Image[] getImageListByPlatform(String platform) {
		ArrayList<Image>	imArray = new ArrayList<Image>();
		
		for (int i = 0; i < imageList.length; i++) 
			if (imageList[i].getPlatform().equals(platform))
				imArray.add(imageList[i]);
		
		return imArray.toArray(new Image[0]);
	}
	
	/**
	 * Get the list of Image objects by platform name.
	 * @param platName	the platform name
	 * @return			a list of Image objects
	 */
	public Image[] getImageListByPlatformName(String platName) {
		ArrayList<Image>	imArray = new ArrayList<Image>();
		
		for (int i = 0; i < imageList.length; i++) 
			if (imageList[i].getPlatformName().equals(platName))
				imArray.add(imageList[i]);
		
		return imArray.toArray(new Image[0]);
	}
	
	/**
	 * Get the image object for the specified platform + image name.
	 * @param platform the platform
	 * @param imageName the image name
	 * @return		image object
	 */
	public Image getImage(String platform, String imageName) {
		// The first image matching both the name and the platform wins.
		for (int i = 0; i < imageList.length; i++)
			if (imageList[i].getName().equals(imageName) 
					&& imageList[i].getPlatform().equals(platform))
				return imageList[i];
		
		return null;
	}
	
	/**
	 * Get the package object
	 * @param platform the platform string identifier
	 * @param imageName the image name 
	 * @param packageName the package name
	 * @return		package object
	 */
	public Pkg getPkg(String platform, String imageName, String packageName) {
		Image		im = getImage(platform, imageName);
		
		if (im != null)
			return im.getPkg(packageName);
		
		return null;
	}
	
	/**
	 * Print XML information.
	 */
	public void printXML() {
		for (int i = 0; i < imageList.length; i++) {
			Pkg[]		pkgList = imageList[i].getPkgList();
			
			for (int j = 0; j < pkgList.length; j++) {
				System.out.println("\tPackage name=" + pkgList[j].getName());
				System.out.println("\tPackage description=" + pkgList[j].getDescription());
				System.out.println("\tPackage file name=" + pkgList[j].getFileName());
				System.out.println("\tPackage selected=" + pkgList[j].isSelected());
				System.out.println("\tPackage require=" + pkgList[j].isRequired());
				System.out.println("\tPackage dependency=" + pkgList[j].getDependency());
				
				Source[]	srcList = pkgList[j].getSourceList();
				
				for (int k = 0; k < srcList.length; k++) {
					System.out.println("\t\tURL=" + srcList[k].getURL());
					System.out.println("\t\tfile name=" + srcList[k].getFileName());
					System.out.println("\t\tsize=" + srcList[k].getSize());
					System.out.println("\t\tMD5SUM=" + srcList[k].getMD5Sum());
					System.out.println("\t\tdescription=" + srcList[k].getDescription());
					System.out.println("\t\tlast modified=" + srcList[k].getLastModified());
				}
				
				System.out.println("");
			}
		}
	}
	
	/**
	 * One image for one platform, made up of its packages.
	 */
	public class Image {
		public Image(String platform, String platformName, String description, String imageName) {
			this.platform = platform;
			this.platformName = platformName;
			this.description = description;
			this.imageName = imageName;
		}
		
		public String getPlatform() {
			return platform;
		}
		
		public String getPlatformName() {
			return platformName;
		}
		
		public String getDescription() {
			return description;
		}
		
		public String toString() {
			return description;
		}
		
		/**
		 * Get the imageName (not the package file file name).
		 * @return image name
		 */
		public String getName() {
			return imageName;
		}

		public void setPkgList(Pkg[] pkgList) {
			this.pkgList = pkgList;
		}
		
		/**
		 * Get the package array 
		 * @return	the package array
		 */
		public Pkg[] getPkgList() {
			return pkgList;
		}
		
		/**
		 * Get a Pkg object by package name.
		 * @param name	the package name
		 * @return		the package object
		 */
		public Pkg getPkg(String name) {
			// The first package whose name equals the argument is returned, or null if none
			// matches.
			for (int i = 0; i < pkgList.length; i++)
				if (pkgList[i].getName().equals(name))
					return pkgList[i];
			
			return null;
		}

		/**
		 * Get a Pkg object by package file name.
		 * @param fileName	the package file  name
		 * @return		the package object
		 */
		public Pkg getPkgByFileName(String fileName) {
			for (int i = 0; i < pkgList.length; i++)
				if (pkgList[i].getFileName().equals(fileName))
					return pkgList[i];
			
			return null;
		}
		
		/**
		 * Get the package name list as array.
		 * @return	package name array
		 */
		public ArrayList<String> getPkgNameArray() {
			ArrayList<String>	list = new ArrayList<String>();
			
			for (int i = 0; i < pkgList.length; i++)
				if (! list.contains(pkgList[i].getName()))
					list.add(pkgList[i].getName());
			
			return list;
		}
		
		/**
		 * Get the package name list as array.
		 * @return	package name array
		 */
		public String[] getPkgNameList() {
			ArrayList<String>	list = getPkgNameArray();
			
			return list.toArray(new String[0]);
		}
		
		/**
		 * Get the package name and description list.
		 * @return	2D array of package names and description
		 */
		public String[][] getPkgNameDescriptionList() {
			Pkg[]				pkgList = getPkgList();
			String[][]			list = new String[pkgList.length][2];
			
			for (int i = 0; i < list.length; i++) {
				list[i][0] = pkgList[i].getName();
				list[i][1] = pkgList[i].getDescription();
			}
			
			return list;
		}

		/**
		 * Get the size of the image (in bytes).
		 * @return		the size of the image
		 */		
		public long getImageSize() {
			// Negative package sizes are meant to count as zero, so this always sums the packages
			// in order.
			long		totalSize = 0;
			
			for (int i = 0; i < pkgList.length; i++) {
				long	size = pkgList[i].getSize();
				
				if (size < 0)
					size = 0;
				
				totalSize += pkgList[i].getSize();
			}
			
			return totalSize;
		}
		
		public void setMetaDataLoaded(boolean loaded) {
			isMetaDataLoaded = loaded;
		}
		
		public boolean isMetaDataLoaded() {
			return isMetaDataLoaded;
		}
		
		String			imageName =  "";
		String			description = "";
		String			platform = "";
		String			platformName = "";
		/**
		 * This becomes true only after getMetaData has read the headers of every source of this
		 * image.
		 */
		Boolean			isMetaDataLoaded = false;
		Pkg[]			pkgList = new Pkg[0];
	}
	
	/**
	 * One downloadable package inside an image, made up of one or more sources.
	 */
	public class Pkg {
		public Pkg(String name, String description, String detailDescription, String fileName, String md5Sum,
				   boolean selected, boolean required, String dependency) {
			this.packageName = name;
			this.description = description;
			this.detailDescription = detailDescription;
			this.fileName = fileName;
			this.md5Sum = md5Sum;
			this.selected = selected;
			this.required = required;
			this.dependency = dependency;
		}
		
		public String getName() {
			return packageName;
		}

		public String getDescription() {
			return description;
		}
		
		public String getDetailDescription() {
			return detailDescription;
		}
		
		public String toString() {
			if (required)
				return description + " " + HXEResourceBundle.getMsg("required");
			else
				return description;
		}
		
		public String getFileName() {
			// With no file name of its own, the package falls back to its first source. This
			// throws if the source list is empty.
			if (fileName.length() > 0)
				return fileName;
			
			return sourceList[0].getFileName();
		}
		
		public String[] getSourceFileNameList() {
			String[]			list = new String[sourceList.length];
			
			for (int i = 0; i < list.length; i++)
				list[i] = sourceList[i].getFileName();
			
			return list;
		}
		
		public String getMD5Sum() {
			// The package checksum comes first. A source checksum is used only when there is
			// exactly one source, because there is no single sum for several parts.
			if (md5Sum.length() > 0)
				return md5Sum;
			
			if (sourceList.length == 1)
				return sourceList[0].getMD5Sum();
			
			return "";
		}
		
		
		public boolean isSelected() {
			return selected;
		}
		
		public boolean isRequired() {
			return required;
		}
		
		public String getDependency() {
			return dependency;
		}
		
		public void setSourceList(Source[] sources) {
			this.sourceList = sources;
		}
		
		public Source[] getSourceList() {
			return sourceList;
		}
		
		public long getSize() {
			long		totalSize = 0;
			
			// Sources with an unknown size (-1) count as 0, so the total is a lower bound until
			// the metadata is loaded.
			for (int i = 0; i < sourceList.length; i++) {
				long	size = sourceList[i].getSize();
				
				if (size < 0)
					size = 0;
				
				totalSize += size;
			}
			
			return totalSize;
		}
		
		String			packageName = "";
		String			description = "";
		String			detailDescription = "";
		String			fileName = "";
		String			md5Sum = "";
		boolean			selected = false;
		boolean			required = false;
		String			dependency = "";
		Source[]		sourceList = new Source[0];
	}
	
	/**
	 * One downloadable file of a package. The size, checksum, description and last-modified time
	 * come from the XML first and are overwritten by getMetaData.
	 */
	public class Source {
		public Source(String url, String fileName, long size, String md5Sum, String description, long lastModified) {
			this.url = url;
			this.fileName = fileName;
			this.srcSize = size;
			this.md5Sum = md5Sum;
			this.description = description;
			this.lastModified = lastModified;
		}
		
		public String getURL() {
			return url;
		}
		
		public String getFileName() {
			return fileName;
		}
		
		public void setSize(long size) {
			srcSize = size;
		}
		
		public long getSize() {
			return srcSize;
		}
		
		public void setMD5Sum(String md5Sum) {
			this.md5Sum = md5Sum;
		}
		
		public String getMD5Sum() {
			return md5Sum;
		}
		
		public void setDescription(String description) {
			this.description = description;
		}
		
		public String getDescription() {
			return description;
		}
		
		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}
		
		public long getLastModified() {
			return lastModified;
		}
		
		String			url = "";
		String			fileName = "";
		/**
		 * -1 means the size is unknown, both here and as parsed from the XML.
		 */
		long			srcSize = -1;
		String			md5Sum = null;
		String			description = null;
		long			lastModified = -1;
	}
	
	final String	XML_URL_TEMPLATE = "https://downloads.vendor.example/hanaexpress/HANA2latest/HXEImageInfo.xml";
	final String	IMAGE_TAG = "image";
	final String	PACKAGE_TAG = "package";
	final String	SOURCE_TAG = "source";
	public final static String	HEADER_MD5SUM = "x-amz-meta-md5sum";
	public final static String	HEADER_DESC = "x-amz-meta-description";
	
	String			folderVersion = null;
	String			hxeVersion = "";
	String			xml_url = XML_URL_TEMPLATE;
	Log				log = null;
	Image[]			imageList = new Image[0];
	boolean			isXMLLoaded = false;
}

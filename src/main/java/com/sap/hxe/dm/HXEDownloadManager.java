/*
 * Downloads installer or VM package files for a chosen platform and image, either through a Swing
 * window or from command-line arguments, and on some systems goes on to install the downloaded
 * installer packages. The constructor loads the profile, proxy and last save folder, then either
 * builds the window in initialize or leaves the console path to main, which calls
 * initializeConsole and then startConsoleDownload. Both paths check free disk space and, on 64-bit
 * Linux, physical memory. They then hand each package to its own HXEDownloader thread and poll it
 * until it ends. In the window, the platform and image boxes drive updateTable, whose model rows
 * feed a DownloadInstallTask worker that writes progress back into the status column. Swing
 * changes made from other threads go through runOnEventThread, and a shutdown hook writes the save
 * folder and proxy back to the profile on exit.
 */
package com.sap.hxe.dm;

import com.sap.hxe.dm.lang.HXEResourceBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Main class for HXE Download Manager.
 */
public class HXEDownloadManager implements ExecProcessInterface, DownloadProgressInterface
{

	/**
	 * The one instance created in main. The install steps pass it to ExecProcess, and the GUI
	 * download passes it to HXEDownloader, as the ExecProcessInterface object, so the text they
	 * report arrives in appendOutput of this object.
	 */
	private static HXEDownloadManager hxeDownloadManager;

	private JFrame frmSapHanaExpress;
	
	private JComboBox cbPlatform;
	
	private JComboBox cbType;
	/**
	 * Replaced by a new model each time the platform changes, so a reference kept to an older
	 * model shows the previous platform's images.
	 */
	private DefaultComboBoxModel cbTypeModel;
	
	private JTextField tfSaveDir;
	private JButton btnBrowse;
	
	private JScrollPane spTable;
	private JTable table;
	/**
	 * Rebuilt by updateTable on every image change. The download, install and button code read
	 * this field when they run, so they work on the rows of the image selected at that moment.
	 */
	private PkgTableModel tblModel;
	
	private JButton btnDownload;

	/**
	 * Bytes per MB (1,048,576), used to turn byte counts into the whole-MB figures in the size
	 * column and in the not-enough-space message.
	 */
	final long MB = (1024L * 1024L);

	//The Object[] need to be declared sequentially because we reference it by index 0-3
	final Object[] COLUMN_HEADER = new Object[] { HXEResourceBundle.getMsg("select"), HXEResourceBundle.getMsg("package"), HXEResourceBundle.getMsg("size"), HXEResourceBundle.getMsg("status") };

	/**
	 * Looked up through Util.getPropertyEnv before each download to set numberConn; unset or empty
	 * keeps DEFAULT_NUMBER_CONN.
	 */
	final String PARALLEL_DOWNLOAD_PROP = "PARALLEL_DOWNLOAD";
	/**
	 * Number of connections given to each HXEDownloader when PARALLEL_DOWNLOAD is unset, empty or
	 * not a number.
	 */
	public final static int DEFAULT_NUMBER_CONN = 8;

	/**
	 * Fixed row positions in the installer image's table. install and extractTar read checkboxes
	 * and Pkg objects only through these, so they match only while the installer table lists its
	 * packages in this order.
	 */
	final int DOC_ROW = 0; //The documents row
	final int INSTALLER_SERVER_ROW = 1; //The installer server row
	final int INSTALLER_XSA_ROW = 2; //The installer XS Advance row
	final int INSTALLER_CLIENT_ROW = 3; //The installer client row
	final int INSTALLER_LANG_ROW = 4; //The installer TA row

	/**
	 * The VM image's counterparts sit at the same row positions as the installer ones.
	 */
	final int VM_SERVER_ROW = 1; //The VM server row
	final int VM_XSA_ROW = 2; //The VM XS Advance row
	final int VM_CLIENT_ROW = 3; //The VM client row
	final int VM_LANG_ROW = 4; //The VM TA row

	final int INSTALL_CANCEL = 1000; //User cancelled install
	
	/**
	 * Separator used to build the absolute path of the info file in getUserHXEVersion.
	 */
	final String FS = File.separator;

	/**
	 * Caption shared by every dialog this class opens.
	 */
	String title = HXEResourceBundle.getMsg("hxe_title");

	public Log log = null;
	private Profile profile = null;

	public HXEImageInfo imageInfo = null;

	private DownloadInstallTask dwTask = null;

	private String proxyHost = null;
	private String proxyPort = null;
	
	/**
	 * Starts from the profile or the user's Downloads folder and is replaced by -d or by the text
	 * field. It is set to null when a check on it fails, so the shutdown hook does not store a
	 * folder that was refused.
	 */
	private String saveDir = null;

	/**
	 * Recomputed from PARALLEL_DOWNLOAD before each GUI download and in initializeConsole. After
	 * that parsing it is never below 1.
	 */
	private int numberConn = DEFAULT_NUMBER_CONN;

	private JPanel pnProgress;
	private JScrollPane spProgress;
	private JScrollBar vsbProgress;
	private JTextArea taProgress;
	private JButton btnQuit;

	/**
	 * Static so that the Runnable queued in main can hide it once the window exists.
	 */
	private static JWindow splashWindow = null;
	
	private boolean isConsole = false;

	/**
	 * Filled by parseArgs from the positional arguments and read by initializeConsole and
	 * startConsoleDownload. On the GUI path both stay null.
	 */
	private HXEImageInfo.Image consoleDownloadImage = null;
	private HXEImageInfo.Pkg[] consoleDownloadPkgList = null;

	private String user = null;
	/**
	 * Set by getUserHXEVersion only for an <sid>adm-style user whose info file has the value. When
	 * set, it is passed to HXEImageInfo before any image list is loaded.
	 */
	private String hxe_version = null;

	private JLabel lblVersion;
	private JTextPane tpVersion;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) 
	{
		// No arguments selects the window; any argument, even -h, takes the console path.
		if (args.length == 0) //GUI
		{
			// The splash is shown on the launching thread before the window is built, so something
			// is on screen while the constructor loads the profile and contacts the download
			// server.
			splashWindow = new JWindow();
			//display splash window
			ImageIcon imageIcon = new ImageIcon(HXEDownloadManager.class.getResource("splash.jpg"));
			int imageIconWidth = imageIcon.getIconWidth();
			int imageIconHeight = imageIcon.getIconHeight();
			splashWindow.getContentPane().add(new JLabel("", imageIcon, SwingConstants.CENTER));
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			int screenWidth = gd.getDisplayMode().getWidth();
			int screenHeight = gd.getDisplayMode().getHeight();
			// Centers the splash. For a 1920x1080 screen and a 600x400 image, the top-left corner
			// lands at (960-300, 540-200) = (660, 340).
			splashWindow.setBounds((screenWidth / 2) - (imageIconWidth / 2), (screenHeight / 2) - (imageIconHeight / 2), imageIconWidth, imageIconHeight);
			splashWindow.setVisible(true);

			// The frame is built and shown on the event thread. The splash is hidden only after
			// the constructor has returned.
			EventQueue.invokeLater(new Runnable() 
			{
				public void run() 
				{
					try 
					{
						hxeDownloadManager = new HXEDownloadManager(false/*isConsole*/, null/*args*/);
						splashWindow.setVisible(false);
						hxeDownloadManager.frmSapHanaExpress.setVisible(true);
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			});
		}
		else //console
		{
			// The exit status is 1 when parsing or a check in initializeConsole fails, or when any
			// package fails to download, and 0 otherwise. -h and -X end the process with 0 from
			// inside parseArgs.
			hxeDownloadManager = new HXEDownloadManager(true/*isConsole*/, args);
			if (!hxeDownloadManager.initializeConsole(args))
				System.exit(1);
			if (!hxeDownloadManager.startConsoleDownload())
				System.exit(1);
			System.exit(0);
		}
	}

	/**
	 * Constructor.
	 */
	public HXEDownloadManager(boolean console, String[] args)
	{
		// Order matters here: the log must exist before anything prints, the installed version
		// must be known before HXEImageInfo is created, and the proxy must be set before
		// initialize contacts the server.
		isConsole = console;
		
		log = new Log("hxedm");

		if (args == null)
		{
			log.print(Log.MSG, HXEResourceBundle.getMsg("command_line_option", ""));
		}
		else
		{
			// Logs at most 25 arguments of at most 2048 characters each, so the text stays
			// bounded: 25 x (2048 + 1 space) = 51,225 characters, under the 65,536 initial
			// capacity.
			StringBuffer sb = new StringBuffer(65536); //max
			int argv = args.length;
			if (argv > 25)
				argv = 25;
			for (int i=0; i<argv; i++)
			{
				String tmp = args[i];
				if (tmp.length() > 2048) //silently truncate
					tmp = tmp.substring(0, 2048);
				sb.append(tmp + " "); 
			}
			log.print(Log.MSG, HXEResourceBundle.getMsg("command_line_option", sb.toString()));
		}

		getUserHXEVersion();
		
		profile = new Profile(log, ".hxedm");
		profile.load();

		proxyHost = profile.getProperty("", ProfileData.PROXY_HOST); //global section
		proxyPort = profile.getProperty("", ProfileData.PROXY_PORT); //global section
		saveDir = profile.getLastSaveDir(); //dir section

		// With no stored folder, the default is Downloads under the user's home directory.
		if ((saveDir == null) || (saveDir.length() == 0))
			saveDir = System.getProperty("user.home") + Util.FILE_SEP + "Downloads"; //default download dir

		// The stored proxy is applied only when both host and port are present; a host without a
		// port is ignored here.
		if ((proxyHost != null) && (proxyPort != null))
			Util.setProxy(proxyHost, proxyPort);

		imageInfo = new HXEImageInfo(log);
		if ((hxe_version != null) && (hxe_version.length() > 0))
			imageInfo.setFolderVersion(hxe_version);

		// Console mode builds no Swing components, so frmSapHanaExpress and the other widget
		// fields stay null there.
		if (!isConsole)
			initialize();

		// Added on both paths, so the profile is saved on any normal JVM exit, including the
		// System.exit calls in main, promptProxy and the quit button.
		addShutdownHook();
	}

	/**
	 * Read the installed HXE version when running as a <sid>adm user.
	 */
	private void getUserHXEVersion()
	{
		// Only a six-character name of three lowercase letters followed by "adm" qualifies. For
		// "abcadm", the SID is "ABC" and the file read is /usr/sap/ABC/SYS/global/hdb/hxe_info.txt
		// when the separator is "/".
		user = System.getProperty("user.name", null);
		if ((user != null) && (user.length() == 6) && user.matches("[a-z][a-z][a-z]adm"))
		{
			String SID = user.substring(0, 3).toUpperCase();
			String hxe_info = FS + "usr" + FS + "sap" + FS + SID + FS + "SYS" + FS + "global" + FS + "hdb" + FS + "hxe_info.txt";
			// The file is read as INI sections. A null result, a missing hxe_version section or a
			// missing key each leave hxe_version null.
			Map<String, Properties> hm = Util.readINI(hxe_info);
			if (hm != null)
			{
				Properties hxeProp = hm.getOrDefault("hxe_version", null);
				if (hxeProp != null)
					hxe_version = hxeProp.getProperty("HANA, express edition", null);
			}
		}
	}

	/**
	 * Initialize the console contents.
	 */
	private boolean initializeConsole(String[] args)
	{
		// parseArgs runs first because it sets saveDir, the proxy and the package list, and it
		// loads the image XML that the version line below reads.
		if (!parseArgs(args))
			return false;

		log.print(Log.MSG, "", true);
		log.print(Log.MSG, "SAP HANA, express edition version: " + imageInfo.getHXEVersion(), true);
		log.print(Log.MSG, "", true);

		// Each refusal also clears saveDir, so the shutdown hook will not remember a folder that
		// failed the check.
		File saveDirFile = new File(Util.parseFilePath(saveDir)); 
		if (!saveDirFile.exists() || !saveDirFile.isDirectory()) //make sure that the save folder exist
		{
			log.showError(HXEResourceBundle.getMsg("dir_not_exist", saveDir));
			saveDir = null;
			return false;
		}

		if (!saveDirFile.canWrite()) //make sure that I can write to the save folder
		{
			log.showError(HXEResourceBundle.getMsg("not_writable", saveDir));
			saveDir = null;
			return false;
		}

		//check PARALLEL_DOWNLOAD env
		String s = Util.getPropertyEnv(PARALLEL_DOWNLOAD_PROP);
		if (s == null)
			s = "";

		log.print(Log.DEBUG, PARALLEL_DOWNLOAD_PROP + "=" + s);

		if (s.length() > 0)
		{
			try {
				// Parsing works as follows: "4" gives 4, and "0" or "-3" is raised to 1. "four"
				// falls back to 8 with a warning, and an unset or empty value gives 8 silently.
				numberConn = Integer.parseInt(s);
				if (numberConn < 1)
					numberConn = 1;
				log.print(Log.MSG, HXEResourceBundle.getMsg("download_in_one_conn", String.valueOf(numberConn)));
			} catch (NumberFormatException nfe) 
			{
				numberConn = DEFAULT_NUMBER_CONN;
				log.print(Log.WARN, HXEResourceBundle.getMsg("invalid_parallel_dw_prop", PARALLEL_DOWNLOAD_PROP));
			}
		}
		else
		{
			numberConn = DEFAULT_NUMBER_CONN;
		}

		// The space needed is the sum of the package sizes minus what is already on disk, so a
		// resumed download needs room only for the bytes still missing.
		long availableSpace = saveDirFile.getFreeSpace();
		long totalPkgSize = 0;
		for (int i=0; i<consoleDownloadPkgList.length; i++)
		{
			long pkgSize = consoleDownloadPkgList[i].getSize();
			String dwFile = saveDir + Util.FILE_SEP + consoleDownloadPkgList[i].getFileName();
			File dwFileFile = new File(Util.parseFilePath(dwFile)); 
			// A file with the package's full name counts in full. Otherwise the numbered part
			// files next to it are summed instead.
			if (dwFileFile.isFile()) //we have the download package
				pkgSize -= dwFileFile.length(); //subtract the size that we already have
			else
			{
				// Cuts the extension off the full path. For package file hxe.tgz in /d, the prefix
				// is /d/hxe, and the loop probes /d/hxe.000 to /d/hxe.009, then /d/hxe.010 to
				// /d/hxe.099.
				String dwFileNamePrefix = dwFile;
				if (consoleDownloadPkgList[i].getFileName().lastIndexOf(".") > 0) //file has extension
					dwFileNamePrefix = dwFileNamePrefix.substring(0, dwFileNamePrefix.lastIndexOf("."));
				for (int j=0; j<100; j++)
				{
					String splitFileName = dwFileNamePrefix + ".00" + j;
					if (j >= 10)
						splitFileName = dwFileNamePrefix + ".0" + j;

					File splitFileFile = new File(Util.parseFilePath(splitFileName)); 
					if (splitFileFile.isFile()) //we have the split file
						pkgSize -= splitFileFile.length(); //subtract the size that we already have
				}
			}
			totalPkgSize += pkgSize;
		}
		
		if (availableSpace < totalPkgSize) //not enough space to store the zip file
		{
			// Reports the shortfall in whole MB, rounded down but at least 1. A 500,000-byte gap
			// gives 0 and is shown as 1; a 3,500,000-byte gap gives 3.
			long requireSpace = (totalPkgSize - availableSpace)/MB;
			if (requireSpace <= 0)
				requireSpace = 1; // at least 1 MB
			String msg = HXEResourceBundle.getMsg("not_enough_space", saveDir, String.valueOf(requireSpace));
			log.showError(msg);
			return false;
		}

		//get download image platform
		String plat = consoleDownloadImage.getPlatform(); 
		String imageName = consoleDownloadImage.getName();
		// The console compares the image's platform id, such as linuxx86_64, whereas the GUI
		// compares the display name from the platform box. The memory check runs only when the
		// image targets the OS the tool is running on.
		if ((plat.equalsIgnoreCase("linuxx86_64") && Util.isOSPlatform(Util.LINUX_X86_64)) || //we are running on Linux/x86-64
				(plat.equalsIgnoreCase("linuxppc64le") && Util.isOSPlatform(Util.LINUX_POWER))) //we are running on Linux/PowerPC (little endian)
		{
			int requireMemory = 0; //no required  memory by default
			boolean isServerSelected = false;
			boolean isXSASelected = false;
			// Scans the chosen files for the server and XSA packages of the vm or installer image.
			// When both are chosen, the XSA requirement of 12 wins over 8.
			for (int i=0; i<consoleDownloadPkgList.length; i++)
			{
				String fName = consoleDownloadPkgList[i].getFileName();
				if ((imageName.equals("vm") && fName.equals("hxe.ova")) || 
					(imageName.equals("installer") && fName.equals("hxe.tgz")))
				{
					isServerSelected = true;
				}
				else if ((imageName.equals("vm") && fName.equals("hxexsa.ova")) || 
						(imageName.equals("installer") && fName.equals("hxexsa.tgz")))
				{
					isXSASelected = true;
				}
			}
			//we are running on 64-bit Linux, check physical memory
			if (isXSASelected)
			{
				requireMemory = 12; //we need 12 GB for HXE with XSA
			}
			else if (isServerSelected)
			{
				requireMemory = 8; //we needs 8 GB for HXE without XSA
			}
			if (requireMemory > 0) //required memory > 0 GB
			{
				// A reading of 0 means free could not be run or parsed, so the warning is skipped.
				// In console mode a shortfall only warns, and the download still goes ahead.
				int physicalMemory = getPhysicalMemory();
				if ((physicalMemory > 0) && (requireMemory > physicalMemory)) //physical memory < requireMemory 
				{
					log.showWarning(HXEResourceBundle.getMsg("warn_no_enough_memory_console", 
							String.valueOf(requireMemory), String.valueOf(physicalMemory)));
				}
			}
		}
		
		return true;
	}

	/**
	 * Parse arguments.
	 */
	private boolean parseArgs(String[] args)
	{
		// Option errors do not stop the scan: status turns false but the loop continues, so one
		// run reports every bad option.
		boolean showHelp = false;
		boolean showExtendedHelp = false;

		boolean status = true;

		ArrayList<String> noFlagArgList = new ArrayList<String>();
		
		for (int i=0; i<args.length; i++)
		{
			// Both the current token and the next one are cut to 2048 characters. Option values
			// are taken from the cut next token.
			String tmp = args[i];
			if (tmp.length() > 2048) //silently truncate
				tmp = tmp.substring(0, 2048);
			String tmp2 = "";
			if (i+1 < args.length)
			{
				tmp2 = args[i+1];
				if (tmp2.length() > 2048) //silently truncate
					tmp2 = tmp2.substring(0, 2048);
			}
			if (tmp.equals("-d"))
			{
				i++;
				if (i < args.length)
					saveDir = tmp2;
				else
				{
					log.print(Log.ERROR, HXEResourceBundle.getMsg("missing_option_value", "save directory", "-d"), true);
					status = false;
				}
			}
			else if (tmp.equals("-h"))
			{
				showHelp = true;
			}
			else if (tmp.equals("--ph"))
			{
				i++;
				if (i < args.length)
					proxyHost = tmp2;
				else
				{
					log.print(Log.ERROR, HXEResourceBundle.getMsg("missing_option_value", "proxy host", "--ph"), true);
					status = false;
				}
			}
			else if (tmp.equals("--pp"))
			{
				i++;
				if (i < args.length)
					proxyPort = tmp2;
				else
				{
					log.print(Log.ERROR, HXEResourceBundle.getMsg("missing_option_value", "proxy port", "--pp"), true);
					status = false;
				}
			}
			else if (tmp.equals("-X"))
			{
				showHelp = true;
				showExtendedHelp = true;
			}
			else if (tmp.startsWith("-"))
			{
				// Any other dash token is rejected, including the single-dash spellings -ph and
				// -pp.
				log.print(Log.ERROR, HXEResourceBundle.getMsg("unknown_option", args[i]), true);
				status = false;
			}
			else //everything else which does not start with "-"
			{
				// Positional tokens keep their order: platform, image, then one or more file
				// names.
				noFlagArgList.add(tmp);
			}
		}

		if ((proxyHost != null) && (proxyPort != null))
			Util.setProxy(proxyHost, proxyPort);

		// Help wins over every error: -h or -X prints usage and ends the process with 0 even when
		// another option was bad.
		if (showHelp)
		{
			printUsage(showExtendedHelp);
			System.exit(0);
		}
		else if (!status)
			return false;

		// Fewer than three positional arguments means no file was named. Usage is not printed in
		// that case.
		if (noFlagArgList.size() < 3)
		{
			log.print(Log.ERROR, HXEResourceBundle.getMsg("invalid_number_options"), true);
			return false;
		}
		
		if ((proxyHost != null) && (proxyPort != null))
			Util.setProxy(proxyHost, proxyPort);

		if ((hxe_version != null) && (hxe_version.length() > 0))
			log.print(Log.MSG, HXEResourceBundle.getMsg("select_hxe_version", hxe_version), true);
		
		//retrieve the download image info
		log.print(Log.MSG, HXEResourceBundle.getMsg("connect_dw_server"), true);
		// The image XML must load before the platform, image and file names can be checked against
		// it. A failure is reported as missing internet access.
		if (!imageInfo.loadXML())
		{
			log.print(Log.ERROR, HXEResourceBundle.getMsg("console_no_internet"), true);
			return false;
		}
		
		//validate the platform
		String plat = noFlagArgList.get(0); 
		if (imageInfo.getImagePlatformArray().contains(plat) == false)
		{
			log.print(Log.ERROR, HXEResourceBundle.getMsg("invalid_platform_option", plat), true);
			log.print(Log.ERROR, HXEResourceBundle.getMsg("run_help_for_platform_options"), true);
			return false;
		}
		
		//validate the image type
		consoleDownloadImage = imageInfo.getImage(plat, noFlagArgList.get(1));
		if (consoleDownloadImage == null)
		{
			log.print(Log.ERROR, HXEResourceBundle.getMsg("invalid_image_option", noFlagArgList.get(1)), true);
			log.print(Log.ERROR, HXEResourceBundle.getMsg("run_help_for_image_options"), true);
			return false;
		}
		
		//get the meta data
		imageInfo.getMetaData(plat, noFlagArgList.get(1));
		
		//validate the packages
		ArrayList<HXEImageInfo.Pkg> dwPkgArray = new ArrayList<HXEImageInfo.Pkg>();
		// File names are matched starting from the third positional argument. The first unknown
		// name stops parsing, and a name given twice is added to the list twice.
		for (int i=2; i<noFlagArgList.size(); i++)
		{
			HXEImageInfo.Pkg pkg = consoleDownloadImage.getPkgByFileName(noFlagArgList.get(i));
			if (pkg == null)
			{
				log.print(Log.ERROR, HXEResourceBundle.getMsg("invalid_pkg_filename_option", noFlagArgList.get(i)), true);
				log.print(Log.ERROR, HXEResourceBundle.getMsg("run_help_for_pkg_options"), true);
				return false;
			}
			dwPkgArray.add(pkg);
		}

		// From here on, consoleDownloadPkgList holds the packages in the order they were named.
		consoleDownloadPkgList = dwPkgArray.toArray(new HXEImageInfo.Pkg[0]);

		return true;
	}

	/**
	 * Print usage.
	 */
	private void printUsage(boolean showExtendedHelp)
	{
		System.out.println("HXEDownloadManager [( [-h|-X] | [-d <save_directory>] [--ph <proxy_host>] [--pp <proxy_port>] <platform> <image> < file>... )]");
		System.out.println("");
		System.out.println("   where:");
		System.out.println("   -h                  Print help");
		System.out.println("   -X                  Print extended help");
		System.out.println("");
		System.out.println("   -d <save_directory> Directory where to save the download file(s).");
		if (Util.isOSPlatform(Util.WINDOWS))
			System.out.println("                       Default is %USERPROFILE%\\Downloads.");
		else
			System.out.println("                       Default is ~/Downloads.");
		System.out.println("   --ph <proxy_host>   Proxy host name or IP address");
		System.out.println("   --pp <proxy_port>   Proxy port");
		System.out.println("");
		
		// Plain help needs no network. Extended help loads the image XML to list the valid values
		// and stops after an error line if that load fails.
		if (!showExtendedHelp)
		{
			System.out.println("   <platform>          Platform to download");
			System.out.println("   <image>             Type of image to download");
			System.out.println("   < file>              File(s) to download");
		}
		else
		{
			//retrieve the download image info
			if (!imageInfo.loadXML())
			{
				log.print(Log.ERROR, HXEResourceBundle.getMsg("console_no_internet"), true);
				return;
			}
			System.out.println("For SAP HANA, express edition version " + imageInfo.getHXEVersion() + ":");
			System.out.println("");
			System.out.println("   <platform>          Platform.  Valid values are: " + getPlatformOptions() + ".");

			System.out.println("   <image>             Image type:");
			String[] platList = imageInfo.getImagePlatformList();
			for (int i=0; i<platList.length; i++)
				System.out.println("                       Valid values for \"" + platList[i] + "\" platform are: " 
						+ getImageOptions(platList[i]) + ".");

			System.out.println("   < file>...           File(s) to download");
			System.out.println("");
			
			//loop thru all the platform
			for (int i=0; i<platList.length; i++)
			{
				//loop thru all the image
				HXEImageInfo.Image[] imageList = imageInfo.getImageListByPlatform(platList[i]);
				for (int j=0; j<imageList.length; j++)
				{
					System.out.println("Valid < file> for \"" + platList[i] + "\" platform and \"" + imageList[j].getName() + "\" image:");
					HXEImageInfo.Pkg[] pkg = imageList[j].getPkgList();
					for (int k=0; k<pkg.length; k++)
					{
						System.out.println("   * " + pkg[k].getFileName() + " (" + pkg[k].getDescription() + ")");
					}
					System.out.println("");
				}
			}
		}
	}

	/**
	 * Joins the platform ids with ", " and drops the last two characters, so [a, b] gives "a, b".
	 * Ids of 64 or more characters are left out.
	 */
	private String getPlatformOptions()
	{
		StringBuffer sb = new StringBuffer(512);
		String[] platList = imageInfo.getImagePlatformList();
		for (int i=0; i<platList.length; i++)
		{
			if (platList[i].length() < 64) //simple defense
				sb.append(platList[i] + ", ");
		}
		return sb.substring(0, sb.length() - 2); //remove the extra chars at the end
	}

	/**
	 * Same joining rule, applied to the image names of one platform.
	 */
	private String getImageOptions(String plat)
	{
		StringBuffer sb = new StringBuffer(512);
		HXEImageInfo.Image[] imageList = imageInfo.getImageListByPlatform(plat);
		for (int i=0; i<imageList.length; i++)
		{
			if (imageList[i].getName().length() < 64) //simple defense
				sb.append(imageList[i].getName() + ", ");
		}
		return sb.substring(0, sb.length() - 2); //remove the extra chars at the end
	}
	
	/**
	 * Initialize the GUI contents.
	 */
	private void initialize() 
	{
		// Lays out an 11-row, 3-column grid. Version, platform, image and save folder take rows 0
		// to 3, the package table rows 4 and 5, the progress panel rows 6 to 9, and the buttons
		// row 10.
		frmSapHanaExpress = new JFrame();
		frmSapHanaExpress.setTitle("SAP HANA, Express Edition Download Manager");
		frmSapHanaExpress.setBounds(100, 100, 775, 550);
		frmSapHanaExpress.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0};
		// The table row (0.5) and the progress row (1.0) share any extra height, so the progress
		// panel gets two thirds of it.
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.5, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0};
		frmSapHanaExpress.getContentPane().setLayout(gridBagLayout);
		
		// The log gets the frame before any check that may report through it.
		log.setFrame(frmSapHanaExpress);

		// Without a server connection, the user is asked for a proxy until the server answers;
		// Cancel exits.
		if (!imageInfo.checkServer()) //check to see if we have internet access
			promptProxy();
		
		imageInfo.loadXML();

		lblVersion = new JLabel("Version");
		GridBagConstraints gbc_lblVersion = new GridBagConstraints();
		gbc_lblVersion.anchor = GridBagConstraints.EAST;
		gbc_lblVersion.insets = new Insets(5, 5, 5, 5);
		gbc_lblVersion.gridx = 0;
		gbc_lblVersion.gridy = 0;
		frmSapHanaExpress.getContentPane().add(lblVersion, gbc_lblVersion);

		tpVersion = new JTextPane();
		tpVersion.setFont(new Font("Tahoma", Font.BOLD, 13));
		// Shows the version from the XML loaded just above.
		tpVersion.setText(imageInfo.getHXEVersion());
		tpVersion.setEnabled(true);
		tpVersion.setEditable(false);
		tpVersion.setOpaque(false);
		GridBagConstraints gbc_tpVersion = new GridBagConstraints();
		gbc_tpVersion.anchor = GridBagConstraints.WEST;
		gbc_tpVersion.insets = new Insets(5, 0, 5, 5);
		gbc_tpVersion.gridx = 1;
		gbc_tpVersion.gridy = 0;
		frmSapHanaExpress.getContentPane().add(tpVersion, gbc_tpVersion);

		JLabel lblPlatform = new JLabel(HXEResourceBundle.getMsg("platform"));
		lblPlatform.setVisible(true);
		lblPlatform.setDisplayedMnemonic(HXEResourceBundle.getChar("platform_short"));
		GridBagConstraints gbc_lblPlatform = new GridBagConstraints();
		gbc_lblPlatform.anchor = GridBagConstraints.EAST;
		gbc_lblPlatform.insets = new Insets(5, 5, 5, 5);
		gbc_lblPlatform.gridx = 0;
		gbc_lblPlatform.gridy = 1;
		frmSapHanaExpress.getContentPane().add(lblPlatform, gbc_lblPlatform);

		cbPlatform = new JComboBox();
		cbPlatform.setVisible(true);
		lblPlatform.setLabelFor(cbPlatform);
		cbPlatform.addItemListener(new ItemListener() 
		{
			// Changing the platform installs a new image model, selects its first image and
			// rebuilds the table. A platform with no images leaves the image box empty and the
			// table as it was.
			public void itemStateChanged(ItemEvent e) 
			{
				if (e.getSource() == cbPlatform)
				{
					//get the platform name
					String platName = cbPlatform.getSelectedItem().toString();

					cbTypeModel = new DefaultComboBoxModel();
					HXEImageInfo.Image[] imageList = imageInfo.getImageListByPlatformName(platName);
					if ((imageList != null) && (imageList.length > 0))
						cbTypeModel = new DefaultComboBoxModel(imageList);
					cbType.setModel(cbTypeModel);

					if (cbTypeModel.getSize() > 0)
					{
						cbType.setSelectedIndex(0);
						updateTable();
						setEnableDownloadButton();
					}
				}
			}
		});		
		// The platform box is filled after its listener is added. The image box below is filled
		// directly from the selected platform, not through that listener.
		DefaultComboBoxModel cbPlatformModel = new DefaultComboBoxModel(imageInfo.getImagePlatformNameList());
		cbPlatform.setModel(cbPlatformModel);
		if (cbPlatformModel.getSize() > 0)
			cbPlatform.setSelectedIndex(0);

		GridBagConstraints gbc_cbPlatform = new GridBagConstraints();
		gbc_cbPlatform.anchor = GridBagConstraints.WEST;
		gbc_cbPlatform.insets = new Insets(5, 0, 5, 5);
		gbc_cbPlatform.gridx = 1;
		gbc_cbPlatform.gridy = 1;
		frmSapHanaExpress.getContentPane().add(cbPlatform, gbc_cbPlatform);

		JLabel lblImageType = new JLabel(HXEResourceBundle.getMsg("image"));
		lblImageType.setDisplayedMnemonic(HXEResourceBundle.getChar("image_short"));
		GridBagConstraints gbc_lblImageType = new GridBagConstraints();
		gbc_lblImageType.anchor = GridBagConstraints.EAST;
		gbc_lblImageType.insets = new Insets(5, 5, 5, 5);
		gbc_lblImageType.gridx = 0;
		gbc_lblImageType.gridy = 2;
		frmSapHanaExpress.getContentPane().add(lblImageType, gbc_lblImageType);

		cbType = new JComboBox();
		lblImageType.setLabelFor(cbType);
		cbType.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				// Picking another image rebuilds the table and re-evaluates the Download button.
				if (e.getSource() == cbType)
				{
					updateTable();
					setEnableDownloadButton();
				}
			}
		});

		cbTypeModel = new DefaultComboBoxModel();
		if (cbPlatformModel.getSize() > 0)
		{
			HXEImageInfo.Image[] imageList = imageInfo.getImageListByPlatformName(cbPlatform.getSelectedItem().toString());
			cbTypeModel = new DefaultComboBoxModel(imageList);
		}
		cbType.setModel(cbTypeModel);
		if (cbTypeModel.getSize() > 0)
			cbType.setSelectedIndex(0);

		GridBagConstraints gbc_cbType = new GridBagConstraints();
		gbc_cbType.anchor = GridBagConstraints.WEST;
		gbc_cbType.insets = new Insets(5, 0, 5, 5);
		gbc_cbType.gridx = 1;
		gbc_cbType.gridy = 2;
		frmSapHanaExpress.getContentPane().add(cbType, gbc_cbType);

		JLabel lblSaveDir = new JLabel(HXEResourceBundle.getMsg("save_dir"));
		lblSaveDir.setDisplayedMnemonic(HXEResourceBundle.getChar("save_dir_short"));
		GridBagConstraints gbc_lblSaveDir = new GridBagConstraints();
		gbc_lblSaveDir.anchor = GridBagConstraints.EAST;
		gbc_lblSaveDir.insets = new Insets(5, 5, 5, 5);
		gbc_lblSaveDir.gridx = 0;
		gbc_lblSaveDir.gridy = 3;
		frmSapHanaExpress.getContentPane().add(lblSaveDir, gbc_lblSaveDir);

		// Shows the folder resolved by the constructor; edits take effect only when Download is
		// pressed.
		tfSaveDir = new JTextField(saveDir);
		lblSaveDir.setLabelFor(tfSaveDir);
		GridBagConstraints gbc_tfSaveDir = new GridBagConstraints();
		gbc_tfSaveDir.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfSaveDir.insets = new Insets(5, 0, 5, 5);
		gbc_tfSaveDir.gridx = 1;
		gbc_tfSaveDir.gridy = 3;
		frmSapHanaExpress.getContentPane().add(tfSaveDir, gbc_tfSaveDir);
		tfSaveDir.setColumns(10);

		btnBrowse = new JButton(HXEResourceBundle.getMsg("browse"));
		btnBrowse.setMnemonic(HXEResourceBundle.getChar("browse_short"));
		btnBrowse.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Opens at the folder typed in the field when there is text. The chosen folder's
				// absolute path replaces the field text.
				JFileChooser jfc = new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (tfSaveDir.getText().length() > 0)
				{
					File file = new File(Util.parseFilePath(tfSaveDir.getText()));
					jfc.setCurrentDirectory(file);
				}
				int returnVal = jfc.showOpenDialog(frmSapHanaExpress);
				if (returnVal == JFileChooser.APPROVE_OPTION) 
				{
					tfSaveDir.setText(jfc.getSelectedFile().getAbsolutePath());
				}
			}
		});
		GridBagConstraints gbc_btnBrowse = new GridBagConstraints();
		gbc_btnBrowse.insets = new Insets(5, 5, 5, 5);
		gbc_btnBrowse.gridx = 2;
		gbc_btnBrowse.gridy = 3;
		frmSapHanaExpress.getContentPane().add(btnBrowse, gbc_btnBrowse);

		spTable = new JScrollPane();
		spTable.setOpaque(false);
		GridBagConstraints gbc_spTable = new GridBagConstraints();
		gbc_spTable.anchor = GridBagConstraints.NORTH;
		gbc_spTable.gridheight = 2;
		gbc_spTable.fill = GridBagConstraints.BOTH;
		gbc_spTable.gridwidth = 3;
		gbc_spTable.insets = new Insets(0, 0, 5, 0);
		gbc_spTable.gridx = 0;
		gbc_spTable.gridy = 4;
		// Keeps at least a 600x70 table area when the window is small.
		spTable.setMinimumSize(new Dimension(600, 70));
		frmSapHanaExpress.getContentPane().add(spTable, gbc_spTable);

		table = new JTable() {
			// Column 1 holds the Pkg object itself, whose detail description becomes the tooltip.
			// The size column is right-aligned and the other columns left-aligned.
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
				Component comp = super.prepareRenderer(renderer, row, col);
				if ((col == 1) && (comp instanceof JLabel)) //package description column
				{
					JLabel label = (JLabel)comp;
					HXEImageInfo.Pkg pkg = (HXEImageInfo.Pkg)getValueAt(row, 1); //get pkg from description column
					label.setToolTipText(pkg.getDetailDescription());
					label.setHorizontalAlignment(SwingConstants.LEFT);
				}
				if (col == 2) //size column
				{
					if (comp instanceof JLabel)
					{
						JLabel label = (JLabel)comp;
						label.setHorizontalAlignment(SwingConstants.RIGHT);
					}
				}
				else
				{
					if (comp instanceof JLabel)
					{
						JLabel label = (JLabel)comp;
						label.setHorizontalAlignment(SwingConstants.LEFT);
					}
				}

				// Required packages are drawn disabled in every column. Together with
				// isCellEditable, this shows a row whose checkbox the user cannot change.
				HXEImageInfo.Pkg pkg = (HXEImageInfo.Pkg)getValueAt(row, 1); //get pkg from description column
				if (pkg.isRequired())
					comp.setEnabled(false);
				else
					comp.setEnabled(true);

				return comp;
			}
		};

		// Needs table and spTable to exist; it creates the first tblModel that the rest of the
		// window uses.
		updateTable();

		pnProgress = new JPanel();
		pnProgress.setBorder(new TitledBorder(null, "Progress Detail", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnProgress = new GridBagConstraints();
		gbc_pnProgress.anchor = GridBagConstraints.NORTH;
		gbc_pnProgress.gridwidth = 3;
		gbc_pnProgress.gridheight = 4;
		gbc_pnProgress.insets = new Insets(5, 5, 5, 0);
		gbc_pnProgress.fill = GridBagConstraints.BOTH;
		gbc_pnProgress.gridx = 0;
		gbc_pnProgress.gridy = 6;
		frmSapHanaExpress.getContentPane().add(pnProgress, gbc_pnProgress);
		pnProgress.setLayout(new BorderLayout(0, 0));
		
		spProgress = new JScrollPane();
		spProgress.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Kept so appendOutput can tell whether the user has scrolled away from the bottom.
		vsbProgress = spProgress.getVerticalScrollBar();
		spProgress.setOpaque(false);
		pnProgress.add(spProgress, BorderLayout.CENTER);
		
		taProgress = new JTextArea();
		taProgress.setLineWrap(true);
		taProgress.setEditable(false);
		spProgress.setViewportView(taProgress);

		JPanel pnDownload = new JPanel();
		FlowLayout fl_pnDownload = (FlowLayout) pnDownload.getLayout();
		fl_pnDownload.setAlignment(FlowLayout.RIGHT);
		GridBagConstraints gbc_pnDownload = new GridBagConstraints();
		gbc_pnDownload.gridwidth = 3;
		gbc_pnDownload.fill = GridBagConstraints.HORIZONTAL;
		gbc_pnDownload.gridx = 0;
		gbc_pnDownload.gridy = 10;
		frmSapHanaExpress.getContentPane().add(pnDownload, gbc_pnDownload);

		btnDownload = new JButton(HXEResourceBundle.getMsg("download"));
		btnDownload.setMnemonic(HXEResourceBundle.getChar("download_short"));
		btnDownload.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// All checks run on the event thread before the worker starts. Any failed check
				// shows an error and returns with nothing downloaded.
				log.print(Log.MSG, "", false);
				log.print(Log.MSG, "SAP HANA, express edition version: " + imageInfo.getHXEVersion(), false);
				log.print(Log.MSG, "", false);
				
				//check PARALLEL_DOWNLOAD env
				String s = Util.getPropertyEnv(PARALLEL_DOWNLOAD_PROP);
				if (s == null)
					s = "";

				log.print(Log.DEBUG, PARALLEL_DOWNLOAD_PROP + "=" + s);

				if (s.length() > 0)
				{
					try {
						numberConn = Integer.parseInt(s);
						if (numberConn < 1)
							numberConn = 1;
						log.print(Log.MSG, HXEResourceBundle.getMsg("download_in_one_conn", String.valueOf(numberConn)));
					} catch (NumberFormatException nfe) 
					{
						numberConn = DEFAULT_NUMBER_CONN;
						log.print(Log.WARN, HXEResourceBundle.getMsg("invalid_parallel_dw_prop", PARALLEL_DOWNLOAD_PROP));
					}
				}
				else
				{
					numberConn = DEFAULT_NUMBER_CONN;
				}

				// The field text becomes saveDir here, so a typed folder is used just like a
				// browsed one.
				saveDir = tfSaveDir.getText();
				File saveDirFile = new File(Util.parseFilePath(saveDir)); 
				if (!saveDirFile.exists() || !saveDirFile.isDirectory()) //make sure that the save folder exist
				{
					String msg = HXEResourceBundle.getMsg("dir_not_exist", saveDir);
					log.showError(msg);
					saveDir = null;
					return;
				}

				if (!saveDirFile.canWrite()) //make sure that I can write to the save folder
				{
					String msg = HXEResourceBundle.getMsg("not_writable", saveDir);
					log.showError(msg);
					saveDir = null;
					return;
				}

				int rowCount = tblModel.getRowCount();

				boolean isSelected = false;
				for (int i=0; i<rowCount; i++)
				{
					if ((Boolean)tblModel.getValueAt(i, 0)) //select column
					{
						isSelected = true;
						break;
					}
				}

				// With no ticked row, nothing else is checked.
				if (!isSelected) //nothing selected
				{
					String msg = HXEResourceBundle.getMsg("nothing_selected");
					log.showError(msg);
					return;
				}

				long availableSpace = saveDirFile.getFreeSpace();
				long totalPkgSize = 0;
				// Same remaining-bytes sum as the console path, over ticked rows only, except that
				// part files are probed only up to .063.
				for (int i=0; i<rowCount; i++)
				{
					if ((Boolean)tblModel.getValueAt(i, 0)) //select column
					{
						HXEImageInfo.Pkg pkg = ((HXEImageInfo.Pkg)tblModel.getValueAt(i, 1));
						long pkgSize = pkg.getSize();
						String dwFile = saveDir + Util.FILE_SEP + pkg.getFileName();
						File dwFileFile = new File(Util.parseFilePath(dwFile)); 
						if (dwFileFile.isFile()) //we have the download package
							pkgSize -= dwFileFile.length(); //subtract the size that we already have
						else
						{
							String dwFileNamePrefix = dwFile;
							if (pkg.getFileName().lastIndexOf(".") > 0) //file has extension
								dwFileNamePrefix = dwFileNamePrefix.substring(0, dwFileNamePrefix.lastIndexOf("."));
							for (int j=0; j<64; j++) //check the split files
							{
								String splitFileName = dwFileNamePrefix + ".00" + j;
								if (j >= 10)
									splitFileName = dwFileNamePrefix + ".0" + j;

								File splitFileFile = new File(Util.parseFilePath(splitFileName)); 
								if (splitFileFile.isFile()) //we have the split file
									pkgSize -= splitFileFile.length(); //subtract the size that we already have
							}
						}
						totalPkgSize += pkgSize;
					}
				}
				if (availableSpace < totalPkgSize) //not enough space to store the zip file
				{
					long requireSpace = (totalPkgSize - availableSpace)/MB;
					if (requireSpace <= 0)
						requireSpace = 1; // at least 1 MB
					String msg = HXEResourceBundle.getMsg("not_enough_space", saveDir, String.valueOf(requireSpace));
					log.showError(msg);
					return;
				}

				profile.setProperty(saveDir, null, null); //do this here so it is saved even if download fail 

				//get download image platform
				String plat = cbPlatform.getSelectedItem().toString(); 
				// The platform here is the display text held in the platform box, compared with
				// the OS the tool runs on.
				String imageName = ((HXEImageInfo.Image)cbType.getSelectedItem()).getName();
				if ((plat.equalsIgnoreCase("Linux/x86-64") && Util.isOSPlatform(Util.LINUX_X86_64)) || //we are running on Linux/x86-64
						(plat.equalsIgnoreCase("Linux/PowerPC (little endian)") && Util.isOSPlatform(Util.LINUX_POWER))) //we are running on Linux/PowerPC (little endian)
				{
					int requireMemory = 0; //no required  memory by default
					boolean isServerSelected = false;
					boolean isXSASelected = false;
					for (int i=0; i<rowCount; i++)
					{
						if ((Boolean)tblModel.getValueAt(i, 0)) //select column
						{
							String fName = ((HXEImageInfo.Pkg)tblModel.getValueAt(i, 1)).getFileName();
							if ((imageName.equals("vm") && fName.equals("hxe.ova")) || 
								(imageName.equals("installer") && fName.equals("hxe.tgz")))
							{
								isServerSelected = true;
							}
							else if ((imageName.equals("vm") && fName.equals("hxexsa.ova")) || 
									(imageName.equals("installer") && fName.equals("hxexsa.tgz")))
							{
								isXSASelected = true;
							}
						}
					}
					//we are running on 64-bit Linux, check physical memory
					if (isXSASelected)
					{
						requireMemory = 12; //we need 12 GB for HXE with XSA
					}
					else if (isServerSelected)
					{
						requireMemory = 8; //we needs 8 GB for HXE without XSA
					}
					if (requireMemory > 0) //required memory > 0 GB
					{
						int physicalMemory = getPhysicalMemory();
						if ((physicalMemory > 0) && (requireMemory > physicalMemory)) //physical memory < requireMemory 
						{
							// Only an explicit Cancel stops here. OK or closing the dialog lets
							// the download start.
							int ok_cancel = JOptionPane.showConfirmDialog(frmSapHanaExpress, 
									HXEResourceBundle.getMsg("warn_no_enough_memory", String.valueOf(requireMemory), String.valueOf(physicalMemory)), 
									title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
							if (ok_cancel == JOptionPane.CANCEL_OPTION) //cancel download
								return;
						}
					}
				}

				// A new worker is built for each click, since a SwingWorker instance can be
				// executed only once.
				dwTask = new DownloadInstallTask();
				dwTask.execute();
			}
		});

		btnQuit = new JButton(HXEResourceBundle.getMsg("quit"));
		btnQuit.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Quits only on Yes; the shutdown hook then saves the profile.
				if (JOptionPane.showConfirmDialog(frmSapHanaExpress, HXEResourceBundle.getMsg("ok_to_quit"), 
						title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					System.exit(0);
			}
		});
		btnQuit.setMnemonic(HXEResourceBundle.getChar("quit_short"));
		pnDownload.add(btnQuit);
		pnDownload.add(btnDownload);

		// Called last, after btnDownload exists, so that the button reflects the initial ticks.
		setEnableDownloadButton();
	}

	/**
	 * Update the table
	 */
	private void updateTable()
	{
		// With no selected image or no packages, the table gets zero rows but keeps the four
		// headers.
		Object data[][] = new Object[0][4]; //default to 0 row

		setCursor(Cursor.WAIT_CURSOR);

		//get the selected image
		HXEImageInfo.Image selectedImage = (HXEImageInfo.Image)cbType.getSelectedItem();
		if (selectedImage != null)
		{
			// Meta data is fetched for the image before its package list is read.
			imageInfo.getMetaData(selectedImage.getPlatform(), selectedImage.getName()); //retrieve additional meta data

			HXEImageInfo.Pkg[] pkgList = selectedImage.getPkgList();
			if ((pkgList != null) && (pkgList.length > 0))
			{
				data = new Object[pkgList.length][4];
				for (int i=0; i<pkgList.length; i++)
				{
					// Sizes are shown in whole MB rounded up: 1,572,864 bytes (1.5 MB) shows as 2.
					// A size of 0 or less shows the error text instead.
					long size = (long)Math.ceil((double)pkgList[i].getSize()/(double)MB);
					// Initial ticks come from the package's own selected flag.
					data[i][0] = pkgList[i].isSelected(); //Select
					data[i][1] = pkgList[i]; //Package name / description
					if (size > 0)
						data[i][2] = NumberFormat.getInstance().format(size); //Size
					else
						data[i][2] = HXEResourceBundle.getMsg("error"); //Size
					data[i][3] = ""; //Status
				}
			}
		}

		// A new model is built for each image. Its listener re-evaluates the Download button only
		// for updates to column 0.
		tblModel = new PkgTableModel(data, COLUMN_HEADER);
		table.setModel(tblModel);
		tblModel.addTableModelListener(new TableModelListener() 
		{
			public void tableChanged(TableModelEvent event) 
			{
				if ((event.getColumn() == 0) && (event.getType() == TableModelEvent.UPDATE)) //Select column update
					setEnableDownloadButton();
			}
		});
		
		// The status column is looked up by its header object, so COLUMN_HEADER must keep the
		// status label at index 3.
		TableColumn column = table.getColumn(COLUMN_HEADER[3]); //status
		column.setCellRenderer(new ProgressRenderer());
		table.getColumnModel().getColumn(0).setPreferredWidth(50); //select
		table.getColumnModel().getColumn(1).setPreferredWidth(425); //pkg description
		table.getColumnModel().getColumn(2).setPreferredWidth(75); //size
		table.getColumnModel().getColumn(3).setPreferredWidth(200); //status

		// The viewport follows the table's preferred size, and the fill keeps the empty area
		// painted below short tables.
		table.setPreferredScrollableViewportSize(table.getPreferredSize());
		table.setFillsViewportHeight(true);
		spTable.setViewportView(table);

		setCursor(Cursor.DEFAULT_CURSOR);
	}

	/**
	 * Add shutdown hook to save user profile.
	 */
	private void addShutdownHook()
	{
		Runtime.getRuntime().addShutdownHook(new Thread() 
		{
			// Runs at JVM shutdown and writes only non-empty values, so a folder cleared by a
			// failed check is not stored.
			public void run() 
			{
				if ((saveDir != null) && (saveDir.length() > 0))
					profile.setProperty(saveDir, null, null);

				if ((proxyHost != null) && (proxyHost.length() > 0))
					profile.setProperty("", ProfileData.PROXY_HOST, proxyHost); //global section
				if ((proxyPort != null) && (proxyPort.length() > 0))
					profile.setProperty("", ProfileData.PROXY_PORT, proxyPort); //global section

				profile.save();
			}
		});
	}

	/**
	 * Display a Proxy input dialog.
	 */
	private void promptProxy()
	{
		// Each pass builds a new dialog seeded with the current proxyHost and proxyPort. OK with a
		// server that is still unreachable asks again; Cancel exits with status 1.
		while (true)
		{
			ProxyDialog pd = new ProxyDialog();
			if (pd.showDialog())
			{
				if (imageInfo.checkServer())
				{
					break; //server connection OK
				}
			}
			else
				System.exit(1); //User clicked cancel
		}
	}

	/**
	 * Rows are [Boolean select, Pkg, size text, status]; writes go through runOnEventThread.
	 */
	class PkgTableModel extends DefaultTableModel
	{
		public PkgTableModel(Object [][] data, Object [] column)
		{
			super(data, column);
		}

		public Class getColumnClass(int col)
		{
			// Column classes come from row 0, so column 0, holding Boolean, is drawn and edited as
			// a checkbox.
			return getValueAt(0, col).getClass();
		}

		public void setValueAt(Object value, int row, int col)
		{
			// The download and install threads set the status cells too; each change is made on
			// the event thread.
			runOnEventThread(() -> super.setValueAt(value, row, col));
		}

		public boolean isCellEditable(int row, int col)
		{
			// Only the select column is editable, and only for packages not marked required. Size
			// and status are display-only.
			if (col == 0) //select column
			{
				//get pkg from description
				HXEImageInfo.Pkg pkg = (HXEImageInfo.Pkg)getValueAt(row, 1);
				if (pkg != null)
					return !pkg.isRequired(); //enable/disable based on not required indicator
			}
			return false;
		}
	}

	/**
	 * Download and install task
	 */
	class DownloadInstallTask extends SwingWorker<Boolean, Void> implements DownloadProgressInterface
	{
		/**
		 * Also the download loop's counter. The progress callbacks write into this row, so it
		 * always points at the package whose HXEDownloader is running.
		 */
		int downloadRow = -1;

		/**
		 * Main task. Executed in background thread.
		 */
		public Boolean doInBackground() 
		{
			// Controls are disabled before the download and re-enabled in done(), so the image and
			// rows read below cannot change meanwhile.
			runOnEventThread(() -> setEnabledAll(false));

			setCursor(Cursor.WAIT_CURSOR);
			boolean status = download();
			setCursor(Cursor.DEFAULT_CURSOR);

			HXEImageInfo.Image selectedImage = (HXEImageInfo.Image)cbType.getSelectedItem();
			// Decides both the success and failure messages and whether installation is offered.
			boolean isInstallerImage = selectedImage.getName().equals("installer");
			
			if (status)
			{
				if (isInstallerImage)
				{
					// Installation is offered only when Util.getOSPlatform() returns 100. For any
					// other value, the user is only told that the installer download succeeded.
					if (Util.getOSPlatform() == 100)
					{
						//Ask user if they would like to install HXE.
						int yesno = JOptionPane.showConfirmDialog(frmSapHanaExpress, HXEResourceBundle.getMsg("install_hxe"), 
								title, JOptionPane.YES_NO_OPTION);

						if (yesno == JOptionPane.YES_OPTION)
						{
							//need to get sudo password, host name, and master password
							InstallHXEInputDialog installHXEInputDialog = new InstallHXEInputDialog();
							if (installHXEInputDialog.showDialog())
							{
								// install returns 0 on success. Any other value turns the task's
								// result false and shows the failure dialog naming the log file.
								if (install(installHXEInputDialog.getHost(), 
										installHXEInputDialog.getSudoPassword(), installHXEInputDialog.getMasterPassword()) == 0)
								{
									JOptionPane.showMessageDialog(frmSapHanaExpress, HXEResourceBundle.getMsg("hxe_install_succeed"), 
											title, JOptionPane.INFORMATION_MESSAGE);
								}
								else
								{
									status = false;
									JOptionPane.showMessageDialog(frmSapHanaExpress, HXEResourceBundle.getMsg("hxe_install_fail", log.getLogFileName()), 
											title, JOptionPane.ERROR_MESSAGE);
								}
							}
						}
					}
					else
						runOnEventThread(() -> JOptionPane.showMessageDialog(frmSapHanaExpress, HXEResourceBundle.getMsg("download_installer_succeed"), 
								title, JOptionPane.INFORMATION_MESSAGE));
				}
				else
				{
					runOnEventThread(() -> JOptionPane.showMessageDialog(frmSapHanaExpress, HXEResourceBundle.getMsg("download_vm_succeed"), 
							title, JOptionPane.INFORMATION_MESSAGE));
				}
			}
			else
			{
				if (isInstallerImage)
					runOnEventThread(() -> JOptionPane.showMessageDialog(frmSapHanaExpress, HXEResourceBundle.getMsg("download_installer_fail", log.getLogFileName()), 
							title, JOptionPane.ERROR_MESSAGE));
				else
					runOnEventThread(() -> JOptionPane.showMessageDialog(frmSapHanaExpress, HXEResourceBundle.getMsg("download_vm_fail", log.getLogFileName()), 
							title, JOptionPane.ERROR_MESSAGE));
			}

			// doInBackground also shows the result dialogs. It runs off the event thread, so they
			// go through runOnEventThread, and done() later re-enables the controls.
			return new Boolean(status);
		}

		/**
		 * Download all checked files
		 */
		private boolean download()
		{
			// Ticked rows are downloaded in table order, one at a time, and a failure does not
			// stop the rest. Example: rows 1 and 3 ticked and row 1 fails, so row 3 is still
			// fetched and the result is false.
			boolean status = true;

			int rowCount = tblModel.getRowCount();

			//init status
			for (int i=0; i<rowCount; i++)
			{
				if ((Boolean)tblModel.getValueAt(i, 0)) //select column
				{
					tblModel.setValueAt(HXEResourceBundle.getMsg("pending_download"), i, 3); //status column
				}
			}

			for (downloadRow=0; downloadRow<rowCount; downloadRow++)
			{
				if ((Boolean)tblModel.getValueAt(downloadRow, 0)) //select column
				{
					HXEImageInfo.Pkg pkg = (HXEImageInfo.Pkg)tblModel.getValueAt(downloadRow, 1); //pkg description
					// The task receives percentage and text callbacks for the current row; the
					// manager receives the progress text through appendOutput.
					HXEDownloader hxedl = new HXEDownloader(pkg, numberConn, saveDir, 
							this/*progressBar*/, hxeDownloadManager/*taProgress*/, profile, log);
					hxedl.start();
					try
					{
						// Polls instead of joining: a 3 s start delay, then a check every 3 s, so
						// the end of a package is noticed up to 3 s late, plus the 1 s pause
						// below.
						Thread.sleep(3000); //give 3 secs for thread to start
					}
					catch (InterruptedException e)
					{
						//don't care
					}
					while (hxedl.isAlive()) //check every 3 secs
					{
						try
						{
							Thread.sleep(3000);
						}
						catch (InterruptedException e)
						{
							//don't care
						}
					}
					try
					{
						Thread.sleep(1000); //give 1 sec for rename otherwise we cannot verify - timimg
					}
					catch (InterruptedException e)
					{
						//don't care
					}
					// One failed package makes the final result false, whatever the others return.
					status &= hxedl.getDownloadStatus();
				}
			}

			//Play system sound to indicate DONE.
			Toolkit.getDefaultToolkit().beep();

			return status; 
		}

		/**
		 * Runs extraction, server install, XSA content and update, and the language archive in
		 * that order. Each step runs only while the status so far is 0, so the first failure skips
		 * the rest and its code is returned.
		 */
		private int install(String hostName, char[] sudoPwd, char[] hxeMasterPwd)
		{
			int hxeInstallStatus = 0;
			ArrayList<String> cmd = new ArrayList<String>();

			// Reads checkboxes and packages through the installer row constants, so it relies on
			// the installer table layout.
			boolean isXSADownloaded = (Boolean)tblModel.getValueAt(INSTALLER_XSA_ROW, 0);
			boolean isAddLangDownloaded = (Boolean)tblModel.getValueAt(INSTALLER_LANG_ROW, 0);

			HXEImageInfo.Pkg srvPkg = (HXEImageInfo.Pkg)tblModel.getValueAt(INSTALLER_SERVER_ROW, 1); //pkg description
			HXEImageInfo.Pkg xsaPkg = (HXEImageInfo.Pkg)tblModel.getValueAt(INSTALLER_XSA_ROW, 1); //pkg description
			HXEImageInfo.Pkg addLangTAPkg = (HXEImageInfo.Pkg)tblModel.getValueAt(INSTALLER_LANG_ROW, 1); //pkg description

			// hdblcm is started from the server folder inside the extracted archive under saveDir.
			String workDir = saveDir + Util.FILE_SEP + "HANA_10_DEE" + Util.FILE_SEP + "DATA_UNITS" + Util.FILE_SEP + "HDB_SERVER_LINUX_X86_64"; //for linux hdblcm
			String imageDir = saveDir;
			String serverDir = imageDir + Util.FILE_SEP + "HANA_10_DEE" + Util.FILE_SEP + "DATA_UNITS" + Util.FILE_SEP + "HDB_SERVER_LINUX_X86_64";
			String hdblcm = serverDir + Util.FILE_SEP + "hdblcm";
			String cfgFile = serverDir + Util.FILE_SEP + "configurations" + Util.FILE_SEP + "auto_install.cfg";
			String hdbupdrep = "/hana/shared/HXE/global/hdb/install/bin/hdbupdrep";
			String autoContent = "/hana/shared/HXE/global/hdb/auto_content";
			String hxeOptimize = saveDir + Util.FILE_SEP + "hxe_optimize.sh";
			
			String otherTATGZ = saveDir + Util.FILE_SEP + addLangTAPkg.getFileName();

			// The same list, the sudo password followed by the XML password document, is fed to
			// every command that reads its passwords as XML.
			ArrayList<char[]> installInputList = getInstallInputList(sudoPwd, hxeMasterPwd);
			getHXEOptimizeInputList(sudoPwd, hxeMasterPwd);

			// clear master password from memory, if possible..
			hxeMasterPwd = null;

			setCursor(Cursor.WAIT_CURSOR);

			//init status
			int rowCount = tblModel.getRowCount();
			// Row 0 is not installed, so only ticked rows from row 1 on show pending.
			for (int i=1; i<rowCount; i++) //skip row 0
			{
				if ((Boolean)tblModel.getValueAt(i, 0)) //select column
				{
					tblModel.setValueAt(HXEResourceBundle.getMsg("pending_install"), i, 3); //status column
				}
			}
			
			//extract the tar
			tblModel.setValueAt(HXEResourceBundle.getMsg("extracting"), INSTALLER_SERVER_ROW, 3); //status column
			// A failed extraction sets status 1, so no install command runs.
			if (extractTar() == false)
			{
				hxeInstallStatus = 1;
				tblModel.setValueAt(HXEResourceBundle.getMsg("extract_fail"), INSTALLER_SERVER_ROW, 3); //status column
			}

			//Install the HXE server.
			if (hxeInstallStatus == 0)
			{
				tblModel.setValueAt(HXEResourceBundle.getMsg("installing"), INSTALLER_SERVER_ROW, 3); //status column
				appendOutput(HXEResourceBundle.getMsg("installing_package", srvPkg.getDescription()) + Util.NEWLINE);

				cmd = new ArrayList<String>();
				// sudo -S takes the sudo password from the first input line, and -- ends sudo's
				// own options. hdblcm then reads the XML lines that follow on stdin.
				cmd.add("/usr/bin/sudo");
				cmd.add("-S"); //read password from stdin
				cmd.add("--");
				cmd.add(hdblcm);
				cmd.add("-s"); //-s hxe_sid  SID of the system database
				cmd.add("HXE");
				cmd.add("-H"); //-H <host>   host name
				cmd.add(hostName);
				cmd.add("--hdbinst_server_import_content=off");
				cmd.add("--read_password_from_stdin=xml"); //read pwd from stdin as XML string
				cmd.add("-b");
				
				ExecProcess ep = new ExecProcess(log, hxeDownloadManager);

				ep.setCommand(cmd, workDir, null /*envp*/, installInputList);
				// The process exit code becomes the install status; nonzero marks the server row
				// failed and skips the later steps.
				hxeInstallStatus = ep.execAndWait();
				if (hxeInstallStatus == 0) //Install success
				{
					tblModel.setValueAt(HXEResourceBundle.getMsg("install_succeed"), INSTALLER_SERVER_ROW, 3); //status column
				}
				else //Install fail
				{
					tblModel.setValueAt(HXEResourceBundle.getMsg("install_fail"), INSTALLER_SERVER_ROW, 3); //status column
				}
			}

			//Install the HXE XSA.
			if ((hxeInstallStatus == 0) && isXSADownloaded)
			{
				tblModel.setValueAt(HXEResourceBundle.getMsg("installing"), INSTALLER_XSA_ROW, 3); //status column
				appendOutput(HXEResourceBundle.getMsg("installing_package", xsaPkg.getDescription()) + Util.NEWLINE);

				cmd = new ArrayList<String>();
				cmd.add("/usr/bin/sudo");
				cmd.add("-S"); //read password from stdin
				cmd.add("--");
				// XSA content is registered with hdbupdrep first. hdblcm --action=update runs only
				// if that returned 0, and the row shows the result of whichever command ran last.
				cmd.add(hdbupdrep);
				cmd.add("--content_directory=" + autoContent);
				cmd.add("--read_password_from_stdin=xml"); //read pwd from stdin as XML string
				cmd.add("-b");
								
				ExecProcess ep = new ExecProcess(log, hxeDownloadManager);

				ep.setCommand(cmd, workDir, null /*envp*/, installInputList);
				hxeInstallStatus = ep.execAndWait();
				
				// Call HDB LM to update component
				if (hxeInstallStatus == 0) //Content succeeded
				{
					cmd = new ArrayList<String>();
					cmd.add("/usr/bin/sudo");
					cmd.add("-S"); //read password from stdin
					cmd.add("--");
					cmd.add(hdblcm);
					cmd.add("-s"); //-s hxe_sid  SID of the system database
					cmd.add("HXE");
					cmd.add("-H"); //-H <host>   host name
					cmd.add(hostName);
					cmd.add("--action=update"); //update component
					cmd.add("--components=xs"); //components to install
					cmd.add("--xs_components=all"); //components to install
					// Points hdblcm at the extracted configuration file and at the extracted media
					// folder under saveDir.
					cmd.add("--configfile=" + cfgFile);
					cmd.add("--component_medium=" + imageDir + Util.FILE_SEP + "HANA_10_DEE");
					cmd.add("--read_password_from_stdin=xml"); //read pwd from stdin as XML string
					cmd.add("-b");
					
					ep = new ExecProcess(log, hxeDownloadManager);

					ep.setCommand(cmd, workDir, null /*envp*/, installInputList);
					hxeInstallStatus = ep.execAndWait();
				}
				
				if (hxeInstallStatus == 0) //Install success
				{
					tblModel.setValueAt(HXEResourceBundle.getMsg("install_succeed"), INSTALLER_XSA_ROW, 3); //status column
				}
				else //Install fail
				{
					tblModel.setValueAt(HXEResourceBundle.getMsg("install_fail"), INSTALLER_XSA_ROW, 3); //status column
				}
			}
			
			//Install the other TA.
			if ((hxeInstallStatus == 0) && isAddLangDownloaded)
			{
				tblModel.setValueAt(HXEResourceBundle.getMsg("installing"), INSTALLER_LANG_ROW, 3); //status column
				appendOutput(HXEResourceBundle.getMsg("installing_package", addLangTAPkg.getDescription()) + Util.NEWLINE);

				cmd = new ArrayList<String>();
				cmd.add("/usr/bin/sudo");
				cmd.add("-S"); //read password from stdin
				// The language archive is unpacked as hxeadm in a login shell, inside the lexicon
				// directory set as workDir below. The login shell starts in the home directory of
				// hxeadm, so tar is given the directory too. This step gets only the sudo password
				// as input, not the XML.
				cmd.add("-i"); //-i launches a login shell.
				cmd.add("-u"); //-u <user> run command as <user>
				cmd.add("hxeadm");
				cmd.add("--");
				cmd.add("tar");
				cmd.add("-xvzf");
				// The archive path is absolute under saveDir, so it resolves no matter where the
				// login shell starts.
				cmd.add(otherTATGZ);
								
				ExecProcess ep = new ExecProcess(log, hxeDownloadManager);

				// Only the sudo password is sent here, since tar reads no passwords.
				ArrayList<char[]> inputList = new ArrayList<char[]>();
				inputList.add(sudoPwd);
				workDir = "/hana/shared/HXE/exe/linuxx86_64/hdb/lexicon/lang";
				cmd.add("-C"); //-C <dir> extract into <dir>
				cmd.add(workDir);
				ep.setCommand(cmd, workDir, null /*envp*/, inputList);
				hxeInstallStatus = ep.execAndWait();
				
				if (hxeInstallStatus == 0) //Install success
				{
					tblModel.setValueAt(HXEResourceBundle.getMsg("install_succeed"), INSTALLER_LANG_ROW, 3); //status column
				}
				else //Install fail
				{
					tblModel.setValueAt(HXEResourceBundle.getMsg("install_fail"), INSTALLER_LANG_ROW, 3); //status column
				}
			}

			//Play system sound to indicate DONE.
			Toolkit.getDefaultToolkit().beep();

			return hxeInstallStatus;
		}

		/**
		 * Extract the tar files
		 */
		private boolean extractTar()
		{
			// Extracts the server archive into saveDir, then the XSA archive when it is ticked.
			// The XSA archive is skipped when the server one failed, and the result is that of the
			// last extraction tried.
			boolean status = true;
			boolean isXSADownloaded = (Boolean)tblModel.getValueAt(INSTALLER_XSA_ROW, 0);

			HXEImageInfo.Pkg srvPkg = (HXEImageInfo.Pkg)tblModel.getValueAt(INSTALLER_SERVER_ROW, 1); //pkg description
			HXEImageInfo.Pkg xsaPkg = (HXEImageInfo.Pkg)tblModel.getValueAt(INSTALLER_XSA_ROW, 1); //pkg description

			String tgzName = saveDir + Util.FILE_SEP + srvPkg.getFileName();
			appendOutput(HXEResourceBundle.getMsg("extract_tgz", tgzName, saveDir) + Util.NEWLINE);
			status = Util.extractTGZ(tgzName, saveDir);

			if (status && isXSADownloaded)
			{
				tgzName = saveDir + Util.FILE_SEP + xsaPkg.getFileName();
				appendOutput(HXEResourceBundle.getMsg("extract_tgz", tgzName, saveDir) + Util.NEWLINE);
				status = Util.extractTGZ(tgzName, saveDir);
			}
			
			return status;
		}
		
		private ArrayList<char[]> getInstallInputList(char[] sudoPwd, char[] hxeMasterPwd)
		{
			// Lines are written in order: the sudo password, the XML declaration, then a Passwords
			// element. Its six children all carry the master password inside CDATA sections.
			ArrayList<char[]> inputList = new ArrayList<char[]>();
			inputList.add(sudoPwd);
			inputList.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".toCharArray());
			inputList.add("<Passwords>".toCharArray());
			// Each element is a new char array joined from the opening tag, the password and the
			// closing tag, while the sudo password array is added as given.
			char[] array = Util.concatCharArray("<password><![CDATA[".toCharArray(), 
					hxeMasterPwd, "]]></password>".toCharArray());
			inputList.add(array);
			array = Util.concatCharArray("<system_user_password><![CDATA[".toCharArray(), 
					hxeMasterPwd, "]]></system_user_password>".toCharArray());
			inputList.add(array);
			array = Util.concatCharArray("<sapadm_password><![CDATA[".toCharArray(), 
					hxeMasterPwd, "]]></sapadm_password>".toCharArray());
			inputList.add(array);
			array = Util.concatCharArray("<xs_master_password><![CDATA[".toCharArray(), 
					hxeMasterPwd, "]]></xs_master_password>".toCharArray());
			inputList.add(array);
			array = Util.concatCharArray("<org_manager_password><![CDATA[".toCharArray(), 
					hxeMasterPwd, "]]></org_manager_password>".toCharArray());
			inputList.add(array);
			array = Util.concatCharArray("<master_password><![CDATA[".toCharArray(), 
					hxeMasterPwd, "]]></master_password>".toCharArray());
			inputList.add(array);
			inputList.add("</Passwords>".toCharArray());

			return inputList;
		}
		
		private ArrayList<char[]> getHXEOptimizeInputList(char[] sudoPwd, char[] hxeMasterPwd)
		{
			boolean isXSADownloaded = (Boolean)tblModel.getValueAt(INSTALLER_XSA_ROW, 0);
			
			// Three lines without XSA: the sudo password, the answer n and the master password.
			// With XSA ticked, the master password is added three more times, six lines in all.
			ArrayList<char[]> inputList = new ArrayList<char[]>();
			inputList.add(sudoPwd);
			inputList.add(new char[] { 'n' });
			inputList.add(hxeMasterPwd);
			if (isXSADownloaded)
			{
				inputList.add(hxeMasterPwd);
				inputList.add(hxeMasterPwd);
				inputList.add(hxeMasterPwd);
			}

			// clear master password from memory, if possible..
			hxeMasterPwd = null;

			return inputList;
		}

		/**
		 * Executed in event dispatching thread
		 */
		public void done() 
		{
			// Runs on the event thread once doInBackground has returned.
			setEnabledAll(true);
			setCursor(Cursor.DEFAULT_CURSOR);
		}

		/*
		 * DownloadProgressInterface
		 */
		public void setPercentComplete(String fileName, int i)
		{
			// GUI progress is stored as an Integer, which ProgressRenderer draws as a bar in the
			// status cell; setText replaces the bar with text.
			if (!isConsole)
				tblModel.setValueAt(new Integer(i), downloadRow, 3);
			else //isConsole
				System.out.println(i + "%");
		}

		public void setText(final String s)
		{
			if (!isConsole)
				tblModel.setValueAt(s, downloadRow, 3);
			else //isConsole
				System.out.println(s);
		}
	}

	/**
	 * Prompt for password
	 */
	class InstallHXEInputDialog extends JDialog
	{
		JTextField tfHost = null;
		JPasswordField pfSudoPwd = null;
		JPasswordField pfConfirmSudoPwd = null;
		
		JPasswordField pfMasterPwd = null;
		JPasswordField pfConfirmMasterPwd = null;
		
		JButton btnOK = null;
		JButton btnCancel = null;

		boolean okClicked = false;

		/**
		 * Modal, so showDialog blocks until OK or Cancel disposes the dialog.
		 */
		public InstallHXEInputDialog()
		{
			super(frmSapHanaExpress, title, true); //Modal dialog
			setBounds(100, 100, 400, 250);
			setLocationRelativeTo(frmSapHanaExpress);

			GridBagLayout gbl = new GridBagLayout();
			gbl.columnWidths = new int[]{0, 0};
			gbl.rowHeights = new int[]{0, 0, 0, 0};
			gbl.columnWeights = new double[]{1.0, 1.0};
			gbl.rowWeights = new double[]{0.0, 1.0, 1.0, 0.0};
			setLayout(gbl);

			JTextPane descPanel = new JTextPane();
			descPanel.setEditable(false);
			descPanel.setOpaque(false); //make backgroud color the same as dialog
			descPanel.setText(HXEResourceBundle.getMsg("install_input_desc"));
			GridBagConstraints gbc_descPanel = new GridBagConstraints();
			gbc_descPanel.gridheight = 1;
			gbc_descPanel.gridwidth = 2;
			gbc_descPanel.insets = new Insets(5, 5, 5, 5);
			gbc_descPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_descPanel.gridx = 0;
			gbc_descPanel.gridy = 0;
			add(descPanel, gbc_descPanel);

			JPanel inputPanel = new JPanel();
			inputPanel.setBorder(new EtchedBorder());
			GridBagConstraints gbc_inputPanel = new GridBagConstraints();
			gbc_inputPanel.gridheight = 2;
			gbc_inputPanel.gridwidth = 2;
			gbc_inputPanel.insets = new Insets(5, 5, 5, 5);
			gbc_inputPanel.fill = GridBagConstraints.BOTH;
			gbc_inputPanel.gridx = 0;
			gbc_inputPanel.gridy = 1;
			add(inputPanel, gbc_inputPanel);
			GridBagLayout gbl_inputPanel = new GridBagLayout();
			gbl_inputPanel.columnWidths = new int[]{0, 0, 0};
			gbl_inputPanel.rowHeights = new int[]{0, 0, 0, 0, 0};
			gbl_inputPanel.columnWeights = new double[]{0.0, 0.0, 1.0};
			gbl_inputPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
			inputPanel.setLayout(gbl_inputPanel);

			JLabel lblHost = new JLabel(HXEResourceBundle.getMsg("host"));
			lblHost.setDisplayedMnemonic(HXEResourceBundle.getChar("host_short"));
			GridBagConstraints gbc_lblHost = new GridBagConstraints();
			gbc_lblHost.insets = new Insets(5, 5, 0, 5);
			gbc_lblHost.anchor = GridBagConstraints.EAST;
			gbc_lblHost.gridx = 0;
			gbc_lblHost.gridy = 0;
			inputPanel.add(lblHost, gbc_lblHost);

			// Prefilled with the local host name from Util.
			tfHost = new JTextField(Util.getLocalHostName()); //default to local host
			lblHost.setLabelFor(tfHost);
			GridBagConstraints gbc_tfHost = new GridBagConstraints();
			gbc_tfHost.insets = new Insets(5, 0, 0, 5);
			gbc_tfHost.fill = GridBagConstraints.HORIZONTAL;
			gbc_tfHost.gridwidth = 2;
			gbc_tfHost.gridx = 1;
			gbc_tfHost.gridy = 0;
			inputPanel.add(tfHost, gbc_tfHost);
			tfHost.setColumns(10);
			
			JLabel lblSudoPwd = new JLabel(HXEResourceBundle.getMsg("sudo_password"));
			lblSudoPwd.setDisplayedMnemonic(HXEResourceBundle.getChar("sudo_password_short"));
			GridBagConstraints gbc_lblSudoPwd = new GridBagConstraints();
			gbc_lblSudoPwd.insets = new Insets(5, 5, 0, 5);
			gbc_lblSudoPwd.anchor = GridBagConstraints.EAST;
			gbc_lblSudoPwd.gridx = 0;
			gbc_lblSudoPwd.gridy = 1;
			inputPanel.add(lblSudoPwd, gbc_lblSudoPwd);
			
			pfSudoPwd = new JPasswordField();
			lblSudoPwd.setLabelFor(pfSudoPwd);
			GridBagConstraints gbc_pfSudoPwd = new GridBagConstraints();
			gbc_pfSudoPwd.fill = GridBagConstraints.HORIZONTAL;
			gbc_pfSudoPwd.gridwidth = 2;
			gbc_pfSudoPwd.insets = new Insets(5, 0, 0, 5);
			gbc_pfSudoPwd.gridx = 1;
			gbc_pfSudoPwd.gridy = 1;
			inputPanel.add(pfSudoPwd, gbc_pfSudoPwd);
			pfSudoPwd.setColumns(10);

			JLabel lblconfirmSudoPwd = new JLabel(HXEResourceBundle.getMsg("confirm_sudo_password"));
			lblconfirmSudoPwd.setDisplayedMnemonic(HXEResourceBundle.getChar("confirm_sudo_password_short"));
			GridBagConstraints gbc_lblconfirmSudoPwd = new GridBagConstraints();
			gbc_lblconfirmSudoPwd.insets = new Insets(5, 5, 0, 5);
			gbc_lblconfirmSudoPwd.anchor = GridBagConstraints.EAST;
			gbc_lblconfirmSudoPwd.gridx = 0;
			gbc_lblconfirmSudoPwd.gridy = 2;
			inputPanel.add(lblconfirmSudoPwd, gbc_lblconfirmSudoPwd);
			
			pfConfirmSudoPwd = new JPasswordField();
			lblconfirmSudoPwd.setLabelFor(pfConfirmSudoPwd);
			GridBagConstraints gbc_pfConfirmSudoPwd = new GridBagConstraints();
			gbc_pfConfirmSudoPwd.fill = GridBagConstraints.HORIZONTAL;
			gbc_pfConfirmSudoPwd.gridwidth = 2;
			gbc_pfConfirmSudoPwd.insets = new Insets(5, 0, 0, 5);
			gbc_pfConfirmSudoPwd.gridx = 1;
			gbc_pfConfirmSudoPwd.gridy = 2;
			inputPanel.add(pfConfirmSudoPwd, gbc_pfConfirmSudoPwd);
			pfConfirmSudoPwd.setColumns(10);

			JLabel lblMasterPwd = new JLabel(HXEResourceBundle.getMsg("master_password"));
			lblMasterPwd.setDisplayedMnemonic(HXEResourceBundle.getChar("master_password_short"));
			GridBagConstraints gbc_lblMasterPwd = new GridBagConstraints();
			gbc_lblMasterPwd.anchor = GridBagConstraints.EAST;
			gbc_lblMasterPwd.insets = new Insets(5, 5, 0, 5);
			gbc_lblMasterPwd.gridx = 0;
			gbc_lblMasterPwd.gridy = 3;
			inputPanel.add(lblMasterPwd, gbc_lblMasterPwd);

			pfMasterPwd = new JPasswordField();
			lblMasterPwd.setLabelFor(pfMasterPwd);
			GridBagConstraints gbc_pfMasterPwd = new GridBagConstraints();
			gbc_pfMasterPwd.insets = new Insets(5, 0, 0, 5);
			gbc_pfMasterPwd.fill = GridBagConstraints.HORIZONTAL;
			gbc_pfMasterPwd.gridwidth = 2;
			gbc_pfMasterPwd.gridx = 1;
			gbc_pfMasterPwd.gridy = 3;
			inputPanel.add(pfMasterPwd, gbc_pfMasterPwd);
			pfMasterPwd.setColumns(10);

			JLabel lblConfirmMasterPwd = new JLabel(HXEResourceBundle.getMsg("confirm_master_password"));
			lblConfirmMasterPwd.setDisplayedMnemonic(HXEResourceBundle.getChar("confirm_master_password_short"));
			GridBagConstraints gbc_lblConfirmMasterPwd = new GridBagConstraints();
			gbc_lblConfirmMasterPwd.anchor = GridBagConstraints.EAST;
			gbc_lblConfirmMasterPwd.insets = new Insets(5, 5, 0, 5);
			gbc_lblConfirmMasterPwd.gridx = 0;
			gbc_lblConfirmMasterPwd.gridy = 4;
			inputPanel.add(lblConfirmMasterPwd, gbc_lblConfirmMasterPwd);

			pfConfirmMasterPwd = new JPasswordField();
			lblConfirmMasterPwd.setLabelFor(pfConfirmMasterPwd);
			GridBagConstraints gbc_pfConfirmMasterPwd = new GridBagConstraints();
			gbc_pfConfirmMasterPwd.insets = new Insets(5, 0, 0, 5);
			gbc_pfConfirmMasterPwd.fill = GridBagConstraints.HORIZONTAL;
			gbc_pfConfirmMasterPwd.gridwidth = 2;
			gbc_pfConfirmMasterPwd.gridx = 1;
			gbc_pfConfirmMasterPwd.gridy = 4;
			inputPanel.add(pfConfirmMasterPwd, gbc_pfConfirmMasterPwd);
			pfConfirmMasterPwd.setColumns(10);

			JPanel okCancelPanel = new JPanel();
			GridBagConstraints gbc_okCancelPanel = new GridBagConstraints();
			gbc_okCancelPanel.gridheight = 1;
			gbc_okCancelPanel.gridwidth = 2;
			gbc_okCancelPanel.fill = GridBagConstraints.BOTH;
			gbc_okCancelPanel.gridx = 0;
			gbc_okCancelPanel.gridy = 3;
			add(okCancelPanel, gbc_okCancelPanel);
			
			JButton btnOK = new JButton(HXEResourceBundle.getMsg("ok"));
			btnOK.setMnemonic(HXEResourceBundle.getChar("ok_short"));
			btnOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					// The checks run in this order, and the first failure keeps the dialog open.
					// First the host syntax, then the sudo password against its confirmation (both
					// may be empty). Then the master password must have at least 8 characters and
					// must equal its confirmation.
					String host = tfHost.getText();
					if (!isValidHostNameSyntax(host))
					{
						JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(), 
								HXEResourceBundle.getMsg("invalid_host"), title, JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					if (!Arrays.equals(pfSudoPwd.getPassword(), pfConfirmSudoPwd.getPassword())) //sudo password and confirm password
					{
						String label = HXEResourceBundle.getMsg("sudo_password");
						String msg = HXEResourceBundle.getMsg("password_not_match", label);
						JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(), 
								msg, title, JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					if (pfMasterPwd.getPassword().length < 8) //password < 8 chars
					{
						String label = HXEResourceBundle.getMsg("master_password");
						String msg = HXEResourceBundle.getMsg("password_too_short", label);
						JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(), 
								msg, title, JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					if (!Arrays.equals(pfMasterPwd.getPassword(), pfConfirmMasterPwd.getPassword())) //master password and confirm password
					{
						String label = HXEResourceBundle.getMsg("master_password");
						String msg = HXEResourceBundle.getMsg("password_not_match", label);
						JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(), 
								msg, title, JOptionPane.ERROR_MESSAGE);
						return;
					}

					// Set only after every check passed; dispose then lets showDialog return.
					okClicked = true;
					dispose();
				}
			  	});
			okCancelPanel.add(btnOK);

			JButton btnCancel = new JButton(HXEResourceBundle.getMsg("cancel"));
			btnCancel.setMnemonic(HXEResourceBundle.getChar("cancel_short"));
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					okClicked = false;
					dispose();
				}
			});
			okCancelPanel.add(btnCancel);
						
			getRootPane().setDefaultButton(btnOK);
		}

		public boolean showDialog() 
		{
			// Reset before the modal setVisible, which returns only after dispose. The result is
			// true only when OK passed all checks.
			okClicked = false;
			setVisible(true);
			return okClicked;
		} 
		
		public String getHost()
		{
			return tfHost.getText();
		}
		
		public char[] getSudoPassword()
		{
			return pfSudoPwd.getPassword();
		}
		
		public char[] getMasterPassword()
		{
			return pfMasterPwd.getPassword();
		}
		
		private boolean isValidHostNameSyntax(String name)
		{
			// Null and empty names are refused before any pattern check.
			if ((name == null) || (name.length() == 0))
				return false;

			try
			{
				// Accepts dot-separated labels of letters, digits and inner hyphens, such as
				// db-1.local. A label may not start or end with a hyphen, so -db fails here.
				String hostname_regex = "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$";
				if (name.matches(hostname_regex))
					return true;
				
				// Names the pattern refuses get a second try through java.net.URI. An IPv6 literal
				// such as [::1] passes because URI reports a host for it, while -db still yields
				// no host.
				String host = (new URI("my://" + name)).getHost(); 
				return (host != null);
			}
			catch(Exception e) 
			{
				return false; //invalid host name syntax
			}
		}
	}

	/**
	 * Dialog box for user to input proxy host and port
	 */
	class ProxyDialog extends JDialog
	{
		JTextField tfHost = null;
		JTextField tfPort = null;
		JButton btnOK = null;
		JButton btnCancel = null;

		boolean okClicked = false;

		/**
		 * Modal and prefilled with the current proxy host and port; null values give empty fields.
		 */
		public ProxyDialog()
		{
			super(frmSapHanaExpress, title, true); //Modal dialog
			setBounds(100, 100, 366, 248);
			setLocationRelativeTo(frmSapHanaExpress);
			GridBagLayout gbl = new GridBagLayout();
			gbl.columnWidths = new int[]{0, 0, 0};
			gbl.rowHeights = new int[]{0, 0, 0, 0};
			gbl.columnWeights = new double[]{0.0, 1.0, 0.0};
			gbl.rowWeights = new double[]{1.0, 1.0, 1.0, 0.0};
			setLayout(gbl);

			JLabel lblIcon = new JLabel(UIManager.getIcon("OptionPane.errorIcon")); //Error icon
			GridBagConstraints gbc_lblIcon = new GridBagConstraints();
			gbc_lblIcon.gridheight = 3;
			gbc_lblIcon.insets = new Insets(0, 5, 5, 5);
			gbc_lblIcon.gridx = 0;
			gbc_lblIcon.gridy = 0;
			add(lblIcon, gbc_lblIcon);

			JTextPane descPanel = new JTextPane();
			descPanel.setEditable(false);
			descPanel.setOpaque(false); //make backgroud color the same as dialog
			descPanel.setText(HXEResourceBundle.getMsg("no_internet"));
			GridBagConstraints gbc_descPanel = new GridBagConstraints();
			gbc_descPanel.gridwidth = 2;
			gbc_descPanel.insets = new Insets(0, 0, 5, 5);
			gbc_descPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_descPanel.gridx = 1;
			gbc_descPanel.gridy = 0;
			add(descPanel, gbc_descPanel);

			JPanel inputPanel = new JPanel();
			inputPanel.setBorder(new TitledBorder(null, HXEResourceBundle.getMsg("proxy_server"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
			GridBagConstraints gbc_inputPanel = new GridBagConstraints();
			gbc_inputPanel.gridheight = 2;
			gbc_inputPanel.gridwidth = 2;
			gbc_inputPanel.insets = new Insets(0, 0, 5, 5);
			gbc_inputPanel.fill = GridBagConstraints.BOTH;
			gbc_inputPanel.gridx = 1;
			gbc_inputPanel.gridy = 1;
			add(inputPanel, gbc_inputPanel);
			GridBagLayout gbl_inputPanel = new GridBagLayout();
			gbl_inputPanel.columnWidths = new int[]{0, 0, 0, 0, 0};
			gbl_inputPanel.rowHeights = new int[]{0, 0};
			gbl_inputPanel.columnWeights = new double[]{0.0, 0.0, 1.0};
			gbl_inputPanel.rowWeights = new double[]{0.0, 0.0};
			inputPanel.setLayout(gbl_inputPanel);

			JLabel lblHost = new JLabel("Host");
			lblHost.setDisplayedMnemonic(HXEResourceBundle.getChar("host_short"));
			GridBagConstraints gbc_lblHost = new GridBagConstraints();
			gbc_lblHost.insets = new Insets(0, 0, 5, 5);
			gbc_lblHost.anchor = GridBagConstraints.EAST;
			gbc_lblHost.gridx = 1;
			gbc_lblHost.gridy = 0;
			inputPanel.add(lblHost, gbc_lblHost);

			tfHost = new JTextField(proxyHost);
			lblHost.setLabelFor(tfHost);
			GridBagConstraints gbc_tfHost = new GridBagConstraints();
			gbc_tfHost.fill = GridBagConstraints.HORIZONTAL;
			gbc_tfHost.gridwidth = 2;
			gbc_tfHost.insets = new Insets(0, 0, 5, 0);
			gbc_tfHost.gridx = 2;
			gbc_tfHost.gridy = 0;
			inputPanel.add(tfHost, gbc_tfHost);
			tfHost.setColumns(10);

			JLabel lblPort = new JLabel("Port");
			lblPort.setDisplayedMnemonic(HXEResourceBundle.getChar("port_short"));
			GridBagConstraints gbc_lblPort = new GridBagConstraints();
			gbc_lblPort.anchor = GridBagConstraints.EAST;
			gbc_lblPort.insets = new Insets(0, 0, 0, 5);
			gbc_lblPort.gridx = 1;
			gbc_lblPort.gridy = 1;
			inputPanel.add(lblPort, gbc_lblPort);

			tfPort = new JTextField(proxyPort);
			lblPort.setLabelFor(tfPort);
			GridBagConstraints gbc_tfPort = new GridBagConstraints();
			gbc_tfPort.fill = GridBagConstraints.HORIZONTAL;
			gbc_tfPort.gridwidth = 2;
			gbc_tfPort.gridx = 2;
			gbc_tfPort.gridy = 1;
			inputPanel.add(tfPort, gbc_tfPort);
			tfPort.setColumns(10);

			JPanel okCancelPanel = new JPanel();
			GridBagConstraints gbc_okCancelPanel = new GridBagConstraints();
			gbc_okCancelPanel.gridwidth = 2;
			gbc_okCancelPanel.fill = GridBagConstraints.BOTH;
			gbc_okCancelPanel.gridx = 1;
			gbc_okCancelPanel.gridy = 3;
			add(okCancelPanel, gbc_okCancelPanel);
			
			JButton btnOK = new JButton(HXEResourceBundle.getMsg("ok"));
			btnOK.setMnemonic(HXEResourceBundle.getChar("ok_short"));
			btnOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					String host = tfHost.getText();
					String port = tfPort.getText();

					// Host and port must be non-empty, and the port must parse as an int in
					// 1..65535. 8080 passes; 0, 70000 and 80a are refused.
					if ((host.length() == 0) || (port.length() == 0)) //missing host or port
					{
						JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(), 
								HXEResourceBundle.getMsg("need_enter_host_port"), title, JOptionPane.ERROR_MESSAGE);
						return;
					}

					//check port is numeric
					int portInt = -1;
					try
					{
						portInt = Integer.parseInt(port);
					}
					catch (NumberFormatException nfe)
					{
						JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(), 
								HXEResourceBundle.getMsg("invalid_port"), title, JOptionPane.ERROR_MESSAGE);
						return;
					}

					//port must be between 1-65535
					if ((portInt < 1) || (portInt > 65535))
					{
						JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(), 
								HXEResourceBundle.getMsg("invalid_port"), title, JOptionPane.ERROR_MESSAGE);
						return;
					}

					//we now have a valid host and port
					proxyHost = host;
					proxyPort = port;

					// Applied at once, so the next checkServer in promptProxy goes through the new
					// proxy. It is also written to the profile before the exit hook runs.
					Util.setProxy(proxyHost, portInt);

					profile.setProperty("", ProfileData.PROXY_HOST, proxyHost); //global section
					profile.setProperty("", ProfileData.PROXY_PORT, proxyPort); //global section

					okClicked = true;
					dispose();
				}
			  	});
			okCancelPanel.add(btnOK);

			JButton btnCancel = new JButton(HXEResourceBundle.getMsg("cancel"));
			btnCancel.setMnemonic(HXEResourceBundle.getChar("cancel_short"));
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					okClicked = false;
					dispose();
				}
			});
			okCancelPanel.add(btnCancel);
			getRootPane().setDefaultButton(btnOK);
		}

		public boolean showDialog() {
			okClicked = false;
			setVisible(true);
			return okClicked;
		} 
	}

	class ProgressRenderer extends DefaultTableCellRenderer 
	{
		/**
		 * A single bar from 0 to 100 serves every Integer cell, since a renderer paints one cell
		 * at a time.
		 */
		private final JProgressBar pb = new JProgressBar(0, 100);

		public ProgressRenderer() 
		{
			super();
			setOpaque(true);
			pb.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			pb.setStringPainted(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int col) 
		{
			// An Integer value is drawn as the bar; any other value falls back to the default text
			// label.
			if (value instanceof Integer)
			{
				int i = ((Integer)value).intValue();
				pb.setValue(i);
				return pb;
			} 

			super.getTableCellRendererComponent(table, value, 
					isSelected, hasFocus, row, col);

			return this;
		}
	}

	/*
	 * ExecProcessInterface
	 */
	public void appendOutput(String text)
	{
		// In the GUI the text goes to the progress area; on the console it goes to standard
		// output.
		if (!isConsole)
		{
			// Download and install threads append here too; the text area is changed on the event
			// thread.
			if (!SwingUtilities.isEventDispatchThread())
			{
				runOnEventThread(() -> appendOutput(text));
				return;
			}
			taProgress.append(text);

			// Follows new text only when the view is within 30 pixels of the bottom. With maximum
			// 1000 and visible 200, a value of 780 gives 1010 and scrolls, while 700 gives 930 and
			// keeps the user's position.
			boolean autoScroll = vsbProgress.getValue() + vsbProgress.getVisibleAmount() + 30 >= 
					vsbProgress.getMaximum();
			if (autoScroll)
				taProgress.setCaretPosition(taProgress.getDocument().getLength());
		}
		else //isConsole
		{
			// Whitespace-only text and a lone "." are not printed.
			if (!text.trim().equals("") && !text.equals(".")) //don't print blank lines
				System.out.print(text);
		}
	}

	/*
	 * DownloadProgressInterface
	 */
	public void setPercentComplete(String fileName, int i) 
	{
		// Each call rewrites the same terminal line, for example "hxe.tgz : 42%". At 100, a
		// newline keeps the final line on screen.
		if (isConsole)
		{
			char ESC_CODE = 0x1b; //27 escape character
			System.out.print(String.format("%c[0G", ESC_CODE)); //go to col number 0
			System.out.print(String.format("%c[2K", ESC_CODE)); //clear line
			System.out.print(fileName + " : " + String.valueOf(i) + "%");
			if (i == 100)
				System.out.println("");                        
		}
		//no op for GUI
	}

	/**
	 * The manager's own text callback is ignored; the worker's setText writes into the table
	 * instead.
	 */
	public void setText(String s)
	{
		//no op
	}

	/**
	 * Start console download.
	 */
	private boolean startConsoleDownload() 
	{
		// Downloads the packages from parseArgs in argument order, with the same polling as the
		// GUI worker. Every package is attempted, and any failure makes the result false.
		boolean status = true;
		
		for (int i=0; i<consoleDownloadPkgList.length; i++)
		{
			HXEDownloader hxedl = new HXEDownloader(consoleDownloadPkgList[i], numberConn, saveDir, 
					this/*progressBar*/, this/*taProgress*/, profile, log);
			hxedl.start();
			try
			{
				Thread.sleep(3000); //give 3 secs for thread to start
			}
			catch (InterruptedException e)
			{
				//don't care
			}
			while (hxedl.isAlive()) //check every 3 secs
			{
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					//don't care
				}
			}
			try
			{
				Thread.sleep(1000); //give 1 sec for rename otherwise we cannot verify - timimg
			}
			catch (InterruptedException e)
			{
				//don't care
			}
			if (!hxedl.getDownloadStatus())
				status = false;
		}
		
		//Play system sound to indicate DONE.
		if (isConsole)
			System.out.print("\007"); //bell
		else
			Toolkit.getDefaultToolkit().beep();
				
		return status; 
	}
	
	private int getPhysicalMemory()
	{
		int physicalMemory = 0;
		
		BufferedReader br = null;
		InputStreamReader isr = null;
		try
		{
			// Runs /usr/bin/free -g and reads the total from the first line starting with "mem" in
			// any case, so "Mem: 7 3 ..." gives 7 GB. A nonzero exit, no such line, or any
			// exception such as a non-numeric field leaves 0, which callers treat as unknown.
			Process p = Runtime.getRuntime().exec(new String[] { "/usr/bin/free", "-g" });
			if (p.waitFor() == 0)
			{
				isr = new InputStreamReader(p.getInputStream());
				br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null)
				{
					if (line.toLowerCase(Locale.ENGLISH).startsWith("mem"))
					{
						String[] array = Util.stringToArray(line, " ");
						physicalMemory = Integer.parseInt(array[1]); //format is mem:  total   used   ...
						break;
					}
				}
				br.close();
			}
			p.destroy(); //closes the process streams
		}
		catch (Throwable t)
		{
			log.printException(t);
			if (br != null)
				try { br.close(); } catch (Exception e) { }
			if (isr != null)
				try { isr.close(); } catch (Exception e) { }
		}
		
		return physicalMemory;
	}

	/**
	 * Enable download button.
	 */
	private void setEnableDownloadButton()
	{
		// tblModel is null before the first updateTable. The button is enabled only when at least
		// one row is ticked, so an empty table disables it.
		if (tblModel != null)
		{
			int rowCount = tblModel.getRowCount();
			
			boolean isSelected = false;
			for (int i=0; i<rowCount; i++)
			{
				if ((Boolean)tblModel.getValueAt(i, 0)) //select column
				{
					isSelected = true;
					break;
				}
			}

			btnDownload.setEnabled(isSelected);
		}
	}
	
	/**
	 * Enable/disable all controls.
	 */
	private void setEnabledAll(boolean enabled)
	{
		// Quit is not in this list, so the user can still leave while a download runs.
		cbPlatform.setEnabled(enabled);
		cbType.setEnabled(enabled);
		tfSaveDir.setEnabled(enabled);
		btnBrowse.setEnabled(enabled);
		table.setEnabled(enabled);
		btnDownload.setEnabled(enabled);
	}

	/**
	 * Set cursor.
	 */
	private void setCursor(int cursorType)
	{
		// Goes through runOnEventThread so the worker thread can switch the cursor as well.
		runOnEventThread(() -> frmSapHanaExpress.setCursor(Cursor.getPredefinedCursor(cursorType)));
	}

	/**
	 * Run on the event thread, and wait for it when called from another thread.
	 */
	private void runOnEventThread(Runnable runnable)
	{
		// On the event thread the task runs at once, since invokeAndWait cannot be called from
		// that thread. From any other thread the caller blocks until it has run, and exceptions,
		// including interruption, are logged rather than passed back.
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(runnable);
			}
			catch (Exception e)
			{
				log.printException(e);
			}
		}
	}
}

/*
 * Builds a small Swing window that downloads a firmware archive over HTTP, unpacks it into a local
 * folder, lists its files and the machine's serial ports in two combo boxes, and flashes the
 * chosen file to the chosen port by running avrdude. The constructor lays out all widgets once.
 * Button handlers then call the static HTTP helper and the two refresh methods, which refill the
 * shared combo boxes. All status messages go to one read-only text field. Every handler runs on
 * the Swing event thread, so the window waits until each download or upload finishes.
 */
package pelriRio;

import gnu.io.CommPortIdentifier;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class maj {
	
	private JFrame frmEmotionTechUpdater;
	private final JButton btn_check_online = new JButton("Download last Firmwares");
	private final JComboBox<String> comboBox_COM  = new JComboBox<String>();
	private final JComboBox<String> comboBox_FW_Version = new JComboBox<String>();
	private final JButton btn_send = new JButton("Upload firmware");
	private JTextField text_info;

	/**
	 * Shared by every download call; each call reassigns it and closes it before returning
	 * normally.
	 */
	static private FileOutputStream fos;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the event dispatch thread, as Swing requires; an
		// exception during construction is only printed, so no window appears.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					maj window = new maj();
					window.frmEmotionTechUpdater.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public maj() {
		initialize();
	}
	
	/**
	 * Sends a HEAD request and returns true only for status 200. Any other code, including a
	 * redirect, gives false, and any exception is printed and also gives false.
	 */
	public static boolean URL_exists(String URLName){
		try {
			// This is a static, JVM-wide setting, so once it runs, later HttpURLConnection
			// requests in the process stop following redirects too.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con =
					(HttpURLConnection) new URL(URLName).openConnection();
					con.setRequestMethod("HEAD");
					if(con.getResponseCode()== HttpURLConnection.HTTP_OK){
					return true;
					}else
		   			  return false;
		    }
		  catch (Exception e) {
		   e.printStackTrace();
		   return false;
		  }
	}

	public static void URL_Download(String URLName, String OutFile) throws IOException{
		try {
				URL website = new URL(URLName);
				ReadableByteChannel rbc = Channels.newChannel(website.openStream());
				fos = new FileOutputStream(OutFile);
				// Reads until the source stream ends, creating or truncating OutFile from position
				// 0. A malformed URL is printed and swallowed; other I/O errors propagate to the
				// caller.
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
				fos.close();
				rbc.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
	}
	
	private void refresh_comboBox_COM() {
		comboBox_COM.setToolTipText("Communication ports");
		comboBox_COM.setBounds(204, 8, 341, 20);
		// Cleared first so repeated refreshes do not duplicate entries.
		comboBox_COM.removeAllItems();

	    Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
	    CommPortIdentifier portId;
	    while (portList.hasMoreElements()) 
	    {
	        portId = portList.nextElement();

	        // Only serial ports are listed; other port types from the enumeration are skipped.
	        if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) 
	        {
	                comboBox_COM.addItem(portId.getName());
	        }

	    }
		// With two or more ports the second one is preselected. With exactly one, the combo box
		// keeps the first item it selected on add. With none, nothing is selected and uploads are
		// refused.
		if(comboBox_COM.getItemCount()>1)
			comboBox_COM.setSelectedIndex(1);
	}
	
	private void refresh_comboBox_firmware() {
		// A relative path, resolved against the process working directory; it is the folder the
		// download handler unpacks into.
		File path = new File("firmwares_emt"); // Set current path where
							   // your file is present
		int i;
		File[] files = path.listFiles();
		comboBox_FW_Version.removeAllItems();
		// listFiles returns null when the folder is missing or unreadable, so the list stays empty
		// and the status text is left unchanged.
		if (files == null) // folder not downloaded yet
			return;
		for (i = 0; i < files.length; i++)
		{
		  if (files[i].isFile()) //this line weeds out other directories/folders
		  {
		    // toString gives the relative path including the folder, such as firmwares_emt/<name>,
		    // and that string later goes straight into the avrdude -U argument.
		    comboBox_FW_Version.addItem(files[i].toString());
		  }
		}
		text_info.setText("Unlock Teensylu Jumper and upload the firmware");
	}
	
	/**
	 * Initialize the contents of the frame.
	 */
	@SuppressWarnings("resource")
	private void initialize() {
		frmEmotionTechUpdater = new JFrame();
		frmEmotionTechUpdater.setResizable(false);
		frmEmotionTechUpdater.setTitle("Orbital Labs Updater");
		frmEmotionTechUpdater.setBounds(100, 100, 561, 118);
		frmEmotionTechUpdater.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JButton btn_refresh_ports = new JButton("Refresh port");
		btn_refresh_ports.setToolTipText("Refresh your connected COM devices, COM1 should not be the right port");
		btn_refresh_ports.setBounds(7, 7, 177, 23);
		btn_refresh_ports.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				refresh_comboBox_COM();
			}
		});
		// With a null layout, each widget's position and size come only from its setBounds call.
		frmEmotionTechUpdater.getContentPane().setLayout(null);
		frmEmotionTechUpdater.getContentPane().add(btn_refresh_ports);
		
		frmEmotionTechUpdater.getContentPane().add(comboBox_COM);
		
		btn_check_online.setToolTipText("Download from Orbital Labs website the last firmwares versions");
		btn_check_online.setBounds(7, 34, 177, 23);
		btn_check_online.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				text_info.setText("Connecting to Orbital Labs");
				try {
					// Writes the archive into the working directory, overwriting any earlier copy,
					// then unpacks it into the folder that refresh_comboBox_firmware reads.
					maj.URL_Download("http://www.orbital-labs.example/download/firmwares_emt.zip", "firmwares_emt.zip");
					System.out.print("Downloaded\n");
					text_info.setText("Firmwares downloaded");
					unzip UZ = new unzip();
					UZ.unZipIt("firmwares_emt.zip", "firmwares_emt");
					text_info.setText("Firmwares unziped");
					refresh_comboBox_firmware();
				} catch (IOException e) {
					System.out.print("DL ERROR");
					text_info.setText("Firmwares download failed!");
					e.printStackTrace();
				}
			}
		});
		frmEmotionTechUpdater.getContentPane().add(btn_check_online);
		

		comboBox_FW_Version.setToolTipText("Firmware versions");
		comboBox_FW_Version.setBounds(204, 35, 341, 20);
		frmEmotionTechUpdater.getContentPane().add(comboBox_FW_Version);


		
		btn_send.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				boolean error_flag;
				error_flag=false;
				// Refuses to run when no firmware or no port is selected, for example before the
				// first download or with no serial ports.
				if (comboBox_FW_Version.getSelectedItem() == null || comboBox_COM.getSelectedItem() == null) {
					text_info.setText("Firmware Upload failed!");
					return;
				}
				text_info.setText("Sending " + comboBox_FW_Version.getSelectedItem().toString() + " on Teensylu ..." );
				String com_prefix;
				// On Windows the port name gets the \\.\ device prefix, so COM10 becomes
				// \\.\COM10; elsewhere the name is used unchanged.
				if (System.getProperty("os.name").contains("Win"))
				com_prefix="\\\\.\\";
				else
				com_prefix="";
			    // The repeated -v flags raise avrdude's verbosity for the output scanned below. -D
			    // skips the chip erase, -b115200 sets the baud rate, and the :i suffix marks the
			    // file as Intel hex.
			    ProcessBuilder builder = new ProcessBuilder("avrdude", "-Cavrdude.conf", "-v", "-v", "-v", "-v", "-pat90usb1286" , "-cavr109", "-P" + com_prefix + comboBox_COM.getSelectedItem().toString(), "-b115200", "-D", "-Uflash:w:" + comboBox_FW_Version.getSelectedItem().toString() + ":i");
			    final Process process;
				try {
					process = builder.start();
				    InputStream is = process.getInputStream();
				    InputStreamReader isr = new InputStreamReader(is);
				    BufferedReader br = new BufferedReader(isr);
				    BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				    String line;               
				    // stderr is read to its end before stdout. Any line containing lowercase
				    // "error" marks a failure, but reading continues so every line is still echoed
				    // to the console.
				    while ((line = error.readLine()) != null) {
		                 System.out.println(line);
		                 if (line.contains("error")) {
				        	 text_info.setText("Firmware Upload failed!");
				        	 error_flag=true;
				         }
				    } 
				    error.close();
		            while ((line = br.readLine()) != null) {
		                 System.out.println(line);
		                 if (line.contains("error")) {
				        	 text_info.setText("Firmware Upload failed!");
				        	 error_flag=true;
				         }
				    }
				    br.close();
				    // The exit code is not consulted, so the final message depends only on whether
				    // any output line contained "error".
				    process.waitFor();
				    if (error_flag==false)
				    	text_info.setText("Firmware Uploaded!");
				    else
				    	text_info.setText("Firmware Upload failed!");
				} catch (IOException | InterruptedException error) {
					error.printStackTrace();
					text_info.setText("Firmware Upload failed!");
				}
			}
		});
		btn_send.setBounds(383, 64, 162, 23);
		frmEmotionTechUpdater.getContentPane().add(btn_send);
		
		// Created after the handlers that use it; they only touch it when clicked, which is after
		// initialize has finished.
		text_info = new JTextField();
		text_info.setFont(new Font("Tahoma", Font.PLAIN, 9));
		text_info.setText("Please download firmware first");
		text_info.setEditable(false);
		text_info.setBounds(7, 66, 366, 20);
		frmEmotionTechUpdater.getContentPane().add(text_info);
		text_info.setColumns(10);
		
		// Fills both lists at startup. This must come after text_info is created, because
		// refresh_comboBox_firmware writes to it whenever the folder exists.
		refresh_comboBox_COM();
		refresh_comboBox_firmware();
	}
}

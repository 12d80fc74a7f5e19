package tim.mkgmapgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * GUI interface and logic.
 */
public class GuiWindow implements GuiController {
	/**
	 * Loader for the mkgmap classes; it is also made the context class loader of each operation
	 * thread.
	 */
	private ClassLoader _classLoader = null;
	
	private JFrame _mainWindow = null;

	// components on the convert panel
	
	/** Entry box for the osm filename */
	private JTextField _osmField = null;

	/** Number of the map */
	private JTextField _mapNumField = null;

	private JButton _convertButton = null;

	// components for the combine panel
	
	/** File chooser for open and save of osm and img files */
	private JFileChooser _osmFileChooser = null,
						 _imgFileChooser = null;

	/** File list model */
	private FileListModel _fileListModel = null;
	private JList _fileList = null;

	/** Button for removing files */
	private JButton _removeImgFileButton = null;

	/** Button for combining files */
	private JButton _combineButton = null;
	
	/** The current operation being run **/
	private Operation _operation = null;
	
	/** Did the current operation fail? **/
	private boolean _operationFailed = false;
	
	/** Progress bar to show when an operation is underway. */
	private JProgressBar _progressBar = null;
	
	/**
	 * Construct the data for the window.
	 * @param classLoader classLoader containing the required classes
	 */
	public GuiWindow(ClassLoader classLoader) {
		_classLoader = classLoader;
		
		// construct the file selectors
		_osmFileChooser = new JFileChooser();
		_osmFileChooser.setFileFilter(new SingleFileFilter("OSM files", ".osm"));
		_osmFileChooser.setAcceptAllFileFilterUsed(false);
		
		_imgFileChooser = new JFileChooser();
		_imgFileChooser.setFileFilter(new SingleFileFilter("IMG files", ".img"));
		_imgFileChooser.setAcceptAllFileFilterUsed(false);
	}
	
	/**
	 * Shows the gui window.
	 */
	public void showDialog() {
		_mainWindow = new JFrame("Mkgmap GUI 1.1");		
		_mainWindow.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the JVM, including any operation thread still running.
				System.exit(0);
			}
		});
		_mainWindow.getContentPane().add(makeComponents());
		_mainWindow.pack();
		_mainWindow.setVisible(true);
	}

	/**
	 * Construct the components 
	 */
	private Component makeComponents() {
		JPanel mainPnl = new JPanel();
		mainPnl.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		mainPnl.setLayout(new GridLayout(1, 2, 5, 5));
		
		// create the first pane for the panel
		JPanel convertPanel = makePanel();
		JPanel convertInfoPnl = new JPanel();
		convertInfoPnl.setLayout(new BorderLayout(0, 4));
		convertInfoPnl.add(new JLabel("Converts an osm file to an img file"), BorderLayout.NORTH);
		JPanel convertFormPnl = new JPanel();

		// create form layout for input fields at top of panel
		GridBagLayout gridbag = new GridBagLayout();
		convertFormPnl.setLayout(gridbag);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;  
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.insets = new Insets(1,2,1,2);
		JLabel osmLabel = new JLabel("Osm file : ");
		gridbag.setConstraints(osmLabel, c);
		convertFormPnl.add(osmLabel);

		// field for the osm filename
		_osmField = new JTextField("", 11);
		_osmField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Convert is enabled only while the field holds text; the Browse button also
				// enables it.
				_convertButton.setEnabled(_osmField.getText().length() > 0);
				super.keyReleased(e);
			}
		});
		// Only the middle column stretches; the label and button columns keep their preferred
		// width.
		c.gridx = 1;  c.weightx = 1.0;  c.fill = GridBagConstraints.HORIZONTAL;
		gridbag.setConstraints(_osmField, c);
		convertFormPnl.add(_osmField);

		// buttons
		JButton browseBtn = new JButton("Browse ...");
		browseBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_osmFileChooser.showOpenDialog(_mainWindow) == JFileChooser.APPROVE_OPTION) {
					_osmField.setText(_osmFileChooser.getSelectedFile().getAbsolutePath());
					_convertButton.setEnabled(true);
				}
			}
		});
		// Weight and fill are reset here, so the button and the following label do not stretch.
		c.gridx = 2; c.weightx = 0; c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(browseBtn, c);
		convertFormPnl.add(browseBtn);

		JLabel mapNumLabel = new JLabel("Map number : ");
		c.gridx = 0; c.gridy = 1;
		gridbag.setConstraints(mapNumLabel, c);
		convertFormPnl.add(mapNumLabel);
		_mapNumField = new JTextField("", 10);
		c.gridx = 1; c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;
		gridbag.setConstraints(_mapNumField, c);
		convertFormPnl.add(_mapNumField);

		// assemble components for panel
		convertInfoPnl.add(convertFormPnl, BorderLayout.CENTER);
		convertPanel.add(convertInfoPnl, BorderLayout.NORTH);
		_convertButton = addOkButton("Convert", convertPanel);
		// Stays disabled until a path is typed or chosen.
		_convertButton.setEnabled(false);
		_convertButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				convertOsmFile(_osmField.getText());
			}
		});
		mainPnl.add(convertPanel);

		// create the second pane for the panel
		JPanel combinePanel = makePanel();
		combinePanel.add(new JLabel("Combines several img files into one"), BorderLayout.NORTH);

		// file list
		_fileListModel = new FileListModel();
		_fileList = new JList(_fileListModel);
		_fileList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Acts only on the final event of a selection change, not on the intermediate
				// ones.
				if (!e.getValueIsAdjusting()) {
					checkCombineButtons();
				}
			}
		});
		
		combinePanel.add(new JScrollPane(_fileList), BorderLayout.CENTER);
		JPanel fileBtnPanel = new JPanel();
		fileBtnPanel.setLayout(new BoxLayout(fileBtnPanel, BoxLayout.Y_AXIS));
		JButton addFileBtn = new JButton("Add file");
		addFileBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addImgFile();
			}
		});
		fileBtnPanel.add(addFileBtn);
		_removeImgFileButton = new JButton("Remove file");
		_removeImgFileButton.setEnabled(false);
		_removeImgFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeImgFile();
			}
		});
		fileBtnPanel.add(_removeImgFileButton);
		combinePanel.add(fileBtnPanel, BorderLayout.EAST);

		_combineButton = addOkButton("Combine", combinePanel);
		_combineButton.setEnabled(false);
		_combineButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				combineImgFiles(_fileListModel.getFiles());
			}
		});
		mainPnl.add(combinePanel);

		JPanel contentsPnl = new JPanel();
		contentsPnl.setLayout(new BorderLayout());
		contentsPnl.add(mainPnl, BorderLayout.CENTER);
		
		_progressBar = new JProgressBar();
		_progressBar.setVisible(false);
		// Indeterminate because mkgmap reports no progress back to the GUI.
		_progressBar.setIndeterminate(true);
		contentsPnl.add(_progressBar, BorderLayout.SOUTH);
		
		return contentsPnl;
	}

	/** Convenience method for making new panels */
	private JPanel makePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(1, 2));
		panel.setBorder(BorderFactory.createCompoundBorder(
							BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
							BorderFactory.createEmptyBorder(3,3,3,3)));
		return panel;
	}

	/** 
	 * Convenience method for adding OK buttons on panels 
	 * @return the button added
	 **/
	private JButton addOkButton(String btnLabel, JPanel panel) {
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton btn = new JButton(btnLabel);
		p.add(btn);
		panel.add(p, BorderLayout.SOUTH);
		return btn;
	}

	/**
	 * Request a filename for the osm file and perform the conversion.
	 * @param osmFileName filename for osm file
	 */
	private void convertOsmFile(String osmFileName) {
		// Only one operation runs at a time: the progress bar shows until operationComplete.
		if (osmFileName == null || _progressBar.isVisible())
			return;
		
		File osmFile = new File(osmFileName);
		// The extension test ignores case, so "MAP.OSM" is accepted.
		if (!osmFile.exists() || !osmFile.canRead() || !osmFile.isFile()
							  || !osmFile.getAbsolutePath().toLowerCase().endsWith(".osm")) {
			JOptionPane.showMessageDialog(_mainWindow, "Selected file is not a readable osm file",
										  "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// confirm where to save the resulting img file
		int ret = _imgFileChooser.showSaveDialog(_mainWindow);
		if (ret == JFileChooser.APPROVE_OPTION) {
			File imgFile = _imgFileChooser.getSelectedFile();
			// ".img" is appended when missing, so the overwrite check tests the name that is
			// really written.
			if (!imgFile.getName().toLowerCase().endsWith(".img")) {
				imgFile = new File(imgFile.getAbsolutePath() + ".img");
			}
			if (imgFile.exists()) {
				int choice = JOptionPane.showConfirmDialog(_mainWindow, "Overwrite file " + imgFile.getAbsolutePath() + " ?",
		                "File exists", JOptionPane.YES_NO_OPTION);
		        if (choice != JOptionPane.YES_OPTION) {
		        	return;
		        }
			}

			// get the map number
			int defMapNum = 12345678, // default map number
				mapNum = defMapNum;
			try {
				int enteredMapNum = Integer.parseInt(_mapNumField.getText());
				// Accepts 1 to 999999999, at most nine digits; an empty field throws
				// NumberFormatException and gives the warning below.
				if (enteredMapNum > 0 && enteredMapNum < 1000000000) {
					mapNum = enteredMapNum;
				}
				else {
					JOptionPane.showMessageDialog(_mainWindow,
							"Map number '" + enteredMapNum + "' is out of range - using '" + mapNum + "' instead.",
							"Problem with map number", JOptionPane.WARNING_MESSAGE);
				}
			}
			catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(_mainWindow,
						"Couldn't turn '" + _mapNumField.getText() + "' into a number - using '" + mapNum + "' instead.",
						"Problem with map number", JOptionPane.WARNING_MESSAGE);
			}
			
			// perform the conversion
			try {
				// The number is both the map name and mkgmap's output name, e.g. 12345678 gives
				// 12345678.img, later renamed to the chosen file.
				Operation op = Operation.makeConvertOperation(osmFile, ""+mapNum, imgFile);
				Thread thread = launchOperation(op);
				// also launch a thread poller in order to manage the result
				ThreadPoller poller = new ThreadPoller(this, thread);
				new Thread(poller).start();
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(_mainWindow,
											  "Invocation error: " + ex.getMessage(),
											  "Error",
											  JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Add an img file to the list.
	 */
	private void addImgFile() {
		int ret = _imgFileChooser.showOpenDialog(_mainWindow);
		if (ret == JFileChooser.APPROVE_OPTION) {
			_fileListModel.addFile(_imgFileChooser.getSelectedFile());
		}
		// Runs even when the dialog is cancelled, so the buttons always match the list.
		checkCombineButtons();
	}
	
	/**
	 * Remove the selected img file from the list.
	 */
	private void removeImgFile() {
		int idx = _fileList.getSelectedIndex();
		// getSelectedIndex returns -1 when nothing is selected.
		if (idx >= 0 && idx < _fileListModel.getSize()) {
			_fileListModel.removeFile(idx);
		}
		checkCombineButtons();
	}
	
	/**
	 * Calculate if the combine and remove buttons should be enabled.
	 */
	private void checkCombineButtons() {
		_removeImgFileButton.setEnabled(_fileListModel.getSize() > 0
				&& _fileList.getSelectedIndex() >= 0
				&& _fileList.getSelectedIndex() < _fileListModel.getSize());
		_combineButton.setEnabled(_fileListModel.getSize() > 0);
	}
	
	/**
	 * Request a filename for the combined file and perform the combine.
	 * @param imgFileNames filenames of the img files to be combined
	 */
	private void combineImgFiles(String[] imgFileNames) {
		// Only one operation runs at a time: the progress bar shows until operationComplete.
		if (_progressBar.isVisible())
			return;
		// Clears any earlier selection and proposes gmapsupp.img as the default name.
		_imgFileChooser.cancelSelection();
		_imgFileChooser.setSelectedFile(new File("gmapsupp.img"));
		
		int retCode = _imgFileChooser.showSaveDialog(_mainWindow);
		if (retCode == JFileChooser.APPROVE_OPTION) {
			Operation op = Operation.makeCombineOperation(imgFileNames, _imgFileChooser.getSelectedFile());
			Thread thread = launchOperation(op);
			ThreadPoller poller = new ThreadPoller(this, thread);
			new Thread(poller).start();
		}
	}

	/**
	 * Launch the specified operation and show a progress bar while it's busy.
	 * @param op operation to perform
	 * @return thread used for the operation
	 */
	private Thread launchOperation(Operation op) {
		// Stays visible until operationComplete hides it.
		_progressBar.setVisible(true);
		
		// The worker and operationComplete both read this field; no other operation starts
		// before operationComplete.
		_operation = op;
		// perform the conversion in a separate thread
		Thread thread = new Thread(new Runnable() {
				public void run() {
					runOperation();
				}
		});
		// mkgmap code that looks up classes or resources through the context loader then finds
		// them in the jar.
		thread.setContextClassLoader(_classLoader);
		thread.start();
		return thread;
	}
	
	/**
	 * Run the operation currently set in _operation.
	 */
	private void runOperation() {
		// Reset on each run; operationComplete reads it to decide whether to rename the output.
		_operationFailed = false;
		String[] args = _operation.getArgs();
		try {
			// get the main method of the mkgmap main class
			Class<?> main = _classLoader.loadClass("uk.me.parabola.mkgmap.main.Main");
			Method m  = main.getMethod("main", String[].class);
			// invoke method, passing in the command line arguments
			m.invoke(null, new Object[] {args});
		}
		catch(Exception e) {
			// check if the cause was an out of memory
			if (e.getCause() != null && e.getCause() instanceof OutOfMemoryError)
				JOptionPane.showMessageDialog(_mainWindow,
						"Ran out of memory! Try again using the -Xmx=512M parameter to allocate more memory",
						"Out of memory", JOptionPane.ERROR_MESSAGE);
			else
				JOptionPane.showMessageDialog(_mainWindow,
						e.getClass().getName() + " error occurred" +
						(e.getMessage() == null? "": ("): " + e.getMessage())),
						"Internal error",
						JOptionPane.ERROR_MESSAGE);
			// Keeps the window open and skips the rename in operationComplete.
			_operationFailed = true;
		}
	}
	
	/**
	 * Called when an operation is complete.
	 * @see GuiController
	 */
	public void operationComplete() {
		// On failure the window stays open so the user can try again.
		_progressBar.setVisible(false);
		if (!_operationFailed) {
			// conversion success: rename file
			if (!_operation.getOutputFile().renameTo(_operation.getRequestedFile())) {
				JOptionPane.showMessageDialog(_mainWindow, 
						"Failed to rename file. Output file is still at "
						+ _operation.getOutputFile().getAbsolutePath(),
						"Rename failed", JOptionPane.ERROR_MESSAGE);
			}
			// dispose() does not fire windowClosing, so System.exit is not called here.
			_mainWindow.dispose();
		}
	}
}

package tim.mkgmapgui;

import java.io.File;

/** Represents an operation to perform on the data files. */
public class Operation {
	/** Arguments to pass to mkgmap */
	private String[] _arguments = null;
	
	/** Name of the file to output to */
	private File _outputFile = null;
	
	/** Name of the user's requested file */
	private File _requestedFile = null;
	
	/**
	 * Construct an operation, using the supplied preset data.
	 * @param arguments arguments to pass to mkgmap
	 * @param outputFile name of the output file
	 * @param requestedFile name of the user's requested file
	 */
	public Operation(String[] arguments, File outputFile, File requestedFile) {
		_arguments = arguments;
		_outputFile = outputFile;
		_requestedFile = requestedFile;
		
		// Applies the same rule as the GUI: a requested name without ".img" gets it appended.
		if (!_requestedFile.getName().toLowerCase().endsWith(".img")) {
			_requestedFile = new File(_requestedFile.getAbsolutePath() + ".img");
		}
	}
	
	/**
	 * Construct an operation to convert an osm file.
	 * @param osmFile osm file to convert
	 * @param mapName map name to use
	 * @param requestedFile filename given by the user for the resulting img file
	 */
	public static Operation makeConvertOperation(File osmFile, String mapName, File requestedFile) {
		// E.g. mapName "12345678" gives {"--mapname=12345678", "/abs/x.osm"}, with output file
		// 12345678.img in the working directory.
		String[] args = new String[] {"--mapname=" + mapName, osmFile.getAbsolutePath()};
		return new Operation(args,
				new File(mapName+ ".img"),
				requestedFile);
	}
	
	/**
	 * Construct an operation to combine the supplied img files.
	 * @param imgFiles img files to combine
	 * @param requestedFile filename given by the user for the combined file
	 */
	public static Operation makeCombineOperation(String[] imgFiles, File requestedFile) {
		// One extra slot for the flag, e.g. three files give four args with "--gmapsupp" first.
		String[] args = new String[imgFiles.length + 1];
		args[0] = "--gmapsupp";
		System.arraycopy(imgFiles, 0, args, 1, imgFiles.length);
		// Combined output always goes to gmapsupp.img in the working directory before the rename.
		return new Operation(args, new File("gmapsupp.img"), requestedFile);
	}
	
	public String[] getArgs() {
		return _arguments;
	}
	
	public File getOutputFile() {
		return _outputFile;
	}
	
	public File getRequestedFile() {
		return _requestedFile;
	}
}

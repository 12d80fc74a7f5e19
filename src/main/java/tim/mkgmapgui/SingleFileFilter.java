package tim.mkgmapgui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filters files based on their extension.
 */
public class SingleFileFilter extends FileFilter {
	private String _filterDesc = null,
				   _suffix = null;
	
	/**
	 * Construct a new file filter with the specified description and suffix.
	 * @param desc description of the filter
	 * @param suffix suffix of the filter
	 */
	public SingleFileFilter(String desc, String suffix) {
		_filterDesc = desc;
		_suffix = suffix;
	}

	/* (non-Javadoc)
	 * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
	 */
	public boolean accept(File f) {
		// Directories are always accepted so the chooser can navigate into them.
		if (f.isDirectory() || acceptFilename(f.getName()))
			return true;
		else
			return false;
	}
	
	/**
	 * Returns true if the specified filename has the correct suffix.
	 * @param filename filename to check
	 * @return true if the filename is correct
	 */
	public boolean acceptFilename(String filename) {
		if (filename == null) {
			return false;
		}
		else {
			int filenameLen = filename.length();
			// The name must be longer than the suffix, so a bare ".osm" is rejected; the suffix
			// must be lowercase to match the lowercased name.
			if (_suffix != null && filenameLen > _suffix.length()) {
				return filename.toLowerCase().endsWith(_suffix);
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.filechooser.FileFilter#getDescription()
	 */
	public String getDescription() {
		return _filterDesc;
	}
}

package tim.mkgmapgui;

import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractListModel;

/**
 * Model for the list of files to be combined.
 */
public class FileListModel extends AbstractListModel {
	/**
	 * Holds the File objects; the list shows only each name, while getFiles returns absolute
	 * paths.
	 */
	private ArrayList<File> _files = new ArrayList<File>();

	public FileListModel() {
		super();
	}

	/**
	 * Add a file to the list.
	 * @param file file to add
	 */
	public void addFile(File file) {
		// A file equal to one already listed is skipped, but the change event below still fires.
		if (!contains(file)) {
			_files.add(file);
		}
		
		// fire a content modified event for the whole list
		fireContentsChanged(this, 0, getSize()-1);
	}
	
	/**
	 * Remove the file at the specified index from the list.
	 * @param index index of file to remove
	 */
	public void removeFile(int index) {
		// The index must lie within the list, or the ArrayList throws IndexOutOfBoundsException.
		_files.remove(index);
		
		// fire a content modified event for the whole list
		fireContentsChanged(this, 0, getSize()-1);
	}
	
	/** Number of entries in the list. */
	public int getSize() {
		return _files.size();
	}

	/** Retrieve the element at the specified index */
	public Object getElementAt(int index) {
		// Only the bare name is shown, so files of the same name in different folders look alike.
		return _files.get(index).getName();
	}

	/** Returns true if the file is already contained in the list */
	public boolean contains(File file) {
		int sz = getSize();
		for (int i=0; i < sz; i++) {
			if (_files.get(i).equals(file)) {
				return true;
			}
		}
		return false;
	}
	
	/** Return the path of all files in the list */
	public String[] getFiles() {
		int sz = getSize();
		String[] fileNames = new String[sz];
		for (int i=0; i < sz; i++) {
			fileNames[i] = _files.get(i).getAbsolutePath();
		}
		return fileNames;
	}
}

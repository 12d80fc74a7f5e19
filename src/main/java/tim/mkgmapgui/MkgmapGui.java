package tim.mkgmapgui;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/** Graphical frontend for mkgmap. */
public class MkgmapGui
{

	/**
	 * Main Mkgmap GUI program.
	 * @param args one optional argument giving the jar file to use
	 */
	public static void main(String[] args)
	{
		// if mkgmap's jar file was provided as argument, start with it
		String mkgmapJarFileName = null;
		// At most one argument is used; with more, the usage is printed and only the current
		// directory is searched.
		if (args != null && args.length > 0)
		{
			if (args.length == 1)
				mkgmapJarFileName = args[0];
			else
				System.err.println("Too many arguments given, expected at most one!\nUsage: java -jar mkgmapgui.jar [mkgmap.jar]");
		}
		// see if the jar file can be found
		File mkgmapJarFile = findMkgmapJar(mkgmapJarFileName);
		// The file is checked again here because the search returns null when nothing is found.
		if (mkgmapJarFile != null && mkgmapJarFile.exists() && mkgmapJarFile.canRead())
		{
			// we have a jar file, launch mkgmap
			launchMkgmap(mkgmapJarFile);
		}
		else
			System.err.println("Could not find mkgmap jar file");

	}

	/**
	 * Attempt to find the mkgmap jar file.
     * Tries the current directory, or the provided path if any, looking for
     * a jar file starting with 'mkgmap'.
     * 
	 * @param mkgmapJarFileName the path of a jar file, or null if not give
	 * @return path of the jar file, or null if it could't be found
	 */
	private static File findMkgmapJar(String mkgmapJarFileName)
	{
		// test the provided path if there is one
		if (mkgmapJarFileName != null)
		{
			// The argument may name either the jar itself or a directory that holds it.
			File mkgmapJarFile = new File(mkgmapJarFileName);
			if (checkFile(mkgmapJarFile))
				// provided file is a valid jar file
				return mkgmapJarFile;
			else if (mkgmapJarFile.exists() && mkgmapJarFile.isDirectory())
			{
				// provided path is a directory, try to find a jar file in it
				mkgmapJarFile = findMkgmapJar(mkgmapJarFile);
				if (mkgmapJarFile != null)
					return mkgmapJarFile;
			}
		}
		
		// no filename provided or provided file didn't pan out - try the
		// program's current directory
		File currentDir = new File("").getAbsoluteFile();
		// Reached when no path was given, or when the path was neither a valid jar nor a directory
		// holding one.
		return findMkgmapJar(currentDir);
	}
	
	/** 
	 * Finds the mkgmap jar file in the provided directory.
	 * @param directory directory to search through
	 * @return mkgmap jar file, or null if not found
	 */
	private static File findMkgmapJar(File directory)
	{
		if (directory == null || !directory.exists() || !directory.isDirectory())
			return null;
		
		// listFiles gives no set order, so when several jars match, whichever is listed first is
		// used.
		File[] files = directory.listFiles();
		for (int i=0; i < files.length; i++)
			if (checkFile(files[i]))
				return files[i];
		return null;
	}
	
	/**
	 * Checks that the provided file is an existing, readable jar file beginning
	 * with 'mkgmap'.
	 * @param file file to check
	 * @return true if the file is the correct jar file
	 */
	private static boolean checkFile(File file)
	{
		// The name test ignores case, so "Mkgmap-r1.JAR" matches.
		return (file != null && file.exists() && file.isFile() && file.canRead()
				&& file.getName().toLowerCase().startsWith("mkgmap")
				&& file.getName().toLowerCase().endsWith(".jar"));
	}
	
	/** 
	 * Initialise and show the gmapgui window
	 * @param jarFile mkgmap jar file
	 */
	private static void launchMkgmap(File jarFile)
	{
		// create a class loader for the mkgmap code
		try
		{
			// The loader's parent is the system class loader, so the GUI's own classes stay
			// visible alongside the jar.
			URLClassLoader loader = new URLClassLoader(new URL[] {jarFile.toURI().toURL()});
			GuiWindow window = new GuiWindow(loader);
			window.showDialog();
		}
		catch(MalformedURLException e)
		{
			System.err.println("Failed to load Jar: " + e.getMessage());
		}
	}
}

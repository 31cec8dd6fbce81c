import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build-only: runs the GWT compiler (args: class path, then the compiler's arguments) with the class path in a
 * URLClassLoader set as context class loader and in java.class.path, as GWT 2.5 and Vaadin's widgetset generator
 * scan it that way.
 */
public class GwtCompilerLauncher {

	/**
	 * Takes the class path as args[0] and passes every later argument to the compiler's main
	 * unchanged.
	 */
	public static void main(String[] args) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		// args[0] is split on the platform's path separator, ";" on Windows and ":" elsewhere, and
		// each entry becomes a file URL.
		for (String entry : args[0].split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), GwtCompilerLauncher.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		System.setProperty("java.class.path", args[0]);
		// The compiler is loaded through the new loader so that it and what it scans resolve from
		// args[0]. The (Object) cast passes the array as the single String[] argument, not as the
		// varargs list.
		Class.forName("com.google.gwt.dev.Compiler", true, loader).getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}

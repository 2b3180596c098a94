package oscilloscope.android.CmnLibrary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads a native library from the class path (copied to a temporary file first); where the class
 * path does not hold it, the library of that name from the system's library path is tried.
 */
public final class NativeLoader
{
	public static void loadLibrary(String classpathPath) throws IOException
	{
		String name = new File(classpathPath).getName().replaceFirst("^lib", "").replaceFirst("\\.so$", "");
		try (InputStream in = NativeLoader.class.getResourceAsStream(classpathPath))
		{
			if (in == null)
			{
				try
				{
					System.loadLibrary(name);
					return;
				}
				catch (UnsatisfiedLinkError e)
				{
					throw new IOException("Native library not found: " + classpathPath, e);
				}
			}
			File file = File.createTempFile(name, ".so");
			file.deleteOnExit();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			try
			{
				System.load(file.getAbsolutePath());
			}
			catch (UnsatisfiedLinkError e)
			{
				throw new IOException("Native library cannot be loaded: " + classpathPath, e);
			}
		}
	}
}

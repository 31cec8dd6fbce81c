/*
 * Sums the sizes of the files visited under a directory tree as a BigInteger, logging and skipping
 * entries that cannot be read.
 */
package pl.solletec.agent.utils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtils {
	private final static Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

	/**
	 * Modyfikowalny licznik oparty na BigInteger
	 */
	static class MutableBigInteger {

		/**
		 * A captured local must be effectively final, so the anonymous visitor updates the total
		 * through this holder; BigInteger keeps the sum from overflowing a long.
		 */
		private BigInteger bi;

		public MutableBigInteger(long val) {
			this.bi = BigInteger.valueOf(val);
		}

		public BigInteger addAndGet(long val) {
			bi = bi.add(BigInteger.valueOf(val));
			return bi;
		}

		public BigInteger get() {
			return bi;
		}
	}

	/**
	 * Wylicz wielkość katalogu, pomijając pliki, których nie da się odczytać.
	 */
	public static BigInteger sizeOfDirectoryAsBigInteger(File dir) {
		final MutableBigInteger size = new MutableBigInteger(0);
		try {
			// walkFileTree does not follow symbolic links by default, and directories add no size
			// of their own; if dir is a plain file, only that file's size is counted.
			Files.walkFileTree(dir.toPath(), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file,
						BasicFileAttributes attrs) throws IOException {
					size.addAndGet(attrs.size());
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) throws IOException {
					LOGGER.warning("skipped: " + file + " e=" + e);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// An IOException that ends the walk, such as a directory listing failing partway, is
			// logged, and the sum gathered so far is returned.
			LOGGER.log(Level.SEVERE, null, e);
		}
		return size.get();
	}
}

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

/**
 * Build tool, run by the build before the resources are copied: assembles the resource pack
 * resources.dat, which GameCanvas.openResource reads, from the text sources in src/main/pack.
 * Usage: java Pack.java OUTPUT SOURCE... where each source holds lines of
 *   entry N          the lines after it go to entry N of the pack
 *   int A B ...      big-endian ints, decimal or 0x hex
 *   str "TEXT"       an int length, then one byte a character (ISO-8859-1); \n is a newline
 *   bytes "TEXT"     one byte a character, with no length
 *   tiles X Y W N    N sprite sheet tiles W wide, side by side on row Y from X: x | y<<8 | w<<16
 * Blank lines and lines starting with # are skipped.
 */
public class Pack {
	public static void main(String[] args) throws IOException {
		TreeMap<Integer, ByteArrayOutputStream> entries = new TreeMap<>();
		DataOutputStream data = null;

		for (int file = 1; file < args.length; file++) {
			for (String line : Files.readAllLines(Paths.get(args[file]), StandardCharsets.UTF_8)) {
				String[] words = line.trim().split("\\s+");
				String text = line.substring(line.indexOf('"') + 1, Math.max(line.lastIndexOf('"'), 0)).replace("\\n", "\n");

				switch (words[0]) {
					case "entry":
						ByteArrayOutputStream entry = new ByteArrayOutputStream();
						entries.put(Integer.decode(words[1]), entry);
						data = new DataOutputStream(entry);
						break;
					case "int":
						for (int i = 1; i < words.length; i++)
							data.writeInt(Integer.decode(words[i]));
						break;
					case "str":
						data.writeInt(text.length());
						// and on, as bytes
					case "bytes":
						for (char c : text.toCharArray()) {
							if (c > 255)
								throw new IOException(args[file] + ": not ISO-8859-1: " + line);
							data.write(c);
						}
						break;
					case "tiles":
						int x = Integer.decode(words[1]), y = Integer.decode(words[2]), width = Integer.decode(words[3]);
						for (int i = 0; i < Integer.decode(words[4]); i++)
							data.writeInt(x + i * width | y << 8 | width << 16);
						break;
					default:
						if (!words[0].isEmpty() && !words[0].startsWith("#"))
							throw new IOException(args[file] + ": unknown line: " + line);
				}
			}
		}

		// int count, count offsets counted from the end of the offset table, then the entries
		if (entries.size() != entries.lastKey() + 1)
			throw new IOException("the pack's entries must run from 0 with no gap");

		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pack);
		int offset = 0;

		out.writeInt(entries.size());
		for (ByteArrayOutputStream entry : entries.values()) {
			out.writeInt(offset);
			offset += entry.size();
		}
		for (ByteArrayOutputStream entry : entries.values())
			entry.writeTo(out);

		new File(args[0]).getParentFile().mkdirs();
		try (FileOutputStream file = new FileOutputStream(args[0])) {
			pack.writeTo(file);
		}
	}
}

/*
 * Builds the game's data from the plain text sources under src/data into the class-path layout
 * the game reads (run by Maven before packaging: java DataBuilder.java <src/data> <classes>).
 *
 *   rc/<archive>/<path>.s   script source -> compiled script, entry "/<path>.s" of "/<archive>.rc"
 *   db/<name>.txt           tab-separated table -> "/data/<name>.db"; the first line holds the
 *                           columns as type:name (b byte, s short, i int, t text), column 0 is the key
 *   ini/<path>.ini          UTF-8 text -> "/<path>.ini" in UTF-16LE after FF FE, with CRLF lines
 *   maps/<m>.txt            a map -> "/<m>/<m>.ini" (NAME, SIZE, TILESET, LAYER, EVENT, OBJECT),
 *                           layers "/<m>/<n>.lay" (BLAY), "/<m>/event.eve" (BEVE), "/<m>/object.obj"
 *                           (BOBJ). Lines: name N | tileset /T.ts ... | legend C SET TILE [FLAGS] |
 *                           layer (then one text row per map row, one legend char per cell) |
 *                           event COL ROW /script.s | object TYPE FRAME COL ROW NAME
 *
 * Script source, one statement a line ('#' starts a comment line):
 *   import NAME | var NAME... | func NAME | LABEL: | goto LABEL | call FUNC | return | end
 *   [handler.]api(arg, ...)            an API call; arguments are ints, "texts", true, false, vars
 *   VAR = VALUE [op VALUE]             op: + - == != < <= > >=; a VALUE may be an API call
 *   if VALUE [op VALUE] goto LABEL
 */
package build;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs four passes over the source tree in a fixed order: script archives, tables, maps, then ini
 * files; a missing source directory skips its pass.
 */
public class DataBuilder {

	public static void main(String[] args) throws Exception {
		File src = new File(args[0]);
		File out = new File(args[1]);
		for (File archive : list(new File(src, "rc"))) {
			Map<String, byte[]> entries = new TreeMap<>();
			for (File file : walk(archive)) {
				// For rc/main/town/intro.s the entry name is "/town/intro.s" in main.rc; the
				// TreeMap sorts entries by name, so the data order doesn't depend on the file
				// system.
				String name = "/" + relative(archive, file);
				// Only names ending in .s are compiled; every other file is stored byte for byte.
				entries.put(name, name.endsWith(".s") ? new ScriptCompiler(file).compile() : Files.readAllBytes(file.toPath()));
			}
			write(new File(out, archive.getName() + ".rc"), archive(entries));
		}
		for (File table : list(new File(src, "db"))) {
			write(new File(out, "data/" + table.getName().replace(".txt", ".db")), table(read(table)));
		}
		for (File map : list(new File(src, "maps"))) {
			// maps/town.txt writes its files into the directory town under the output.
			map(read(map), new File(out, map.getName().replace(".txt", "")));
		}
		File ini = new File(src, "ini");
		for (File file : walk(ini)) {
			// Subdirectories are kept, so ini/cfg/game.ini becomes cfg/game.ini.
			write(new File(out, relative(ini, file)), ini(read(file)));
		}
	}

	static List<File> list(File dir) {
		// listFiles gives null for a missing directory or a plain file, which becomes an empty
		// list, so the caller's loop does nothing; sorting makes every pass run in name order.
		File[] files = dir.listFiles();
		if (files == null) {
			return new ArrayList<>();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	static List<File> walk(File dir) {
		// Depth first: a directory's files take its place in the sorted listing.
		List<File> found = new ArrayList<>();
		for (File file : list(dir)) {
			if (file.isDirectory()) {
				found.addAll(walk(file));
			} else {
				found.add(file);
			}
		}
		return found;
	}

	static String relative(File base, File file) {
		// Replacing the platform separator makes entry names, and so their hashes, use '/' on
		// every system.
		return base.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** UTF-16LE after FF FE, CRLF line ends. */
	static byte[] ini(String text) {
		// Line ends are first folded to LF so CRLF input does not become CR CR LF: "a\r\nb\n"
		// gives "a\r\nb\r\n".
		byte[] body = text.replace("\r\n", "\n").replace("\n", "\r\n").getBytes(StandardCharsets.UTF_16LE);
		byte[] data = new byte[body.length + 2];
		data[0] = (byte) 0xFF;
		data[1] = (byte) 0xFE;
		System.arraycopy(body, 0, data, 2, body.length);
		return data;
	}

	/** "RC" archive, big-endian: header, hashes placed by linear probing, offset/size/extra, data. */
	static byte[] archive(Map<String, byte[]> entries) throws IOException {
		// The probe table has exactly n slots for n entries, so it ends full and probing always
		// finds a free slot; an empty archive skips the loop, so the modulo by zero never runs.
		int n = entries.size();
		int[] hashes = new int[n];
		int[] offsets = new int[n];
		int[] sizes = new int[n];
		boolean[] used = new boolean[n];
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			// The hash is of the uppercased name, so "/a.s" and "/A.S" hash alike.
			int hash = entry.getKey().toUpperCase().hashCode();
			// The mask clears the sign bit so the slot is non-negative: with n = 3 and a masked
			// hash of 10 the entry takes slot 1, else 2, wrapping to 0.
			int slot = (hash & 0x7FFFFFFF) % n;
			while (used[slot]) {
				slot = (slot + 1) % n;
			}
			used[slot] = true;
			hashes[slot] = hash;
			// Offsets count from the start of the data area, not of the file.
			offsets[slot] = data.size();
			sizes[slot] = entry.getValue().length;
			data.write(entry.getValue());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The 16-byte header: magic, two version bytes, hash table offset 16, data offset 16 + 4n
		// + 12n, entry count.
		out.writeShort(0x5243);
		out.writeByte(1);
		out.writeByte(1);
		out.writeInt(16);
		out.writeInt(16 + 16 * n);
		out.writeInt(n);
		// Slot i's hash sits at 16 + 4i and its offset, size and zero word at 16 + 4n + 12i, so
		// both tables share slot order.
		for (int hash : hashes) {
			out.writeInt(hash);
		}
		for (int i = 0; i < n; i++) {
			out.writeInt(offsets[i]);
			out.writeInt(sizes[i]);
			out.writeInt(0);
		}
		out.write(data.toByteArray());
		return bytes.toByteArray();
	}

	/** "DB" table, big-endian, UTF-16 strings with a byte-length prefix, key column 0. */
	static byte[] table(String text) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : text.split("\r?\n")) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				// The limit -1 keeps trailing empty fields, so an empty text cell at a row's end
				// still counts as a column.
				rows.add(line.split("\t", -1));
			}
		}
		// Blank and '#' lines are already gone, so the first remaining line is the column list; a
		// file with no such line throws here.
		String[] columns = rows.remove(0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0x4442);
		out.writeByte(1);
		out.writeByte(1);
		out.writeInt(0);
		out.writeByte(0);
		out.writeByte(columns.length);
		// The column count is one byte and the row count 16 bits; writeByte and writeShort keep
		// only the low bits.
		out.writeShort(rows.size());
		for (String column : columns) {
			// Type codes are 1 to 4 for b, s, i, t, and 0 for any other letter; substring(2) drops
			// the "x:" prefix, so "i:price" names the column price.
			out.writeByte("bsit".indexOf(column.charAt(0)) + 1);
			writeString(out, column.substring(2));
		}
		for (String[] row : rows) {
			if (row.length != columns.length) {
				throw new IOException("row " + row[0] + " has " + row.length + " of " + columns.length + " columns");
			}
			for (int i = 0; i < columns.length; i++) {
				switch (columns[i].charAt(0)) {
				// Numbers keep their low bits: 300 in a b column is written as 44; a non-number
				// throws NumberFormatException.
				case 'b': out.writeByte(Integer.parseInt(row[i])); break;
				case 's': out.writeShort(Integer.parseInt(row[i])); break;
				case 'i': out.writeInt(Integer.parseInt(row[i])); break;
				// A column with an unknown type letter is written as text.
				default: writeString(out, row[i]);
				}
			}
		}
		return bytes.toByteArray();
	}

	/** Writes one map's ini, layer, event and object files into dir. */
	static void map(String text, File dir) throws IOException {
		// Events and objects are encoded as their lines are read; their counts go into the file
		// headers at the end.
		Map<Character, Integer> legend = new LinkedHashMap<>();
		List<List<String>> layers = new ArrayList<>();
		ByteArrayOutputStream events = new ByteArrayOutputStream();
		ByteArrayOutputStream objects = new ByteArrayOutputStream();
		int eventCount = 0;
		int objectCount = 0;
		String name = dir.getName();
		String tilesets = "";
		for (String line : text.split("\r?\n")) {
			String[] w = line.trim().split("\\s+");
			// Rows are tested on the raw line before keywords, and the '|' is dropped; a row
			// before any layer line throws, having no layer to join.
			if (line.startsWith("|")) {
				layers.get(layers.size() - 1).add(line.substring(1));
			} else if (w[0].equals("name")) {
				name = w[1];
			} else if (w[0].equals("tileset")) {
				// "tileset /a.ts /b.ts" gives "/a.ts,/b.ts"; a later tileset line replaces an
				// earlier one.
				tilesets = String.join(",", Arrays.asList(w).subList(1, w.length));
			} else if (w[0].equals("legend")) {
				int flags = w.length > 4 ? Integer.parseInt(w[4]) : 0;
				// "legend T 2 5 1" packs 2 << 12 | 1 << 9 | 5 = 8709; a tile of 512 or more
				// overlaps the flag bits, and a repeated char replaces its entry.
				legend.put(w[1].charAt(0), Integer.parseInt(w[2]) << 12 | flags << 9 | Integer.parseInt(w[3]));
			} else if (w[0].equals("layer")) {
				layers.add(new ArrayList<>());
			} else if (w[0].equals("event")) {
				// Each event record: running index from 0, column and row as little-endian 16-bit
				// values, then the script path.
				le(events, 16, eventCount++);
				le(events, 16, Integer.parseInt(w[1]));
				le(events, 16, Integer.parseInt(w[2]));
				shortString(events, w[3]);
			} else if (w[0].equals("object")) {
				objects.write(Integer.parseInt(w[1]));
				objects.write(Integer.parseInt(w[2]));
				// Column and row are scaled by 16, the cell size each layer header holds, so
				// column 3 becomes 48; type and frame are single bytes.
				le(objects, 16, Integer.parseInt(w[3]) * 16);
				le(objects, 16, Integer.parseInt(w[4]) * 16);
				shortString(objects, w[5]);
				le(objects, 32, 0);
				objectCount++;
			}
		}
		// The size comes from the first layer, its row count and first row's length; a map without
		// a layer throws here.
		int rows = layers.get(0).size();
		int columns = layers.get(0).get(0).length();
		StringBuilder layerNames = new StringBuilder();
		for (int n = 0; n < layers.size(); n++) {
			ByteArrayOutputStream layer = new ByteArrayOutputStream();
			new DataOutputStream(layer).writeInt(0x424C4159);
			layer.write(3);
			for (int v : new int[] {16, 16, columns, rows}) {
				le(layer, 16, v);
			}
			for (String row : layers.get(n)) {
				for (int c = 0; c < columns; c++) {
					// Short rows are padded by looking up ' ' and long ones cut; a char missing
					// from the legend writes 0.
					Integer cell = legend.get(c < row.length() ? row.charAt(c) : ' ');
					le(layer, 16, cell == null ? 0 : cell);
				}
			}
			write(new File(dir, n + ".lay"), layer.toByteArray());
			// Two layers give "/0.lay,/1.lay", naming the files just written.
			layerNames.append(n == 0 ? "" : ",").append("/").append(n).append(".lay");
		}
		write(new File(dir, "event.eve"), header(0x42455645, eventCount, events));
		write(new File(dir, "object.obj"), header(0x424F424A, objectCount, objects));
		// ini() makes this file UTF-16LE with CRLF like the ini pass; SIZE is columns then rows.
		write(new File(dir, dir.getName() + ".ini"), ini("NAME=" + name + "\nSIZE=" + columns + "," + rows + "\nTILESET="
				+ tilesets + "\nLAYER=" + layerNames + "\nEVENT=/event.eve\nOBJECT=/object.obj\n"));
	}

	/**
	 * Big-endian magic, version byte 1, little-endian 16-bit count, then the body; events and
	 * objects share this layout.
	 */
	static byte[] header(int magic, int count, ByteArrayOutputStream body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeInt(magic);
		bytes.write(1);
		le(bytes, 16, count);
		bytes.write(body.toByteArray());
		return bytes.toByteArray();
	}

	/** Little-endian 16 or 32 bit value. */
	static void le(ByteArrayOutputStream out, int bits, int value) {
		// Low byte first, and write keeps the low 8 bits of each shift: 0x1234 at 16 bits gives 34
		// 12.
		for (int shift = 0; shift < bits; shift += 8) {
			out.write(value >> shift);
		}
	}

	/** u8 char count, then UTF-16LE units. */
	static void shortString(ByteArrayOutputStream out, String text) {
		// The count is one byte, so a text over 255 chars keeps only the low 8 bits of its length.
		out.write(text.length());
		for (char c : text.toCharArray()) {
			le(out, 16, c);
		}
	}

	static void writeString(DataOutputStream out, String text) throws IOException {
		// The prefix is the byte length, two per char, and writeChars is big-endian: "ab" gives 00
		// 04 00 61 00 62.
		out.writeShort(text.length() * 2);
		out.writeChars(text);
	}

	/** Compiles one script source into the container ScriptLoader reads. */
	static class ScriptCompiler {
		/**
		 * Alternatives are tried in order, two-char operators before one-char ones; as integers
		 * with a minus come before operators, "a -1" lexes as a and -1, so a subtracting minus
		 * needs a space after it.
		 */
		static final Pattern TOKEN = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|-?\\d+|[A-Za-z_][\\w.]*|==|!=|<=|>=|[<>+\\-=(),:]");
		static final List<String> OPS = Arrays.asList("+", "-", "==", "!=", "<", "<=", ">", ">=");
		/**
		 * OPS[i] pairs with OP_CODES[i], the ADD to GE opcodes the runner executes.
		 */
		static final int[] OP_CODES = {0x10, 0x11, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D};

		final File file;
		final List<String> imports = new ArrayList<>();
		final List<String> vars = new ArrayList<>();
		final List<String> labels = new ArrayList<>();
		/**
		 * Each pool gives a name one index, its first position, written as a 16-bit operand;
		 * labels hold function, API and handler names alike.
		 */
		final List<String> strings = new ArrayList<>();
		final Map<String, List<byte[]>> functions = new LinkedHashMap<>();
		List<String> tokens;
		int at;
		int lineNumber;

		ScriptCompiler(File file) {
			this.file = file;
		}

		/**
		 * A label records the index of the next statement; goto and if leave a placeholder that
		 * resolve fills once the next func line or the file's end closes the function.
		 */
		byte[] compile() throws IOException {
			List<Object[]> pending = new ArrayList<>();
			Map<String, Integer> targets = new LinkedHashMap<>();
			List<byte[]> body = null;
			for (String line : read(file).split("\r?\n")) {
				lineNumber++;
				tokens = new ArrayList<>();
				Matcher m = TOKEN.matcher(line.trim());
				// Only a line starting with '#' is a comment; find skips characters that match no
				// token, so a stray ';' vanishes silently.
				while (!line.trim().startsWith("#") && m.find()) {
					tokens.add(m.group());
				}
				at = 0;
				if (tokens.isEmpty()) {
					continue;
				}
				String first = tokens.get(0);
				if (first.equals("import")) {
					// The import name is the rest of the trimmed line, not a single token.
					imports.add(line.trim().substring(6).trim());
				} else if (first.equals("var")) {
					for (String name : tokens.subList(1, tokens.size())) {
						var(name);
					}
				} else if (first.equals("func")) {
					// On the first func line body is null but pending is empty, so it is never
					// read; labels or statements before any func line throw.
					resolve(body, pending, targets);
					body = new ArrayList<>();
					functions.put(tokens.get(1), body);
				} else if (tokens.size() == 2 && tokens.get(1).equals(":")) {
					// A label after the last statement points one past the end, which the runner
					// treats as a return.
					targets.put(first, body.size());
				} else {
					body.add(statement(pending, body.size()));
				}
			}
			resolve(body, pending, targets);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writeList(out, imports);
			// Each variable is followed by the int 1, and a zero count follows the list.
			out.writeInt(vars.size());
			for (String name : vars) {
				out.writeUTF(name);
				out.writeInt(1);
			}
			out.writeInt(0);
			writeList(out, labels);
			writeList(out, strings);
			out.writeInt(functions.size());
			int index = 0;
			for (Map.Entry<String, List<byte[]>> function : functions.entrySet()) {
				out.writeUTF(function.getKey());
				out.writeInt(index++);
				out.writeInt(function.getValue().size());
				// Length prefixes let the reader split statements without decoding opcodes.
				for (byte[] code : function.getValue()) {
					out.writeInt(code.length);
					out.write(code);
				}
			}
			return bytes.toByteArray();
		}

		void writeList(DataOutputStream out, List<String> items) throws IOException {
			out.writeInt(items.size());
			for (String item : items) {
				out.writeUTF(item);
			}
		}

		/** Jump targets are statement indices, known once the function is read. */
		void resolve(List<byte[]> body, List<Object[]> pending, Map<String, Integer> targets) {
			for (Object[] jump : pending) {
				// Only the current function's labels are searched, so a goto into another function
				// fails.
				Integer target = targets.get(jump[1]);
				if (target == null) {
					throw error("no label " + jump[1]);
				}
				byte[] code = body.get((Integer) jump[0]);
				// The placeholder is the last two bytes its statement wrote, so the target goes
				// there big-endian.
				code[code.length - 2] = (byte) (target >> 8);
				code[code.length - 1] = (byte) (int) target;
			}
			pending.clear();
			targets.clear();
		}

		byte[] statement(List<Object[]> pending, int index) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			String first = next();
			if (first.equals("goto") || first.equals("if")) {
				// An if compiles to its condition then JNZ: "if n < 3 goto top" gives LOAD n,
				// PUSH_INT 3, LT, JNZ top.
				int jump = 0x20;
				if (first.equals("if")) {
					expression(out);
					expect("goto");
					jump = 0x22;
				}
				out.writeByte(jump);
				out.writeShort(0);
				pending.add(new Object[] {index, next()});
			} else if (first.equals("call")) {
				out.writeByte(0x30);
				out.writeShort(label(next()));
			} else if (first.equals("return") || first.equals("end")) {
				out.writeByte(first.equals("end") ? 0x3F : 0x31);
			} else if (peek().equals("=")) {
				next();
				expression(out);
				out.writeByte(0x04);
				// var adds a new name to the pool, so an assigned variable needs no var line.
				out.writeShort(var(first));
			} else {
				// Steps back so apiCall reads the first token as the API name.
				at--;
				apiCall(out, false);
			}
			// Leftover tokens fail the line, such as a second operator in "a + b + c".
			if (at < tokens.size()) {
				throw error("unexpected " + tokens.get(at));
			}
			return bytes.toByteArray();
		}

		/**
		 * Left value, right value, then the opcode, so the runner pops the right operand first.
		 */
		void expression(DataOutputStream out) throws IOException {
			value(out);
			int op = OPS.indexOf(peek());
			if (op >= 0) {
				next();
				value(out);
				out.writeByte(OP_CODES[op]);
			}
		}

		void value(DataOutputStream out) throws IOException {
			String token = next();
			if (token.startsWith("\"")) {
				out.writeByte(0x02);
				// Quotes are stripped and each backslash escape becomes the char after it, so \"
				// gives "; equal strings share one index.
				out.writeShort(index(strings, token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1")));
			} else if (token.matches("-?\\d+") || token.equals("true") || token.equals("false")) {
				out.writeByte(0x01);
				out.writeInt(token.equals("true") ? 1 : token.equals("false") ? 0 : Integer.parseInt(token));
			} else if (peek().equals("(")) {
				at--;
				apiCall(out, true);
			} else {
				out.writeByte(0x03);
				out.writeShort(var(token));
			}
		}

		void apiCall(DataOutputStream out, boolean wantResult) throws IOException {
			String name = next();
			// "ui.show" calls show on handler ui; a name with no dot gets handler 0xFFFF, which
			// the runner sends to its own callback.
			int dot = name.lastIndexOf('.');
			expect("(");
			int argc = 0;
			// If the line ends before ")", peek gives "" and value's next throws.
			while (!peek().equals(")")) {
				if (argc++ > 0) {
					expect(",");
				}
				// Arguments are pushed left to right, so the last one is on top when the handler
				// reads them.
				value(out);
			}
			next();
			out.writeByte(0x32);
			out.writeShort(dot < 0 ? 0xFFFF : label(name.substring(0, dot)));
			out.writeShort(label(name.substring(dot + 1)));
			out.writeByte(argc);
			out.writeByte(wantResult ? 1 : 0);
		}

		String next() {
			if (at >= tokens.size()) {
				throw error("unexpected end of line");
			}
			return tokens.get(at++);
		}

		String peek() {
			// Returning "" at the end lets callers compare tokens without a bounds check.
			return at < tokens.size() ? tokens.get(at) : "";
		}

		void expect(String token) {
			if (!next().equals(token)) {
				throw error("expected " + token);
			}
		}

		int var(String name) {
			return index(vars, name);
		}

		int label(String name) {
			return index(labels, name);
		}

		static int index(List<String> pool, String item) {
			if (!pool.contains(item)) {
				pool.add(item);
			}
			return pool.indexOf(item);
		}

		IllegalArgumentException error(String message) {
			// The message carries file and line; thrown out of main, it stops the build.
			return new IllegalArgumentException(file + ":" + lineNumber + ": " + message);
		}
	}
}

// Stand-in for the authoring tool that publishes a site, which is not here: it writes the files that
// WebEngine reads from the code base, gzip'd DataOutputStream data in pub.dat and pages/<file>,
// and plain placeholder images in media/. main writes the sample site into the folder it is given.

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

public class SiteWriter {

	/**
	 * Writes the values in stream order by their Java type: Byte, Short, Integer, Long, Boolean,
	 * Character, String (as UTF), and byte[] as it is.
	 */
	public static byte[] data(Object... values) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (Object v : values) {
				if (v instanceof Byte) out.writeByte((Byte) v);
				else if (v instanceof Short) out.writeShort((Short) v);
				else if (v instanceof Integer) out.writeInt((Integer) v);
				else if (v instanceof Long) out.writeLong((Long) v);
				else if (v instanceof Boolean) out.writeBoolean((Boolean) v);
				else if (v instanceof Character) out.writeChar((Character) v);
				else if (v instanceof String) out.writeUTF((String) v);
				else out.write((byte[]) v);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] cell(int kind, int value, int column, int row) {
		return data((byte) kind, value, (short) column, (short) row);
	}

	/** A border: its kind, then eleven colours and the top, left, bottom and right widths. */
	public static byte[] border(int kind, int... coloursAndWidths) {
		Object[] values = new Object[16];
		values[0] = (byte) kind;
		for (int i = 1; i < 16; i++) values[i] = i <= coloursAndWidths.length ? coloursAndWidths[i - 1] : 0;
		return data(values);
	}

	/**
	 * A command or link (stream layout -2). The strings follow in stream order: url, target,
	 * formUrl, formTarget, mailTo, subject, cc, bcc, body; missing ones are empty.
	 */
	public static byte[] record(int kind, int page, long linkKey, String... strings) {
		Object[] text = new Object[9];
		for (int i = 0; i < 9; i++) text[i] = i < strings.length ? strings[i] : "";
		return data(false, (byte) -2, (byte) kind, cell(0, page, 0, 0), data(text), false, "", "", "", linkKey);
	}

	/** A list: values that are records make it a list that runs them when one is picked. */
	public static byte[] list(String[] labels, Object[] values, boolean[] selected, boolean multiSelect) {
		boolean commands = values[0] instanceof byte[];
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		for (int i = 0; i < labels.length; i++) items.writeBytes(data(labels[i], values[i], selected[i]));
		return data(commands ? data(-2, true) : data(-1), labels.length, items.toByteArray(), multiSelect, false);
	}

	/** A validation rule: kind 1 integer range, 2 length, 3 e-mail; required fails an empty value. */
	public static byte[] rule(int kind, boolean required, boolean useMin, boolean useMax, boolean useMinLength,
			boolean useMaxLength, int min, int max, int minLength, int maxLength) {
		return data((byte) kind, false, required, useMin, useMax, useMinLength, useMaxLength, min, max, minLength, maxLength);
	}

	public static byte[] pairs(String... keysAndValues) {
		return data(keysAndValues.length / 2, data((Object[]) keysAndValues));
	}

	/** How a text widget shows its text: as an image of its own (mode -2 gif, else jpg) or drawn. */
	public static byte[] textStyle(boolean image, int mode) {
		return data((byte) 3, image, (byte) mode);
	}

	/**
	 * Rich text on one line from x 2 and the given baseline, in one font; the characters of parts[i]
	 * run targets[i], and parts with a target of a kind other than 0 are underlined.
	 */
	public static byte[] richText(String font, int size, int color, int baseline, String[] parts, byte[][] targets) {
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(new Font(font, Font.PLAIN, size));
		ByteArrayOutputStream chars = new ByteArrayOutputStream();
		int x = 2, count = 0;
		for (int p = 0; p < parts.length; p++) {
			boolean link = targets[p][2] != 0;
			for (int i = 0; i < parts[p].length(); i++, count++) {
				char c = parts[p].charAt(i);
				chars.writeBytes(data(c, (short) x, count == 0, count == 0 ? data((short) baseline) : new byte[0], link,
						link ? data((short) 0, (byte) 1) : new byte[0], i == 0, i == 0 ? data(color, (short) 0, (short) p) : new byte[0]));
				x += metrics.charWidth(c);
			}
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] t : targets) all.writeBytes(t);
		return data(1, font, Font.PLAIN, size, targets.length, all.toByteArray(), count, chars.toByteArray());
	}

	/** One step of an event script: its kind, then its fields in stream order. */
	public static byte[] step(int kind, Object... fields) {
		return data((byte) kind, data(fields));
	}

	/** The event scripts of a widget: pairs of a layer number (0 to 14) and that layer's steps. */
	public static byte[] handlers(Object... layersAndSteps) {
		Object[] layers = new Object[15];
		for (int i = 0; i < 15; i++) layers[i] = false;
		for (int i = 0; i < layersAndSteps.length; i += 2) {
			byte[][] steps = (byte[][]) layersAndSteps[i + 1];
			layers[(Integer) layersAndSteps[i]] = data(true, steps.length, data((Object[]) steps));
		}
		return data(layers);
	}

	/** A widget: pairs of attribute id and value, each value in its stream form. */
	public static byte[] widget(Object... idsAndValues) {
		Object[] values = new Object[idsAndValues.length];
		for (int i = 0; i < values.length; i++) values[i] = i % 2 == 0 ? (Object) (byte) (int) (Integer) idsAndValues[i] : idsAndValues[i];
		return data(values.length / 2, data(values));
	}

	/**
	 * A widget with what every panel reads: its own cell and its parent's, bounds, no background,
	 * no border, full opacity and no event scripts; more pairs are added after these.
	 */
	public static byte[] base(byte[] own, byte[] parent, int x, int y, int width, int height, Object... more) {
		return widget(join(new Object[] {1, own, 2, parent, 4, x, 5, y, 6, 0, 7, width, 8, height, 11, (byte) 0, 16, "",
				17, (byte) 0, 18, border(0), 19, 255, 20, (byte) 0, 87, handlers()}, more));
	}

	public static Object[] join(Object[] first, Object... more) {
		Object[] all = new Object[first.length + more.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	/** Pairs of attribute id and value that text widgets read: font, colours, name. */
	public static Object[] text(String name, Object... more) {
		return join(new Object[] {3, name, 31, "Dialog", 32, 12, 33, false, 34, false, 36, 0x000000, 69, 0x000000, 70, 0x3366cc,
				71, 0xffffff, 18, border(1, 0x808080, 0xffffff, 0x404040, 0xd4d0c8)}, more);
	}

	/** A preloaded element set: its page id, its bounds or null, and its widgets. */
	public static byte[] set(int pageId, Rectangle bounds, byte[]... widgets) {
		return data((short) pageId, bounds != null, bounds == null ? new byte[0]
				: data((short) bounds.x, (short) bounds.y, (short) bounds.width, (short) bounds.height), widgets.length, data((Object[]) widgets));
	}

	/** Default attributes of a type: pairs of attribute id and value. */
	public static byte[] defaults(int typeId, Object... idsAndValues) {
		return data(typeId, "", idsAndValues.length / 2, data(idsAndValues));
	}

	public static void write(File file, byte[] content) throws IOException {
		file.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			out.write(content);
		}
	}

	/** pages/<file>: the root widget first, every parent before its children. */
	public static void page(File site, String file, byte[]... widgets) throws IOException {
		write(new File(site, "pages/" + file), data(widgets.length, data((Object[]) widgets)));
	}

	/**
	 * pub.dat. pages: pairs of page id and file; scripts: triples of page id, column and manual flag;
	 * shop: the basket and order page ids, or null; links: pairs of Long key and URL.
	 */
	public static void index(File site, int startPage, Object[] pages, Object[] scripts, int[] shop, Object[] links,
			byte[][] defaults, byte[]... sets) throws IOException {
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		for (int i = 0; i < scripts.length; i += 3) entries.writeBytes(data(scripts[i], scripts[i + 1], "", scripts[i + 2]));
		write(new File(site, "pub.dat"), data(startPage, pages.length / 2, data(pages),
				shop == null ? new byte[0] : data(-1, shop[0], shop[1]), scripts.length / 3, entries.toByteArray(),
				links.length / 2, data(links), defaults.length, data((Object[]) defaults), sets.length, data((Object[]) sets)));
	}

	/** A placeholder image of one colour with a dark frame; the name's ending picks the format. */
	public static void image(File file, int width, int height, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.darkGray);
		g.drawRect(0, 0, width - 1, height - 1);
		file.getParentFile().mkdirs();
		ImageIO.write(img, file.getName().substring(file.getName().lastIndexOf('.') + 1), file);
	}

	private static byte[] link(String label, int page) {
		return richText("Dialog", 12, 0x0000cc, 15, new String[] {label}, new byte[][] {record(1, page, 0)});
	}

	public static void main(String[] args) throws IOException {
		File site = new File(args[0]);
		byte[] none = cell(-1, -1, -1, -1), self = cell(-2, -2, -2, -2);
		byte[] rootA = cell(0, 0, 0, -1), form = cell(1, 2, 0, -1), error = cell(1, 4, 0, -1);
		byte[] rootB = cell(0, 0, 1, -1), bar = cell(7, 1, 1, -1), popup = cell(1, 4, 1, -1), show = cell(4, 6, 1, -1);
		byte[] pane = cell(2, 13, 1, -1), target = cell(1, 17, 1, -1);

		page(site, "a.dat",
			base(rootA, none, 0, 0, 640, 480, 11, (byte) 2, 13, 0xdde8ff, 14, 0x8899cc, 15, (byte) 1),
			base(cell(3, 1, 0, -1), rootA, 10, 10, 400, 24, 83, richText("Dialog", 12, 0x000000, 16,
				new String[] {"Page B", " | ", "Mail", " | ", "Web", " | ", "Terms"},
				new byte[][] {record(1, 1, 0), record(0, 0, 0), record(3, 0, 0, "", "", "", "", "info@example.org", "Hello", "cc@example.org", "bcc@example.org", "Hi"),
					record(0, 0, 0), record(2, 0, 0, "http://www.example.org/", "_blank"), record(0, 0, 0), record(7, 0, 42)})),
			base(form, rootA, 10, 40, 400, 380, 11, (byte) 1, 12, 0xffffff, 102, pairs("form", "contact")),
			base(cell(8, 3, 0, -1), form, 10, 10, 200, 22, text("name", 85, "", 76, 20, 77, false,
				72, rule(0, true, false, false, false, false, 0, 0, 0, 0), 73, error)),
			base(error, form, 220, 10, 150, 22, 11, (byte) 1, 12, 0xff4040),
			base(cell(8, 5, 0, -1), form, 10, 40, 200, 22, text("pass", 85, "", 76, 8, 77, true)),
			base(cell(9, 6, 0, -1), form, 10, 70, 220, 60, text("message", 85, "", 76, 200, 78, 3)),
			base(cell(11, 7, 0, -1), form, 10, 140, 150, 22, text("color", 78, 3, 79, list(new String[] {"Red", "Green", "Blue"},
				new Object[] {"red", "green", "blue"}, new boolean[] {true, false, false}, false),
				44, 0x000000, 45, 0xd4d0c8, 47, 0xffffff, 48, 0x808080, 49, 0xffffff, 50, 0x404040)),
			base(cell(10, 8, 0, -1), form, 200, 140, 150, 60, text("sizes", 78, 3, 79, list(new String[] {"S", "M", "L", "XL", "XXL"},
				new Object[] {"s", "m", "l", "xl", "xxl"}, new boolean[5], true))),
			base(cell(13, 9, 0, -1), form, 10, 220, 150, 20, text("news", 80, false, 74, "yes")),
			base(cell(12, 10, 0, -1), form, 10, 250, 100, 20, text("plan", 75, "plan", 74, "basic", 80, true)),
			base(cell(12, 11, 0, -1), form, 120, 250, 100, 20, text("plan", 75, "plan", 74, "pro", 80, false)),
			base(cell(24, 12, 0, -1), form, 10, 290, 80, 26, 100, "Send", 87, handlers(2, new byte[][] {step(4, record(6, 0, 0))})),
			base(cell(24, 13, 0, -1), form, 100, 290, 80, 26, 100, "Reset", 87, handlers(2, new byte[][] {step(4, record(5, 0, 0))})),
			base(cell(16, 14, 0, 100), rootA, 0, 440, 640, 40));

		page(site, "b.dat",
			base(rootB, none, 0, 0, 640, 480, 11, (byte) 1, 12, 0xf0f0e0),
			base(bar, rootB, 10, 10, 120, 30, 65, "", 66, false, 63, (byte) 0, 67, popup),
			base(cell(15, 2, 1, -1), bar, 0, 0, 120, 30, 64, (byte) 0, 86, textStyle(true, -2)),
			base(cell(15, 3, 1, -1), bar, 0, 0, 120, 30, 64, (byte) 1, 86, textStyle(true, -2)),
			base(popup, rootB, 10, 40, 120, 30, 11, (byte) 1, 12, 0xffffcc),
			base(cell(3, 5, 1, -1), popup, 5, 5, 110, 20, 83, link("Page A", 0)),
			base(show, rootB, 150, 10, 160, 100, 51, 0, 52, 3, 54, 0, 55, false),
			base(cell(14, 7, 1, -1), show, 0, 0, 160, 100, 11, (byte) 1, 12, 0xcc3333, 53, 0, 56, 1000),
			base(cell(14, 8, 1, -1), show, 0, 0, 160, 100, 11, (byte) 1, 12, 0x33cc33, 53, 1, 56, 1500),
			base(cell(14, 9, 1, -1), show, 0, 0, 160, 100, 11, (byte) 1, 12, 0x3333cc, 53, 2, 56, 2000),
			base(cell(5, 10, 1, -1), rootB, 330, 10, 120, 90, 57, "photo.png", 104, "A photo"),
			base(cell(5, 11, 1, -1), rootB, 460, 10, 150, 90, 57, "missing.png", 104, "Missing"),
			base(cell(6, 12, 1, -1), rootB, 330, 110, 120, 90, 103, "live/cam.png", 58, 2000),
			base(pane, rootB, 10, 120, 200, 150, 24, 400, 25, 300, 26, 0, 27, 0, 28, (byte) 0, 29, 10),
			base(cell(1, 14, 1, -1), pane, 0, 0, 400, 300, 11, (byte) 2, 13, 0xffffff, 14, 0x336699, 15, (byte) 2),
			base(cell(1, 15, 1, -1), rootB, 460, 110, 150, 90, 11, (byte) 1, 12, 0xff0000, 19, 128, 96, 1),
			base(cell(1, 16, 1, -1), rootB, 10, 290, 80, 40, 11, (byte) 1, 12, 0x3366cc, 87, handlers(
				7, new byte[][] {step(1, self, data(10, 290, 80, 40), false, 1, data(110, 290, 80, 40), (short) 5, (short) 40)},
				2, new byte[][] {step(5, target, (byte) 1), step(2, 400), step(5, target, (byte) 0)})),
			base(target, rootB, 220, 290, 80, 40, 11, (byte) 1, 12, 0x33aa33),
			base(cell(3, 18, 1, -1), rootB, 10, 400, 200, 24, 83, link("Back to page A", 0)),
			base(cell(16, 19, 1, 100), rootB, 0, 440, 640, 40));

		index(site, 0, new Object[] {0, "a.dat", 1, "b.dat"}, new Object[] {0, 7, false}, new int[] {1, 0},
			new Object[] {42L, "http://www.example.org/terms.html"}, new byte[][] {defaults(1, 12, 0xcc0000)},
			set(100, new Rectangle(0, 440, 640, 40), base(cell(3, 1, 100, 100), cell(16, 0, 0, 100), 0, 0, 640, 40,
				11, (byte) 1, 12, 0xcccccc, 83, richText("Dialog", 12, 0x0000cc, 24, new String[] {"Page A", " | ", "Page B"},
					new byte[][] {record(1, 0, 0), record(0, 0, 0), record(1, 1, 0)}))));

		image(new File(site, "media/photo.png"), 120, 90, 0x99ccff);
		image(new File(site, "media/15_2_1_-1.txtimg.gif"), 120, 30, 0xcccccc);
		image(new File(site, "media/15_3_1_-1.txtimg.gif"), 120, 30, 0xffcc66);
		image(new File(site, "live/cam.png"), 120, 90, 0x66cc66);
	}
}

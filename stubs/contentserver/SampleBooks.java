/*
 * Stand-in data for the stand-in content server: writes its sample books (format 4.3) in place of the
 * store's real ones. Not part of the app.
 */
package contentserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import jp.co.telteno.android.bsreader.mode3.constant.BinConst;
import jp.co.telteno.android.bsreader.mode3.constant.IContentsID;
import jp.co.telteno.android.bsreader.mode3.res.terminal.ContentsID;

/**
 * Writes DIR/CP1/book1 (right-bound, 3 pages, table of contents, work info, next story book2, each page's
 * top and bottom half a frame),
 * DIR/CP1/book2 (left-bound, 2 pages) and DIR/CP1/expired (2 pages, expiry passed), each with face.bin,
 * pageNNN.bin, info.xml and two thumbnails. The ids and the bit permutation come from the app's
 * ContentsID, as BinParser and BinValidator read them.
 */
final class SampleBooks {
	private static final int WIDTH = 240;
	private static final int HEIGHT = 320;
	private static final int HEADER_SIZE = 64;
	/** Where the face's variable data begins: after the header and its 60-byte offset table. */
	private static final int FACE_DATA = HEADER_SIZE + 60;
	/** Where a page's image begins: after the header, offsets and one plane record. */
	private static final int PAGE_IMAGE = 114;
	private static final int[] COLOURS = { 0xD32F2F, 0x1976D2, 0x388E3C, 0xF57C00, 0x7B1FA2, 0x00838F };
	/** Seven-segment digits 0-9, bits a-g. */
	private static final int[] SEGMENTS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	private SampleBooks() {
	}

	/** Flag 0x100 (FACEATR_RSCRL) is required; 0x1 (FACEATR_LEFTOPEN) makes a book left-bound. */
	static void make(File dir) throws IOException {
		IContentsID ids = new ContentsID();
		book(new File(dir, "CP1/book1"), ids, "Sample Book 1", BinConst.FACEATR_RSCRL, 0, new String[] { "Chapter 1", null, "Chapter 2" },
				"Sample Book 1: a right-bound book of three numbered pages.",
				"specify=\"absolute\">2099-12-31T23:59:59Z", "book2", true);
		book(new File(dir, "CP1/book2"), ids, "Sample Book 2", BinConst.FACEATR_RSCRL | BinConst.FACEATR_LEFTOPEN, 3, new String[2], null,
				"specify=\"relative\" timeunit=\"day\">365", "", false);
		book(new File(dir, "CP1/expired"), ids, "Expired Book", BinConst.FACEATR_RSCRL, 1, new String[2], null,
				"specify=\"absolute\">2001-01-01T00:00:00Z", "", false);
	}

	/**
	 * One book; toc has an entry (or null) per page, expiry is the ExpiryDate's attributes and value,
	 * frames gives every page two frames.
	 */
	private static void book(File dir, IContentsID ids, String title, int flag, int colour, String[] toc,
			String work, String expiry, String next, boolean frames) throws IOException {
		dir.mkdirs();
		String id = dir.getParentFile().getName() + "-" + dir.getName();
		write(dir, "face.bin", face(ids, flag, toc, id, work, frames));
		for (int i = 0; i < toc.length; i++) {
			byte[] png = picture(WIDTH, HEIGHT, COLOURS[(colour + i) % COLOURS.length], i + 1);
			write(dir, String.format("page%03d.bin", i), page(ids, flag, toc.length, png, frames));
		}
		write(dir, "thumb.png", picture(96, 128, COLOURS[colour], 1));
		write(dir, "thumb_list.png", picture(48, 64, COLOURS[colour], 1));
		write(dir, "info.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ContentInfo version=\"1.0\">"
				+ "<DisplayName>" + title + "</DisplayName><Author>Content Server</Author>"
				+ "<Publisher>Sample Press</Publisher><Group>Samples</Group><Sort>" + title.toLowerCase() + "</Sort>"
				+ "<ExpiryDate " + expiry + "</ExpiryDate><NextContentsName>" + next + "</NextContentsName>"
				+ "</ContentInfo>\n").getBytes("UTF-8"));
	}

	private static void write(File dir, String name, byte[] data) throws IOException {
		Files.write(new File(dir, name).toPath(), data);
	}

	/** The fixed header face and page share (FaceData.parseHeaderFixedArea). */
	private static ByteBuffer header(int size, IContentsID ids, int flag, int pages) {
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, HEADER_SIZE).put(4, (byte) 4).put(5, (byte) 3).put(6, (byte) 0xFF);
		b.put(7, (byte) ids.getEnableEncryptIds()[0]).putInt(8, flag).putInt(12, pages);
		b.put(24, (byte) 0xFF).put(25, (byte) 0xFF).put(26, (byte) 0xFF).put(29, (byte) ids.getEnableGppIds()[0]);
		b.putShort(32, (short) WIDTH).putShort(34, (short) HEIGHT).putShort(36, (short) 3);
		return b;
	}

	/** face.bin: header, terminal ids, contents id, work info, jump table and, for frames, the step table (FaceData). */
	private static byte[] face(IContentsID ids, int flag, String[] toc, String id, String work, boolean frames)
			throws IOException {
		ByteBuffer b = header(4096, ids, flag, toc.length);
		int term = ids.getEnableTerminalIds()[0];
		b.putShort(48, (short) FACE_DATA).putShort(50, (short) 4).put(FACE_DATA + (term >> 3), (byte) (0x80 >> (term & 7)));
		int pos = text(b, 56, FACE_DATA + 4, id);
		if (work != null) {
			pos = text(b, 52, pos, work);
		}
		int count = 0;
		for (String entry : toc) {
			count += entry != null ? 1 : 0;
		}
		if (count > 0) {
			// count, offsets of the items from the table's start, table size, then page (1-based),
			// frame, text length, 2 bytes, text per item
			b.putInt(HEADER_SIZE + 16, pos).putShort(pos, (short) count);
			int item = 8 + 4 * count;
			for (int i = 0, k = 0; i < toc.length; i++) {
				if (toc[i] != null) {
					byte[] s = toc[i].getBytes("UTF-8");
					b.putInt(pos + 4 + 4 * k++, item);
					b.putShort(pos + item, (short) (i + 1)).putShort(pos + item + 4, (short) s.length);
					((ByteBuffer) b.position(pos + item + 8)).put(s);
					item += 8 + s.length;
				}
			}
			b.putShort(pos + 4 + 4 * count, (short) item);
			pos += item;
		}
		if (frames) {
			// info: total and max size (checked > 0), clip and safety frame = the page, flag 0x10 (step
			// table); then the step table: bit size, one bit per page (MSB first) for pages with frames
			b.putShort(44, (short) pos).putShort(46, (short) 20).putInt(pos, 0x10000).putInt(pos + 4, 0x10000);
			b.putShort(pos + 8, (short) WIDTH).putShort(pos + 10, (short) HEIGHT).putShort(pos + 12, (short) WIDTH)
					.putShort(pos + 14, (short) HEIGHT).putInt(pos + 16, BinConst.FACEINFO_STEPEXISTPAGETABLE);
			b.putInt(HEADER_SIZE + 56, pos + 20).putShort(pos + 20, (short) 1).put(pos + 22, (byte) (0xFF00 >> toc.length));
			pos += 23;
		}
		byte[] ret = Arrays.copyOf(b.array(), pos);
		permute(ret, 8, ids);
		return ret;
	}

	/** Writes s at pos and its offset/length into the header field at field; returns the end. */
	private static int text(ByteBuffer b, int field, int pos, String s) throws IOException {
		byte[] bytes = s.getBytes("UTF-8");
		b.putShort(field, (short) pos).putShort(field + 2, (short) bytes.length);
		((ByteBuffer) b.position(pos)).put(bytes);
		return pos + bytes.length;
	}

	/**
	 * pageNNN.bin: header, plane offset, one plane of one block holding the image and, for frames, an
	 * event area after it whose frame and clipping tables hold the page's top and bottom half (PageData).
	 */
	private static byte[] page(IContentsID ids, int flag, int pages, byte[] png, boolean frames) {
		int events = PAGE_IMAGE + png.length;
		ByteBuffer b = header(events + (frames ? 128 : 0), ids, flag, pages);
		if (frames) {
			// the event area's offsets count from its 4th byte; the one left 0 (frame extras) points at
			// zeros, an empty table. Frames: count, then x, y, w, h, times and flag (11 bytes)
			b.putInt(HEADER_SIZE + 4, events).putInt(events, 128).putInt(events + 12, 44).putInt(events + 48, 2);
			b.putShort(events + 56, (short) WIDTH).putShort(events + 58, (short) (HEIGHT / 2));
			b.putShort(events + 65, (short) (HEIGHT / 2)).putShort(events + 67, (short) WIDTH).putShort(events + 69, (short) (HEIGHT / 2));
			// clipping masks (the outline frame mode shows): 8-byte head with the count, then per
			// frame size, frame number, point count and the corners
			b.putInt(events + 40, 70).putShort(events + 74, (short) 8).putShort(events + 78, (short) 2);
			for (int i = 0, at = events + 82; i < 2; i++, at += 23) {
				int top = HEIGHT / 2 * i;
				int bottom = top + HEIGHT / 2;
				b.putShort(at, (short) 23).putInt(at + 2, i).put(at + 6, (byte) 4).putShort(at + 9, (short) top)
						.putShort(at + 11, (short) WIDTH).putShort(at + 13, (short) top).putShort(at + 15, (short) WIDTH)
						.putShort(at + 17, (short) bottom).putShort(at + 21, (short) bottom);
			}
		}
		b.putInt(HEADER_SIZE + 8, 76).putInt(76, 1).putInt(80, 84).putInt(84, PAGE_IMAGE - 84 + png.length);
		b.putShort(92, (short) WIDTH).putShort(94, (short) HEIGHT).putShort(96, (short) WIDTH).putShort(98, (short) HEIGHT);
		b.putInt(102, PAGE_IMAGE).putInt(106, PAGE_IMAGE).putInt(110, PAGE_IMAGE + png.length);
		byte[] image = png.clone();
		permute(image, 0, ids);
		((ByteBuffer) b.position(PAGE_IMAGE)).put(image);
		return b.array();
	}

	/**
	 * The format 4.3 bit permutation, the inverse of what DecryptUtil.decryptObfuscate undoes: stored bit
	 * table[k] is plain bit k, over the bytes from..min(length, 5120).
	 */
	private static void permute(byte[] data, int from, IContentsID ids) {
		int[] table = ids.getObfuscateBitTable()[0];
		for (int i = from; i < Math.min(data.length, 5120); i++) {
			int s = 0;
			for (int k = 0; k < 8; k++) {
				s |= (data[i] >> k & 1) << table[k];
			}
			data[i] = (byte) s;
		}
	}

	/** A placeholder page: light background, one solid circle in colour, the number n in white on it. */
	private static byte[] picture(int w, int h, int colour, int n) throws IOException {
		int[] px = new int[w * h];
		int r = Math.min(w, h) * 2 / 5;
		for (int i = 0; i < px.length; i++) {
			int dx = i % w - w / 2;
			int dy = i / w - h / 2;
			px[i] = dx * dx + dy * dy <= r * r ? colour : (colour >> 1 & 0x7F7F7F) + 0x808080;
		}
		String digits = Integer.toString(n);
		int dh = r;
		int dw = dh / 2;
		int t = Math.max(2, dh / 8);
		int x0 = (w - digits.length() * (dw + 2 * t) + 2 * t) / 2;
		int y0 = (h - dh) / 2;
		int[][] segments = { { 0, 0, dw, t }, { dw - t, 0, t, dh / 2 }, { dw - t, dh / 2, t, dh - dh / 2 },
				{ 0, dh - t, dw, t }, { 0, dh / 2, t, dh - dh / 2 }, { 0, 0, t, dh / 2 }, { 0, dh / 2 - t / 2, dw, t } };
		for (int d = 0; d < digits.length(); d++, x0 += dw + 2 * t) {
			for (int s = 0; s < 7; s++) {
				if ((SEGMENTS[digits.charAt(d) - '0'] >> s & 1) != 0) {
					for (int y = 0; y < segments[s][3]; y++) {
						int at = (y0 + segments[s][1] + y) * w + x0 + segments[s][0];
						Arrays.fill(px, at, at + segments[s][2], 0xFFFFFF);
					}
				}
			}
		}
		return png(w, h, px);
	}

	/** An 8-bit RGB PNG of the pixels. */
	private static byte[] png(int w, int h, int[] px) throws IOException {
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int i = 0, p = 0; p < px.length; p++) {
			if (p % w == 0) {
				raw[i++] = 0;
			}
			raw[i++] = (byte) (px[p] >> 16);
			raw[i++] = (byte) (px[p] >> 8);
			raw[i++] = (byte) px[p];
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}

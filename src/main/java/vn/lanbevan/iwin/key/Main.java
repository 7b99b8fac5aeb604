/*
 * Encrypts fixed strings with a TEA-style cipher and writes each result to a .dat file in the
 * working directory; main runs only the version generator. Each generator builds a fresh TEA from
 * the shared 32-byte key, so its message counter starts at zero. encrypt puts a clear length word
 * first, packs the bytes big-endian into ints, mixes each pair of ints with the round key chosen
 * by the counter, and unpacks the words back to bytes; decrypt reverses this and uses the length
 * word to drop padding.
 */
package vn.lanbevan.iwin.key;

import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class Main {
	// Placeholder: must be replaced by the real 32-byte key
	private static byte[] key = new byte[32];

	public static void main(String[] args) {
		genJ2MESecrectVersion();
	}

	private static void genJ2MESecrectVersion() {
		TEA tea = new TEA(key);

		String data = "4.9.2";

		byte[] encrypted = tea.encrypt(data.getBytes());
		try {
			FileOutputStream fileOuputStream = new FileOutputStream("vd.dat");
			fileOuputStream.write(encrypted);
			fileOuputStream.close();
			System.out.println("Done");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void genClientInfoData() {
		String clientInfo = "emulator.Emulator,javax.wireless.messaging.a,javax.microedition.rms.a,javax.microedition.rms.b,net.java.games.input.Mouse,org.microemu.app.util.MIDletTimerTask";
		TEA tea = new TEA(key);

		byte[] encrypted = tea.encrypt(clientInfo.getBytes());
		try {
			FileOutputStream fileOuputStream = new FileOutputStream("pl.dat");
			fileOuputStream.write(encrypted);
			fileOuputStream.close();
			System.out.println("Done");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void genEmuClassStrings() {
		String clientInfo = "emulator.Emulator,javax.wireless.messaging.a,javax.microedition.rms.a,javax.microedition.rms.b,net.java.games.input.Mouse,org.microemu.app.util.MIDletTimerTask";
		TEA tea = new TEA(key);

		// With a fresh TEA and the same input as genClientInfoData, this writes the same bytes;
		// only the file name differs.
		byte[] encrypted = tea.encrypt(clientInfo.getBytes());
		try {
			FileOutputStream fileOuputStream = new FileOutputStream("en.dat");
			fileOuputStream.write(encrypted);
			fileOuputStream.close();
			System.out.println("Done");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static class TEA {
		/**
		 * UNSUGAR is SUGAR times 32 modulo 2^32, the sum reached after the 32 rounds of brew,
		 * which is where unbrew starts.
		 */
		private static final int SUGAR = 0x9e3779b9;
		private static final int UNSUGAR = 0xc6ef3720;

		public static final int CUPS = 32;
		private static final int DEFAULT_KEY_LENGTH = 16;
		private int[][] roundKeys = new int[CUPS][4];

		/**
		 * Separate counters pick the round key for each message, so a decrypting instance must see
		 * messages in the order the encrypting one produced them.
		 */
		private AtomicInteger numberMessageSend = new AtomicInteger();
		private AtomicInteger numberMessageReceived = new AtomicInteger();

		public TEA(byte[] keyFull) {
			if (keyFull == null)
				throw new RuntimeException("Invalid key: Key was null");

			if (keyFull.length != CUPS) {
				throw new RuntimeException("Invalid key: Length was fixed " + CUPS + " bytes");
			}
			byte[] key = new byte[DEFAULT_KEY_LENGTH];

			// Each round key is a 16-byte window of the full key starting at i, wrapping around
			for (int i = 0; i < CUPS; i++) {
				int end = i + DEFAULT_KEY_LENGTH;
				if (end >= keyFull.length) {
					// For i = 20, end is 36 and numCopy is 12, so bytes 20..31 are copied, then
					// bytes 0..3; at i = 16 the second copy is empty.
					int numCopy = (CUPS - end) + DEFAULT_KEY_LENGTH;
					System.arraycopy(keyFull, i, key, 0, numCopy);
					System.arraycopy(keyFull, 0, key, numCopy, DEFAULT_KEY_LENGTH - numCopy);
				} else {
					System.arraycopy(keyFull, i, key, 0, DEFAULT_KEY_LENGTH);
				}

				int off = 0;
				// Each window becomes four little-endian words, unlike the big-endian packing of
				// message data.
				for (int j = 0; j < 4; j++)
					this.roundKeys[i][j] = (key[off++] & 0xFF) | ((key[off++] & 0xFF) << 8) | ((key[off++] & 0xFF) << 16) | ((key[off++] & 0xFF) << 24);

			}
		}

		public byte[] encrypt(byte[] clear) {

			int pos = (numberMessageSend.getAndIncrement()) % CUPS;
			// Counts the ints needed for whole 8-byte blocks: a 5-byte input such as "4.9.2"
			// rounds up to one block, or two ints, and the buffer gets one more int in front for
			// the length.
			int paddedSize = ((clear.length / 8) + (clear.length % 8 == 0 ? 0 : 1)) * 2;
			int[] buffer = new int[paddedSize + 1];
			buffer[0] = clear.length;
			pack(clear, buffer, 1, pos);
			brew(buffer, pos);
			// The output includes the clear length word, so its int count is odd, as decrypt
			// asserts.
			return unpack(buffer, 0, buffer.length * 4, pos);
		}

		public byte[] decrypt(byte[] crypt) {
			int pos = (numberMessageReceived.getAndIncrement()) % CUPS;
			assert crypt.length % 4 == 0;
			assert crypt.length / 4 % 2 != 0;

			int[] buffer = new int[crypt.length / 4];
			pack(crypt, buffer, 0, pos);
			unbrew(buffer, pos);
			// buffer[0] was never encrypted, so it gives the original length and drops the zero
			// padding.
			return unpack(buffer, 1, buffer[0], pos);
		}

		void brew(int[] buf, int pos) {
			assert buf.length % 2 == 1;
			for (int i = 1; i < buf.length; i += 2) {
				int n = CUPS;
				int v0 = buf[i], v1 = buf[i + 1];

				int sum = 0;
				while (n-- > 0) {
					sum += SUGAR;
					// Java binds + tighter than ^, so each term is ((v1 << 4) + k0) ^ v1; unbrew
					// must mirror these exact expressions.
					v0 += ((v1 << 4) + this.roundKeys[pos][0] ^ v1) + (sum ^ (v1 >>> 5)) + this.roundKeys[pos][1];
					v1 += ((v0 << 4) + this.roundKeys[pos][2] ^ v0) + (sum ^ (v0 >>> 5)) + this.roundKeys[pos][3];
				}
				buf[i] = v0;
				buf[i + 1] = v1;
			}
		}

		void unbrew(int[] buf, int pos) {
			assert buf.length % 2 == 1;
			for (int i = 1; i < buf.length; i += 2) {
				int n = CUPS;
				int v0 = buf[i], v1 = buf[i + 1];
				int sum = UNSUGAR;
				while (n-- > 0) {
					// Undoes the rounds in reverse: v1 before v0, with sum lowered after each
					// round.
					v1 -= ((v0 << 4) + this.roundKeys[pos][2] ^ v0) + (sum ^ (v0 >>> 5)) + this.roundKeys[pos][3];
					v0 -= ((v1 << 4) + this.roundKeys[pos][0] ^ v1) + (sum ^ (v1 >>> 5)) + this.roundKeys[pos][1];
					sum -= SUGAR;
				}
				buf[i] = v0;
				buf[i + 1] = v1;
			}
		}

		void pack(byte[] src, int[] dest, int destOffset, int pos) {
			assert destOffset + (src.length / 4) <= dest.length;
			int i = 0, shift = 24, j = destOffset;
			dest[j] = 0;
			for (; i < src.length; i++) {
				// Bytes fill each int from the high end, so a trailing partial word keeps zeros in
				// its low bytes.
				dest[j] |= (src[i] & 0xFF) << shift;
				if (shift == 0) {
					shift = 24;
					j++;
					// Stops a write past the end after the last full word when src fills dest
					// exactly.
					if (j < dest.length) {
						dest[j] = 0;
					}
				} else {
					shift -= 8;
				}
			}
		}

		byte[] unpack(int[] src, int srcOffset, int destLength, int pos) {
			assert destLength <= ((src.length - srcOffset) * 4);

			byte[] dest = new byte[destLength];

			int i = srcOffset;
			int count = 0;
			for (int j = 0; j < destLength; j++) {
				dest[j] = (byte) ((src[i] >> (24 - (8 * count))) & 0xFF);
				count++;
				if (count == 4) {
					count = 0;
					i++;
				}
			}

			return dest;
		}
	}
}

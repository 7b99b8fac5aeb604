/*
 * Checks the Main.TEA cipher and the data files that Main writes. One test runs main and both gen
 * methods, then reads vd.dat, pl.dat and en.dat back from the working directory through a TEA
 * built on 32 zero bytes. The other tests check that the key changes the ciphertext, that two
 * instances sharing a key round-trip messages in order, and that keys which are not 32 bytes long
 * are refused.
 */
package vn.lanbevan.iwin.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class MainTest {

	private static final String CLIENT_INFO = "emulator.Emulator,javax.wireless.messaging.a,javax.microedition.rms.a,javax.microedition.rms.b,net.java.games.input.Mouse,org.microemu.app.util.MIDletTimerTask";

	/**
	 * Reads the whole file and decrypts it with a fresh TEA instance, then turns the bytes into a
	 * String in the platform's default charset.
	 */
	private static String decrypt(String file) throws Exception {
		return new String(new Main.TEA(new byte[32]).decrypt(Files.readAllBytes(new File(file).toPath())));
	}

	@Test
	public void generatorsWriteFilesThatDecryptWithThePlaceholderKey() throws Exception {
		Main.main(new String[0]);
		Main.genClientInfoData();
		Main.genEmuClassStrings();
		assertEquals("4.9.2", decrypt("vd.dat"));
		assertEquals(CLIENT_INFO, decrypt("pl.dat"));
		assertEquals(CLIENT_INFO, decrypt("en.dat"));
	}

	@Test
	public void keyAndMessageCountersChooseTheRoundKey() {
		byte[] key = new byte[32];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (i * 7 + 1);
		byte[] clear = "4.9.2".getBytes();
		assertFalse(Arrays.equals(new Main.TEA(new byte[32]).encrypt(clear), new Main.TEA(key).encrypt(clear)));

		Main.TEA sender = new Main.TEA(key);
		Main.TEA receiver = new Main.TEA(key);
		// Lengths 5, 8 and 13 put messages below, at and above one 8-byte block, and the receiver
		// decrypts them in the order they were sent.
		byte[][] messages = { "12345".getBytes(), "12345678".getBytes(), "1234567890123".getBytes() };
		byte[][] sent = new byte[messages.length][];
		for (int i = 0; i < messages.length; i++)
			sent[i] = sender.encrypt(messages[i]);
		for (int i = 0; i < messages.length; i++)
			assertArrayEquals(messages[i], receiver.decrypt(sent[i]));
	}

	@Test
	public void keyOfWrongLengthIsRefused() {
		// Null, 16 and 33 bytes are each expected to throw, while 32 is the length the other tests
		// accept.
		for (byte[] key : new byte[][] { null, new byte[16], new byte[33] }) {
			try {
				new Main.TEA(key);
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().startsWith("Invalid key"));
			}
		}
	}
}

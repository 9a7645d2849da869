/*
 * Checks packet building and Smart's traffic over a fake link. The first test compares the
 * checksum and the read and write packets with fixed byte arrays. The second has Smart write three
 * values and compares the sent bytes with packets built by the same Dynamixel helpers. The third
 * feeds status bytes into the link's queue and pumps the main looper until the registered listener
 * has heard the expected packets. status() and withCrc() build received packets in the layout the
 * assertions read back, and Link replaces the connection on the activity's application.
 */
package com.prinotra.sdk.connection;

import android.app.Activity;
import android.os.Looper;

import com.prinotra.rblock.Smart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DynamixelTest {
	/**
	 * Index of the first parameter byte; in a packet built by status() it holds the error byte, so
	 * the data starts at P + 1.
	 */
	private static final int P = Dynamixel.PKT.PARAMETER.idx;

	@Test
	public void crcAndPacketFormsFollowProtocol2() {
		// the protocol's own examples: ping ID 1, read 4 bytes at 132 from ID 1
		assertEquals(0x4E19, Dynamixel.crc16(bytes(0xFF, 0xFF, 0xFD, 0, 1, 3, 0, 1), 8));
		// Read packet: length 7 counts instruction 2, address 0x84 0x00 (132, low byte first),
		// size 4 0x00 and the two CRC bytes, which also go low byte first.
		assertArrayEquals(bytes(0xFF, 0xFF, 0xFD, 0, 1, 7, 0, 2, 0x84, 0, 4, 0, 0x1D, 0x15), Dynamixel.readPacket(1, 132, 4));
		// MainActivity.downloadProc's resetPkt: write 4 to address 21 of ID 200
		assertArrayEquals(bytes(0xFF, 0xFF, 0xFD, 0, 0xC8, 6, 0, 3, 0x15, 0, 4, 0x51, 0xA7), Dynamixel.writeBytePacket(200, 21, 4));
		// Word write of 1524 = 0x05F4 to address 136 (0x88 0x00), sent low byte first as 0xF4
		// 0x05; withCrc supplies header, length and CRC.
		assertArrayEquals(withCrc(0xC8, 3, 0x88, 0, 0xF4, 0x05), Dynamixel.writeWordPacket(200, 136, 1524));
		// 300 = 0x012C becomes 0x2C 0x01, and 70000 = 0x00011170 becomes 0x70 0x11 0x01 0x00.
		assertArrayEquals(withCrc(0xC8, 3, 0x2C, 0x01, 0x70, 0x11, 0x01, 0), Dynamixel.writeDWordPacket(200, 300, 70000));
	}

	@Test
	public void smartSendsTheNarrowestWriteForm() {
		Link link = new Link();
		Smart smart = smart(link);
		// 200 fits a byte, 300 exceeds 255 and 70000 exceeds 65535, so the expected widths are
		// one, two and four bytes, each to ID 200, address 5.
		smart.sendWritePacket(5, 200);
		smart.sendWritePacket(5, 300);
		smart.sendWritePacket(5, 70000);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (byte[] p : new byte[][]{Dynamixel.writeBytePacket(200, 5, 200), Dynamixel.writeWordPacket(200, 5, 300), Dynamixel.writeDWordPacket(200, 5, 70000)})
			expected.write(p, 0, p.length);
		// The packets must appear back to back in call order, with no other bytes written to the
		// link.
		assertArrayEquals(expected.toByteArray(), link.out.toByteArray());
	}

	@Test
	public void smartQueuesOnlyTheLatestStatusWithDataFromItsController() throws Exception {
		Link link = new Link();
		Smart smart = smart(link);
		final List<int[]> heard = Collections.synchronizedList(new ArrayList<int[]>());
		smart.setOnPacketRecvListener(new Smart.OnPacketRecvListener() {
			public void onPacketRecv(int[] packet) {
				heard.add(packet);
			}

			public void onPacketError() {
			}
		});
		smart.setReady(true);
		smart.allowCommunication();
		// Leading noise, a status from ID 1 and an ID 200 status without data must all be passed
		// over, so only the next packet reaches the listener.
		link.feed(bytes(0x00, 0xFF, 0x12));
		link.feed(status(1, 0x11, 0x22));
		link.feed(status(200));
		link.feed(status(200, 0x34, 0x12));
		await(heard, 1);
		int[] first = smart.getStatusPacket();
		// The listener receives the same array that getStatusPacket returns.
		assertSame(heard.get(0), first);
		// 13 = 9 framing bytes (header, reserved, ID, two length bytes, two CRC bytes) plus
		// instruction, error and 2 data bytes: the whole packet, as ints.
		assertEquals(13, first.length);
		assertEquals(0x55, first[Dynamixel.PKT.INSTRUCTION.idx]);
		assertEquals(0, first[P]);
		// makeWord takes the low byte, then the high byte: 0x34, 0x12 give 0x1234.
		assertEquals(0x1234, Dynamixel.makeWord((byte) first[P + 1], (byte) first[P + 2]));

		// A second ID 200 status with data becomes the latest packet.
		link.feed(status(200, 0x80, 0xFF));
		await(heard, 2);
		int[] latest = smart.getStatusPacket();
		assertSame(heard.get(1), latest);
		// unsigned: no sign from the high byte
		assertEquals(0xFF80, Dynamixel.makeWord((byte) latest[P + 1], (byte) latest[P + 2]));
		smart.stop();
	}

	private static Smart smart(Link link) {
		// A real activity from Robolectric; the application's connection field is set to the fake
		// link before Smart is constructed.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		((ApplicationROBOTIS) activity.getApplication()).mConnection = link;
		return new Smart(activity);
	}

	private static void await(List<int[]> heard, int size) throws InterruptedException {
		// Polls for up to 500 rounds of 10 ms, about five seconds, running whatever is queued on
		// the main looper each round; the final assert also fails if more packets arrived than
		// expected.
		for (int i = 0; i < 500 && heard.size() < size; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(size, heard.size());
	}

	/** A status packet of ID id with error 0 and the given data. */
	private static byte[] status(int id, int... data) {
		// Two slots come before the data: instruction 0x55 at index 0 and the error byte at index
		// 1, left 0.
		int[] body = new int[data.length + 2];
		body[0] = 0x55;
		System.arraycopy(data, 0, body, 2, data.length);
		return withCrc(id, body);
	}

	/** Header, ID, length (instruction, parameters, CRC), then the body (instruction, parameters) and the CRC. */
	private static byte[] withCrc(int id, int... body) {
		// Nine extra bytes: three header bytes, a reserved 0 at index 3, ID, two length bytes and
		// two CRC bytes; the body starts at index 7.
		byte[] p = new byte[body.length + 9];
		p[0] = (byte) 0xFF;
		p[1] = (byte) 0xFF;
		p[2] = (byte) 0xFD;
		p[4] = (byte) id;
		// The length counts body plus CRC, but only the low byte is set, so a body must stay under
		// 254 bytes.
		p[5] = (byte) (body.length + 2);
		for (int i = 0; i < body.length; i++)
			p[7 + i] = (byte) body[i];
		// The CRC covers every byte before the CRC field and is stored low byte first.
		int crc = Dynamixel.crc16(p, p.length - 2);
		p[p.length - 2] = (byte) crc;
		p[p.length - 1] = (byte) (crc >> 8);
		return p;
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	/** A link whose received bytes the test feeds and whose sent bytes it keeps. */
	private static class Link extends Connection {
		final LinkedBlockingQueue<Integer> in = new LinkedBlockingQueue<Integer>();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/**
		 * Each byte is queued as 0 to 255, so 0xFF reads as 255, not as a negative value.
		 */
		void feed(byte[] data) {
			for (byte b : data)
				in.add(b & 0xff);
		}

		public int read() throws IOException {
			try {
				// Blocks until the test feeds a byte; an interrupt while waiting is raised as
				// IOException.
				return in.take();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		public void write(byte[] buffer) {
			out.write(buffer, 0, buffer.length);
		}

		/**
		 * Counts the fed bytes that have not been read yet.
		 */
		public int available() {
			return in.size();
		}

		public void close() {
		}

		public void setUartService(UartService uartService) {
		}

		public boolean isWriteAble() {
			return true;
		}

		public String getDeviceName() {
			return "";
		}

		public boolean isTxBusy() {
			return false;
		}

		public InputStream getInputStream() {
			return null;
		}

		public OutputStream getOutputStream() {
			return null;
		}
	}
}

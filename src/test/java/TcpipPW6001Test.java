/*
 * Tests the client against a one-shot instrument played by a background thread on a loopback
 * socket. The thread accepts one connection, reads one command line, writes a prepared reply and
 * then waits for the client to close. So instrument() must run before open, and closeAndCommand
 * afterwards yields the line the instrument saw. block() and answer() build replies framed as an
 * 11-digit byte count, a '#', then big-endian numbers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class TcpipPW6001Test {

	private ServerSocket server;
	private Thread instrument;
	/**
	 * Set by the instrument thread and read after the join in closeAndCommand; it stays empty if
	 * no line arrived.
	 */
	private String command = "";

	/**
	 * Plays the instrument's side of one exchange on loopback: reads one command line, answers with reply.
	 * @param reply bytes to answer with, null: no answer
	 * @return client for the instrument, not yet open
	 */
	private TcpipPW6001 instrument(byte[] reply) throws Exception {
		// Port 0 takes any free port, with a backlog of 1 and loopback only, so each test listens
		// on its own port.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		instrument = new Thread(() -> {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				StringBuilder line = new StringBuilder();
				// Reads byte by byte up to and including the first newline, so command keeps the
				// line ending the client sent, for example ":X?\r\n".
				for(int c = in.read(); c >= 0; c = in.read()){
					line.append((char)c);
					if('\n' == c){
						break;
					}
				}
				command = line.toString();
				if(null != reply){
					s.getOutputStream().write(reply);
				}
				// Drains input until the client closes, so the socket stays open after the reply
				// and the client's close ends the exchange.
				while(in.read() >= 0){
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		instrument.start();
		TcpipPW6001 pw = new TcpipPW6001("127.0.0.1", server.getLocalPort());
		// A short timeout keeps a receive that gets no reply from holding up the test.
		pw.setTimeout(300);
		return pw;
	}

	/** Closes the client and returns the command line the instrument read. */
	private String closeAndCommand(TcpipPW6001 pw) throws Exception {
		assertEquals(0, pw.close());
		// The join is bounded so a hung instrument thread cannot stall the test.
		instrument.join(1000);
		return command;
	}

	@After
	public void stop() throws Exception {
		if(null != server){
			// Closing here frees the port and also ends an accept that is still waiting; the
			// thread prints that exception.
			server.close();
		}
	}

	/** Big-endian block of the numbers, each written as its own type (Integer, Double, Float, Short). */
	private static byte[] block(Object... nums) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		for(Object n : nums){
			if(n instanceof Integer){
				out.writeInt((Integer)n);
			}else if(n instanceof Double){
				out.writeDouble((Double)n);
			}else if(n instanceof Float){
				out.writeFloat((Float)n);
			}else{
				// Any other type is cast to Short, so callers must write (short) for two-byte
				// values.
				out.writeShort((Short)n);
			}
		}
		return buf.toByteArray();
	}

	private static byte[] answer(byte[] block) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// For example, a 16-byte block gets the header "00000000016#".
		buf.write(String.format("%011d#", block.length).getBytes("US-ASCII"));
		buf.write(block);
		return buf.toByteArray();
	}

	@Test
	public void versionOfEachClass() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			TcpipPW6001.main(new String[0]);
			WaveDataPW6001.main(new String[0]);
			FFTDataPW6001.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String n = System.lineSeparator();
		// Each class's main prints its own version line.
		assertEquals("Ver.1.00" + n + "Ver.1.00" + n + "Ver.1.00" + n, buf.toString());
	}

	@Test
	public void openAndClose() throws Exception {
		TcpipPW6001 pw = instrument(null);
		assertEquals(0, pw.open());
		assertTrue(pw.valid());
		closeAndCommand(pw);
		assertFalse(pw.valid());
		// With the server gone, a second open must report failure with 1.
		server.close();
		assertEquals(1, pw.open());
	}

	@Test
	public void everyCallFailsWhenNotOpen() {
		TcpipPW6001 pw = new TcpipPW6001("127.0.0.1", 1);
		assertEquals(1, pw.close());
		assertEquals(1, pw.send(":X?"));
		assertNull(pw.receive());
		assertEquals(1, pw.getWave(new WaveDataPW6001(), "U1"));
		assertEquals(1, pw.getFFT(new FFTDataPW6001(), "1"));
	}

	@Test
	public void timeoutSetBeforeOpenEndsAReceiveWithNoReply() throws Exception {
		TcpipPW6001 pw = instrument(null);
		assertEquals(0, pw.open());
		// The timeout set before open is kept once the connection is made.
		assertEquals(300, pw.getTimeout());
		assertEquals(0, pw.send(":X?"));
		assertNull(pw.receive());
		pw.close();
	}

	@Test
	public void commandAndReply() throws Exception {
		TcpipPW6001 pw = instrument("50\r\n".getBytes("US-ASCII"));
		assertEquals(0, pw.open());
		assertEquals(0, pw.send(":X?"));
		assertEquals("50", pw.receive());
		assertEquals(":X?\r\n", closeAndCommand(pw));
	}

	@Test
	public void getWaveReadsABlockLargerThanTheBuffer() throws Exception {
		// The five header numbers take 28 bytes (int, int, double, int, int), and 600 max/min
		// pairs of shorts follow, 2428 bytes in all. The asserts show the pairs interleave max
		// first: index 0 gives max -300 and min -299, while pair 599 gives 898 and 899.
		Object[] nums = new Object[5 + 2 * 600];
		nums[0] = 500000; nums[1] = 600; nums[2] = 0.25; nums[3] = 2; nums[4] = 7;
		for(int idx=0; idx<2 * 600; idx++){
			nums[5 + idx] = (short)(idx - 300);
		}
		TcpipPW6001 pw = instrument(answer(block(nums)));
		assertEquals(0, pw.open());
		WaveDataPW6001 wave = new WaveDataPW6001();
		// "U7" returns 1 without sending anything, since the only line the instrument reads is the
		// U1 command.
		assertEquals(1, pw.getWave(wave, "U7"));
		assertEquals(0, pw.getWave(wave, "U1"));
		assertEquals(":DOWNload:WAVE2? U1\r\n", closeAndCommand(pw));
		assertTrue(wave.getValid());
		assertEquals(500000, wave.getSamplingSpeed());
		assertEquals(600, wave.getStorageLength());
		assertEquals(0.25, wave.getConvertRate(), 0);
		assertEquals(2, wave.getStorageMode());
		assertEquals(7, wave.getLogicCH());
		assertEquals(-300, wave.getMaxData()[0]);
		assertEquals(-299, wave.getMinData()[0]);
		assertEquals(898, wave.getMaxData()[599]);
		assertEquals(899, wave.getMinData()[599]);
	}

	@Test
	public void getFFTKeepsFortyPercentOfTheLength() throws Exception {
		// The header holds speed 10000, length 10, rate 0.5F, channel 2 and valid 1; 40 percent of
		// the length 10 is four floats of data.
		TcpipPW6001 pw = instrument(answer(block(10000, 10, 0.5F, 2, 1, 1.5F, -2F, 3F, 4.25F)));
		assertEquals(0, pw.open());
		FFTDataPW6001 fft = new FFTDataPW6001();
		assertEquals(1, pw.getFFT(fft, "3"));
		assertEquals(0, pw.getFFT(fft, "1"));
		assertEquals(":DOWNload:FFT? 1\r\n", closeAndCommand(pw));
		assertEquals(10000, fft.getSamplingSpeed());
		assertEquals(10, fft.getFFTLength());
		assertEquals(0.5F, fft.getConvertRate(), 0);
		assertEquals(2, fft.getFFTCh());
		assertEquals(1, fft.getFFTValid());
		assertArrayEquals(new float[]{1.5F, -2F, 3F, 4.25F}, fft.getData(), 0);
	}

	@Test
	public void blockShorterThanItsHeaderLeavesNoData() throws Exception {
		WaveDataPW6001 wave = new WaveDataPW6001();
		// The header asks for a storage length of 5, but only two pairs follow. For the FFT, a
		// length of 10 expects four floats and gets three, so its data stays null.
		wave.setData(block(1, 5, 1.0, 0, 0, (short)1, (short)2, (short)3, (short)4));
		assertFalse(wave.getValid());
		FFTDataPW6001 fft = new FFTDataPW6001();
		fft.setData(block(1, 10, 1F, 0, 0, 1F, 2F, 3F));
		assertNull(fft.getData());
	}
}

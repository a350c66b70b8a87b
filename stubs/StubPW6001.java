/*
 * Stand-in for the HIOKI PW6001 power analyzer, for running the library without one.
 * Not the instrument: it answers only what TcpipPW6001 asks, from the files in DATADIR.
 * java stubs/StubPW6001.java [PORT] [DATADIR]   (defaults 3300 and stubs/data)
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StubPW6001 {

	public static void main(String[] args) throws IOException {
		int port = (0 < args.length) ? Integer.parseInt(args[0]) : 3300;
		Path dir = Path.of((1 < args.length) ? args[1] : "stubs/data");
		Map<String, String> values = new HashMap<>();
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		while(true){
			try (Socket sock = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				OutputStream out = sock.getOutputStream();
				for(String line = in.readLine(); null != line; line = in.readLine()){
					if(line.startsWith(":DOWNload:WAVE2? ")){
						out.write(answer(dir.resolve(line.substring(17) + ".txt"), "IIDIIS"));
					}else if(line.startsWith(":DOWNload:FFT? ")){
						out.write(answer(dir.resolve("FFT" + line.substring(15) + ".txt"), "IIFIIF"));
					}else if(line.endsWith("?")){
						String value = values.get(line.substring(0, line.length() - 1));
						if(null != value){
							out.write((value + "\r\n").getBytes());
						}
					}else if(0 < line.indexOf(' ')){
						values.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Byte count as 11 ASCII digits, one separator byte, then the numbers of the file big-endian.
	 * @param file whitespace-separated numbers, none: count 0 and no block
	 * @param types I:int, D:double, F:float, S:short for each number; the last one repeats
	 * @return the whole answer
	 */
	static byte[] answer(Path file, String types) throws IOException {
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(block);
		String[] nums = Files.exists(file) ? Files.readString(file).trim().split("\\s+") : new String[0];
		for(int idx=0; idx<nums.length; idx++){
			switch(types.charAt(Math.min(idx, types.length() - 1))){
			case 'I': dos.writeInt(Integer.parseInt(nums[idx])); break;
			case 'D': dos.writeDouble(Double.parseDouble(nums[idx])); break;
			case 'F': dos.writeFloat(Float.parseFloat(nums[idx])); break;
			default: dos.writeShort(Short.parseShort(nums[idx]));
			}
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(String.format("%011d#", block.size()).getBytes());
		block.writeTo(all);
		return all.toByteArray();
	}
}

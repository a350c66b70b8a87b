import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

public class TcpipPW6001 {
	
	static final int SOCKET_TIMEOUT_LENGTH_DEFAULT = 10000;
	
	public static String ver() {
		return "Ver.1.00";
	}

	public static void main(String[] args) {
		System.out.println(ver());
	}
	
	private Socket sock;
	private BufferedWriter os;
	private BufferedReader tis;
	private BufferedInputStream bis;
	private String addr;
	private int portNum;
	private int timeoutLength;
	
	/**
	 * Constructor. Stores the socket information.
	 * @param anAddr IPAddress
	 * @param aPort port
	 */
	public TcpipPW6001(String anAddr, int aPort) {
		sock = null;
		os = null;
		tis = null;
		bis = null;
		
		addr = null;
		portNum = 0;
		timeoutLength = SOCKET_TIMEOUT_LENGTH_DEFAULT;
		
		addr = anAddr;
		portNum = aPort;
	}
	
	public boolean valid(){
		if(null == sock){
			return false;
		}
		if(null == os){
			return false;
		}
		if(null == tis){
			return false;
		}
		if(null == bis){
			return false;
		}
		return true;
	}
	
	public String ipAddr(){
		return addr;
	}
	public int port(){
		return portNum;
	}
	
	/**
	 * open Socket
	 * @return 0:normal end, not 0:Error
	 */
	public int open(){
		// The timeout is applied after all four streams exist, because valid() needs them all set.
		// Called any earlier, setTimeout would only store the value.
		try {
			// open
			sock = new Socket(InetAddress.getByName(addr),portNum);
			
			// Buffered streams of 2000 bytes each
			os = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()),2000);
			// The reader and the binary stream wrap the same socket input and buffer it
			// separately. Bytes pulled into one are not visible to the other.
			tis = new BufferedReader(new InputStreamReader(sock.getInputStream()),2000);
			bis = new BufferedInputStream(new DataInputStream(sock.getInputStream()),2000);

			// Set timeout
			setTimeout(timeoutLength);
			
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}
	
	/**
	 * Set Socket timeout
	 * @param aTimeoutLength expected timeout length[ms]
	 * @return 0:normal end, not 0:Error
	 */
	public int setTimeout(int aTimeoutLength){
		// Before open, the value is only stored, and open() applies it later.
		if(false == valid()){
			timeoutLength = aTimeoutLength;
			return 0;
		}
		
			try {
				sock.setSoTimeout(aTimeoutLength);
			} catch (IOException e) {
				e.printStackTrace();
				return 1;
			}
			timeoutLength = aTimeoutLength;
			return 0;
	}
	
	/**
	 * Get Socket info(timeoutLength)
	 * @return timeout length[ms]
	 */
	public int getTimeout(){
		if(false == valid()){
			return timeoutLength;
		}
		try {
			return sock.getSoTimeout();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when reading the socket option fails.
		return 0;
	}
	
	/**
	 * Close Socket
	 * @return 0: normal end, not 0:Error
	 */
	public int close(){
		// Returns 1 when not open. If any close throws, the fields stay set and valid() still
		// returns true.
		if(false == valid()){
			return 1;
		}
		try {
			os.close();
			tis.close();
			bis.close();
			sock.close();
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		}
		
		os = null;
		tis = null;
		bis = null;
		sock = null;
		return 0;
	}
	
	/**
	 * Send message
	 * @param msg Message content
	 * @return 0:normal end, not 0:Error
	 */
	public int send(String msg) {
		if(false == valid()){
			return 1;
		}
		
		try {
			os.write(msg + "\r\n");
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * Receive message
	 * @return Receive message
	 */
	public String receive(){
		if(false == valid()){
			return null;
		}
		
		String receivedMsg;
		try {
			receivedMsg = tis.readLine();
			// Discards whatever the binary stream can read without blocking after the text line.
			if(0 < bis.available()){
				bis.skip(bis.available());
			}
			return receivedMsg;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Waveform data obtaining
	 * @param waveData Waveform data object
	 * @param msg Waveform type("U1" to "U6","I1" to "I6","A","B","LOGIC")
	 * @return 0: normal end, not 0: Error
	 */
	public int getWave(WaveDataPW6001 waveData, String msg){
		if(false == valid()){
			return 1;
		}
		
		switch(msg){
		case "U1":
		case "U2":
		case "U3":
		case "U4":
		case "U5":
		case "U6":
		case "I1":
		case "I2":
		case "I3":
		case "I4":
		case "I5":
		case "I6":
		case "A":
		case "B":
		case "LOGIC":
			break;
		default:
			return 1;
		}


		byte[] data = null;
		try {
			// Send a command for acquiring modified Binary waveform data.
			os.write(":DOWNload:WAVE2? " + msg + "\r\n");
			os.flush();
						
			// The reply starts with 11 ASCII digits giving the block size, followed by one byte
			// that is skipped. Integer.parseInt throws NumberFormatException on non-digits, and
			// that exception is not caught here.
			byte[] dataSizeBin = new byte[11];
			bis.read(dataSizeBin);
			int dataSize = Integer.parseInt(new String(dataSizeBin));
			bis.skip(1);
			// With a size of zero or less, setData receives null and the object keeps its previous
			// contents, yet 0 is returned.
			if(0 < dataSize){
				data = readBlock(dataSize);
				// Bytes beyond the announced size are only reported, not consumed.
				if(0<bis.available()){
					System.err.println("Error Byte " + bis.available()+ "\r\n");
				}
			}
			waveData.setData(data);
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * FFT data obtaining
	 * @param fftData FFT data object
	 * @param msg Specifies waveform("1","2")
	 * @return 0: normal end, not 0: Error
	 */
	public int getFFT(FFTDataPW6001 fftData, String msg){
		if(false == valid()){
			return 1;
		}

		switch(msg){
		case "1":
		case "2":
			break;
		default:
			return 1;
		}

		byte[] data = null;
		try {
			// Send a command for acquiring the binary FFT data.
			os.write(":DOWNload:FFT? " + msg + "\r\n");
			os.flush();
			
			// Same framing as the waveform reply.
			byte[] dataSizeBin = new byte[11];
			bis.read(dataSizeBin);
			int dataSize = Integer.parseInt(new String(dataSizeBin));
			bis.skip(1);
			if(0 < dataSize){
				data = readBlock(dataSize);
				if(0<bis.available()){
					System.err.println("Error Byte" + bis.available()+ "\r\n");
				}

			}
			fftData.setData(data);
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * Read a data block of the given size, growing the buffer as data arrives
	 * @param dataSize number of bytes announced in the header
	 * @return received bytes
	 */
	private byte[] readBlock(int dataSize) throws IOException {
		// A read can return fewer bytes than requested, so this loops until dataSize bytes arrive.
		// The initial capacity is capped, so a large announced size is not preallocated. For
		// example, 5000 bytes take requests of 2000, 2000 and 1000 when each read fills. End of
		// stream before that throws EOFException.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(dataSize, 2000));
		byte[] chunk = new byte[2000];
		int remaining = dataSize;
		while(0 < remaining){
			int n = bis.read(chunk, 0, Math.min(chunk.length, remaining));
			if(n < 0){
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
}

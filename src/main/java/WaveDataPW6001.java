/*
 * Parses a big-endian binary waveform block: setData reads a 24-byte header (four ints and a
 * double), then storageLength samples, each a max short followed by a min short, into a two-row
 * array. getMaxData and getMinData index that array, so they need a prior successful setData,
 * which getValid reports.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class WaveDataPW6001 {
	
	public static String ver() {
		return "Ver.1.00";
	}

	public static void main(String[] args) {
		System.out.println(ver());
	}
	
	private int samplingSpeed;
	private int storageLength;
	private double convertRate;
	private int storageMode;
	private int logicCH;
	private short[][] data;
	private boolean valid;
	
	public WaveDataPW6001(){
		samplingSpeed = 0;
		storageLength = 0;
		convertRate = 0.0;
		storageMode = 0;
		logicCH = 0;
		data = null;
		valid = false;
	}
	
	public int getSamplingSpeed(){
		return samplingSpeed;
	}
	public int getStorageLength(){
		return storageLength;
	}
	public double getConvertRate(){
		return convertRate;
	}
	public int getStorageMode(){
		return storageMode;
	}
	public int getLogicCH(){
		return logicCH;
	}
	boolean getValid(){
		return valid;
	}
	public short[] getMaxData(){
		return data[0];
	}
	public short[] getMinData(){
		return data[1];
	}

	public void setData(byte[] aData){
		if(null == aData){
			return;
		}
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(aData));
		try {
			samplingSpeed = dis.readInt();
			storageLength = dis.readInt();
			convertRate = dis.readDouble();
			storageMode = dis.readInt();
			logicCH = dis.readInt();

			// Each sample pair is two 2-byte shorts, 4 bytes in all; 1000 bytes left after the
			// header allow at most 250 samples.
			if(storageLength < 0 || storageLength > dis.available() / 4){
				throw new EOFException();
			}
			// Row 0 holds the max values and row 1 the min values, matching getMaxData and
			// getMinData.
			data = new short[2][storageLength];
			for(int idx=0; idx<storageLength; idx++){
				data[0][idx] = dis.readShort();
				data[1][idx] = dis.readShort();
			}
			// Set only after every sample is read, so a failed parse leaves valid unchanged.
			valid = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Parses a big-endian binary FFT block: setData reads five 4-byte header values, then a float
 * count derived from the FFT length, and the getters return what the last call stored, or zero and
 * null before any call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class FFTDataPW6001 {
	
	public static String ver() {
		return "Ver.1.00";
	}

	public static void main(String[] args) {
		System.out.println(ver());
	}
	
	
	private int samplingSpeed;
	private int fftLength;
	private float convertRate;
	private int fftCh;
	private int fftValid;
	private float[] data;
	
	public FFTDataPW6001(){
		samplingSpeed = 0;
		fftLength = 0;
		convertRate = 0;
		fftCh = 0;
		fftValid = 0;
		data = null;
	}

	public int getSamplingSpeed(){
		return samplingSpeed;
	}
	public int getFFTLength(){
		return fftLength;
	}
	public float getConvertRate(){
		return convertRate;
	}
	public int getFFTCh(){
		return fftCh;
	}
	public int getFFTValid(){
		return fftValid;
	}
	public float[] getData(){
		return data;
	}

	public void setData(byte[] aData){
		if(null == aData){
			return;
		}
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(aData));
		try {
			samplingSpeed = dis.readInt();
			fftLength = dis.readInt();
			convertRate = dis.readFloat();
			fftCh = dis.readInt();
			fftValid = dis.readInt();
			
			// Only 40% of the FFT length is transferred
			int dataLength = (int)(fftLength * 0.4F);
			// Each float takes 4 bytes, so the count must fit in the bytes left after the 20-byte
			// header: fftLength 1000 gives 400 floats needing 1600 bytes. On failure the header
			// fields keep their new values but data keeps its old array.
			if(dataLength < 0 || dataLength > dis.available() / 4){
				throw new EOFException();
			}
			data = new float[dataLength];
			for(int idx=0; idx<dataLength; idx++){
				data[idx] = dis.readFloat();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Example: a caller's part, against an instrument or the stand-in stubs/StubPW6001.java.
 * java -cp target/classes example/ExamplePW6001.java HOST PORT WAVE FFT [COMMAND...]
 */
import java.util.Arrays;

/**
 * Drives the client from the command line: it connects to HOST and PORT, sends each extra argument
 * as a command and reads a reply only for those ending in "?", then downloads one waveform by the
 * WAVE name and one FFT by the FFT name, prints their header fields and data, and closes. A
 * nonzero return from open, getWave or getFFT marks failure, and only a failed open ends the run
 * early.
 */
public class ExamplePW6001 {

	public static void main(String[] args) {
		TcpipPW6001 pw = new TcpipPW6001(args[0], Integer.parseInt(args[1]));
		pw.setTimeout(2000);
		if(0 != pw.open()){
			System.out.println("open " + args[0] + ":" + args[1] + " failed");
			return;
		}
		// The first four arguments are HOST, PORT, WAVE and FFT, so free commands start at index
		// 4.
		for(int idx=4; idx<args.length; idx++){
			pw.send(args[idx]);
			if(args[idx].endsWith("?")){
				String reply = pw.receive();
				System.out.println(args[idx] + " -> " + ((null == reply) ? "no reply" : reply));
			}
		}

		WaveDataPW6001 wave = new WaveDataPW6001();
		if(0 != pw.getWave(wave, args[2])){
			System.out.println("getWave " + args[2] + " failed");
		}else{
			System.out.println("wave " + args[2] + ": sampling speed " + wave.getSamplingSpeed()
				+ ", storage length " + wave.getStorageLength() + ", convert rate " + wave.getConvertRate()
				+ ", storage mode " + wave.getStorageMode() + ", logic ch " + wave.getLogicCH());
			// A storage length of zero skips printing the max and min arrays.
			if(0 == wave.getStorageLength()){
				System.out.println("no data");
			}else{
				System.out.println("max " + Arrays.toString(wave.getMaxData()));
				System.out.println("min " + Arrays.toString(wave.getMinData()));
			}
		}

		FFTDataPW6001 fft = new FFTDataPW6001();
		if(0 != pw.getFFT(fft, args[3])){
			System.out.println("getFFT " + args[3] + " failed");
		}else{
			System.out.println("fft " + args[3] + ": sampling speed " + fft.getSamplingSpeed()
				+ ", FFT length " + fft.getFFTLength() + ", convert rate " + fft.getConvertRate()
				+ ", FFT ch " + fft.getFFTCh() + ", FFT valid " + fft.getFFTValid());
			System.out.println((null == fft.getData()) ? "no data" : "data " + Arrays.toString(fft.getData()));
		}
		pw.close();
	}
}

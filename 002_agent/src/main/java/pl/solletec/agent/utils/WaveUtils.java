/*
 * Turns raw A-law or GSM 6.10 buffer files into WAVE files in place, and builds WAVE headers by
 * hand for raw data of a given length. The generate*File methods read the whole raw file through
 * javax.sound and let AudioSystem write a WAVE image into memory. Only after that do they
 * overwrite the source file. The generate*Header methods return header bytes for a caller to place
 * before the data, and each silence packet is exactly one packet of its codec long.
 */
package pl.solletec.agent.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class WaveUtils {
	private final static Logger LOGGER = Logger.getLogger(WaveUtils.class.getName());
	/**
	 * Exactly G711a_PACKET_SIZE (160) bytes long, so it fills one 20 ms packet.
	 */
	public final static byte[] G711a_SILENCE_PACKET = {
		(byte)-43,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,
		(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)-43,(byte)85,
		(byte)-43,(byte)85,(byte)-43,(byte)-43,(byte)-43,(byte)85,(byte)-43,(byte)85,
		(byte)-43,(byte)-43,(byte)85,(byte)-43,(byte)-43,(byte)85,(byte)-43,(byte)85,
		(byte)-43,(byte)-43,(byte)-43,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,
		(byte)85,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)-43,(byte)-43,(byte)85,
		(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,
		(byte)-43,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,
		(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,
		(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,
		(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)-43,(byte)-43,(byte)-43,
		(byte)-43,(byte)-43,(byte)-43,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,
		(byte)85,(byte)-43,(byte)-43,(byte)85,(byte)-43,(byte)-43,(byte)-43,(byte)85,
		(byte)-43,(byte)85,(byte)-43,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,
		(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)-43,
		(byte)85,(byte)-43,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)-43,
		(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)-43,(byte)85,(byte)-43,
		(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)-43,(byte)85,
		(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43,(byte)85,
		(byte)-43,(byte)85,(byte)-43,(byte)-43,(byte)85,(byte)-43,(byte)85,(byte)-43
	};
	/**
	 * Exactly GSM610_PACKET_SIZE (65) bytes long, matching one 40 ms packet.
	 */
	public final static byte[] GSM610_SILENCE_PACKET = {
		(byte)-13,(byte)8,(byte)83,(byte)-127,(byte)-126,(byte)66,(byte)96,(byte)-37,
		(byte)-74,(byte)109,(byte)-37,(byte)-106,(byte)2,(byte)-128,(byte)-37,(byte)54,
		(byte)110,(byte)27,(byte)39,(byte)68,(byte)96,(byte)27,(byte)-73,(byte)109,
		(byte)28,(byte)7,(byte)6,(byte)96,(byte)-36,(byte)-74,(byte)113,(byte)-29,
		(byte)6,(byte)-126,(byte)116,(byte)97,(byte)77,(byte)46,(byte)2,(byte)-72,
		(byte)-111,(byte)36,(byte)73,(byte)-110,(byte)40,(byte)0,(byte)72,(byte)-110,
		(byte)36,(byte)73,(byte)-110,(byte)40,(byte)0,(byte)72,(byte)-110,(byte)36,
		(byte)73,(byte)-110,(byte)40,(byte)0,(byte)72,(byte)-110,(byte)36,(byte)73,
		(byte)-110
	};
	
	/**
	 * Size divided by duration gives the byte rate: 160 bytes per 0.02 s is 8000 bytes/s, and 65
	 * bytes per 0.04 s is 1625 bytes/s, the byte rate written by generateGSM610Header.
	 */
	public final static int G711a_PACKET_SIZE = 160;
	public final static int GSM610_PACKET_SIZE = 65;
	public final static double G711a_PACKET_DURATION = 0.02;
	public final static double GSM610_PACKET_DURATION = 0.04;
	public final static AudioFormat G711a_FORMAT = new AudioFormat(new AudioFormat.Encoding("ALAW"),8000f, 8, 1, 1, 8000f, false);
	/**
	 * Its frame size of 33 and rate of 50 differ from the 65-byte, 25 frames/s format built inside
	 * generateGSM610File.
	 */
	public final static AudioFormat GSM610_FORMAT = new AudioFormat(new AudioFormat.Encoding("GSM0610"), 8000f, AudioSystem.NOT_SPECIFIED, 1, 33, 50f, true);
	
	/**
	 * Przekształć surowy plik bufora w plik formatu WAVE (nagłówek WAVE z zawartością RAW ALAW)
	 * @param fName Ścieżka do pliku bufora
	 */
	public final static boolean generateG711aFile(String fName) {
		// A null or empty path falls straight through to return false.
		if( fName != null && !fName.isEmpty()) {
			AudioInputStream ais = null;
			ByteArrayOutputStream os = null;
			File f = new File(fName);
			try {
				 // The frame size is one byte, so passing f.length() as the frame count makes the
				 // stream cover the whole file.
				 ais = new AudioInputStream(
						 new FileInputStream(fName), 
						 new AudioFormat(AudioFormat.Encoding.ALAW,8000,8,1,1,8,true), 
						 f.length() );

				// The WAVE image is built in memory because the output is the input file itself.
				// FileOutputStream with append false truncates that file, so it may only be opened
				// after the input has been read and closed.
				os = new ByteArrayOutputStream();

				// true is returned only when a non-zero number of bytes was written, and an
				// IOException is logged and yields false. If no installed writer accepts the
				// stream's format, AudioSystem.write throws IllegalArgumentException, which is not
				// caught here.
				if( AudioSystem.write(ais, AudioFileFormat.Type.WAVE, os) > 0 ) {
					ais.close();
					os.close();
					try (FileOutputStream fos = new FileOutputStream(f, false)) {
						fos.write(os.toByteArray());
						fos.flush();
					}
					return true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				LOGGER.severe(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				LOGGER.severe(e.getMessage());
			} finally {
				if( ais != null ) {
					try {
						ais.close();
					} catch (IOException e) {
						e.printStackTrace();
						LOGGER.severe(e.getMessage());
					}
				}
				if( os != null ) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
						LOGGER.severe(e.getMessage());
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Przekształć surowy plik bufora w plik formatu WAVE (nagłówek WAVE z zawartością RAW ALAW)
	 * @param f Plik bufora
	 */
	public final static boolean generateG711aFile( File f ) {
		// A null File throws NullPointerException here rather than returning false.
		return generateG711aFile(f.getAbsolutePath());
	}
	
	/**
	 * Przekształć surowy plik bufora w plik formatu WAVE (nagłówek WAVE z zawartością RAW GSM610)
	 * @param fName Ścieżka do pliku bufora
	 */
	public final static boolean generateGSM610File(String fName) {
		if( fName != null && !fName.isEmpty() ) {
			AudioInputStream ais = null;
			ByteArrayOutputStream os = null;
			File f = new File(fName);
			try {
				 // Each frame is one 65-byte packet, so the frame count is f.length()/65 and any
				 // trailing partial packet is left out; a 200-byte file gives 3 frames, or 195
				 // bytes.
				 ais = new AudioInputStream(
						 new FileInputStream(fName), 
						 new AudioFormat(new AudioFormat.Encoding("GSM0610"), 8000f, AudioSystem.NOT_SPECIFIED, 1, GSM610_PACKET_SIZE, 25f, false), 
						 f.length() / GSM610_PACKET_SIZE );

				os = new ByteArrayOutputStream();

				if( AudioSystem.write(ais, AudioFileFormat.Type.WAVE, os) > 0 ) {
					ais.close();
					os.close();
					try (FileOutputStream fos = new FileOutputStream(f, false)) {
						fos.write(os.toByteArray());
						fos.flush();
					}
					return true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				LOGGER.severe(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				LOGGER.severe(e.getMessage());
			} finally {
				if( ais != null ) {
					try {
						ais.close();
					} catch (IOException e) {
						e.printStackTrace();
						LOGGER.severe(e.getMessage());
					}
				}
				if( os != null ) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
						LOGGER.severe(e.getMessage());
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Przekształć surowy plik bufora w plik formatu WAVE (nagłówek WAVE z zawartością RAW GSM610)
	 * @param f Plik bufora
	 */
	public final static boolean generateGSM610File( File f ) {
		return generateGSM610File(f.getAbsolutePath());
	}
	
	/**
	 * Builds a 46-byte header made of RIFF, WAVE, an 18-byte fmt chunk and the data chunk header.
	 * The RIFF size is the file length minus 8, that is 38+dataLength, so 160 data bytes give 198.
	 */
	public final static byte[] generateG711aHeader( long dataLength ) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write("RIFF".getBytes());
			baos.write(ByteArraysUtils.Int2ByteArray((int)(38+dataLength)));
			baos.write("WAVEfmt ".getBytes());
			baos.write(ByteArraysUtils.Int2ByteArray(18));
			// The fmt fields follow in order: format tag 6, one channel, 8000 samples/s, 8000
			// bytes/s, block align 1, 8 bits per sample and an extra-size field of 0.
			baos.write(ByteArraysUtils.Short2ByteArray((short)6));
			baos.write(ByteArraysUtils.Short2ByteArray((short)1));
			baos.write(ByteArraysUtils.Int2ByteArray(8000));
			baos.write(ByteArraysUtils.Int2ByteArray(8000));
			baos.write(ByteArraysUtils.Short2ByteArray((short)1));
			baos.write(ByteArraysUtils.Short2ByteArray((short)8));
			baos.write(ByteArraysUtils.Short2ByteArray((short)0));
			baos.write("data".getBytes());
			// The size fields hold only the low 32 bits of dataLength because of the (int) casts.
			baos.write(ByteArraysUtils.Int2ByteArray((int)dataLength));
			baos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			// The IOException is only declared by OutputStream.write(byte[]), which
			// ByteArrayOutputStream does not raise, so null is not an expected result.
			return null;
		}
	}
	
	/**
	 * Builds a 60-byte header made of RIFF, WAVE, a 20-byte fmt chunk, a fact chunk with 4 bytes
	 * of data and the data chunk header. The RIFF size 44+8+dataLength is again the file length
	 * minus 8, so 650 data bytes give 702.
	 */
	public final static byte[] generateGSM610Header( long dataLength ) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write("RIFF".getBytes());
			baos.write(ByteArraysUtils.Int2ByteArray((int)(44+8+dataLength)));
			baos.write("WAVEfmt ".getBytes());
			baos.write(ByteArraysUtils.Int2ByteArray(20));
			// The fmt fields follow in order: format tag 49, one channel, 8000 samples/s, 1625
			// bytes/s, block align 65 and 0 bits per sample. After them come an extra-size of 2
			// and the 2-byte value 320.
			baos.write(ByteArraysUtils.Short2ByteArray((short)49));
			baos.write(ByteArraysUtils.Short2ByteArray((short)1));
			baos.write(ByteArraysUtils.Int2ByteArray(8000));
			baos.write(ByteArraysUtils.Int2ByteArray(1625));
			baos.write(ByteArraysUtils.Short2ByteArray((short)GSM610_PACKET_SIZE));
			baos.write(ByteArraysUtils.Short2ByteArray((short)0));
			baos.write(ByteArraysUtils.Short2ByteArray((short)2));
			baos.write(ByteArraysUtils.Short2ByteArray((short)320));
			baos.write("fact".getBytes());
			baos.write(ByteArraysUtils.Int2ByteArray(4));
			// The fact value is dataLength*320/65, computed in long before the cast; 650 data
			// bytes, or 10 packets, give 3200.
			baos.write(ByteArraysUtils.Int2ByteArray((int)(dataLength*320L/GSM610_PACKET_SIZE)));
			baos.write("data".getBytes());
			baos.write(ByteArraysUtils.Int2ByteArray((int)dataLength));
			baos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}

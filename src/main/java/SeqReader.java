import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Sequential reader.
 * This class implements sequential static file reader. File input is
 * buffered for speed.
 */
public class SeqReader {

	private RandomAccessFile mInput;
	private int		mCur; // index in buffer
	private int		mTop; // top index in buffer
	private long		mFIndex; // absolute index in file
	private long		mFLength; // length of file
	private byte[]	mBuffer;

	// file position of sequence, set by check... functions
	protected long mSeqPos = 0;
    
    // detected sequence length, set by check... functions
	protected int	mSeqLength = 0;
	protected int	mSkip = 0;

	protected int mFileFormat = FORMAT_UNKNOWN;
	
	private static final int BUFFER_SIZE = 32 * 1024;
	
	public static final byte FORMAT_UNKNOWN = 0;
	public static final byte FORMAT_SIMPLE = 1;
	public static final byte FORMAT_NCBI = 2;
	public static final byte FORMAT_NCBI_OLD = 3;
	
	//
	//
	// Nucleic Acid File Format Scan
	//
	//
	
	/**
	 * Constructs a SeqReader object.
	 */
	public SeqReader() {
		mBuffer = new byte[BUFFER_SIZE];
	}
	
	
	/**
	 * Skips after end of comment line.
	 */
	public void readComment() throws IOException {
		char b;
		// skip till end of line
		while (!eof()) {
			b = (char) nextChar();
			if (eol(b)) break;
		}
	}

	/**
	 * Scans for file format and set seq pos and length accordingly.
	 */
	public void checkFormat() throws IOException {
		// The simple format is tried last because it accepts any text with five or more valid
		// symbols.
		mFileFormat = FORMAT_UNKNOWN; // assume the worst then
		checkNCBIFormat();
		if (mFileFormat == FORMAT_UNKNOWN) {
			checkOldNCBIFormat();
		}
		if (mFileFormat == FORMAT_UNKNOWN) {
			checkSimpleFormat();
		}
	}

	/**
	 * Scans for '.', or '^' or skips comment lines.
	 */
	public void checkSimpleFormat() throws IOException {
		byte b;
		char c;
		int len = 0;
		boolean firstSkip = true;

		setFilePos(0);
		mSeqPos = 0;

		while (!eof()) {
			b = nextChar();
			c = Character.toUpperCase((char) b);
			switch (c) {
				// A '.' or '^' restarts the sequence just after the marker; only the first comment
				// line does the same.
				case '.':
				case '^':
					mSeqPos = getFilePos();
					len = 0;
					b = 0; // omit it
					break;
				case '>':
				case ';':
					readComment();
					b = 0; // omit it
					if (firstSkip) {
						firstSkip = false;
						mSeqPos = getFilePos();
						len = 0;
					}
					break;
				default:
					b = filter(b);
					break;
			}
			if (b != 0) {
				len++;
			}
		}
		if (len >= 5) {
			mFileFormat = FORMAT_SIMPLE;
			mSeqLength = len;
		}
	}

	/**
	 * Scans for ORIGIN line and $ sign 
	 */
	public void checkNCBIFormat() throws IOException {
		int len = 0;
		byte b;
		char c;
		// check
		setFilePos(0);
		if (readWordFromNewLine("ORIGIN", true)) {
			do {
				c = (char) nextChar();
				// A '$' on the ORIGIN line is skipped together with the word after it.
				if (c == '$') {
					getWord();
					break;
				}
			} while (!eol(c));
			skipBlanks();
			mSeqPos = getFilePos();
			// read sequence to get length
			while (!eof()) {
				b = nextChar();
				c = (char) b;
				// A '/' ends the sequence, so nothing after it is counted.
				if (c == '/') {
					break;
				}
				b = filter(b);
				if (b != 0) {
					len++;
				}
			}
			// OK ?
			if (len >= 5) {
				mFileFormat = FORMAT_NCBI;
				mSeqLength = len;
			}
		}
	}

	/**
	 * Scans for SEQUENCE line
	 */
	public void checkOldNCBIFormat() throws IOException {
		int len;
		char c;
		boolean done = false;
		// check
		setFilePos(0);
		while (!eof() && !done) {
			len = 0;
			if (readWordFromNewLine("SEQUENCE", true)) {
				try {
					len = readInteger();
				} catch (NumberFormatException e) {
					// A non-numeric count resumes the scan at the next line start.
					continue;
				}
				skipBlanks();
				if (!eof()) {
					c = Character.toUpperCase((char) nextChar());
					// The header must read SEQUENCE, a count, then NT. The count becomes the
					// length without counting symbols.
					if (c == 'N' && !eof()) {
						c = Character.toUpperCase((char) nextChar());
						if (c == 'T') {
							skipLine();
							mSeqPos = getFilePos();
							mFileFormat = FORMAT_NCBI_OLD;
							mSeqLength = len;
							done = true;
						}
					}
				}
			}
		}
	}

	//
	//
	// Nucleic Acid Sequence Content Read
	//
	//
	
	/**
	 * prepare to read by setting seq pos.
	 */
	public void prepareToReadNucleicAcid() 
		throws IOException, FileFormatException, Exception {
		// determine format and correct sequence position
		checkFormat();
		if (mFileFormat == FORMAT_UNKNOWN) throw new FileFormatException();
		setFilePos(mSeqPos);
	}
	
	/**
	 * Fill buffer with sequence chars.
	 * @return number of chars stored; less than buffer length => EOF
	 */
	public int getNucleicAcidBuffer(byte[] buffer) throws IOException {
		int i = 0;
		char c;
		byte b;

		// Comment lines inside the sequence are skipped. A return below buffer.length means eof
		// was reached.
		while (i < buffer.length && !eof()) {
			b = nextChar();
			c = (char) b;
			if (c == '>' || c == ';') {
				// comment skip
				readComment();
			} else {
				b = filter(b);
				if (b != 0) {
					buffer[i++] = b;
				}
			}
		}
		return i;
	}

	/**
	 * Returns uppercase character for valid nucleic acid symbols, 0 otherwise.
	 */
	public byte filter(byte b) {
		// valid symbols
		String s = "ABCDGHIKMNRSTUVWXY";
		// Zero marks a rejected byte; callers drop zero bytes from counts and buffers.
		char c = Character.toUpperCase((char) b);
		if (s.indexOf(c) != -1) {
			b = (byte) c;
		} else {
			b = 0;
		}
		return b;
	}
	
	//
	//
	// File Input methods
	//
	//
	
	public void open(File file) throws IOException { 
		mFLength = 0;
		mFIndex = 0;
		mCur = 0; // index in buffer
		mSeqPos = 0;
		// mTop below mCur makes the first nextChar() fill the buffer.
		mTop = -1;
		mInput = new RandomAccessFile(file, "r");
		mFLength = mInput.length();
	}

	public byte nextChar() throws IOException {
		int n;
		if (eof()) {
			return 0;
		} else if (mCur > mTop) {
			// Without an open file, eof() is forced true so callers stop reading.
			if (mInput == null) {
				mFIndex = mFLength;
				return 0;
			} else {
				n = mInput.read(mBuffer);
				mCur = 0;
				mTop = n - 1;
			}
		}
		mFIndex++;
		return mBuffer[mCur++];
	}

	public byte previousChar() throws IOException {
		long pos;
		int offset;
		if (mCur <= 0) {
			if (mInput == null) {
				return 0;
			} else if (bof()) {
				return 0;
			} else {
				// Near the file start the block is read from 0, so mCur lands on mFIndex rather
				// than the block end. For example, mFIndex 100 gives offset -32668, and a full
				// 32768-byte read sets mCur to 100, so the next byte returned is file index 99.
				pos = mFIndex - BUFFER_SIZE;
				if (pos < 0) {
					offset = (int) pos;
					pos = 0;
				} else {
					offset = 0;
				}
				mInput.seek(pos);
				int n = mInput.read(mBuffer);
				mCur = n + offset;
				mTop = n - 1;
			}
		}
		mFIndex--;
		return mBuffer[--mCur];
	}

	public void setFilePos(long pos) throws IOException {
		// Positions are clamped to 0..file length, so eof() holds after seeking past the end.
		if (pos < 0) { 
			pos = 0;
		} else if (pos > mFLength) { 
			pos = mFLength;
		}
		// A target inside the loaded block only moves mCur, with no read. For example, mCur 10,
		// mFIndex 500 and pos 505 set mCur to 15; any other target seeks and refills.
		if (mFIndex != pos) {
			long i = pos - mFIndex;
			long n = mCur + i;
			mFIndex = pos;
			if (n < 0 || n > mTop) {
				// reread buffer
				if (mInput != null) {
					mInput.seek(pos);
					n = mInput.read(mBuffer);
					mCur = 0;
					mTop = (int) n - 1;
				}
			} else {
				mCur = (int) n;
			}
		}
	}

	public long getFilePos() {
		return mFIndex;
	}

	public void skipBlanks() throws IOException {
		char c;
		if (!eof()) {
			do {
				c = (char) nextChar();
			} while (Character.isWhitespace(c) && !eof());
			if (!eof()) {
				previousChar();
			}
		}
	}

	public void skipLine() throws IOException {
		char b;
		boolean done = false;
		if (!eof()) {
			do {
				b = (char) nextChar();
				if (eol(b)) { // true for '\n', '\r' and at eof
					done = true;
				}
				if (!eof()) {
					if (b == '\r') { // '\r' may be followed by '\n'
						b = (char) nextChar();
						if (!eof()) {
							if (b != '\n') { // lone '\r' line separator
								previousChar();
							}
						}
					}
				}
			} while (!done);
		}
	}

	public void readLine(byte[] line, boolean readSpaces) throws IOException {
		char b;
		int i = 0;
		b = (char) nextChar();
		while (!eof() && !eol(b) && i < line.length) {
			if (readSpaces) {
				// With readSpaces, blanks and tabs are kept but other whitespace is dropped.
				if (b == ' ' || b == '\t' || !Character.isWhitespace(b)) {
					line[i++] = (byte) b;
				}
			} else {
				if (!Character.isWhitespace(b)) {
					line[i++] = (byte) b;
				}
			}
			b = (char) nextChar();
		}
		// The array is zero-terminated only when there is room.
		if (i < line.length) line[i] = 0;
		// Stepping back lets skipLine() consume the separator, including a "\r\n" pair. Characters
		// beyond the array length are discarded.
		if (eol(b)) previousChar();
		skipLine();
	}

	public int readInteger() 
		throws IOException, NumberFormatException {
		String s = "";
		char c;
		skipBlanks();
		c = (char) nextChar();
		// An empty or sign-only result makes parseInt throw NumberFormatException.
		if (Character.isDigit(c) || c == '-') {
			s += c;
		}
		while (!eof()) {
			c = (char) nextChar();
			if (Character.isDigit(c)) {
				s += c;
			} else {
				if (!eof()) {
					previousChar();
				}
				break;
			}
		}
		return Integer.parseInt(s);
	}

	public String getWord() throws IOException {
		// Stays null when no word character comes before end of line or eof.
		String s = null;
		char b;
		skipBlanks();
		while (!eof()) {
			b = (char) nextChar();
			if (eol(b)) break;
			if (Character.isWhitespace(b)) break;
			if (s == null) {
				s = new String();
			}
			s += b;
		}
		return s;
	}

	/**
	 * Implements Knuth-Morris-Pratt substring search algorithm.
	 * Skips after string word.
	 */
	public boolean readWord(String word, boolean ignoreCase) 
		throws IOException {
		if (ignoreCase) word = word.toUpperCase();
		char[] buffer = new char[word.length()];
		int[] P = new int[word.length()]; 
		// first round with prefix and prefix function defn
		int i, j = 0, k = 0, n = 0, offset = 1;
		P[0] = 0;
		for (i = 1; i < P.length; i++) {
			j = P[i - 1];
			while (j > 0 && word.charAt(i) != word.charAt(j)) {
				j = P[j - 1];
			}
			if (word.charAt(i) == word.charAt(j)) {
				j++;
			}
			P[i] = j;
		}
		char br;
		while (!eof()) {
			// read ahead from file chars (2nd round)
			i = k;
			j = n;
			k = 0;
			boolean res = true;
			while (res) {
				// Characters read in the previous failed attempt are replayed from buffer before
				// more are read from the file. An offset of at least 1 drops that attempt's first
				// character.
				if (offset < i) { // we still have these chars in buffer
					br = buffer[offset++];
					buffer[k++] = br;
				} else {
					br = (char) nextChar();
					if (ignoreCase) {
						br = Character.toUpperCase(br);
					}
					buffer[k++] = br;
				}
				// compare
				if (word.charAt(j) == br) {
					j++;
					if (j == word.length()) {
						return true; // success
					}
				} else {
					res = false;
				}
			}
			// set beginning of possible match
			n = P[j];
			offset = j - n;
			if (offset < 1) offset = 1;
		}
		return false;
	}

	public boolean readWordFromNewLine(String word, boolean ignoreCase) 
		throws IOException {
		char b, c;
		int i = 0;
		// skip to new line, os-independent
		if (mFIndex != 0) {
			previousChar();
			skipLine();
		}
		while (!eof()) {
			b = (char) nextChar();
			c = word.charAt(i++);
			if (ignoreCase) {
				b = Character.toUpperCase(b);
				c = Character.toUpperCase(c);
			}
			if (b == c) {
				if (i == word.length()) {
					return true;
				}
			} else {
				// A mismatch on an end-of-line character already leaves the reader on the next
				// line, so skipping again would drop that line.
				if (!eol(b)) {
					skipLine();
				}
				i = 0;
			}
		}
		return false;
	}

	public void close() {
		if (mInput != null) {
			try {
				mInput.close();
			} catch (IOException ex) {}
		}
	}

	public boolean eof() {
		return mFIndex >= mFLength;
	}

	public boolean bof() {
		return mFIndex <= 0;
	}

	public boolean eol(char b) {
		return (eof() || b == '\n' || b == '\r');
	}
}
